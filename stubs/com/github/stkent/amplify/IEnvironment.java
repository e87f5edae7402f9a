package com.github.stkent.amplify;

import android.content.Context;

/*
 * Stand-in for Amplify's IEnvironment (see Amplify): the app the rules look at.
 */
public class IEnvironment {
    public final Context context;

    public IEnvironment(Context context) {
        this.context = context;
    }
}
