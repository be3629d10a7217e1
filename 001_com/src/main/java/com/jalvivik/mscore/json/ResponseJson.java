package com.jalvivik.mscore.json;

import java.io.Serializable;

import lombok.Data;

/**
 * 统一返回结构: success, bizCode (BizCode value), msg and the data itself.
 */
@Data
public class ResponseJson implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;

    private int bizCode;

    private String msg;

    private Object data;
}
