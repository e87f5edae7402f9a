package com.github.stkent.amplify.feedback;

/*
 * Stand-in for Amplify's DefaultEmailFeedbackCollector (see Amplify): an e-mail to these addresses.
 */
public class DefaultEmailFeedbackCollector implements IFeedbackCollector {
    public final String[] recipients;

    public DefaultEmailFeedbackCollector(String... recipients) {
        this.recipients = recipients;
    }
}
