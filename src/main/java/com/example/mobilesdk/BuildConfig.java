package com.example.mobilesdk;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
