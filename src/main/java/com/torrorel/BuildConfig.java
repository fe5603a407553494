package com.torrorel;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
