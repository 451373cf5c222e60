/*
 * Static helpers that fill drawer row views and show or hide them depending on whether there is
 * content, plus a dimming helper. Each setter writes its content only when present, then passes
 * the same boolean to toggleVisibility, so a missing image or text collapses the view with GONE
 * instead of leaving blank space.
 */
package com.velnenor.lifelog.ui.drawer;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.squareup.picasso.Picasso;

class DrawerUtils {

    private DrawerUtils() {}

    public static void setImage(final ImageView imageView, final int resId) {
        // A resource id of 0 means no image; otherwise Picasso loads asynchronously, scaled to fit
        // inside a square of the drawer image size without cropping.
        final boolean hasImage = resId != 0;
        if (hasImage) {
            Picasso.with(imageView.getContext()).load(resId)
                    .resizeDimen(R.dimen.drawer_content_image_size,
                            R.dimen.drawer_content_image_size)
                    .centerInside()
                    .into(imageView);
        }
        toggleVisibility(imageView, hasImage);
    }

    public static void setText(final TextView textView, final int stringResId) {
        final boolean hasText = stringResId != 0;
        if (hasText) {
            textView.setText(stringResId);
        }
        toggleVisibility(textView, hasText);
    }

    public static void setText(final TextView textView, final String string) {
        // isEmpty is true for null as well as for an empty string, so both hide the view.
        final boolean hasText = !TextUtils.isEmpty(string);
        if (hasText) {
            textView.setText(string);
        }
        toggleVisibility(textView, hasText);
    }

    public static void toggleVisibility(final View view, final boolean isVisible) {
        if (isVisible) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    public static void setGrayedOut(final View view, final boolean isDisabled) {
        if (isDisabled) {
            final TypedValue alpha = new TypedValue();
            // Reads the dimen resource as a raw float alpha through TypedValue, resolving
            // references, rather than as a pixel size.
            view.getResources().getValue(R.dimen.alpha_54, alpha, true);
            view.setAlpha(alpha.getFloat());
        } else {
            view.setAlpha(1.0f);
        }
    }

}
