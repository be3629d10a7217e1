/*
 * Feign request interceptor that copies the current request's headers from RequestContextHolder
 * onto each outgoing call and marks the call as a Feign remote call. It also makes sure a token
 * and a trace id are present. It guards against service call loops: a cycle header collects one
 * hash per proxied call site and request line. The call is refused with BizException when the next
 * hash is already in that header. getHash names the target by finding the JDK proxy frame on the
 * current stack.
 */
package com.jalvivik.mscore.interceptor;

import com.jalvivik.mscore.constant.HeaderConstant;
import com.jalvivik.mscore.context.RequestContextHolder;
import com.jalvivik.mscore.exception.BizException;
import com.jalvivik.mscore.token.TokenParser;
import com.jalvivik.mscore.util.IdUtil;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeignInterceptor implements RequestInterceptor {
    private static final Logger logger = LoggerFactory.getLogger(FeignInterceptor.class);

    @Override
    public void apply(RequestTemplate requestTemplate) {
        Map<String, String> headers = RequestContextHolder.getHeadersMap();
        logger.debug("headers size:{}", headers.size());
        //是否包含Antnest-Token
        boolean hasToken = headers.containsKey(HeaderConstant.JALVIVIK_HEADER_TOKEN) && StringUtils.isNotEmpty(headers.getOrDefault(HeaderConstant.JALVIVIK_HEADER_TOKEN,""));
        //使用原来的token
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            String header = entry.getKey();
            // The cycle header is skipped here because it is rewritten below with the next hash
            // appended.
            if (Objects.equals(HeaderConstant.JALVIVIK_HEADER_CYCLE, header)) {
                continue;
            }
            requestTemplate.header(header, entry.getValue());
        }
        requestTemplate.header(HeaderConstant.JALVIVIK_HEADER_FEIGN_REMOTE_CALL, HeaderConstant.JALVIVIK_HEADER_FEIGN_REMOTE_CALL_VALUE);
        //没有token，则使用默认
        if (!hasToken) {
            // Sent when the incoming token header is missing, and also when it is present but
            // empty.
            requestTemplate.header(HeaderConstant.JALVIVIK_HEADER_TOKEN, TokenParser.defaultTokenString());
        }


        //服务调用循环
        String cycleString = headers.getOrDefault(HeaderConstant.JALVIVIK_HEADER_CYCLE, "");
        String nextServiceHash = getHash(requestTemplate);
        logger.debug("Next Service Hash:{}", nextServiceHash);
        if (StringUtils.isNotEmpty(cycleString)) {
            logger.debug("Cycle String:{}",cycleString);
            String[] cycles = cycleString.split(",");
            // Each comma-separated entry is compared by exact string equality with the next hash.
            long count = Arrays.stream(cycles).filter(serviceHash -> Objects.equals(serviceHash, nextServiceHash)).count();
            if (count > 0) {
                throw new BizException("服务循环调用异常");
            }
        }
        // With no incoming cycle header the result starts with a comma, such as ",123". A later
        // hop that receives ",123" and computes 456 sends ",123,456", and a hop that computes 123
        // again is rejected above.
        String newCycleString = String.format("%s,%s", cycleString, nextServiceHash);
        requestTemplate.header(HeaderConstant.JALVIVIK_HEADER_CYCLE, newCycleString);
        logger.debug("New Cycle String:{}",newCycleString);

        //traceId
        String traceId = headers.get(HeaderConstant.JALVIVIK_HEADER_TRACE_ID);
        // A trace id is generated only when none arrived; an incoming one was already carried over
        // by the header copy.
        if(StringUtils.isEmpty(traceId)){
            traceId = "JavaFeign"+IdUtil.id();
            requestTemplate.header(HeaderConstant.JALVIVIK_HEADER_TRACE_ID, traceId);
        }

    }


    private String getHash(RequestTemplate requestTemplate) {
        String hash = null;
        try {
            //利用动态代理的类的命名特征来区别调用者（目标服务）
            throw new RuntimeException();
        } catch (RuntimeException e) {
            // A freshly thrown exception captures the current call chain, which passes through the
            // Feign proxy method being invoked.
            StackTraceElement[] stackTrace = e.getStackTrace();
            for (StackTraceElement stackTraceElement : stackTrace) {
                String className = stackTraceElement.getClassName();
                // com.sun.proxy.$Proxy12 before Java 16, jdk.proxy2.$Proxy12 since.
                if (className.contains(".$Proxy")) {
                    // The first proxy frame gives the proxy class and method. The HTTP method,
                    // path and query line are appended so that different requests through the same
                    // proxy method hash differently.
                    String target = String.format("%s.%s---%s%s%s", className, stackTraceElement.getMethodName(), requestTemplate.method(), requestTemplate.path(), requestTemplate.queryLine());
                    // Objects.hash of a single value is 31 plus that value's hashCode, turned here
                    // into a decimal string.
                    hash = "" + Objects.hash(target);
                    break;
                }
            }
            // Stays null when no proxy frame is on the stack; the text "null" is then what enters
            // the cycle header.
            return hash;
        }

    }


}
