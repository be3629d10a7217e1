/*
 * Holds a shared sentinel id, 0L, returned when no id is bound.
 */
package com.jalvivik.mscore.constant;

public class GlobalConstant {

    public static final Long NOT_EXITS_ID = 0L;

}
