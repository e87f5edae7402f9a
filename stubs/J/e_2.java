// Stand-in for Amplify's entry point (the rating prompt library, not served): the shared instance,
// whether the prompt is due, and showing it in a prompt view. The rules that make it due are set up
// by the app (SoundSeederPlayerApp); until they are, no prompt is due.
package J;

import android.view.View;

import com.github.stkent.amplify.prompt.CustomLayoutPromptView;

public class e_2 {

    private static final e_2 instance = new e_2();

    public static e_2 T() {
        return instance;
    }

    /** Whether the prompt is due. */
    public boolean d() {
        return false;
    }

    /** Shows the prompt in the given view when it is due. */
    public void L(CustomLayoutPromptView promptView) {
        promptView.setVisibility(d() ? View.VISIBLE : View.GONE);
    }
}
