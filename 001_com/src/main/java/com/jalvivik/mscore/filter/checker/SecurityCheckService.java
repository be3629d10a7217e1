/*
 * Two rate checks, one keyed by user and URI, one by request IP; true means too fast.
 */
package com.jalvivik.mscore.filter.checker;

import javax.servlet.http.HttpServletRequest;

public interface SecurityCheckService {
    public boolean checkTooFast(Long id, String requestUri);

    public boolean checkIpTooFast(HttpServletRequest request);
}
