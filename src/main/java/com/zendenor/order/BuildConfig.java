package com.zendenor.order;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
