package com.github.stkent.amplify.tracking.interfaces;

/*
 * Stand-in for Amplify's IEventBasedRule (see Amplify): whether what is known of an event (its count
 * or the version it last happened in) allows the prompt.
 */
public interface IEventBasedRule<T> {
    boolean shouldAllowFeedbackPrompt(T value);
}
