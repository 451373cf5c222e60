package com.velnenor.lifelog.journeyview.background;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.Typed;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.U;
import com.velnenor.lifelog.R;
import com.velnenor.lifelog.journeyview.TimeOfDayModifier;

import java.util.Random;

/**
 * Create a MountainScene component, which is used to draw the mountain background.
 */
public class MountainScene extends Component {

    /**
     * The name for the road component.
     */
    public static final String ROAD = "MountainScene.Road";

    /** The divider of how much parallax movement of objects in the MountainScene positioned
     * in the background and functions as the lowest perspective distance when setting sizes and
     * parallax movement in the background**/
    private static final float PERSPECTIVE_DIVISION = U.dp(600);

    private static final int ROAD_HEIGHT = U.adpi(48);

    private final Random mRandom = new Random();

    private final Typed.Component<RepeatingComponent<Image>> mClouds;

    private final RepeatingComponent<Image> mMountain;

    private final HillsLayer mHillsBackLayer;
    private final HillsLayer mHillsMiddleLayer;
    private final HillsLayer mHillsFrontLayer;

    private final Image mRoad;

    /**
     * A random offset added to the position so each reset starts at a different point of the
     * landscape.
     */
    private float mStartOffset;

    private float mPrevBackgroundProgress;

    private float mPosition;

    /**
     * Set by onLayout. Until then it is 0, so perspective factors are not meaningful.
     */
    private float mHorizon;

    /**
     * Create a MountainScene component and load all images for the background.
     *
     * @param scene The scene used in the component.
     * @param timeOfDayModifier TimeOfDayModifier applied to the background images.
     */
    public MountainScene(Scene scene, TimeOfDayModifier timeOfDayModifier) {
        super(scene);

        mClouds = new Typed.Component<>(scene, RepeatingComponent.class);
        addChild(mClouds);
        for (int i = 0; i < 3; i++) {
            RepeatingComponent<Image> cloud = new RepeatingComponent<Image>(scene,
                    new Image(scene, R.drawable.mountainscene_cloud_big), mRandom) {
                @Override
                protected void onRandomized() {
                    // Scale is the perspective factor times a random 0.8 to 1.2, so clouds farther
                    // above the horizon look larger and more opaque. For example, factor 0.5 gives
                    // scale 0.4 to 0.6 and alpha 0.2. getY already holds the freshly randomized Y.
                    float distanceScaling = 0.8f + mRandom.nextFloat() * 0.4f;
                    float perspectiveFactor = getPerspectiveFactor(getY());
                    setScaling(perspectiveFactor * distanceScaling);
                    setAlpha(0.1f + 0.2f * perspectiveFactor);
                }
            };
            mClouds.addChild(cloud);
        }
        for (int i = 0; i < 2; i++) {
            RepeatingComponent<Image> cloud = new RepeatingComponent<Image>(scene,
                    new Image(scene, R.drawable.mountainscene_cloud_small), mRandom) {
                @Override
                protected void onRandomized() {
                    float distanceScaling = 0.8f + mRandom.nextFloat() * 0.4f;
                    float perspectiveFactor = getPerspectiveFactor(getY());
                    setScaling(perspectiveFactor * distanceScaling);
                    setAlpha(0.1f + 0.2f * perspectiveFactor);
                }
            };
            mClouds.addChild(cloud);
        }

        Image mountainImage = new Image(scene, R.drawable.mountainscene_mountain_1);
        // The time-of-day modifier goes on the mountain image itself, not on its repeating
        // wrapper. The clouds get no such modifier.
        mountainImage.addModifier(timeOfDayModifier);
        mMountain = new RepeatingComponent<>(scene, mountainImage, mRandom);
        addChild(mMountain);

        mHillsBackLayer = new HillsBackLayer(scene, mRandom);
        addChild(mHillsBackLayer);
        mHillsBackLayer.addModifier(timeOfDayModifier);

        mHillsMiddleLayer = new HillsMiddleLayer(scene, mRandom);
        addChild(mHillsMiddleLayer);
        mHillsMiddleLayer.addModifier(timeOfDayModifier);

        mHillsFrontLayer = new HillsFrontLayer(scene, mRandom);
        addChild(mHillsFrontLayer);
        mHillsFrontLayer.addModifier(timeOfDayModifier);

        mRoad = new Image(scene, R.drawable.mountainscene_street);
        mRoad.setName(ROAD);
        addChild(mRoad);
        mRoad.addModifier(timeOfDayModifier);
    }

