package com.velnenor.flix.components;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.velnenor.flix.components.input.TouchDispatcher;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.DynamicsTask;
import com.velnenor.flix.util.GestureDetector;
import com.velnenor.flix.util.ScrollHelper;
import com.velnenor.flix.util.SharedBoolean;
import com.velnenor.flix.util.SpringDynamics;

/**
 * Component that scrolls content.<br>
 *
 * The ScrollContainer contains a scroll area and corresponding contents (overflow), as well
 * as an optional visual scrollbar. The scrollable area can be either horizontal or vertical, as
 * defined by the direction parameter.<br>
 *
 * The scroll functionality is built on top of the {@link ScrollHelper} class, which defines how the
 * scroll should behave, what the scroll bounds are, how fast snapping occurs and so on.<br/>
 * This class creates a ScrollHelper by default. It is also possible to set a custom ScrollHelper.
 * The bounds of the ScrollHelper need to be updated whenever the content height of the scroll
 * container changes, for example with {@link #updateScrollBounds()}.
 *
 * This component view hierarchy is (top-most first):
 *
 * <pre>
 * +-------------------------------------------+
 * | Scrollbar                                 |
 * +-------------------------------------------+
 * | Scroll Content                            |
 * | +---------------------------------------+ |
 * | | Content contained within the          | |
 * | | ScrollHelpers bounds                  | |
 * | |                                       | |
 * | | ...                                   | |
 * | |                                       | |
 * | +---------------------------------------+ |
 * +-------------------------------------------+
 * | Graphics drawn behind the scroll content. |
 * | E.g. a background.                        |
 * +-------------------------------------------+
 * | Touch Area                                |
 * +-------------------------------------------+
 * </pre>
 *
 * <h1>Touch events and nested containers</h1>
 * Touch events are dispatched to the children starting with the top-most one, so the scroll
 * content receives events before the scroll area.<br>
 * A child can prevent ancestor ScrollContainers from scrolling by calling
 * {@link #blockFromScrolling(MotionEvent)} on the event, or abort their ongoing scroll gesture
 * by calling {@link #abortScrolling(MotionEvent)}. Both set an edge flag on the
 * <code>MotionEvent</code> that is checked before the event is passed to the scroll area.
 */
public class ScrollContainer extends Component implements TouchDispatcher {


	/**
	 * The default name of the scrollbar sub-component "ScrollView.Scrollbar"
	 */
	public static final String SCROLLBAR = "ScrollView.Scrollbar";

	/**
	 * The default name of the scroll area "ScrollView.ScrollArea"
	 */
	public static final String SCROLL_AREA = "ScrollView.ScrollArea";

	/**
	 * The default name of the scroll content "ScrollView.ScrollContent"
	 */
	public static final String SCROLL_CONTENT = "ScrollView.ScrollContent";

	protected static final float SCROLLBAR_FADE_STIFFNESS = 120.0f;

	protected static final float SCROLLBAR_FADE_DAMPING = 1.0f;

	protected static final int SCROLLBAR_THICKNESS = 3;

	/**
	 * Layout direction: Content is laid out vertically
	 */
	public static final int DIRECTION_VERTICAL = 1;

	/**
	 * Layout direction: Content is laid out horizontally
	 */
	public static final int DIRECTION_HORIZONTAL = 2;

	/**
	 * Value of the edge flag used to signalize to the ScrollContainer that the ongoing touch
	 * gesture of its scroll area should be aborted.
	 */
	protected static final int FLAG_ABORT_SCROLLING = 1 << 20;

	/**
	 * Value of the edge flag used to signalize to the ScrollContainer that it should not respond
	 * to any scroll gestures
	 */
	protected static final int FLAG_BLOCK_SCROLLING = 1 << 16;

	protected final int mDirection;

	protected ScrollHelper.Listener.Adapter mBlockAncestorScrollingListener;

	/**
	 * Content that should be drawn behind the scrolled content.
	 */
	protected Component mContentBehind;

	protected Component mScrollContent;

	protected TouchArea mScrollArea;

