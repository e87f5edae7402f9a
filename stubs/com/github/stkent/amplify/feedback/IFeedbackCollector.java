package com.github.stkent.amplify.feedback;

/*
 * Stand-in for Amplify's IFeedbackCollector (see Amplify): where the prompt sends the user to leave
 * feedback.
 */
public interface IFeedbackCollector {
}
