package com.calrotor.keyboardplus;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
