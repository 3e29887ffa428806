/* Stand-in for Capacitor's Android bridge, written from this project's callers (see README.md). */
package com.getcapacitor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a plugin method that the web layer may call by name. */
@Retention(RetentionPolicy.RUNTIME)
public @interface PluginMethod {
}
