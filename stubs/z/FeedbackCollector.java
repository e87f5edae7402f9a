package z;

/*
 * Stand-in for Amplify's IFeedbackCollector (see J.e_2): where the prompt sends the user to leave
 * feedback.
 */
public interface FeedbackCollector {
}
