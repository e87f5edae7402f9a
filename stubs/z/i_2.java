package z;

/*
 * Stand-in for Amplify's AmazonAppStoreFeedbackCollector (see J.e_2): the app's store page.
 */
public class i_2 implements FeedbackCollector {
}
