/*
 * Chooses one of three progress views from a style's type and keeps the chosen view updated while
 * scrolling. resolveStyle maps the requested type to a preset from StyleDefaults, and createView
 * builds the matching view class. onScrolled updates whichever of those classes is current, and
 * counts down when the applied type ends in reverse.
 */
package logging;

import android.content.Context;
import android.view.View;

public class ProgressItem extends ClickableStyledItem {
    public ProgressItem(View.OnClickListener onClickListener) {
        super(onClickListener);
    }

    @Override
    public ViewStyle resolveStyle(Context ctx, ViewStyle style) {
        // A null style or an unrecognised type falls through to the default preset.
        if (style != null) {
            if ("text".equals(style.getType()) || "text-reverse".equals(style.getType())) {
                return StyleDefaults.textProgressStyle;
            }

            else if ("circular".equals(style.getType()) || "circular-reverse".equals(style.getType())) {
                return StyleDefaults.circularProgressStyle;
            }
        }

        return StyleDefaults.defaultProgressStyle;
    }

    @Override
    public View createView(Context context, ViewStyle style) {
        if ("text".equals(style.getType()) || "text-reverse".equals(style.getType())) {
            return new b.PlaybackService(context);
        }

        else if ("circular".equals(style.getType()) || "circular-reverse".equals(style.getType())) {
            return new b.PlaybackThread(context);
        }

        else {
            // Any other type, including null, gets this view.
            return new b.LibraryManager(context);
        }
    }

    public void onScrolled(float scrolled, int position, int total) {
        // Nothing is updated until a style has been applied.
        if (appliedStyle == null) {
            return;
        }

        boolean countdown = appliedStyle.getType() != null && appliedStyle.getType().endsWith("reverse");

        if (contentView instanceof b.PlaybackService) {
            b.PlaybackService ta = (b.PlaybackService) contentView;

            if (total == 0) {
                ta.setText("");
            } else {
                // Clamped to at least 1. For example, counting down with total 10 at position 10
                // gives 0, which is shown as 1.
                int remaining = Math.max(1, countdown ? total - position : position);
                ta.setRemaining(remaining);
            }
        }
        else if (contentView instanceof b.PlaybackThread) {
            b.PlaybackThread ra = (b.PlaybackThread) contentView;

            if (countdown) {
                // scrolled is treated as a percentage, so 100 - scrolled inverts it; for example,
                // 30 becomes 70.
                ra.setProgressAndRemaining(100 - scrolled, total == 0 ? 0 : Math.max(1, total - position));
            }
            else {
                ra.setProgressAndRemaining(scrolled, position);
            }
        }
        else if (contentView instanceof b.LibraryManager) {
            b.LibraryManager pb = (b.LibraryManager) contentView;

            pb.setProgress(countdown ? 100 - scrolled : scrolled);
        }
    }
}
