package com.selnetor.beepbeep;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
