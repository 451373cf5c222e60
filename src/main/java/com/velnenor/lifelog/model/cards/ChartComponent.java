package com.velnenor.lifelog.model.cards;

import com.google.gson.annotations.SerializedName;
import com.velnenor.lifelog.model.cards.chart.Series;

import java.util.ArrayList;
import java.util.List;

/**
 * A class used to store chart_widget data from JSON.
 */
public class ChartComponent extends Component {

    /**
     * The default aspect ratio (width/height), used when no valid ratio is given.
     */
    public static final float DEFAULT_RATIO = 1.6f;

    /**
     * The type of the component. Cannot be changed!
     */
    public static final String TYPE = "chart";

    /**
     * Left at 0 when the key is missing, which getAspectRatio treats as no ratio.
     */
    @SerializedName("aspect_ratio")
    private float mAspectRatio;

    /**
     * The empty-list initialisers cover JSON without "series" or "labels", since Gson keeps
     * initialiser values for absent keys.
     */
    @SerializedName("series")
    public List<Series> mSeries = new ArrayList<>();

    @SerializedName("renderer_uri")
    private String mRendererUri;

    @SerializedName("chart_type")
    private ChartType mChartType;

    @SerializedName("labels")
    private List<String> mLabels = new ArrayList<>();

    @SerializedName("labels_alignment")
    private Alignment mLabelAlignment;

    @SerializedName("legend")
    private Legend mLegend;

    /**
     * Returns a copy, so callers cannot change the stored labels.
     */
    public List<String> getLabels() {
        return new ArrayList<>(mLabels);
    }

    public Alignment getLabelAlignment() {
        // A missing key, or an unknown string that Gson maps to null, falls back to CENTER.
        return mLabelAlignment != null ? mLabelAlignment : Alignment.CENTER;
    }

    public List<Series> getSeries() {
        return new ArrayList<>(mSeries);
    }

    /**
     * Zero, negative, NaN or missing ratios fall back to 1.6. For example, width 320 then gives
     * height 200.
     */
    public float getAspectRatio() {
        return mAspectRatio > 0 ? mAspectRatio : DEFAULT_RATIO;
    }

    public String getRendererUri() {
        return mRendererUri;
    }

    public ChartType getChartType() {
        return mChartType;
    }

    @Override
    public boolean isValid() {
        // A chart without series is invalid whatever the base checks say.
        return !mSeries.isEmpty() && super.isValid();
    }

    /**
     * Defines possible chart types.
     */
    public enum ChartType {

        /**
         * Line chart.
         */
        @SerializedName("line")
        LINE,

        /**
         * Bar chart.
         */
        @SerializedName("bar")
        BAR

    }

    /**
     * Defines possible alignments.
     */
    public enum Alignment {

        /**
         * The left alignment.
         */
        @SerializedName("left")
        LEFT,

        /**
         * The right alignment.
         */
        @SerializedName("right")
        RIGHT,

        /**
         * The center alignment.
         */
        @SerializedName("center")
        CENTER
    }

}
