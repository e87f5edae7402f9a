package d;

import android.content.Context;

/*
 * Stand-in for Amplify's VersionNameChangedRule (see J.e_2): the prompt is allowed if the event
 * never happened or last happened in another version of the app.
 */
public class N implements EventRule<String> {
    public final String versionName;

    public N(Context context) {
        String name = null;
        try {
            name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        versionName = name;
    }

    @Override
    public boolean allows(String lastVersion) {
        return lastVersion == null || !lastVersion.equals(versionName);
    }
}
