/*
 * Decorates a return value handler so that controller results are wrapped in a successful
 * ResponseJson before the delegate writes them. Support checks go straight to the delegate.
 * Wrapping is skipped, and the raw value passed through, when the request URI matches the
 * configured JSON exclusion pattern or the request is marked as a Feign remote call. Calls between
 * services therefore get their original body shape.
 */
package com.jalvivik.mscore.json;

import com.jalvivik.mscore.config.prop.JalvivikTokenProperties;
import com.jalvivik.mscore.context.RequestContextHolder;
import com.jalvivik.mscore.exception.BizCode;
import com.jalvivik.mscore.util.PathMatchUtil;

import org.springframework.core.MethodParameter;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.method.support.HandlerMethodReturnValueHandler;
import org.springframework.web.method.support.ModelAndViewContainer;

public class ResponseBodyWrapHandler implements HandlerMethodReturnValueHandler {
    private final HandlerMethodReturnValueHandler delegate;
    private final JalvivikTokenProperties jalvivikTokenProperties;
    
    ResponseBodyWrapHandler(HandlerMethodReturnValueHandler delegate,JalvivikTokenProperties jalvivikTokenProperties) {
        this.delegate = delegate;
        this.jalvivikTokenProperties = jalvivikTokenProperties;
    }

    @Override
    public boolean supportsReturnType(MethodParameter returnType) {
        return delegate.supportsReturnType(returnType);
    }

    @Override
    public void handleReturnValue(Object returnValue, MethodParameter returnType, ModelAndViewContainer mavContainer,
                                  NativeWebRequest webRequest) throws Exception {
        // A request that is not a ServletWebRequest reaches neither delegate call, so no body is
        // written for it.
        if(webRequest instanceof ServletWebRequest){
            ServletWebRequest request = (ServletWebRequest)webRequest;
            // getRequestURI gives the path without the query string, so the exclusion pattern is
            // matched against the path only.
            String requestURI = request.getRequest().getRequestURI();

            final boolean isExcludePath = PathMatchUtil.isMatchPath(requestURI, jalvivikTokenProperties.getJsonExcludeConvertPattern());
            final boolean isFeignRemoteCall = RequestContextHolder.isFeignRemoteCall();

            if(isExcludePath || isFeignRemoteCall){
                delegate.handleReturnValue(returnValue, returnType, mavContainer, webRequest);
            }else {
                ResponseJson json = new ResponseJson();
                json.setSuccess(true);
                json.setData(returnValue);
                json.setBizCode(BizCode.NORMAL_SUCCESS.value());
                json.setMsg(BizCode.NORMAL_SUCCESS.description());

                // The same returnType is passed on while the object written is now the
                // ResponseJson envelope, which holds the original value as its data.
                delegate.handleReturnValue(json, returnType, mavContainer, webRequest);
            }
        }

    }
}
