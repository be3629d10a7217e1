/*
 * Shared URL path prefix for web API routes and the error path.
 */
package com.jalvivik.mscore.constant;

public class PathConstant {

    public static final String AMC_WEBAPI_PREFIX = "/jalvivik/webapi";

    public static final String ERROR = "/error";

}
