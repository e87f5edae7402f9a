package z;

/*
 * Stand-in for Amplify's DefaultEmailFeedbackCollector (see J.e_2): an e-mail to these addresses.
 */
public class t_2 implements FeedbackCollector {
    public final String[] recipients;

    public t_2(String... recipients) {
        this.recipients = recipients;
    }
}
