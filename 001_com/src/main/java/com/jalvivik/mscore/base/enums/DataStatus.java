/*
 * Three data states, each with a numeric code and a display name; valueOfCode and valueOfName scan
 * the constants in declaration order and throw BizException when nothing matches.
 */
package com.jalvivik.mscore.base.enums;

import com.jalvivik.mscore.exception.BizException;

import java.util.Objects;

public enum DataStatus {
    DRAFT(10, "草稿"),
    ENABLE(20, "启用"),
    DISABLE(30, "禁用");

    private int code;
    private String name;

    DataStatus(int code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * This is a linear scan over values(): for example, valueOfCode(20) returns ENABLE, while 40
     * or 0 throws instead of returning null.
     */
    public static DataStatus valueOfCode(int code) {
        for (DataStatus value : DataStatus.values()) {
            if (Objects.equals(code, value.code)) {
                return value;
            }
        }
        throw new BizException("不可识别的状态代码");
    }

    /**
     * Matching is on the exact name string, so a null or unknown name reaches the throw.
     */
    public static DataStatus valueOfName(String name) {
        for (DataStatus value : DataStatus.values()) {
            if (Objects.equals(name, value.name)) {
                return value;
            }
        }
        throw new BizException("不可识别的状态名称");
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
