/*
 * Retained at runtime on methods. It names the result builder by class, and that class must extend
 * ResultBuilder.AbstractResultBuilder.
 */
package com.fenlerel.connect.common.io;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A command that a BlockChecker may block; the builder's result is then answered instead. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Blockable {
    Class<? extends ResultBuilder.AbstractResultBuilder> value();
}
