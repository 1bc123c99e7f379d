package com.AlraRia.AlraRia;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
