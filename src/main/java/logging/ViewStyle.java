/*
 * Holds optional layout and appearance attributes for a view, where a null field means unset.
 * Getters fill in defaults for unset values and convert dp sizes to pixels through DimenUtils. The
 * apply methods then push margins, padding and gravity onto layout params or a view. mergeFrom
 * layers another style over this one, so that the other's set fields win and this style keeps the
 * fields the other leaves null. merged builds that combination as a new object, and the String
 * setters accept CSS-like shorthand of one to four values.
 */
package logging;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.io.Serializable;

public class ViewStyle implements Serializable {
    /**
     * Every field is boxed so that null can mean unset; mergeFrom and the defaulting getters rely
     * on that distinction.
     */
    public Integer marginTop;
    public Integer marginRight;
    public Integer marginLeft;
    public Integer marginBottom;
    public Boolean enabled;
    public Float height;
    public Float width;
    public Boolean bold;
    public Float weight;
    public Float textSize;
    public Integer maxLines;
    public String type;
    public Float alpha;
    public Integer verticalGravity;
    public Integer horizontalGravity;
    public String label;
    public Float elevation;
    public Integer paddingTop;
    public Integer paddingBottom;
    public Integer paddingRight;
    public Integer paddingLeft;
    public Integer styleId;
    public Integer widthMode;

    public ViewStyle() {
    }

    /**
     * Copies every field of baseStyle through mergeFrom into an empty style; a null base leaves
     * all fields unset.
     */
    public ViewStyle(ViewStyle baseStyle) {
        mergeFrom(baseStyle);
    }

    public void setStyleId(Integer styleId) {
        this.styleId = styleId;
    }

    public boolean hasStyleId() {
        return styleId != null;
    }

