package com.jalvivik.mscore.util;

import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;

public class PathMatchUtil {

    private static PathMatcher pathMatcher = new AntPathMatcher();

    public static boolean isMatchPath(String requestURI, String[] matchPatterns) {
        if (matchPatterns != null && matchPatterns.length > 0) {
            for (String pattern : matchPatterns) {
                boolean matched = pathMatcher.match(pattern, requestURI);
                if (matched) {
                    return true;
                }
            }
        }
        return false;
    }
}
