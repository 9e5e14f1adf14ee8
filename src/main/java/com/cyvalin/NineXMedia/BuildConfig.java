package com.cyvalin.NineXMedia;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
