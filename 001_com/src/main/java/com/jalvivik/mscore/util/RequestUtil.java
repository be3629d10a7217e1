package com.jalvivik.mscore.util;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class RequestUtil {

    private static final String[] FORWARD_HEADERS = {"x-forwarded-for", "x-real-ip", "proxy-client-ip", "wl-proxy-client-ip"};

    /**
     * The client's address behind proxies: the first forwarding header that holds one (the first
     * entry of x-forwarded-for), else the remote address of the connection.
     */
    public static String getIpAddress(HttpServletRequest request) {
        for (String header : FORWARD_HEADERS) {
            String ip = request.getHeader(header);
            if (StringUtils.isNotBlank(ip) && !"unknown".equalsIgnoreCase(ip)) {
                return ip.split(",")[0].trim();
            }
        }
        return request.getRemoteAddr();
    }
}
