package com.velnenor.lifelog.ui.card.chart;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.velnenor.lifelog.model.cards.ChartComponent;
import com.velnenor.lifelog.utils.CardUtils;
import com.velnenor.lifelog.utils.PicassoUtils;

/**
 * A concrete delegate for fetching charts from a render service.
 */
public class RenderServiceDelegate implements Delegate {

    /**
     * Checks if a ChartComponent contains an URI that can be used to create the chart.
     * @param component The ChartComponent to check for.
     * @return True if the ChartComponent can be remote rendered, false otherwise.
     */
    public static boolean canUseRenderService(ChartComponent component) {
        // TextUtils.isEmpty treats both null and "" as missing, so neither is sent to the service.
        return !TextUtils.isEmpty(component.getRendererUri());
    }

    @Override
    public View createChart(final Context context, final ChartComponent component) {
        ImageView chart = new ImageView(context);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        chart.setLayoutParams(layoutParams);

        loadImageFromServer(chart, component);

        return chart;
    }


    /**
     * Loads the chart image from the render service once the view has been measured.
     */
    private static void loadImageFromServer(final ImageView view, final ChartComponent component) {
        final Context context = view.getContext();

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(layoutParams);

        // Loading waits for pre-draw so the real width is known. If the observer is not alive, no
        // image is ever requested.
        ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

                    int width = view.getWidth();
                    // For example, width 1080 with aspect ratio 2.0 gives 540. The same size goes
                    // into the URI and into resize, so the fetched image fits the view.
                    int height = (int) (width / component.getAspectRatio());

                    layoutParams.height = height;
                    view.setLayoutParams(layoutParams);

                    PicassoUtils.instanceWithLanguageSupport(context)
                            .load(getRenderUri(context, component, width, height))
                            .resize(width, height)
                            .centerInside()
                            .noFade()
                            .tag("card_image_tag")
                            .into(view);

                    ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
                    // Removed so the image is requested only once per view.
                    viewTreeObserver.removeOnPreDrawListener(this);

                    return true;
                }
            });
        }
    }

    /**
     * Returns the uri for a specific component, rebuilt with the screen density and
     * the requested image size
     *
     * @param context    The context to get the resources from
     * @param component  The {@link ChartComponent} that represents the chart
     * @param imgWidth   The width in which the image should be displayed
     * @param imgHeight  The height in which the image should be displayed
     */
    private static Uri getRenderUri(Context context, ChartComponent component,
                                    int imgWidth, int imgHeight) {
        // extract the density from the display metrics
        float density = context.getResources().getDisplayMetrics().density;
        String rendererUri = component.getRendererUri();
        // Density is truncated, so 2.625 is sent as 2 and 1.5 as 1.
        return CardUtils.rebuildImageUri(Uri.parse(rendererUri), (int) density, imgWidth, imgHeight);
    }
}