	protected Rectangle mScrollbar;

	protected ScrollHelper mScrollHelper;

	protected GestureDetector mGestureDetector;

	protected DynamicsTask<SpringDynamics> mScrollbarFadeTask;

	protected static final int SCROLLBAR_COLOR = 0x808080;

	protected static final float SCROLLBAR_ACTIVE_ALPHA = 0.5f;

	protected static final float SCROLLBAR_INACTIVE_ALPHA = 0.0f;

	protected SharedBoolean mTouchEnabled;


	/**
	 * Creates a vertical ScrollContainer with a scrollbar.
	 * @param scene
	 */
	public ScrollContainer(Scene scene) {
		this(scene, DIRECTION_VERTICAL, true);
	}

	/**
	 * Creates a vertical ScrollContainer with an optional scrollbar.
	 * @param scene
	 * @param addScrollbar if true a scrollbar is added
	 */
	public ScrollContainer(Scene scene, boolean addScrollbar) {
		this(scene, DIRECTION_VERTICAL, addScrollbar);
	}

	/**
	 * Creates a ScrollContainer with a scrollbar with the given direction.
	 * @param scene
	 * @param direction the direction of the scrolling
	 * @see #DIRECTION_VERTICAL
	 * @see #DIRECTION_HORIZONTAL
	 */
	public ScrollContainer(Scene scene, int direction) {
		this(scene, direction, true);
	}

	/**
	 * Creates a ScrollContainer with an optional scrollbar with the given direction.
	 * @param scene
	 * @param direction the direction of the scrolling
	 * @param addScrollbar if true a scrollbar is added
	 * @see #DIRECTION_VERTICAL
	 * @see #DIRECTION_HORIZONTAL
	 */
	public ScrollContainer(Scene scene, int direction, boolean addScrollbar) {
		super(scene);
		mDirection = direction;

		// Touch enabling is tracked per client. The constructor enables it for the null client so
		// the container starts touchable.
		mTouchEnabled = new SharedBoolean(SharedBoolean.AND);
		enableTouch(null);
		// Children are added in this order on purpose: scroll area, content behind, scroll content
		// and then scrollbar, from bottom to top. Touch dispatch depends on this order.
		createScrollArea();
		mScrollArea.setName(SCROLL_AREA);
		addChild(mScrollArea);

		mContentBehind = new Component(scene);
		addChild(mContentBehind);

		mScrollContent = new Component(scene);
		mScrollContent.setName(SCROLL_CONTENT);
		addChild(mScrollContent);

		if (addScrollbar) {
			createScrollbar();
			mScrollbar.setName(SCROLLBAR);
			addChild(mScrollbar);
		}
	}

	/**
	 * Sets the size of scroll container
	 * @param width
	 * @param height
	 */
	@Override
	public void setSize(float width, float height) {
		super.setSize(width, height);
		mScrollArea.setSizeToParent();
		mScrollContent.setSizeToParent();
		if (mScrollbar != null) {
			if (mDirection == DIRECTION_VERTICAL) {
				// The scrollbar is placed only across the scroll axis here. Its position along the
				// axis is set by update() and its length by setScrollBounds.
				Layouter.place(mScrollbar, 1, Float.MIN_VALUE, this, 1, Float.MIN_VALUE);
			} else {
				Layouter.place(mScrollbar, Float.MIN_VALUE, 1, this, Float.MIN_VALUE, 1);
			}
		}
	}

	/**
	 * Re-measures the scroll content and update the scrollable bounds.<br>
	 * Uses no margins.
	 */
	public void updateScrollBounds() {
		updateScrollBounds(0, 0, true);
	}

	/**
	 * Re-measures the scroll content and update the scrollable bounds.<br>
	 * Uses no margins.
	 */
	public void updateScrollBounds(boolean measureDescendants) {
		updateScrollBounds(0, 0, measureDescendants);
	}

