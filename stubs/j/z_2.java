package j;

import android.content.Context;

/*
 * Stand-in for Amplify's IEnvironment (see J.e_2): the app the rules look at.
 */
public class z_2 {
    public final Context context;

    public z_2(Context context) {
        this.context = context;
    }
}
