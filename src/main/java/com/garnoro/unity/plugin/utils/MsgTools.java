/*
 * Logs a message through Logger.debug, using a fixed %s pattern with the text as its argument.
 */
package com.garnoro.unity.plugin.utils;

import com.garnoro.unity.plugin.base.Logger;

public class MsgTools {

    public static void printMsg(String msg) {
        Logger.debug("%s", msg);
    }
}