	/**
	 * Re-measures the scroll content and update the scrollable bounds with direction-dependent
	 * "overshoot margins" in each end of the scrollable content.
	 * @param startMargin nbr of pixels in the start of the measured container
	 * @param endMargin nbr of pixels in the end of the measured container
	 */
	public void updateScrollBounds(float startMargin, float endMargin) {
		updateScrollBounds(startMargin, endMargin, true);
	}

	/**
	 * Re-measures the scroll content and update the scrollable bounds with direction-dependent
	 * "overshoot margins" in each end of the scrollable content.
	 * @param measureDescendants passed on to
	 * {@link Component#measureBounds(boolean, boolean, boolean)}
	 * @param startMargin nbr of pixels in the start of the measured container
	 * @param endMargin nbr of pixels in the end of the measured container
	 */
	public void updateScrollBounds(float startMargin, float endMargin, boolean measureDescendants) {
		RectF bounds = mScrollContent.measureBounds(false, true, measureDescendants);
		if (mDirection == DIRECTION_VERTICAL) {
			float halfHeight = getHeight() * 0.5f;
			// The content is moved by minus the position, and the bounds are offset by half the
			// container. For example, with height 400, content bounds -200..600 and no margins,
			// the range is 0..400. Margins of 20 and 30 widen it to -20..430. Content shorter than
			// the container gives bottom < top.
			float top = bounds.top + halfHeight - startMargin;
			float bottom = bounds.bottom - halfHeight + endMargin;
			setScrollBounds(top, bottom);
		} else {
			float halfWidth = getWidth() * 0.5f;
			float left = bounds.left + halfWidth - startMargin;
			float right = bounds.right - halfWidth + endMargin;
			setScrollBounds(left, right);
		}
	}

	/**
	 * Sets the bounds for scrolling, i.e. the min and max scroll distances.
	 * @param topOrLeft min scroll distance
	 * @param bottomOrRight max scroll distance
	 */
	public void setScrollBounds(float topOrLeft, float bottomOrRight) {
		mScrollHelper.setBounds(topOrLeft, bottomOrRight);
		if (mScrollbar != null) {
			if (mDirection == DIRECTION_VERTICAL) {
				float containerHeight = getHeight();
				// The bar length is the visible fraction of the total content. For example, with
				// height 400 and bounds 0..400 the content length is 800, so the bar is 400 * 400
				// / 800 = 200.
				float scrollContentHeight = containerHeight + bottomOrRight - topOrLeft;
				float scrollbarHeight = containerHeight * (containerHeight / scrollContentHeight);
				// Capped at the container size, since an empty or negative range would otherwise
				// give a bar at least as long as the container.
				mScrollbar.setHeight(Math.min(containerHeight, scrollbarHeight));
			} else {
				float containerWidth = getWidth();
				float scrollContentWidth = containerWidth + bottomOrRight - topOrLeft;
				float scrollbarWidth = containerWidth * (containerWidth / scrollContentWidth);
				mScrollbar.setWidth(Math.min(containerWidth, scrollbarWidth));
			}
			// The scrollbar is shown only when there is something to scroll, meaning the range is
			// strictly positive.
			mScrollbar.setVisible(bottomOrRight > topOrLeft);
		}
	}

	/**
	 * Enables the touch functionality for the scroll container for one client.
	 * @param client A string representing the client that wants to enable the scroll container.
	 */
	public void enableTouch(String client) {
		mTouchEnabled.set(client, true);
	}

	/**
	 * Disables the touch functionality for the scroll container for one client.
	 * @param client A string representing the client that wants to disable the scroll container.
	 */
	public void disableTouch(String client) {
		mTouchEnabled.set(client, false);
	}

	/**
	 * Is touch enabled for a client
	 * @param client A string representing the client.
	 */
	public boolean isTouchEnabled(String client) {
		return mTouchEnabled.get(client);
	}

	/**
	 * Is touch enabled for this scroll container
	 */
	public boolean isTouchEnabled() {
		return mTouchEnabled.get();
	}

	/**
	 * Sets whether the scroll area is enabled for touch events or not
	 * @param enabled
	 */
	public void setScrollEnabled(boolean enabled) {
		mScrollArea.setTouchEnabled(enabled);
	}