    /**
     * Order matters. Each hill layer is placed relative to the one laid out just before it,
     * starting from the road at the bottom edge.
     */
    @Override
    protected void onLayout(float width, float height) {
        setSize(width, height);

        mRoad.setSize(width, ROAD_HEIGHT);
        Layouter.place(mRoad, 0.0f, 1.0f, this, 0.0f, 1.0f);

        mHillsFrontLayer.setWidth(width);
        Layouter.place(mHillsFrontLayer, 0.0f, 1.0f, mRoad, 0.0f, 0);
        mHillsMiddleLayer.setWidth(width);
        Layouter.place(mHillsMiddleLayer, 0.0f, 1.0f, mHillsFrontLayer, 0.0f, 1);
        mHillsBackLayer.setWidth(width);
        Layouter.place(mHillsBackLayer, 0.0f, 1.0f, mHillsMiddleLayer, 0.0f, 1);

        // The net effect lifts the back hills by the middle layer's ground height minus 16 dp.
        mHillsBackLayer.moveY(-mHillsMiddleLayer.getGroundHeight());
        mHillsBackLayer.moveY(U.dpi(16));

        // The horizon is the top of the middle layer's ground. It must be set before the cloud
        // spans below, and it feeds every perspective factor.
        mHorizon = mHillsMiddleLayer.getY()
                + mHillsMiddleLayer.getPointY(1) - mHillsMiddleLayer.getGroundHeight();

        float minLeft = getPointX(0.0f);
        float maxRight = getPointX(1.0f);
        float topY = getPointY(0.0f);

        Layouter.placeY(mMountain, 1.0f, mHillsBackLayer, 1.0f);
        // Each wrap edge is drawn anywhere up to one full width beyond its visible side. For width
        // 1080 and a left side at 0, the left span is -1080 to 0.
        mMountain.setHorizontalRepetitionSpan(
                minLeft - width, minLeft, maxRight, maxRight + width);
        // The mountain may sink up to 96 dp below the Y it was just placed at.
        mMountain.setVerticalRandomizationSpan(
                mMountain.getY(), mMountain.getY() + U.dpi(96));

        int nbrClouds = mClouds.getNbrChildren();
        for (int i = 0; i < nbrClouds; i++) {
            RepeatingComponent<Image> cloud = mClouds.getChild(i);
            cloud.setHorizontalRepetitionSpan(
                    minLeft - width, minLeft, maxRight, maxRight + width);
            // Clouds stay at least 96 dp above the horizon, so their perspective factor is at
            // least about 96/600 = 0.16 and they never scale down to nothing.
            cloud.setVerticalRandomizationSpan(topY, mHorizon - U.dpi(96));
        }
    }

    /**
     * Resets the background, picking a new random start offset and randomizing the positions of
     * the mountain, the clouds and the hill layers.
     */
    public void reset() {
        // This picks a random start up to 5000 dp into the landscape. Call reset only after
        // onLayout, because it relies on the repetition spans and on getWidth.
        mStartOffset = mRandom.nextFloat() * U.dp(5000f);
        // A sentinel telling update that no previous progress exists yet.
        mPrevBackgroundProgress = Float.NEGATIVE_INFINITY;

        mMountain.randomizePosition();

        int nbrClouds = mClouds.getNbrChildren();
        for (int i = 0; i < nbrClouds; i++) {
            RepeatingComponent<Image> cloud = mClouds.getChild(i);
            cloud.randomizePosition();
        }

        mHillsBackLayer.moveX(mRandom.nextFloat() * getWidth() * 2f);
        mHillsMiddleLayer.moveX(mRandom.nextFloat() * getWidth() * 2f);
        mHillsFrontLayer.moveX(mRandom.nextFloat() * getWidth() * 2f);

        update();
    }

    /**
     * Adjusts the progress of the background. This will make the background to move at different
     * parallax speeds than the foreground.
     *
     * @param position How much the background should be progressed.
     */
    public void setPosition(float position) {
        mPosition = position;
        update();
    }

    private void update() {
        float backgroundProgress = mStartOffset + mPosition;
        float backgroundProgressDelta = backgroundProgress - mPrevBackgroundProgress;
        // The first update after reset would otherwise give an infinite delta. Zero keeps the
        // mountain and clouds where randomizePosition put them.
        if (mPrevBackgroundProgress == Float.NEGATIVE_INFINITY) {
            backgroundProgressDelta = 0;
        }
        mPrevBackgroundProgress = backgroundProgress;

        // The hills take an absolute X from the total progress, giving fixed parallax ratios.
        // Going from progress 1000 to 1100 moves the front hills 100, the middle 70 and the back
        // 40.
        mHillsFrontLayer.setX(-backgroundProgress * 1.0f);
        mHillsMiddleLayer.setX(-backgroundProgress * 0.7f);
        mHillsBackLayer.setX(-backgroundProgress * 0.4f);

        // The mountain and clouds move by the delta rather than to an absolute X, because
        // checkForRepetition relocates them when they wrap and an absolute position would undo
        // that jump.
        mMountain.moveX(-backgroundProgressDelta * 0.1f);
        mMountain.checkForRepetition();

        // Each cloud's shift is scaled by its own perspective factor. A cloud 300 dp above the
        // horizon (factor 0.5) moves 0.05 px per px of progress.
        int nbrClouds = mClouds.getNbrChildren();
        for (int i = 0; i < nbrClouds; i++) {
            RepeatingComponent<Image> cloud = mClouds.getChild(i);
            float perspectiveOffsetFactor = getPerspectiveFactor(cloud.getY());
            cloud.moveX(-backgroundProgressDelta * 0.1f * perspectiveOffsetFactor);
            cloud.checkForRepetition();
        }
    }

    /**
     * Helper method used to get the perspective distance of a object.
     *
     * @param y The y-value of the object being checked.
     * @return The perspective factor of the object.
     */
    private float getPerspectiveFactor(float y) {
        // The factor is 0 at the horizon and 1 at 600 dp above it, and negative below it. For
        // example, a Y 300 dp above the horizon gives 0.5.
        return (mHorizon - y) / PERSPECTIVE_DIVISION;
    }
}
