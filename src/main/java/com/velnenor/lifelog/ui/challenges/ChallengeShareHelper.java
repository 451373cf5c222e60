/*
 * Loads the challenge's image through Picasso and, once it arrives, renders a share layout into a
 * square bitmap sized by SIZE, then reports the result through Callback. create starts the load,
 * its Target hands the decoded image to createSharableBitmap, and that method fills the inflated
 * layout with the theme color, the date, the image, the title and the criteria text. It then lays
 * the layout out at canvas size, draws it and adds a border with drawStroke. A failed load and a
 * failed composition both end in the same onBitmapFailed call.
 */
package com.velnenor.lifelog.ui.challenges;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.challenges.Components.DoneAndCompletedDetailComponent;
import com.velnenor.lifelog.utils.TimeUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class ChallengeShareHelper {

    /** Resolution on the longest side */
    private static final int SIZE = 1080;

    /** Width of the border */
    private static final int STROKE_WIDTH = 2;

    /**
     * Callback for create
     */
    public interface Callback {
        /**
         * Called when the bitmap is created.
         * @param bitmap Bitmap to be shared
         */
        void onBitmapCreated(Bitmap bitmap);

        /**
         * Called when there was an error creating the bitmap.
         */
        void onBitmapFailed();
    }

    /**
     * Load the needed resources and create bitmap to be shared
     * @param context Context for current activity
     * @param themeColor Background color to use for the layout
     * @param completedDetailComponent DoneAndCompletedDetailComponent
     * @param callback Callback notified with the result
     */
    public static void create(@NonNull final Context context,
                              final int themeColor,
                              @NonNull final DoneAndCompletedDetailComponent completedDetailComponent,
                              @NonNull final Callback callback) {

        // Picasso takes the application context, while the layout is still inflated later with the
        // passed-in context.
        Picasso.with(context.getApplicationContext()).load(completedDetailComponent.getImageUri()).into(new Target() {

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // Composition runs inside the load callback, so the shared bitmap exists only
                // after the image has been decoded.
                Bitmap sharableBitmap = createSharableBitmap(context, themeColor, bitmap, completedDetailComponent, SIZE);
                if (sharableBitmap != null) {
                    callback.onBitmapCreated(sharableBitmap);
                } else {
                    callback.onBitmapFailed();
                }
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                // The error drawable is dropped; callers only learn that creation failed.
                callback.onBitmapFailed();
            }

            // No placeholder is shown because nothing is on screen while loading.
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        });
    }

    private static Bitmap createSharableBitmap(@NonNull Context context,
                                               int themeColor,
                                               @NonNull Bitmap imageBitmap,
                                               @NonNull DoneAndCompletedDetailComponent doneAndCompletedDetailComponent,
                                               int size) {

        // RGB_565 has no alpha channel, so any transparency in the layout cannot carry into the
        // shared image; the background color set below fills it.
        Bitmap sharable = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(sharable);

        // Inflated without a parent, so the view has no size until it is measured and laid out by
        // hand further down.
        View view = View.inflate(context, R.layout.share_challenge_layout, null);

        View background = view.findViewById(R.id.challenge_share_background);
        background.setBackgroundColor(themeColor);

        TextView dateView = (TextView) view.findViewById(R.id.challenge_share_date);
        dateView.setText(TimeUtils.getDisplayDate(doneAndCompletedDetailComponent.getSubtitle().getTime()));

        ImageView imageView = (ImageView) view.findViewById(R.id.challenge_share_image);
        imageView.setImageBitmap(imageBitmap);
      
        TextView titleView = (TextView) view.findViewById(R.id.challenge_share_title);
        titleView.setText(doneAndCompletedDetailComponent.getTitle().getText());

        TextView descriptionView = (TextView) view.findViewById(R.id.challenge_share_description);
        descriptionView.setText(doneAndCompletedDetailComponent.getCriteria().getText());

        view.setDrawingCacheEnabled(true);
        // EXACTLY specs force the layout to the canvas size whatever its XML dimensions say;
        // without measure and layout the detached view would draw at zero size.
        int measureWidth = View.MeasureSpec.makeMeasureSpec(canvas.getWidth(), View.MeasureSpec.EXACTLY);
        int measureHeight = View.MeasureSpec.makeMeasureSpec(canvas.getHeight(), View.MeasureSpec.EXACTLY);
        view.measure(measureWidth, measureHeight);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        // The view is drawn first and the border last, so the border sits on top of the content.
        view.draw(canvas);
        int dividerColor = ContextCompat.getColor(context, R.color.card_divider_color);
        drawStroke(canvas, dividerColor, STROKE_WIDTH);
        return sharable;
    }

    private static void drawStroke(@NonNull Canvas canvas, int color, int strokeWidth) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);

        // The rectangle spans the whole canvas, giving a frame on all four edges.
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
    }
}
