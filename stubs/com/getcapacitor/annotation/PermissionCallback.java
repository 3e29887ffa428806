/* Stand-in for Capacitor's Android bridge, written from this project's callers (see README.md). */
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a plugin method that {@code requestPermissionForAlias} calls back by name. */
@Retention(RetentionPolicy.RUNTIME)
public @interface PermissionCallback {
}
