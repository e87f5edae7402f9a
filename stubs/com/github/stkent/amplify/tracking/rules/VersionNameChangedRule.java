package com.github.stkent.amplify.tracking.rules;

import android.content.Context;

import com.github.stkent.amplify.tracking.interfaces.IEventBasedRule;

/*
 * Stand-in for Amplify's VersionNameChangedRule (see Amplify): the prompt is allowed if the event
 * never happened or last happened in another version of the app.
 */
public class VersionNameChangedRule implements IEventBasedRule<String> {
    public final String versionName;

    public VersionNameChangedRule(Context context) {
        String name = null;
        try {
            name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        versionName = name;
    }

    @Override
    public boolean shouldAllowFeedbackPrompt(String lastVersion) {
        return lastVersion == null || !lastVersion.equals(versionName);
    }
}
