/*
 * Holds the app's plugins in one shared registry keyed by each plugin's pluginName and forwards
 * every application and activity lifecycle event to all of them. loadPlugins must run first: it
 * replaces the map with the built-in plugins plus the classes named in the plugins asset, and only
 * those plugins receive later events. NativeBridge looks plugins up here through tryGet.
 */
package com.garnoro.unity.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.garnoro.unity.plugin.base.IPlugin;
import com.garnoro.unity.plugin.base.PluginBase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class Plugins extends PluginBase {

  public static final String PluginFileName = "plugins";
  /**
   * Created eagerly; the private constructor keeps this the only instance.
   */
  private static final Plugins sInstance = new Plugins();
  public static Plugins get(){
    return sInstance;
  }

  private Plugins(){}
  /**
   * Replaced wholesale by loadPlugins; HashMap iteration order is unspecified, so plugins receive
   * each event in no guaranteed order.
   */
  private HashMap<String,IPlugin> plugins = new HashMap<>();
  @Override
  public void onAppCreate(Context context) {
    // Only the three context and activity setup callbacks also run the base class hook, and they
    // run it before the plugins.
    super.onAppCreate(context);
    for (IPlugin plugin : plugins.values()) {
      plugin.onAppCreate(context);
    }
  }

  @Override
  public void onAppAttach(Context context) {
    super.onAppAttach(context);
    for (IPlugin plugin : plugins.values()) {
      plugin.onAppAttach(context);
    }
  }

  @Override
  public void onCreate(Activity activity) {
    super.onCreate(activity);
    for (IPlugin plugin : plugins.values()) {
      plugin.onCreate(activity);
    }
  }

  @Override
  public void onStart() {
    for (IPlugin plugin : plugins.values()) {
      plugin.onStart();
    }
  }

  @Override
  public void onResume() {
    for (IPlugin plugin : plugins.values()) {
      plugin.onResume();
    }
  }

  @Override
  public void onPause() {
    for (IPlugin plugin : plugins.values()) {
      plugin.onPause();
    }
  }

  @Override
  public void onStop() {
    for (IPlugin plugin : plugins.values()) {
      plugin.onStop();
    }
  }

  @Override
  public void onDestroy() {
    for (IPlugin plugin : plugins.values()) {
      plugin.onDestroy();
    }
  }

  @Override
  public void onIntent(Intent intent) {
    for (IPlugin plugin : plugins.values()) {
      plugin.onIntent(intent);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    for (IPlugin plugin : plugins.values()) {
      plugin.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults) {
    for (IPlugin plugin : plugins.values()) {
      plugin.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  public String pluginName() {
    return Plugins.class.getSimpleName();
  }

  /**
   * Returns null for an unknown name, which makes NativeBridge fall back to reflection.
   */
  public IPlugin tryGet(String pluginName){
    return plugins.get(pluginName);
  }

  // Registers the built-in plugins, then instantiates the classes listed as a JSON array in the assets file.
  public void loadPlugins(Context context){
    // Starting from a fresh map drops any plugins loaded by an earlier call.
    plugins = new HashMap<>();
    BasicPlugin basicPlugin = new BasicPlugin();
    plugins.put(basicPlugin.pluginName(),basicPlugin);

    DownloadPlugin downloadPlugin = new DownloadPlugin();
    plugins.put(downloadPlugin.pluginName(),downloadPlugin);

    EnvPlugin envPlugin = new EnvPlugin();
    plugins.put(envPlugin.pluginName(),envPlugin);

    InputStream inputStream = null;
    InputStreamReader inputreader = null;
    BufferedReader buffreader = null;
    try {
      inputStream = context.getAssets().open(PluginFileName);

      inputreader = new InputStreamReader(inputStream);

      buffreader = new BufferedReader(inputreader);
      String line;
      // The whole asset is read into one string, with lines joined without separators, then parsed
      // as a JSON array of fully qualified class names.
      StringBuilder stringBuilder = new StringBuilder();
      while (( line = buffreader.readLine()) != null) {
        stringBuilder.append(line);
      }
      JSONArray jsonArray = new JSONArray(stringBuilder.toString());
      if(jsonArray.length() > 0){
        // Each entry needs a public no-argument constructor; a name equal to a built-in plugin's
        // pluginName replaces that plugin, and entries that are empty or do not implement IPlugin
        // are skipped.
        for (int i = 0; i < jsonArray.length(); i++) {
          String pluginName = jsonArray.getString(i);
          if(!TextUtils.isEmpty(pluginName)){
            Class<?> cls = Class.forName(pluginName);
            Constructor<?> constructor = cls.getConstructor();
            constructor.setAccessible(true);
            Object newInstance = constructor.newInstance();

            if(newInstance instanceof IPlugin){
              IPlugin plugin = (IPlugin) newInstance;
              plugins.put(plugin.pluginName(),plugin);
            }
          }
        }
      }

    } catch (IOException e) {
      // Any failure ends loading at that entry: plugins added before it stay registered, later
      // entries are not loaded, and a missing asset leaves just the three built-ins.
      e.printStackTrace();
    } catch (JSONException e) {
      e.printStackTrace();
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (InstantiationException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    } finally {
      // Each reader is closed in its own try, so a failure closing one still lets the others be
      // closed.
      if (buffreader!=null) {
        try {
          buffreader.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      if (inputreader != null) {
        try {
          inputreader.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      if (inputStream!=null) {
        try {
          inputStream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }
}
