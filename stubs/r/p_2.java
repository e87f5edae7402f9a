package r;

/*
 * Stand-in for Amplify's IEnvironmentBasedRule (see J.e_2): whether the environment allows the
 * prompt.
 */
public interface p_2 {
    /** shouldAllowFeedbackPrompt */
    boolean k(j.z_2 environment);
}
