package com.github.stkent.amplify.tracking;

/*
 * Stand-in for Amplify's PromptInteractionEvent (com.github.stkent:amplify 2.x, not served): what
 * the user did with the rating prompt.
 */
public enum PromptInteractionEvent {
    USER_GAVE_POSITIVE_FEEDBACK,
    USER_GAVE_CRITICAL_FEEDBACK,
    USER_DECLINED_CRITICAL_FEEDBACK,
    USER_DECLINED_POSITIVE_FEEDBACK
}
