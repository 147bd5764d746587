/*
 * Routes a JSON-described call from Unity to a plugin registered in Plugins under the given class
 * name. When no plugin has that name, it calls a public static method by reflection instead, and
 * returns that call's string result.
 */
package com.garnoro.unity.plugin;

import android.text.TextUtils;

import com.garnoro.unity.plugin.base.IPlugin;
import com.garnoro.unity.plugin.base.UnityCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeBridge {

  /**
   * Returns "" for null or empty input and null when the JSON cannot be parsed; otherwise it
   * returns the plugin's or the static method's result.
   */
  public static String CallNativeFunc(String paramsJson) {
    if (TextUtils.isEmpty(paramsJson)) {
      return "";
    }
    try {
      JSONObject jsonObject = new JSONObject(paramsJson);
      String className = jsonObject.optString("className", "");
      String methodName = jsonObject.optString("methodName", "");
      String args = jsonObject.optString("args", null);
      String callbackTarget = jsonObject.optString("callbackTarget", null);
      String callbackName = jsonObject.optString("callbackName", null);
      String eventName = jsonObject.optString("eventName", null);
      UnityCallback callback = null;
      // A callback exists only when eventName is set; if either the target or the method name is
      // missing, both fall back to the default receiver.
      if (!TextUtils.isEmpty(eventName)) {
        if (TextUtils.isEmpty(callbackTarget) || TextUtils.isEmpty(callbackName)) {
          callback = new UnityCallback("NativeCallbackReceiver", "onCallback", eventName);
        }else{
          callback = new UnityCallback(callbackTarget, callbackName, eventName);
        }
      }
      IPlugin plugin = Plugins.get().tryGet(className);
      if(plugin != null){
        return plugin.handle(methodName,args,callback);
      }else{
        // The reflected method takes no callback parameter, so the callback is fired at once with
        // an empty string before the call.
        if(callback != null){
          callback.invoke("");
        }
        return invokeMethod(className,methodName,args);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return null;
  }

  private static String invokeMethod(String className,String methodName,String args){
    final Class<?> cls;
    try {
      cls = Class.forName(className);
      // A null args selects a no-argument method, otherwise one taking a single String; getMethod
      // finds only public methods, and the null receiver below requires them to be static.
      final Method method = args == null?cls.getMethod(methodName):cls.getMethod(methodName,String.class);
      method.setAccessible(true);
      return (String) (args == null?method.invoke(null):method.invoke(null,args));
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    }
    return null;
  }

}
