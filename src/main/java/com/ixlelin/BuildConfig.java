package com.ixlelin;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
