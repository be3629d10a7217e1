/*
 * Tells whether a request URI matches any of several Ant-style patterns, using one shared
 * AntPathMatcher.
 */
package com.jalvivik.mscore.util;

import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;

public class PathMatchUtil {

    private static PathMatcher pathMatcher = new AntPathMatcher();

    public static boolean isMatchPath(String requestURI, String[] matchPatterns) {
        if (matchPatterns != null && matchPatterns.length > 0) {
            for (String pattern : matchPatterns) {
                if (pathMatcher.match(pattern, requestURI)) {
                    return true;
                }
            }
        }
        return false;
    }
}
