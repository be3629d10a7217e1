/*
 * Collects header names and marker values used when reading request headers; RequestContext stores
 * header keys lowercased, so lookups there go through these strings.
 */
package com.jalvivik.mscore.constant;

public class HeaderConstant {

    /**
     * feign调用标识,表明是远程调用
     */
    public static final String JALVIVIK_HEADER_FEIGN_REMOTE_CALL = "jalvivik-feign-remote-call";
    /**
     * Only this exact value marks a remote call; any other value, or an absent header, is treated
     * as a local call.
     */
    public static final String JALVIVIK_HEADER_FEIGN_REMOTE_CALL_VALUE = "yes";

    /**
     * 上下文中的 token
     */
    public static final String JALVIVIK_HEADER_TOKEN = "jalvivik-token";

    /**
     * 日志链路追踪
     */
    public static final String JALVIVIK_HEADER_TRACE_ID = "jalvivik-trace-id";

    /**
     * 调用业务系统标识
     */
    public static final String JALVIVIK_HEADER_APP = "jalvivik-app";

    /**
     * 系统调用客户端标识
     */
    public static final String JALVIVIK_HEADER_CLIENT = "jalvivik-client";

    /**
     * 辅助跟踪请求链方向和请求周期环
     */
    public static final String JALVIVIK_HEADER_CYCLE = "jalvivik-cycle";

    /**
     * 业务异常标识
     */
    public static final String JALVIVIK_BIZ_EXCEPTION = "jalvivik-biz-exception";

    /**
     * 业务异常包含
     */
    public static final String JALVIVIK_BIZ_EXCEPTION_YES = "yes";


    /**
     * Standard header names, separate from the prefixed custom headers above.
     */
    public static final String HEADER_X_REAL_IP = "x-real-ip";
    public static final String HEADER_HOST_MACHINE = "hostMachine";

    public static final String HEADER_ACCEPT = "accept";

    public static final String HEADER_USER_AGENT = "user-agent";
}
