package com.jalvaro.taoshu;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
