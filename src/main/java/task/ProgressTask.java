package task;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A background task that shows its progress in a dialog and can be moved to a new context.
 */
public interface ProgressTask {
    void attach(Context context, ProgressDialog dialog);

    boolean isFinished();
}
