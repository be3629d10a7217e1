/*
 * Feign decoder that turns remote business errors into exceptions. Each response is first checked
 * for the biz-exception header and then for a text form naming msg, bizCode and success. If
 * neither check matches, Spring's normal decoding returns the value. Otherwise the body is decoded
 * as ResponseJson, and a JalvivikFeignException carrying its bizCode as status and msg as message
 * is thrown, so the Feign client method raises instead of returning.
 */
package feign;

import com.jalvivik.mscore.constant.HeaderConstant;
import com.jalvivik.mscore.json.ResponseJson;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.cloud.openfeign.support.SpringDecoder;

/**
 * Turns remote business errors into JalvivikFeignException instead of returning a decoded value.
 */
public class JalvivikSpringDecoder extends SpringDecoder {

    private org.slf4j.Logger logger = LoggerFactory.getLogger(JalvivikSpringDecoder.class);

    public JalvivikSpringDecoder(ObjectFactory<HttpMessageConverters> messageConverters) {
        super(messageConverters);
    }

    @Override
    public Object decode(Response response, Type type) throws IOException, FeignException {
        boolean isBizException = isBizExceptionInHeader(response);
        // Either check alone sends the response down the error path.
        if (!isBizException && !isResponseJson(response.toString())) {
            return super.decode(response, type);
        }
        // The body is read as ResponseJson whatever type the caller asked for.
        ResponseJson json = (ResponseJson) super.decode(response, ResponseJson.class);
        JalvivikFeignException jalvivikFeignException = new JalvivikFeignException(json.getBizCode(), json.getMsg());
        logger.debug(">>>biz exception happend:{}", jalvivikFeignException.getMessage());
        throw jalvivikFeignException;
    }

    private boolean isBizExceptionInHeader(Response response) {
        Map<String, Collection<String>> headers = response.headers();
        // A missing header gives an empty set, so the check is simply false.
        Collection<String> bizHeaders = headers.getOrDefault(HeaderConstant.JALVIVIK_BIZ_EXCEPTION, new HashSet<>(0));
        boolean isBizException = bizHeaders.contains(HeaderConstant.JALVIVIK_BIZ_EXCEPTION_YES);
        if (logger.isDebugEnabled()) {
            logger.debug("JalvivikSpringDecoder>isBizException:{}", isBizException);
        }
        return isBizException;
    }

    private boolean isResponseJson(String s) {
        // All three words must appear at an index above zero, so a word only at position 0 does
        // not count.
        boolean isResponseJson = s.indexOf("msg") > 0 && s.indexOf("bizCode") > 0 && s.indexOf("success") > 0;
        if (logger.isDebugEnabled()) {
            logger.debug("JalvivikSpringDecoder>s:{}", s);
            logger.debug("JalvivikSpringDecoder>isResponseJson:{}", isResponseJson);
        }
        return isResponseJson;
    }
}
