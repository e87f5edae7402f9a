/*
 * Callback contract for receiving a single float value whenever it changes.
 */
package app.fragment;

public interface ValueListener
{
	void onValueChanged(float value);
}
