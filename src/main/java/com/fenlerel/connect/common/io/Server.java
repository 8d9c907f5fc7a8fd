/*
 * Both fields are required; resource is a path on the chosen server, such as /api or /events.
 */
package com.fenlerel.connect.common.io;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The server, and its resource, that serves an api interface. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Server {
    Type value();

    String resource();

    enum Type { connect, applications }
}
