/*
 * Builds Android views and layout params in code, and each size or margin it uses passes through
 * ScreenHelper.dpToPx first. Each view builder first makes params for a LinearLayout or
 * RelativeLayout parent, then creates the view, then applies text style, colors and background, so
 * the returned view belongs in a parent of the matching layout type. For text color and
 * background, a pressed-state list is built only when both the normal and the pressed value are
 * given. The shorter TextView and ImageView builders only fix some arguments and delegate to
 * createRelativeTextView or createImageView, which both place the view through
 * createRelativeParams.
 */
package kr.co.velvelor.m.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kr.co.velvelor.ui.ScreenHelper;

public class ViewFactory {

    /**
     * Used by createTextView; being public and static, a change affects every later call but not
     * views already built.
     */
    public static float defaultTextSize = 14f;

    /**
     * Plain View for a LinearLayout parent; a null bgColor leaves the view's default background in
     * place.
     */
    public static View createView(
            Context context,
            int width,
            int height,
            int marginTop,
            int marginLeft,
            int marginRight,
            int marginBottom,
            Integer bgColor) {

        LinearLayout.LayoutParams params = createLinearParams(
                width,
                height,
                marginTop,
                marginLeft,
                marginRight,
                marginBottom);

        View view = new View(context);
        view.setLayoutParams(params);

        if (bgColor != null) {
            view.setBackgroundColor(bgColor);
        }

        return view;
    }

    /**
     * Text button for a LinearLayout parent, where the background arguments are resource ids, not
     * colors.
     */
    public static Button createButton(
            Context context,
            int width,
            int height,
            int marginTop,
            int marginLeft,
            int marginRight,
            int marginBottom,
            boolean bold,
            float textSize,
            Integer textNormal,
            Integer textPressed,
            Integer bgNormal,
            Integer bgPressed,
            String label) {

        LinearLayout.LayoutParams params = createLinearParams(
                width,
                height,
                marginTop,
                marginLeft,
                marginRight,
                marginBottom);

        Button button = new Button(context);
        button.setLayoutParams(params);

        // Bold selects style value 3 and otherwise 0, as passed to ScreenHelper.applyTextStyle.
        ScreenHelper.applyTextStyle(button, bold ? 3 : 0, textSize);

        // A textPressed without textNormal is ignored and the text falls back to black; textNormal
        // alone gives one color for every state.
        if (textNormal != null && textPressed != null) {
            button.setTextColor(ScreenHelper.createColorStateList(textNormal, textPressed));
        } else {
            button.setTextColor(textNormal != null ? textNormal : Color.BLACK);
        }

        // With only bgPressed, or with neither id, the button keeps its default background.
        if (bgNormal != null && bgPressed != null) {
            button.setBackground(ScreenHelper.createStateListDrawableFromIds(bgNormal, bgPressed));
        } else if (bgNormal != null) {
            button.setBackgroundResource(bgNormal);
        }

        button.setText(label);
        return button;
    }

    /**
     * Button with no text for a RelativeLayout parent; unlike createButton it always replaces the
     * background, even when one or both ids are null.
     */
    public static Button createBackgroundButton(
            Context context,
            int width,
            int height,
            int marginTop,
            int marginLeft,
            int marginRight,
            int marginBottom,
            boolean centerVertical,
            boolean centerHorizontal,
            boolean alignBottom,
            boolean alignRight,
            Integer bgNormal,
            Integer bgPressed) {

        Button button = new Button(context);

        // A null id gives a null drawable without any lookup.
        Drawable normalDrawable = bgNormal != null
                ? ScreenHelper.getCompatDrawable(context, bgNormal)
                : null;
        Drawable pressedDrawable = bgPressed != null
                ? ScreenHelper.getCompatDrawable(context, bgPressed)
                : null;

        button.setBackground(ScreenHelper.createStateListDrawable(normalDrawable, pressedDrawable));

        RelativeLayout.LayoutParams params = createRelativeParams(
                width,
                height,
                marginTop,
                marginLeft,
                marginRight,
                marginBottom,
                centerVertical,
                centerHorizontal,
                alignBottom,
                alignRight);
        button.setLayoutParams(params);

        return button;
    }

