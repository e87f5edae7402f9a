/*
 * Four state constants with values 0 to 3 sit beside a four-entry identifier array; the constants
 * span exactly its positions.
 */
package app.res.states;


public abstract class ViewStates
{
    public static final int STATE_ZERO = 0x0;
    public static final int STATE_ONE = 0x1;
    public static final int STATE_TWO = 0x2;
    public static final int STATE_THREE = 0x3;
    public static final int[] stateAttrIds = {
        2130968886, 2130968887, 2130968888, 2130968889
    };
}
