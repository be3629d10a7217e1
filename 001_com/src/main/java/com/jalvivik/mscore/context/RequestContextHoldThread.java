/*
 * Carries a request context and its variable map to another thread: construct it on the source
 * thread, then run it on the target thread to install both there before other work.
 */
package com.jalvivik.mscore.context;

import java.util.Map;

public class RequestContextHoldThread implements Runnable {

    private RequestContext requestContext;

    private Map<String, Object> varMap;

    public RequestContextHoldThread() {
        this.requestContext = RequestContextHolder.getContext();
        this.varMap = RequestContextHolder.getContextVars();
    }

    public RequestContextHoldThread(RequestContext requestContext, Map<String, Object> varMap) {
        this.requestContext = requestContext;
        this.varMap = varMap;
    }

    @Override
    public void run() {
        doCopyContext();
    }

    protected void doCopyContext() {
        RequestContextHolder.copyContext(requestContext);
        RequestContextHolder.copyContextVar(varMap);
    }

}
