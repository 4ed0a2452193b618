package com.jalbeza.mprms.co_ktnc;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
