/*
 * Runs once after injection to wrap Spring MVC's body-writing return value handler in a
 * ResponseBodyWrapHandler, so controller results become ResponseJson envelopes. It copies the
 * adapter's handler list and replaces the first RequestResponseBodyMethodProcessor with the
 * decorator at the same position. It then installs the edited list back on the adapter.
 */
package com.jalvivik.mscore.json;

import com.jalvivik.mscore.config.prop.JalvivikTokenProperties;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.web.method.support.HandlerMethodReturnValueHandler;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;
import org.springframework.web.servlet.mvc.method.annotation.RequestResponseBodyMethodProcessor;

public class ResponseBodyWrapFactoryBean implements InitializingBean {
    private Logger log = LoggerFactory.getLogger(ResponseBodyWrapFactoryBean.class);

    @Autowired
    private RequestMappingHandlerAdapter adapter;

    @Autowired
    private JalvivikTokenProperties jalvivikTokenProperties;

    public void afterPropertiesSet(){
        List<HandlerMethodReturnValueHandler> returnValueHandlers = this.adapter.getReturnValueHandlers();
        // The adapter's list is copied before it is edited; a null or empty list gives an empty
        // copy, in which nothing is wrapped.
        List<HandlerMethodReturnValueHandler> handlers = CollectionUtils.isEmpty(returnValueHandlers) ?
                new ArrayList<>(0) : new ArrayList<>(returnValueHandlers);

        //decorate
        decorateHandlers(handlers);

        adapter.setReturnValueHandlers(handlers);
        log.info("======= ResponseJson Wrapper      Init Success ======= ");
    }

    private void decorateHandlers(List<HandlerMethodReturnValueHandler> handlers) {
        for (HandlerMethodReturnValueHandler handler : handlers) {
            if (handler instanceof RequestResponseBodyMethodProcessor) {
                ResponseBodyWrapHandler decorator = new ResponseBodyWrapHandler(handler,jalvivikTokenProperties);
                // set keeps the decorator at the original index, so the adapter still asks it at
                // the same point in its ordered search. The break stops the loop right after the
                // list is changed.
                handlers.set(handlers.indexOf(handler), decorator);
                break;
            }
        }
    }
}
