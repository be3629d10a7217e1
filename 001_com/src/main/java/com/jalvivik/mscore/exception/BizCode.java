/*
 * Enumerates the business result codes, each pairing an integer with a Chinese message; the
 * filters copy value() and description() into the JSON body they send back. Zero is the only
 * success code and every other code is negative.
 */
package com.jalvivik.mscore.exception;

/**
 * 说明：业务错误码
 */
public enum BizCode {

    /**
     * Codes fall into ranges: -1 to -31 are general server, data, login and client-version errors,
     * -1001 and -1002 flag abusive requests, and -2001 to -2005 are token failures.
     */
    NORMAL_SUCCESS(0, "成功"), NORMAL_ERROR(-1, "服务器错误"), NO_MS_SERVICE(-2, "服务不可用"), 
	ERROR_ILLEGAL_ARGUMENTS(-10, "参数错误"), ERROR_NO_DATA(-11, "操作数据不存在"),
    ERROR_DATA_CHANGED(-12, "操作数据锁定或已被修改"),
    ERROR_NEED_LOGIN(-20, "需要重新登录"),
    ERROR_NEED_CHANGE_PASS(-201,"修改密码"),
    ERROR_AUTHORIZATION(-21, "用户操作权限错误"), ERROR_NO_TENANT_INFO(-22, "没有租户信息"),
    ERROR_INTERFACE_DEPRECATED(-30,"访问接口已废弃"),
    ERROR_NEED_UPGRADE(-31,"客户端需要升级才能访问"),
    ERROR_MALICIOUS_REQUEST(-1001, "恶意请求"),
    ERROR_REPEAT_REQUEST(-1002, "重复请求"),
    UNAUTHORIZED(-2001, "没有权限"),
    UNAUTHORIZED_TOKEN_ERROR(-2002, "TOKEN解析异常"),
    UNAUTHORIZED_TOKEN_EXPIRE(-2003, "TOKEN过期"),
    UNAUTHORIZED_TOKEN_MISSING(-2004, "TOKEN失效，请重新登录"),
    UNAUTHORIZED_TOKEN_SECURITY(-2005, "TOKEN失效，已经在其它地方登录");

    private int    value;
    private String description;

    BizCode(int value, String desc) {
        this.value = value;
        this.description = desc;
    }

    public int value() {
        return this.value;
    }

    public String description() {
        return this.description;
    }
}
