/*
 * Meta-annotation that applies Spring's @Transactional with its default settings to a method or
 * class, retained at runtime.
 */
package com.jalvivik.mscore.tx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.transaction.annotation.Transactional;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Transactional
public @interface Tx {
}
