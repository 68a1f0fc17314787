package com.weltalia.jxqy.sq.nearme.gamecenter;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
