// Stand-in for Amplify's prompt view (the rating prompt library, not served): the container the
// rating question is shown in.
package com.github.stkent.amplify.prompt;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CustomLayoutPromptView extends FrameLayout {

    public CustomLayoutPromptView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
