package com.ixvodor.mp3;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
