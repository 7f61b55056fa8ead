/*
 * Holds the package's custom message permission name as a string constant.
 */
package com.zendenor.order;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.zendenor.order.permission.JPUSH_MESSAGE";
    }
}
