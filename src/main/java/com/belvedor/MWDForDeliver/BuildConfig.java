package com.belvedor.MWDForDeliver;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
