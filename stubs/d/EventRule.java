package d;

/*
 * Stand-in for Amplify's IEventBasedRule (see J.e_2): whether what is known of an event (its count
 * or the version it last happened in) allows the prompt.
 */
public interface EventRule<T> {
    boolean allows(T value);
}
