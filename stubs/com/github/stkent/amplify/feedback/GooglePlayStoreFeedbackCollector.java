package com.github.stkent.amplify.feedback;

/*
 * Stand-in for Amplify's GooglePlayStoreFeedbackCollector (see Amplify): the app's store page.
 */
public class GooglePlayStoreFeedbackCollector implements IFeedbackCollector {
}
