/*
 * Sets up process-wide state when the application starts: multidex, the night mode taken from the
 * stored "theme" preference, a Picasso singleton with an extra album-art request handler, and the
 * Amplify rating-prompt rules. The two inner store checks compare the install source reported by
 * DeviceUtils. Predicates.anyOf joins them into one environment rule, so an install from either
 * store passes.
 */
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

import com.github.stkent.amplify.IEnvironment;
import com.github.stkent.amplify.feedback.AmazonAppStoreFeedbackCollector;
import com.github.stkent.amplify.feedback.DefaultEmailFeedbackCollector;
import com.github.stkent.amplify.feedback.GooglePlayStoreFeedbackCollector;
import com.github.stkent.amplify.tracking.Amplify;
import com.github.stkent.amplify.tracking.PromptInteractionEvent;
import com.github.stkent.amplify.tracking.interfaces.IEnvironmentBasedRule;
import com.github.stkent.amplify.tracking.rules.MaximumCountRule;
import com.github.stkent.amplify.tracking.rules.VersionNameChangedRule;
import com.squareup.picasso.Picasso;

/**
 * Applies the saved night mode and sets up the Amplify chain once per process.
 */
public class SoundSeederPlayerApp extends MultiDexApplication {
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Called in attachBaseContext so secondary dex files can be loaded before onCreate runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The theme is stored as a string and defaults to "0".
        String theme = mPrefs.getString("theme", "0");
        int mode = AppCompatDelegate.MODE_NIGHT_NO;
        // A non-numeric stored value makes parseInt throw here. Numbers other than 0, 1 and 2 keep
        // MODE_NIGHT_NO; for example, "2" selects MODE_NIGHT_FOLLOW_SYSTEM.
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

        try {
            // A WebView is built and discarded before the night mode is applied. A
            // RuntimeException, such as when no WebView provider is available, is ignored.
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

        // The environment rule passes when either store check matches. Positive feedback gets
        // MaximumCountRule(1); the other three outcomes each get a new VersionNameChangedRule.
        Amplify.initSharedInstance(this)
                .setPositiveFeedbackCollectors(new GooglePlayStoreFeedbackCollector(), new AmazonAppStoreFeedbackCollector())
                .setCriticalFeedbackCollectors(new DefaultEmailFeedbackCollector("feedback@mail.example"))
                .addEnvironmentBasedRule(Predicates.anyOf(new GoogleStoreCheck(), new AmazonStoreCheck()))
                .setInstallTimeCooldownDays(3)
                .setLastUpdateTimeCooldownDays(7)
                .addTotalEventCountRule(PromptInteractionEvent.USER_GAVE_POSITIVE_FEEDBACK,
                        new MaximumCountRule(1))
                .addLastEventVersionNameRule(PromptInteractionEvent.USER_GAVE_CRITICAL_FEEDBACK,
                        new VersionNameChangedRule(this))
                .addLastEventVersionNameRule(PromptInteractionEvent.USER_DECLINED_CRITICAL_FEEDBACK, new VersionNameChangedRule(this))
                .addLastEventVersionNameRule(PromptInteractionEvent.USER_DECLINED_POSITIVE_FEEDBACK, new VersionNameChangedRule(this)
                );
    }


    /**
     * Declared as an inner, non-static class so it can pass the application itself to DeviceUtils.
     * The IEnvironment argument is not used.
     */
    public class GoogleStoreCheck implements IEnvironmentBasedRule {
        @Override
        public boolean shouldAllowFeedbackPrompt(IEnvironment t) {
            return DeviceUtils.getInstallSource(SoundSeederPlayerApp.this) ==
                    InstallSource.Google;
        }
    }

    /**
     * Same as GoogleStoreCheck, but it passes only for the Amazon install source.
     */
    public class AmazonStoreCheck implements IEnvironmentBasedRule {
        @Override
        public boolean shouldAllowFeedbackPrompt(IEnvironment t) {
            return DeviceUtils.getInstallSource(SoundSeederPlayerApp.this) ==
                    InstallSource.Amazon;
        }
    }

    public abstract static class Predicates {
        /**
         * Checks the rules in order and stops at the first that allows the prompt. Called with no
         * arguments, the combined rule always returns false.
         */
        public static IEnvironmentBasedRule anyOf(final IEnvironmentBasedRule... predicates) {
            return new IEnvironmentBasedRule() {
                @Override
                public boolean shouldAllowFeedbackPrompt(IEnvironment t) {
                    for (IEnvironmentBasedRule predicate : predicates) {
                        if (predicate.shouldAllowFeedbackPrompt(t)) {
                            return true;
                        }
                    }
                    return false;
                }
            };
        }
    }

}
