package com.velnenor.flix.components;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Component used for frame based animations. The frames are visible one at a time, creating the illusion of
 * an animation. The animation may be controlled by setting the time progress value ({@link #setProgress(float)})
 * from another animation, or the current frame may be set directly ({@link #setFrame(float)}).
 * <p>
 * The animation may use framesheets or separate bitmap resources as its input. Separate bitmap resources are
 * either shown through one image per frame, loaded on demand or through {@link #loadFrames()}, or through a single
 * image whose bitmap is replaced for each frame ({@link #setFrames(boolean, int...)}). A framesheet consists of a
 * single bitmap and the animation draws the current frame from the bitmap by clipping the internal image component
 * ({@link #setFrameSheet(int, int, int)}). A predefined set of components may also be used directly as the frames
 * ({@link #setFrames(Component...)}).
 */
public class FrameAnim extends Component {

    /**
     * Group where each component represents a frame.
     */
    protected Group mFrames;

    /**
     * Current rendered frame. Set to -1 before any frame has been shown.
     */
    protected int mCurrentFrame;

    /**
     * The resource ids of the frames.
     * <p>
     * If this is set to null, component references are used instead.
     */
    protected int[] mFrameResIds;

    /**
     * The sequence of frames.
     * <p>
     * If this is set to null, no frame sequence is used and the animation loops over all the frames instead.
     */
    protected int[] mFrameSequence;

    /**
     * Single resource mode indicator.
     */
    protected boolean mSingleResource;

    /**
     * Number of frames in animation.
     */
    protected int mNbrFrames;

    /**
     * The width of the frames that are being read from the frame sheet. Set in
     * {@link #setFrameSheetFrameSize(int, int)}.
     */
    protected int mSheetFrameWidth;

    /**
     * The height of the frames that are being read from the frame sheet. Set in
     * {@link #setFrameSheetFrameSize(int, int)}.
     */
    protected int mSheetFrameHeight;

    /**
     * @param scene the scene that this component will be added to.
     */
    public FrameAnim(Scene scene) {
        super(scene);
        init(scene);
    }

    /**
     * Creates the group that holds every frame; reset() clears it, so it must exist before any
     * setter runs.
     */
    private void init(Scene scene) {
        mFrames = new Group(scene);
        addChild(mFrames);
    }

    /**
     * Sets the frames that will be used when playing the animation. One image is created per frame; the bitmaps
     * of all but the first frame are loaded on demand or through {@link #loadFrames()}.
     * @param frameResIds the resource identifiers of the frames that will be played.
     * @return this component for convenience.
     */
    public FrameAnim setFrames(int... frameResIds) {
        return setFrames(false, frameResIds);
    }

    /**
     * Sets the frames that will used when creating the animation.
     * @param lowMemoryMode true if a single image should be used and its bitmap replaced for each frame, false if
     * one image per frame should be created, loaded on demand or through {@link #loadFrames()}.
     * @param frameResIds the resource identifiers of the frames that will be played.
     * @return this component for convenience.
     */
    public FrameAnim setFrames(boolean lowMemoryMode, int... frameResIds) {
        // Drops any previous frames, sequence and sheet size, and sets the current frame to -1 so
        // that setFrame(0) below always takes effect.
        reset();

        // Add the first frame (needed for size). Note: When using multiple bitmaps, this call will keep
        //   the bitmap in memory.
        mFrames.addChild(new Image(getScene(), frameResIds[0]));

        // The component size comes from the first frame only. An empty array already fails one
        // line above with ArrayIndexOutOfBoundsException, so at least one id is required.
        setSizeTo(mFrames.getChild(0));

        // When loading, the frame res ids are needed.
        mFrameResIds = new int[frameResIds.length];
        // A copy is kept because loadFrame() writes 0 into loaded entries; the caller's array is
        // never changed.
        System.arraycopy(frameResIds, 0, mFrameResIds, 0, frameResIds.length);

        // In low memory mode no extra children are made: child 0 stays the only image and gets a
        // new bitmap for each frame.
        if (!lowMemoryMode) {
            createFrames();
        }

        mSingleResource = lowMemoryMode;

        mNbrFrames = frameResIds.length;

        // With the current frame at -1, this call always applies frame 0. In the per-frame mode it
        // also marks entry 0 as loaded.
        setFrame(0);

        return this;
    }

    /**
     * Sets the frames that will be used as given. The components will be added to an internal {@link Group}
     * and be used as they are, and no internal copies are created.
     * @param frames the components that will be animated.
     * @return this component for convenience.
     */
    public FrameAnim setFrames(Component... frames) {
        reset();

        // Add the first frame (needed for size).
        mFrames.addChild(frames[0]);

        setSizeTo(mFrames.getChild(0));

        // Add the remaining frames, hidden.
        for (int i = 1; i < frames.length; i++) {
            mFrames.addChild(frames[i]);
            // Only the first frame starts visible; setFrame() switches visibility from then on.
            frames[i].setVisible(false);
        }

        // Set properties.
        mNbrFrames = frames.length;
        setFrame(0);

        return this;
    }

    /**
     * Sets a frame sheet as input. A {@link Image} component will be used and its
     * {@link Image#setBitmapSourceBounds(int, int, int, int)} will be updated through {@link #setFrame(float)}.
     * <p>
     * This method will always load the bitmap for the frame sheet when calling this method. For more control over
     * the bitmap loading, use
     * {@link #setFrameSheet(android.graphics.Bitmap, int, int)}.
     * @param frameSheetResId the resource identifier of the frame sheet bitmap.
     * @param cols the number of columns that the frame sheet holds.
     * @param rows the number of rows that the frame sheet holds.
     * @return this component for convenience.
     */
    public FrameAnim setFrameSheet(int frameSheetResId, int cols, int rows) {
        // Decodes the whole sheet through BitmapFactory on every call, without the bitmap cache.
        return setFrameSheet(BitmapFactory.decodeResource(getScene().getContext().getResources(), frameSheetResId),
                cols, rows);
    }

    /**
     * Sets a frame sheet as input. A {@link Image} component will be used and its
     * {@link Image#setBitmapSourceBounds(int, int, int, int)} will be updated through {@link #setFrame(float)}.
     * @param frameSheet the bitmap for the frame sheet.
     * @param cols the number of columns that the frame sheet holds.
     * @param rows the number of rows that the frame sheet holds.
     * @return this component for convenience.
     */
    public FrameAnim setFrameSheet(Bitmap frameSheet, int cols, int rows) {
        reset();

        // Together with a nonzero sheet frame size, this selects the clipping path in setFrame().
        mSingleResource = true;

        // Add the frame sheet as the only child.
        Image image = new Image(getScene(), frameSheet);
        mFrames.addChild(image);

        // Calculate the size of each frame in the sheet.
        setFrameSheetFrameSize(frameSheet.getWidth() / cols, frameSheet.getHeight() / rows);

        // Frame size uses integer division, so leftover pixels are ignored. For example, a 520x256
        // sheet with 4 columns and 2 rows gives 130x128 frames and 8 frames. A zero cols or rows
        // throws ArithmeticException.
        mNbrFrames = cols * rows;
        setFrame(0);

        return this;
    }

    /**
     * Sets the size of the frames that are read from the frame sheet, and the size of this component.
     * @param width the width of the frames.
     * @param height the height of the frames.
     */
    public void setFrameSheetFrameSize(int width, int height) {
        mSheetFrameWidth = width;
        mSheetFrameHeight = height;
        if (mFrames.hasChildren()) {
            // The image is sized to one frame so that the clipped source rectangle is drawn 1:1.
            mFrames.getChild(0).setSize(width, height);
        }
        setSize(width, height);
    }

    private void reset() {
        mFrameResIds = null;
        mFrameSequence = null;
        mSheetFrameWidth = 0;
        mSheetFrameHeight = 0;
        mNbrFrames = 0;
        mSingleResource = false;
        // -1 makes the next setFrame() treat any index as a change.
        mCurrentFrame = -1;

        mFrames.clear();
    }

    private void createFrames() {
        Scene scene = getScene();
        // Add empty, hidden images for the remaining frames; their bitmaps are loaded later.
        for (int i = 1; i < mFrameResIds.length; i++) {
            Image frame = new Image(scene);
            mFrames.addChild(frame);
            frame.setVisible(false);
        }
    }

    /**
     * Loads the frames assigned through {@link #setFrames(boolean, int...)}. Frames set via
     * {@link #setFrames(Component...)} or {@link #setFrameSheet(android.graphics.Bitmap, int, int)} will not be
     * affected.
     */
    public void loadFrames() {
        if (mFrameResIds != null && !mSingleResource) {
            // Cleared first, since it is used to check for frames still to be loaded.
            int[] frameResIds = mFrameResIds;
            // Once this is null, setFrame() takes the plain visibility branch and loads nothing
            // more.
            mFrameResIds = null;
            for (int i = 1; i < frameResIds.length; i++) {
                Image frame = (Image) mFrames.getChild(i);
                frame.setBitmap(frameResIds[i]);
            }
        }
    }

    /**
     * Load a bitmap that is queued to be loaded. Maintenance on the internal data structures is also done.
     * @param index the index of the frame to load.
     */
    private void loadFrame(int index) {
        Image frame = (Image) mFrames.getChild(index);
        frame.setBitmap(mFrameResIds[index]);
        // Zero marks the entry as loaded, so setFrame() never loads it twice.
        mFrameResIds[index] = 0;
    }

    /**
     * Sets the sequence of frames to use. The values are indices pointing to the frames in the animation as they
     * are provided in {@link #setFrames(boolean, int...)}, for example.
     * <p>
     * By default all the frames in the animation are played in linear order. The sequence must contain
     * relative indices to the set frames, not resource ids.
     * @param sequence the order and subset of frames that the animation should use.
     */
    public void setFrameSequence(int... sequence) {
        // The array is stored as given, so later changes by the caller affect playback. Any
        // setFrames() or setFrameSheet() call clears it, so set the sequence after them. The frame
        // count becomes the sequence length.
        mFrameSequence = sequence;
        mNbrFrames = mFrameSequence.length;
    }

    /**
     * @return the number of frames that the animation loops over.
     * @see #setFrameSequence(int...)
     */
    public int getNbrFrames() {
        return mNbrFrames;
    }

    /**
     * Uses a progress value in order to set the frame to display. The progress can be provided by an animation.
     * @param progress the progress value in range [0,1].
     * @see #setFrame(float)
     */
    public void setProgress(float progress) {
        // The % wraps progress into one loop, so 1.0 shows frame 0 again. For example, 0.5 with 8
        // frames gives frame 4. A negative progress keeps its sign under %.
        setFrame(progress % 1.f * getNbrFrames());
    }

    /**
     * Sets the current frame to display. An image is hidden and another is shown.
     * @param frame the current frame to display.
     */
    public void setFrame(float frame) {
        // The cast truncates toward zero. In sequence mode, this is a position in the sequence and
        // not a frame index.
        int currFrame = (int) frame;

        // Check for sequence.
        if (mFrameSequence != null) {
            currFrame = mFrameSequence[currFrame];
        }
        if (currFrame != mCurrentFrame) {
            // Treated as 0 so the hide call below has a valid child; hiding child 0 before showing
            // the new frame is harmless.
            if (mCurrentFrame < 0) {
                // First time through.
                mCurrentFrame = 0;
            }

            if (mSingleResource) {
                // A frame sheet and low memory mode both use one image. Only the sheet sets a
                // nonzero frame size.
                if (mSheetFrameWidth != 0 && mSheetFrameHeight != 0) {
                    setFrameSheetFrame(currFrame, (Image) mFrames.getChild(0));
                } else {
                    ((Image) mFrames.getChild(0)).setBitmap(mFrameResIds[currFrame]);
                }
            } else if (mFrameResIds != null && mFrameResIds[currFrame] != 0) {
                // Load when needed.
                loadFrame(currFrame);

                mFrames.getChild(mCurrentFrame).setVisible(false);
                mFrames.getChild(currFrame).setVisible(true);
            } else {
                mFrames.getChild(mCurrentFrame).setVisible(false);
                mFrames.getChild(currFrame).setVisible(true);
            }

            mCurrentFrame = currFrame;
        }
    }

    /**
     * @return the current frame.
     * @see #setProgress(float)
     * @see #setFrame(float)
     */
    public int getFrame() {
        return mCurrentFrame;
    }

    /**
     * Set the source rect in order to display the next frame in a frame sheet.
     * @param frameIndex index of the frame to display in the frame sheet.
     * @param image the image used by the animation.
     */
    private void setFrameSheetFrame(int frameIndex, Image image) {
        int width = mSheetFrameWidth;
        int height = mSheetFrameHeight;
        // For example, 128-wide frames on a 512-wide bitmap give 4 columns. Frame 6 is then row 1,
        // column 2, so left = 256 and top = 128 when height is 128.
        int nbrCols = image.getBitmapWidth() / width;
        int row = frameIndex / nbrCols;
        int col = frameIndex - (row * nbrCols);
        int pixelLeft = col * width;
        int pixelTop = row * height;
        image.setBitmapSourceBounds(pixelLeft, pixelTop, pixelLeft + width, pixelTop + height);
    }

    /**
     * Helper method to create a frame sequence array. The array will contain all the indices that should be used
     * in the frame sequence.
     * @param startIndex the first index of the sequence.
     * @param length the number of indices available in the sequence.
     * @return a frame sequence array that can be used in {@link #setFrameSequence(int...)}.
     */
    public static int[] createFrameSequence(int startIndex, int length) {
        // For example, (3, 4) gives {3, 4, 5, 6}.
        int[] sequence = new int[length];
        for (int i = 0; i < length; i++) {
            sequence[i] = startIndex + i;
        }
        return sequence;
    }

    /**
     * Set the scaling of all the frames.
     * @param scaling the scaling of the frames.
     */
    public void setFrameScaling(float scaling) {
        setFrameScaling(scaling, scaling);
    }

    /**
     * Set the scaling of all the frames.
     * @param scalingX The horizontal scaling of the frames.
     * @param scalingY The vertical scaling of the frames.
     */
    public void setFrameScaling(float scalingX, float scalingY) {
        final int numOfChildren = mFrames.getNbrChildren();

        // Hidden frames are scaled too, so every frame looks the same when shown.
        for (int i = 0; i < numOfChildren; i++) {
            mFrames.getChild(i).setScaling(scalingX, scalingY);
        }
    }
}
