package com.garnoro.unity.plugin.base;

public final class R {
    private R() { }
}
