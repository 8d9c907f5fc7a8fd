/*
 * Retained at runtime so it can be read by reflection. value is an array, so one command can
 * accept several kinds of caller.
 */
package com.fenlerel.connect.common.io;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Who may call a command. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Authorisation {
    Type[] value();

    enum Type { user, partner, partner_nu, partner_sign, application, anonymous }
}
