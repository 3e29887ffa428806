/* Stand-in for Capacitor's Android bridge, written from this project's callers (see README.md). */
package com.getcapacitor;

public enum PermissionState {
    GRANTED,
    DENIED,
    PROMPT
}
