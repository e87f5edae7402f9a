package com.github.stkent.amplify.feedback;

/*
 * Stand-in for Amplify's AmazonAppStoreFeedbackCollector (see Amplify): the app's store page.
 */
public class AmazonAppStoreFeedbackCollector implements IFeedbackCollector {
}
