package com.garlero.vphone;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
