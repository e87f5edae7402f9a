package com.norrirex.android.soundseeder.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import app.media.AlbumArtLoader;
import app.playback.InstallSource;
import app.streaming.DeviceUtils;

import com.squareup.picasso.Picasso;

import j.z_2;

import z.b_2;
import z.i_2;
import z.t_2;

/**
 * Applies the saved night mode and sets up the J.e_2 chain once per process.
 */
public class SoundSeederPlayerApp extends MultiDexApplication {
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install has to run here, before any class from a secondary dex is loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The theme preference is stored as a string: "0" turns night mode off, "1" turns it on,
        // "2" follows the system. A number outside 0–2 keeps MODE_NIGHT_NO. A non-numeric value
        // makes parseInt throw NumberFormatException.
        String theme = mPrefs.getString("theme", "0");
        int mode = AppCompatDelegate.MODE_NIGHT_NO;
        switch (Integer.parseInt(theme)) {
            case 0:
                mode = AppCompatDelegate.MODE_NIGHT_NO;
                break;
            case 1:
                mode = AppCompatDelegate.MODE_NIGHT_YES;
                break;
            case 2:
                mode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        }

        // A WebView is created once before the night mode is applied. A RuntimeException, such as
        // when no WebView provider is available, is ignored and startup continues.
        try {
            new WebView(getApplicationContext());
        } catch (RuntimeException exception) {
        }

        AppCompatDelegate.setDefaultNightMode(mode);

        // Album art of "sci:" URIs comes from AlbumArtLoader. The singleton is set once per
        // process, so a second application in the same process keeps the first.
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(this).addRequestHandler(new AlbumArtLoader()).build());
        } catch (IllegalStateException alreadySet) {
        }

        // The H predicate passes when either store check matches. Positive feedback gets d.p_2(1);
        // the other three outcomes each get a new d.N.
        J.e_2.u(this)
                .l(new b_2(), new i_2())
                .j(new t_2("feedback@mail.example"))
                .H(Predicates.anyOf(new GoogleStoreCheck(), new AmazonStoreCheck()))
                .q(3)
                .W(7)
                .m(J.p_2.USER_GAVE_POSITIVE_FEEDBACK,
                        new d.p_2(1))
                .n(J.p_2.USER_GAVE_CRITICAL_FEEDBACK,
                        new d.N(this))
                .n(J.p_2.USER_DECLINED_CRITICAL_FEEDBACK, new d.N(this))
                .n(J.p_2.USER_DECLINED_POSITIVE_FEEDBACK, new d.N(this)
                );
    }


    /**
     * True only when DeviceUtils reports a Google install source. The argument t is not used.
     */
    public class GoogleStoreCheck implements r.p_2 {
        @Override
        public boolean k(z_2 t) {
            return DeviceUtils.getInstallSource(SoundSeederPlayerApp.this) ==
                    InstallSource.Google;
        }
    }

    public class AmazonStoreCheck implements r.p_2 {
        @Override
        public boolean k(z_2 t) {
            return DeviceUtils.getInstallSource(SoundSeederPlayerApp.this) ==
                    InstallSource.Amazon;
        }
    }

    public abstract static class Predicates {
        /**
         * Predicates are tried in the given order and the first true one ends the loop. With no
         * predicates the result is false.
         */
        public static r.p_2 anyOf(final r.p_2... predicates) {
            return new r.p_2() {
                @Override
                public boolean k(z_2 t) {
                    for (r.p_2 predicate : predicates) {
                        if (predicate.k(t)) {
                            return true;
                        }
                    }
                    return false;
                }
            };
        }
    }

}