	/**
	 * Gets the content that should be draw behind the scrolled content.
	 */
	public Component getContentBehind() {
		return mContentBehind;
	}

	/**
	 * Gets the scrolled content
	 */
	public Component getScrollContent() {
		return mScrollContent;
	}

	/**
	 * Gets the scroll bar, if available
	 */
	public Rectangle getScrollbar() {
		return mScrollbar;
	}

	/**
	 * Gets the scroll area
	 */
	public TouchArea getScrollArea() {
		return mScrollArea;
	}

	/**
	 * Set a new ScrollHelper, using the GestureDetector
	 * @param listScrollHelper the new ScrollHelper
	 */
	public void setListScrollHelper(ScrollHelper listScrollHelper) {
		// The old helper is detached so that gestures are not delivered to both helpers.
		// mGestureDetector is always set by the constructor.
		if (mScrollHelper != null) {
			mGestureDetector.removeGestureListener(mScrollHelper);
		}
		mGestureDetector.addGestureListener(listScrollHelper);
		mScrollHelper = listScrollHelper;
	}

	/**
	 * Get the ScrollHelper
	 */
	public ScrollHelper getScrollHelper() {
		return mScrollHelper;
	}

	/**
	 * Set a new GestureDetector, using the ScrollHelper
	 * @param gestureDetector the new GestureDetector
	 */
	public void setGestureDetector(GestureDetector gestureDetector) {
		if (mGestureDetector != null) {
			mGestureDetector.removeGestureListener(mScrollHelper);
		}
		// The new detector must be non-null. The current helper moves over to it.
		gestureDetector.addGestureListener(mScrollHelper);
		mGestureDetector = gestureDetector;
	}

	/**
	 * Enables or disables dragging in the perpendicular direction of the ScrollContainer. If the
	 * ScrollContainer scrolls vertically, dragging horizontally will be enabled/disabled.
	 * @param enabled true if perpendicular scrolling should be enabled
	 */
	public void setPerpendicularDraggingEnabled(boolean enabled) {
		if (mGestureDetector != null) {
			if (mDirection == DIRECTION_VERTICAL) {
				mGestureDetector.setHorizontalDraggingEnabled(enabled);
			} else {
				mGestureDetector.setVerticalDraggingEnabled(enabled);
			}
		}
	}

	/**
	 * When blocking, every ancestor that is a ScrollContainer has its touch gesture aborted as
	 * soon as this ScrollContainer starts moving, and perpendicular dragging is disabled.
	 * This is useful in the case of nested ScrollContainers.
	 * @param block
	 */
	public void setBlockAncestorsFromScrolling(boolean block) {
		if (block) {
			setPerpendicularDraggingEnabled(false);

			mBlockAncestorScrollingListener = new ScrollHelper.Listener.Adapter() {
				@Override
				public void onMoveStarted(float position, float velocity) {
					// Every enclosing ScrollContainer is aborted, not just the nearest, so no
					// outer level keeps scrolling alongside this one.
					ScrollContainer ancestor = findAncestorByClass(ScrollContainer.class, true);
					while (ancestor != null) {
						ancestor.getScrollArea().abortTouchGesture();
						ancestor = ancestor.findAncestorByClass(ScrollContainer.class, true);
					}
				}
			};
			getScrollHelper().addListener(mBlockAncestorScrollingListener);
		} else {
			setPerpendicularDraggingEnabled(true);
			getScrollHelper().removeListener(mBlockAncestorScrollingListener);
		}
	}

	/**
	 * Get the GestureDetector
	 */
	public GestureDetector getGestureDetector() {
		return mGestureDetector;
	}

