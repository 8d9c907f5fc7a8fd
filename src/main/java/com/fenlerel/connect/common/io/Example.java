/*
 * Either value gives the example as literal text, or builder names a class whose build() makes it.
 * The default Builder.class, an interface, means no builder is set.
 */
package com.fenlerel.connect.common.io;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** An example value of an api element, given as text or built by a Builder. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
public @interface Example {
    String[] value() default {};

    Class<? extends Builder> builder() default Builder.class;

    interface Builder {
        Object build();
    }
}
