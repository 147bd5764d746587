/*
 * Single-method callback that receives a result string.
 */
package com.garnoro.unity.plugin.base;

public interface ICallback {

    public void invoke(String result);
}
