/*
 * Its simple name shadows java.lang.Deprecated wherever it is in scope; the empty default names no
 * replacement.
 */
package com.fenlerel.connect.common.io;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A command kept for old clients; the value names its replacement. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Deprecated {
    String value() default "";
}
