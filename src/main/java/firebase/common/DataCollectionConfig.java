/*
 * Decides once, in the constructor, whether data collection is on, and caches the answer in
 * enabled for isEnabled to return. Preferences and manifest are not read again by these methods
 * after construction.
 */
package firebase.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import app.async.DependencyProvider;

/**
 * Holds the data collection flag, read once at construction from a dedicated SharedPreferences file,
 * falling back to the manifest meta-data and then to enabled.
 */
public class DataCollectionConfig {

  private static final String KEY = "firebase_data_collection_default_enabled";

  public final SharedPreferences prefs;
  public final Context           appContext;
  public final DependencyProvider dependency;

  public boolean enabled;

  public DataCollectionConfig(Context context, String applicationName, DependencyProvider dependency) {
    this.appContext = deviceProtectedContext(context);
    // The file name carries applicationName, so each name gets its own preferences.
    this.prefs = appContext.getSharedPreferences("com.google.firebase.common.prefs:" + applicationName, Context.MODE_PRIVATE);
    this.dependency = dependency;
    enabled = loadEnabledState();
  }

  public static Context deviceProtectedContext(Context context) {
    // Device-protected storage exists from Android N onward; on older versions the given context
    // is used as is.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
      return context;
    }
    return ContextCompat.createDeviceProtectedStorageContext(context);
  }

  public synchronized boolean isEnabled() {
    return enabled;
  }

  public final boolean readManifestEnabled() {
    try {
      PackageManager pm = appContext.getPackageManager();
      if (pm != null) {
        ApplicationInfo ai = pm.getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
        if (ai != null && ai.metaData != null && ai.metaData.containsKey(KEY)) {
          return ai.metaData.getBoolean(KEY);
        }
      }
    } catch (PackageManager.NameNotFoundException e) {
    }
    // A missing package, missing meta-data or absent key all fall through to true.
    return true; // enabled unless the manifest says otherwise
  }

  public final boolean loadEnabledState() {
    // The contains check comes first because getBoolean's default of true would otherwise hide a
    // manifest value of false.
    if (prefs.contains(KEY)) {
      return prefs.getBoolean(KEY, true);
    }
    return readManifestEnabled();
  }
}