    /**
     * Follows the same text and background rules as createButton, but takes Drawable objects
     * instead of resource ids and places the button in a RelativeLayout parent.
     */
    public static Button createDrawableButton(
            Context context,
            int width,
            int height,
            int marginTop,
            int marginLeft,
            int marginRight,
            int marginBottom,
            boolean centerVertical,
            boolean centerHorizontal,
            boolean alignBottom,
            boolean alignRight,
            boolean bold,
            float textSize,
            Integer textNormal,
            Integer textPressed,
            Drawable bgNormal,
            Drawable bgPressed,
            String label) {

        RelativeLayout.LayoutParams params = createRelativeParams(
                width,
                height,
                marginTop,
                marginLeft,
                marginRight,
                marginBottom,
                centerVertical,
                centerHorizontal,
                alignBottom,
                alignRight);

        Button button = new Button(context);
        button.setLayoutParams(params);

        ScreenHelper.applyTextStyle(button, bold ? 3 : 0, textSize);

        if (textNormal != null && textPressed != null) {
            button.setTextColor(ScreenHelper.createColorStateList(textNormal, textPressed));
        } else {
            button.setTextColor(textNormal != null ? textNormal : Color.BLACK);
        }

        // The drawables are used as given; a bgPressed without bgNormal is ignored and the default
        // background stays.
        if (bgNormal != null && bgPressed != null) {
            button.setBackground(ScreenHelper.createStateListDrawable(bgNormal, bgPressed));
        } else if (bgNormal != null) {
            button.setBackground(bgNormal);
        }

        button.setText(label);
        return button;
    }

    /**
     * Width and height go through createLinearSizeParams, so they are converted the same way as
     * the four margins.
     */
    public static LinearLayout.LayoutParams createLinearParams(
            int width,
            int height,
            int marginTop,
            int marginLeft,
            int marginRight,
            int marginBottom) {

        LinearLayout.LayoutParams params = createLinearSizeParams(width, height);

        params.topMargin = ScreenHelper.dpToPx(marginTop);
        params.bottomMargin = ScreenHelper.dpToPx(marginBottom);
        params.rightMargin = ScreenHelper.dpToPx(marginRight);
        params.leftMargin = ScreenHelper.dpToPx(marginLeft);

        return params;
    }

    /**
     * Both dimensions are converted; no margins or gravity are set.
     */
    public static FrameLayout.LayoutParams createFrameParams(
            int width,
            int height) {

        return new FrameLayout.LayoutParams(
                ScreenHelper.dpToPx(width),
                ScreenHelper.dpToPx(height));
    }

