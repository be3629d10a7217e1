/*
 * Runtime-retained method marker; when BizAuditAop audits an annotated business method, it copies
 * the marker's value into the event description.
 */
package com.jalvivik.mscore.monitor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <br/>Description: 删除/创建/更新/复杂查询等操作，审计日志描述
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface AuditLog {

    String value() default "";

    String message() default "";

}
