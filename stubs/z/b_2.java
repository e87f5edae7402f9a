package z;

/*
 * Stand-in for Amplify's GooglePlayStoreFeedbackCollector (see J.e_2): the app's store page.
 */
public class b_2 implements FeedbackCollector {
}