    /**
     * Only the height is converted; the width is the MATCH_PARENT constant, set directly.
     */
    public static RelativeLayout.LayoutParams createFullWidthRelativeParams(int height) {
        return new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ScreenHelper.dpToPx(height));
    }

    /**
     * When centerVertical and centerHorizontal are both true the child is centered, and all
     * margins plus the bottom and right flags are ignored. Otherwise every margin is applied and
     * each true flag adds its own rule; for example, centerVertical with alignRight gives
     * CENTER_VERTICAL plus ALIGN_PARENT_RIGHT with the given margins.
     */
    public static RelativeLayout.LayoutParams createRelativeParams(
            int width,
            int height,
            int marginTop,
            int marginLeft,
            int marginRight,
            int marginBottom,
            boolean centerVertical,
            boolean centerHorizontal,
            boolean alignBottom,
            boolean alignRight) {

        RelativeLayout.LayoutParams params = createRelativeSizeParams(width, height);

        if (centerVertical && centerHorizontal) {
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
        } else {
            params.topMargin = ScreenHelper.dpToPx(marginTop);
            params.bottomMargin = ScreenHelper.dpToPx(marginBottom);
            params.rightMargin = ScreenHelper.dpToPx(marginRight);
            params.leftMargin = ScreenHelper.dpToPx(marginLeft);

            if (centerVertical) {
                params.addRule(RelativeLayout.CENTER_VERTICAL);
            }

            if (centerHorizontal) {
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }

            if (alignBottom) {
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }

            if (alignRight) {
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
        }

        return params;
    }

    // Using Defaults
    public static TextView createTextView(
            Context context,
            int height,
            int marginTop,
            int marginLeft,
            int marginRight) {

        // Delegates with bold off, the current defaultTextSize and a null color that becomes
        // black, placed as createEndTextView places it.
        return createEndTextView(context, height, marginTop, marginLeft, marginRight, false, defaultTextSize, null);
    }

    /**
     * TextView for a LinearLayout parent; a null textColor becomes black and a null bgColor leaves
     * the background untouched. Unlike createRelativeTextView, it sets no gravity.
     */
    public static TextView createLinearTextView(
            Context context,
            int width,
            int height,
            int marginTop,
            int marginLeft,
            int marginRight,
            int marginBottom,
            boolean bold,
            float textSize,
            Integer textColor,
            Integer bgColor) {

        LinearLayout.LayoutParams params = createLinearParams(
                width,
                height,
                marginTop,
                marginLeft,
                marginRight,
                marginBottom);

        TextView textView = new TextView(context);
        textView.setLayoutParams(params);

        ScreenHelper.applyTextStyle(textView, bold ? 3 : 0, textSize);
        textView.setTextColor(textColor != null ? textColor : Color.BLACK);

        if (bgColor != null) {
            textView.setBackgroundColor(bgColor);
        }

        return textView;
    }

    /**
     * Base of the relative TextView builders; placement comes from createRelativeParams, and the
     * text is always centered vertically because gravity is set last, with no way for callers to
     * choose another.
     */
    public static TextView createRelativeTextView(
            Context context,
            int width,
            int height,
            int marginTop,
            int marginLeft,
            int marginRight,
            int marginBottom,
            boolean centerVertical,
            boolean centerHorizontal,
            boolean alignBottom,
            boolean alignRight,
            boolean bold,
            float textSize,
            Integer textColor,
            Integer bgColor) {

        RelativeLayout.LayoutParams params = createRelativeParams(
                width,
                height,
                marginTop,
                marginLeft,
                marginRight,
                marginBottom,
                centerVertical,
                centerHorizontal,
                alignBottom,
                alignRight);

        TextView textView = new TextView(context);
        textView.setLayoutParams(params);

        ScreenHelper.applyTextStyle(textView, bold ? 3 : 0, textSize);
        textView.setTextColor(textColor != null ? textColor : Color.BLACK);

        if (bgColor != null) {
            textView.setBackgroundColor(bgColor);
        }

        textView.setGravity(Gravity.CENTER_VERTICAL);
        return textView;
    }

    /**
     * Passes MATCH_PARENT as the width, a zero bottom margin, no placement flags and no
     * background.
     */
    public static TextView createEndTextView(
            Context context,
            int height,
            int marginTop,
            int marginLeft,
            int marginRight,
            boolean bold,
            float textSize,
            Integer textColor) {

        return createRelativeTextView(
                context,
                ViewGroup.LayoutParams.MATCH_PARENT,
                height,
                marginTop,
                marginLeft,
                marginRight,
                0,
                false,
                false,
                false,
                false,
                bold,
                textSize,
                textColor,
                null);
    }

    /**
     * Pins the text to the parent's bottom-right corner with alignBottom and alignRight; only the
     * bottom and right margins can be set, and top and left are 0.
     */
    public static TextView createColoredTextView(
            Context context,
            int width,
            int height,
            int marginBottom,
            int marginRight,
            boolean bold,
            float textSize,
            Integer textColor) {

        return createRelativeTextView(
                context,
                width,
                height,
                0,
                0,
                marginRight,
                marginBottom,
                false,
                false,
                true,
                true,
                bold,
                textSize,
                textColor,
                null);
    }

    /**
     * Sets only alignRight, so the text sits at the parent's right edge and at the top, offset by
     * marginTop and marginRight.
     */
    public static TextView createCenteredTextView(
            Context context,
            int width,
            int height,
            int marginTop,
            int marginRight,
            boolean bold,
            float textSize,
            Integer textColor) {

        return createRelativeTextView(
                context,
                width,
                height,
                marginTop,
                0,
                marginRight,
                0,
                false,
                false,
                false,
                true,
                bold,
                textSize,
                textColor,
                null);
    }

    /**
     * Plain View for a RelativeLayout parent that combines createRelativeParams placement with an
     * optional background color.
     */
    public static View createRelativeView(
            Context context,
            int width,
            int height,
            int marginTop,
            int marginLeft,
            int marginRight,
            int marginBottom,
            boolean centerVertical,
            boolean centerHorizontal,
            boolean alignBottom,
            boolean alignRight,
            Integer bgColor) {

        RelativeLayout.LayoutParams params = createRelativeParams(
                width,
                height,
                marginTop,
                marginLeft,
                marginRight,
                marginBottom,
                centerVertical,
                centerHorizontal,
                alignBottom,
                alignRight);

        View view = new View(context);
        view.setLayoutParams(params);

        if (bgColor != null) {
            view.setBackgroundColor(bgColor);
        }

        return view;
    }

    /**
     * No alignment rules are set, so the image sits at the parent's top-left corner, offset by the
     * two margins.
     */
    public static ImageView createSimpleImageView(
            Context context,
            int width,
            int height,
            int marginTop,
            int marginLeft,
            Integer resId) {

        return createImageView(
                context,
                width,
                height,
                marginTop,
                marginLeft,
                0,
                0,
                false,
                false,
                false,
                false,
                resId);
    }

    /**
     * ImageView for a RelativeLayout parent; a null resId leaves it with no image.
     */
    public static ImageView createImageView(
            Context context,
            int width,
            int height,
            int marginTop,
            int marginLeft,
            int marginRight,
            int marginBottom,
            boolean centerVertical,
            boolean centerHorizontal,
            boolean alignBottom,
            boolean alignRight,
            Integer resId) {

        RelativeLayout.LayoutParams params = createRelativeParams(
                width,
                height,
                marginTop,
                marginLeft,
                marginRight,
                marginBottom,
                centerVertical,
                centerHorizontal,
                alignBottom,
                alignRight);

        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(params);

        if (resId != null) {
            imageView.setImageResource(resId);
        }

        return imageView;
    }

    /**
     * Pins the image to the parent's right edge, offset by marginTop and marginRight, with the
     * left and bottom margins at 0.
     */
    public static ImageView createEndImageView(
            Context context,
            int width,
            int height,
            int marginTop,
            int marginRight,
            Integer resId) {

        return createImageView(
                context,
                width,
                height,
                marginTop,
                0,
                marginRight,
                0,
                false,
                false,
                false,
                true,
                resId);
    }

    /**
     * Both dimensions pass through dpToPx, the same as the margins elsewhere in this class.
     */
    public static RelativeLayout.LayoutParams createRelativeSizeParams(
            int width,
            int height) {

        return new RelativeLayout.LayoutParams(
                ScreenHelper.dpToPx(width),
                ScreenHelper.dpToPx(height));
    }

    /**
     * LinearLayout counterpart of createRelativeSizeParams, used by createLinearParams.
     */
    public static LinearLayout.LayoutParams createLinearSizeParams(
            int width,
            int height) {

        return new LinearLayout.LayoutParams(
                ScreenHelper.dpToPx(width),
                ScreenHelper.dpToPx(height));
    }

    /**
     * The MATCH_PARENT constants in this and the next two builders are used directly, without
     * dpToPx.
     */
    public static FrameLayout.LayoutParams matchParentFrameParams() {
        return new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public static LinearLayout.LayoutParams matchParentLinearParams() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public static RelativeLayout.LayoutParams matchParentRelativeParams() {
        return new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Full width with the height wrapping the content, for a LinearLayout parent.
     */
    public static LinearLayout.LayoutParams wrapHeightLinearParams() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Same sizes as wrapHeightLinearParams, for a RelativeLayout parent.
     */
    public static RelativeLayout.LayoutParams wrapHeightRelativeParams() {
        return new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
