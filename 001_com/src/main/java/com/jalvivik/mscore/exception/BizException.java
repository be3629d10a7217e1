package com.jalvivik.mscore.exception;

/**
 * 业务异常: a code from BizCode (NORMAL_ERROR unless given) and a message for the caller.
 */
public class BizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int code;

    private final String msg;

    public BizException(String msg) {
        this(BizCode.NORMAL_ERROR.value(), msg);
    }

    public BizException(BizCode bizCode) {
        this(bizCode.value(), bizCode.description());
    }

    public BizException(int code, String msg) {
        super(msg);
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
