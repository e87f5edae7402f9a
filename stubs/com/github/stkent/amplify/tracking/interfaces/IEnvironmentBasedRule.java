package com.github.stkent.amplify.tracking.interfaces;

import com.github.stkent.amplify.IEnvironment;

/*
 * Stand-in for Amplify's IEnvironmentBasedRule (see Amplify): whether the environment allows the
 * prompt.
 */
public interface IEnvironmentBasedRule {
    boolean shouldAllowFeedbackPrompt(IEnvironment environment);
}