	protected void createScrollbar() {
		mScrollbar = new Rectangle(getScene());
		mScrollbar.setVisible(false);
		// Starts as a square of the thickness. setScrollBounds then sets the length along the
		// scroll axis.
		mScrollbar.setSizeDp(SCROLLBAR_THICKNESS, SCROLLBAR_THICKNESS);
		mScrollbar.setColor(SCROLLBAR_COLOR);
		// ADD blending lightens whatever lies beneath instead of painting an opaque grey bar.
		mScrollbar.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
		mScrollbar.setAlpha(SCROLLBAR_INACTIVE_ALPHA);

		SpringDynamics dyn = new SpringDynamics();
		dyn.setSpring(SCROLLBAR_FADE_STIFFNESS, SCROLLBAR_FADE_DAMPING);
		dyn.setTarget(SCROLLBAR_INACTIVE_ALPHA);
		dyn.setAtRestTolerance(0.0019607844f);
		mScrollbarFadeTask = new DynamicsTask<SpringDynamics>(dyn) {
			@Override
			public void onUpdate(SpringDynamics dynamics, float value, float delta) {
				mScrollbar.setAlpha(value);
			}
		};
	}

	protected void createScrollArea() {
		Scene scene = getScene();
		// The ScrollHelper has to exist before setGestureDetector below, because that call
		// registers the current mScrollHelper as a gesture listener.
		mScrollHelper = new ScrollHelper(scene.getContext(), scene.getScheduler());
		mScrollHelper.setDirection(mDirection, true);
		mScrollHelper.setPixelPreciseParams();
		mScrollHelper.adjustScrolling(1, 0.8f, 1.05f, 2);
		mScrollHelper.setSnapDamping(1.3f);
		mScrollHelper.adjustToSnapVelocityThreshold(2);
		mScrollHelper.adjustRubberbandLength(0.4f);
		// The range stays empty until updateScrollBounds or setScrollBounds is called, so nothing
		// scrolls yet.
		mScrollHelper.setBounds(0, 0);
		mScrollHelper.addListener(new ScrollListener());
		setGestureDetector(new GestureDetector(scene.getContext()));

		mScrollArea = new TouchArea(scene);
		mScrollArea.addTouchAreaListener(new TouchArea.Listener.Adapter() {
			@Override
			public boolean onTouch(TouchArea touchArea, int event, boolean pressed, float x, float y, MotionEvent source) {
				// Every touch on the area goes to the gesture detector, which feeds the
				// ScrollHelper. Returning true keeps the area consuming the whole gesture.
				mGestureDetector.onTouchEvent(source);
				return true;
			}
		});
	}

	protected void fadeScrollbar(float target) {
		// The task exists only when a scrollbar was created.
		if (mScrollbarFadeTask != null) {
			mScrollbarFadeTask.getDynamics().setTarget(target);
			// The task is re-added on every change of target so the spring animates toward the new
			// alpha.
			getScene().addTask(mScrollbarFadeTask);
		}
	}

	/**
	 * Internal override of the <code>TouchDispatcher</code> interface, use
	 * {@link Scene#dispatchTouchEventTo(Component, android.view.MotionEvent)} instead.
	 * @param motionEvent
	 */
	@Override
	public boolean onDispatchTouchEvent(MotionEvent motionEvent) {
		if (!isTouchEnabled()) {
			return false;
		}
		boolean result = false;
		int children = getNbrChildren();
		// Top-most children get the event first
		for (int i = children - 1; i >= 0; --i) {
			Component child = getChild(i);

			if (child == mScrollContent) {
				// The scroll content keeps going after it consumes the event, so the scroll area
				// below still sees the same gesture. This lets a drag on an item both reach the
				// item and scroll the list, unless the item sets one of the edge flags.
				if (child.isVisibleOnScreen() && getScene().dispatchTouchEventTo(child,
						motionEvent)) {
					result = true;
				}
				continue;
			}

			if (child == mScrollArea) {
				// The abort flag wins over the block flag. The scroll area gets no event at all
				// here, only the abort.
				if ((motionEvent.getEdgeFlags() & FLAG_ABORT_SCROLLING) != 0) {
					mScrollArea.abortTouchGesture();
				} else if ((motionEvent.getEdgeFlags() & FLAG_BLOCK_SCROLLING) == 0
						&& child.isVisibleOnScreen()
						&& getScene().dispatchTouchEventTo(child, motionEvent)) {
					// Returning here stops the walk. By default the scroll area is child 0, so no
					// lower child is skipped.
					return true;
				}
				continue;
			}

			// Every child other than the scroll content and scroll area, such as the scrollbar,
			// the content behind or anything added later, is reached only while no one has
			// consumed the event yet.
			if (!result) {
				if (child.isVisible() && !child.isCulled() && getScene().dispatchTouchEventTo(
						child, motionEvent)) {
					return true;
				}
			}
		}

		return result;
	}

