/*
 * A Spring MVC request-mapping handler mapping registered as a component; after its handler
 * methods are registered, it sets its own order to the minimum and prints that order to standard
 * output.
 */
package com.jalvivik.mscore.base.service;

import java.util.Map;

import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

@Component
public class JalvivikRequestMappingHandlerMapping extends RequestMappingHandlerMapping {

    @Override
    protected void handlerMethodsInitialized(Map<RequestMappingInfo, HandlerMethod> handlerMethods) {
        super.handlerMethodsInitialized(handlerMethods);
    }

    @Override
    protected void initHandlerMethods() {
        super.initHandlerMethods();
        // The smallest order value means the highest precedence, so Spring tries this mapping
        // before other handler mappings.
        int order = Integer.MIN_VALUE;
        this.setOrder(order);
        System.out.println("JalvivikRequestMappingHandlerMapping with order :" + order);
    }
}
