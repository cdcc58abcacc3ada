package com.valrotec.arghon;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