	/**
	 * Internal override of the <code>TouchDispatcher</code> interface,
	 * use {@link Scene#dispatchHoverEventToChildren(Component, MotionEvent)} instead.
	 * @param motionEvent
	 */
	@Override
	public boolean onDispatchHoverEvent(MotionEvent motionEvent) {
		// Hover events are cut off too while touch is disabled.
		if (!isTouchEnabled()) {
			return false;
		}
		return getScene().dispatchHoverEventToChildren(this, motionEvent);
	}

	public void update() {
		update(mScrollHelper.getPosition());
	}

	public void update(float position) {
		onUpdate(position);

		if (mScrollbar != null) {
			float difference = mScrollHelper.getBoundsMax() - mScrollHelper.getBoundsMin();
			// This check skips the division when the range is empty or inverted.
			if (difference > 0) {
				// Calculate a normalized distance
				float normalizedDistance = (position - mScrollHelper.getBoundsMin()) / difference;

				if (mDirection == DIRECTION_VERTICAL) {
					// Decrease the distance range
					float newDistanceRange = getHeight() - mScrollbar.getHeight();
					// Coordinates are centre-based, so the bar's centre travels from -range/2 to
					// +range/2. For example, with height 400, bar 200, bounds 0..400 and position
					// 100, the value is 0.25 and y = -100 + 50 = -50.
					mScrollbar.setY(-newDistanceRange * 0.5f + (newDistanceRange * normalizedDistance));
				} else {
					// Decrease the distance range
					float newDistanceRange = getWidth() - mScrollbar.getWidth();
					mScrollbar.setX(-newDistanceRange * 0.5f + (newDistanceRange * normalizedDistance));

				}
			}
		}
		// The scene is invalidated even without a scrollbar, because onUpdate moved the content.
		getScene().invalidate();
	}

	/**
	 * Sets the distance to scroll the content. Used in the update() call.
	 * @param position
	 */
	public void onUpdate(float position) {
		if (mDirection == DIRECTION_VERTICAL) {
			mScrollContent.setY(-position);
		} else {
			mScrollContent.setX(-position);
		}
	}

	/**
	 * Marks the <code>MotionEvent</code> so that ancestor ScrollContainers do not pass it to
	 * their scroll areas.
	 */
	public static void blockFromScrolling(MotionEvent event) {
		// Edge flags serve as a carrier because they stay on the event while it is passed down and
		// back up the tree. Bits 16 and 20 lie above the MotionEvent EDGE_* bits (1 to 8), so
		// existing edge information is kept.
		event.setEdgeFlags(event.getEdgeFlags() | FLAG_BLOCK_SCROLLING);
	}

	/**
	 * Marks the <code>MotionEvent</code> so that ancestor ScrollContainers abort the touch
	 * gesture of their scroll areas.
	 */
	public static void abortScrolling(MotionEvent event) {
		event.setEdgeFlags(event.getEdgeFlags() | FLAG_ABORT_SCROLLING);
	}

	protected class ScrollListener extends ScrollHelper.Listener.Adapter {

		@Override
		public void onMoveStarted(float position, float velocity) {
			// The scrollbar fades in when a move starts and out when it stops. onMove repositions
			// the content and the bar.
			fadeScrollbar(SCROLLBAR_ACTIVE_ALPHA);
		}

		@Override
		public void onMove(float position, float velocity) {
			update(position);
		}

		@Override
		public void onStop(float position) {
			fadeScrollbar(SCROLLBAR_INACTIVE_ALPHA);
		}
	}

}