    public Integer getStyleId() {
        // Falls back to the shared default when unset; hasStyleId tells an explicit value apart
        // from that fallback.
        return styleId != null ? styleId : StyleDefaults.defaultStyleId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setWidthMode(Integer widthMode) {
        this.widthMode = widthMode;
    }

    public boolean hasWidthMode() {
        return widthMode != null;
    }

    public Integer getWidthMode() {
        return widthMode != null ? widthMode : StyleDefaults.defaultWidthMode;
    }

    public void setWeight(Float weight) {
        this.weight = weight;
    }

    public Float getWeight() {
        // An unset weight reads as 1, so unweighted views share space equally.
        return weight != null ? weight : 1f;
    }

    public void setBold(Boolean bold) {
        this.bold = bold;
    }

    public String getType() {
        return type;
    }

    public Boolean isBold() {
        // Unset reads as not bold, while unset enabled below reads as enabled.
        return bold != null ? bold : Boolean.FALSE;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean isEnabled() {
        return enabled != null ? enabled : Boolean.TRUE;
    }

    public Integer getWidth(Context context) {
        // An unset width yields WRAP_CONTENT; any other value is taken as dp, so 48 becomes
        // dpToPx(48) pixels.
        if (width != null) {
            // -1 and -2 are MATCH_PARENT / WRAP_CONTENT and are passed through unscaled
            return width == -1f || width == -2f ? width.intValue() : DimenUtils.dpToPx(context, width);
        }

        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public void setWidth(Number width) {
        // The argument must be non-null because floatValue is called on it; the same holds for
        // setHeight.
        this.width = width.floatValue();
    }

    public void setHorizontalGravity(Integer horizontalGravity) {
        this.horizontalGravity = horizontalGravity;
    }

    public Integer getHorizontalGravity() {
        return horizontalGravity != null ? horizontalGravity : Gravity.LEFT;
    }

    public void setVerticalGravity(Integer verticalGravity) {
        this.verticalGravity = verticalGravity;
    }

    public Integer getVerticalGravity() {
        return verticalGravity != null ? verticalGravity : Gravity.TOP;
    }

    public int getGravity() {
        // Bitwise OR of the two axes, so the defaults give TOP | LEFT.
        return getVerticalGravity() | getHorizontalGravity();
    }

    public void setHeight(Number height) {
        this.height = height.floatValue();
    }

    public Integer getHeight(Context context) {
        if (height != null) {
            // -1 and -2 are MATCH_PARENT / WRAP_CONTENT and are passed through unscaled
            return height == -1f || height == -2f ? height.intValue() : DimenUtils.dpToPx(context, height);
        }

        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public void setTextSize(Float textSize) {
        this.textSize = textSize;
    }

    public Float getTextSize(Context context) {
        // Stored in dp and converted on every call; an unset size is treated as 16 dp.
        return (float) DimenUtils.dpToPx(context, textSize != null ? textSize : 16);
    }

    public void setMaxLines(Integer maxLines) {
        this.maxLines = maxLines;
    }

    public Integer getMaxLines() {
        return maxLines != null ? maxLines : 0;
    }

    public void setMargins(Integer left, Integer top, Integer right, Integer bottom) {
        marginLeft = left;
        marginTop = top;
        marginRight = right;
        marginBottom = bottom;
    }

    public void setPadding(Integer left, Integer top, Integer right, Integer bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    // CSS-like shorthand with one to four space-separated values
    public void setPadding(String s) {
        // A null or empty string clears all four sides back to unset.
        if (TextUtils.isEmpty(s)) {
            setPadding(null, null, null, null);
            return;
        }

        // Splits on single spaces; more than four parts matches no branch and leaves the padding
        // unchanged.
        String[] parts = s.split(" ");

        if (parts.length == 1) {
            int v = DimenUtils.parseInteger(parts[0]);
            setPadding(v, v, v, v);
        }
        else if (parts.length == 2) {
            int v = DimenUtils.parseInteger(parts[0]);
            int h = DimenUtils.parseInteger(parts[1]);

            // Two values are vertical then horizontal; for example, "4 8" sets top and bottom to 4
            // and left and right to 8.
            setPadding(h, v, h, v);
        }
        else if (parts.length == 3) {
            int top = DimenUtils.parseInteger(parts[0]);
            int h = DimenUtils.parseInteger(parts[1]);
            int bottom = DimenUtils.parseInteger(parts[2]);

            // Three values are top, horizontal, bottom; for example, "1 2 3" gives left 2, top 1,
            // right 2, bottom 3.
            setPadding(h, top, h, bottom);
        }
        else if (parts.length == 4) {
            int top = DimenUtils.parseInteger(parts[0]);
            int right = DimenUtils.parseInteger(parts[1]);
            int bottom = DimenUtils.parseInteger(parts[2]);
            int left = DimenUtils.parseInteger(parts[3]);

            // Four values run clockwise from the top, so they are reordered into this method's
            // left, top, right, bottom parameters.
            setPadding(left, top, right, bottom);
        }
    }

    // CSS-like shorthand with one to four space-separated values
    public void setMargins(String s) {
        // Parsed by the same rules as setPadding(String): empty input clears all sides, and more
        // than four values changes nothing.
        if (TextUtils.isEmpty(s)) {
            setMargins(null, null, null, null);
            return;
        }

        String[] parts = s.split(" ");

        if (parts.length == 1) {
            int v = DimenUtils.parseInteger(parts[0]);
            setMargins(v, v, v, v);
        }
        else if (parts.length == 2) {
            int v = DimenUtils.parseInteger(parts[0]);
            int h = DimenUtils.parseInteger(parts[1]);

            setMargins(h, v, h, v);
        }
        else if (parts.length == 3) {
            int top = DimenUtils.parseInteger(parts[0]);
            int h = DimenUtils.parseInteger(parts[1]);
            int bottom = DimenUtils.parseInteger(parts[2]);

            setMargins(h, top, h, bottom);
        }
        else if (parts.length == 4) {
            int top = DimenUtils.parseInteger(parts[0]);
            int right = DimenUtils.parseInteger(parts[1]);
            int bottom = DimenUtils.parseInteger(parts[2]);
            int left = DimenUtils.parseInteger(parts[3]);

            setMargins(left, top, right, bottom);
        }
    }

    /**
     * Padding and margins are stored in dp and converted to pixels on each call; an unset side
     * gives 0 px.
     */
    public Integer getPaddingRight(Context context) {
        return paddingRight != null ? DimenUtils.dpToPx(context, paddingRight) : 0;
    }

    public Integer getPaddingBottom(Context context) {
        return paddingBottom != null ? DimenUtils.dpToPx(context, paddingBottom) : 0;
    }

    public Integer getPaddingTop(Context context) {
        return paddingTop != null ? DimenUtils.dpToPx(context, paddingTop) : 0;
    }

    public Integer getPaddingLeft(Context context) {
        return paddingLeft != null ? DimenUtils.dpToPx(context, paddingLeft) : 0;
    }

    public Integer getMarginTop(Context context) {
        return marginTop != null ? DimenUtils.dpToPx(context, marginTop) : 0;
    }

    public Integer getMarginRight(Context context) {
        return marginRight != null ? DimenUtils.dpToPx(context, marginRight) : 0;
    }

    public Integer getMarginLeft(Context context) {
        return marginLeft != null ? DimenUtils.dpToPx(context, marginLeft) : 0;
    }

    public Integer getMarginBottom(Context context) {
        return marginBottom != null ? DimenUtils.dpToPx(context, marginBottom) : 0;
    }

    public void setElevation(Float elevation) {
        this.elevation = elevation;
    }

    public Float getElevation(Context context) {
        // An unset elevation gives 0; a set value is converted from dp to pixels.
        return elevation != null ? (float) DimenUtils.dpToPx(context, elevation) : 0f;
    }

    public void setAlpha(Float alpha) {
        this.alpha = alpha;
    }

    public Float getAlpha() {
        // Unlike most getters, this one supplies no default and returns null when alpha is unset.
        return alpha;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Layers this style first and appearance on top, so appearance's set fields win; mergeFrom
     * only reads its argument, so neither input is modified.
     */
    public ViewStyle merged(ViewStyle appearance) {
        ViewStyle result = new ViewStyle();
        result.mergeFrom(this);
        result.mergeFrom(appearance);
        return result;
    }

    public void mergeFrom(ViewStyle other) {
        if (other == null) {
            return;
        }

        // Each field takes other's value when other's is set or this one's is not. For example,
        // this.bold true with other.bold null keeps true, while other.bold false gives false.
        if (this.styleId == null || other.styleId != null) {
            this.styleId = other.styleId;
        }

        if (this.widthMode == null || other.widthMode != null) {
            this.widthMode = other.widthMode;
        }

        if (this.bold == null || other.bold != null) {
            this.bold = other.bold;
        }

        if (this.enabled == null || other.enabled != null) {
            this.enabled = other.enabled;
        }

        if (this.horizontalGravity == null || other.horizontalGravity != null) {
            this.horizontalGravity = other.horizontalGravity;
        }

        if (this.verticalGravity == null || other.verticalGravity != null) {
            this.verticalGravity = other.verticalGravity;
        }

        if (this.type == null || other.type != null) {
            this.type = other.type;
        }

        if (this.weight == null || other.weight != null) {
            this.weight = other.weight;
        }

        if (this.alpha == null || other.alpha != null) {
            this.alpha = other.alpha;
        }

        if (this.paddingLeft == null || other.paddingLeft != null) {
            this.paddingLeft = other.paddingLeft;
        }

        if (this.paddingRight == null || other.paddingRight != null) {
            this.paddingRight = other.paddingRight;
        }

        if (this.paddingTop == null || other.paddingTop != null) {
            this.paddingTop = other.paddingTop;
        }

        if (this.paddingBottom == null || other.paddingBottom != null) {
            this.paddingBottom = other.paddingBottom;
        }

        if (this.marginLeft == null || other.marginLeft != null) {
            this.marginLeft = other.marginLeft;
        }

        if (this.marginRight == null || other.marginRight != null) {
            this.marginRight = other.marginRight;
        }

        if (this.marginTop == null || other.marginTop != null) {
            this.marginTop = other.marginTop;
        }

        if (this.marginBottom == null || other.marginBottom != null) {
            this.marginBottom = other.marginBottom;
        }

        if (this.label == null || other.label != null) {
            this.label = other.label;
        }

        if (this.elevation == null || other.elevation != null) {
            this.elevation = other.elevation;
        }

        if (this.height == null || other.height != null) {
            this.height = other.height;
        }

        if (this.width == null || other.width != null) {
            this.width = other.width;
        }

        if (this.maxLines == null || other.maxLines != null) {
            this.maxLines = other.maxLines;
        }

        if (this.textSize == null || other.textSize != null) {
            this.textSize = other.textSize;
        }
    }

    public void applyRelativeRules(RelativeLayout.LayoutParams lp) {
        // Only exact matches add a horizontal rule; any other gravity value, such as a combined
        // one, adds none.
        switch (getHorizontalGravity()) {
            case Gravity.LEFT:
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;

            case Gravity.RIGHT:
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;

            case Gravity.CENTER_HORIZONTAL:
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                break;

            case Gravity.CENTER:
                // Gravity.CENTER used as horizontal gravity only centers horizontally here; it is
                // not treated as vertical centering too.
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                break;
        }

        switch (getVerticalGravity()) {
            case Gravity.TOP:
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                break;

            case Gravity.BOTTOM:
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                break;

            case Gravity.CENTER:
            // CENTER and CENTER_VERTICAL both center vertically.
            case Gravity.CENTER_VERTICAL:
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                break;
        }
    }

    public void applyGravity(FrameLayout.LayoutParams lp) {
        // Replaces any gravity already on the params with the combined vertical and horizontal
        // value.
        lp.gravity = getGravity();
    }

    public void applyMargins(Context context, ViewGroup.MarginLayoutParams lp) {
        // All four margins are overwritten, so unset sides become 0 rather than keeping earlier
        // values.
        lp.leftMargin = getMarginLeft(context);
        lp.topMargin = getMarginTop(context);
        lp.rightMargin = getMarginRight(context);
        lp.bottomMargin = getMarginBottom(context);
    }

    public void applyPadding(Context context, View view) {
        // Replaces the view's existing padding entirely; unset sides become 0.
        view.setPadding(getPaddingLeft(context), getPaddingTop(context), getPaddingRight(context), getPaddingBottom(context));
    }
}
