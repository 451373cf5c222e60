package com.velnenor.flix.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.FrameAnim;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.Rectangle;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.ScrollContainer;
import com.velnenor.flix.components.modifiers.GradientModifier;
import com.velnenor.flix.components.modifiers.PlaceModifier;
import com.velnenor.flix.components.modifiers.ResizeModifier;
import com.velnenor.lifelog.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlixViewTest {
    private FlixView mView;
    private Scene mScene;
    private long mDownTime;

    @Before
    public void setUp() {
        mView = new FlixView(RuntimeEnvironment.getApplication());
        mView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        mView.layout(0, 0, 480, 800);
        mScene = mView.getScene();
    }

    private void draw() {
        mView.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
    }

    private boolean touch(int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            mDownTime = SystemClock.uptimeMillis();
        }
        MotionEvent event = MotionEvent.obtain(mDownTime, SystemClock.uptimeMillis(), action, x, y, 0);
        boolean consumed = mView.dispatchTouchEvent(event);
        event.recycle();
        return consumed;
    }

    @Test
    public void sceneCoversTheViewAndDrawsItsComponents() {
        Rectangle rectangle = new Rectangle(mScene, 100, 50, 0xFFFF0000);
        rectangle.setPosition(40, -100);
        mScene.addChild(rectangle);
        assertEquals(480f, mScene.getWidth(), 0f);

        draw();

        // Positions are centre based: the scene centre is (240, 400) in the view.
        assertEquals(240 + 40 - 50, rectangle.getDrawnLeft(), 0.01f);
        assertEquals(400 - 100 - 25, rectangle.getDrawnTop(), 0.01f);
    }

    @Test
    public void tapOnButtonReachesItsListener() {
        Button button = new Button(mScene, 100, 100);
        // Touch areas hit-test through the canvas matrix of their last draw, and Robolectric's
        // canvas does not keep translations, so the button is put where drawn and canvas
        // coordinates agree: the view's top-left corner (the scene centre is at 240, 400).
        button.setPosition(-190, -350);
        mScene.addChild(button);
        final List<String> calls = new ArrayList<String>();
        button.addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onPress(Button b, float x, float y) {
                calls.add("press");
            }

            @Override
            public void onClick(Button b, float x, float y) {
                // Touch points are taken at the pixel centre, so 60 arrives as 60.5.
                calls.add("click " + (int) x + "," + (int) y);
            }
        });
        draw();

        // A tap beside the button reaches nothing.
        touch(MotionEvent.ACTION_DOWN, 150, 150);
        touch(MotionEvent.ACTION_UP, 150, 150);
        assertTrue(calls.isEmpty());

        // The button spans 0..100 x 0..100; the click is in button coordinates.
        touch(MotionEvent.ACTION_DOWN, 60, 60);
        touch(MotionEvent.ACTION_UP, 60, 60);
        assertEquals("press", calls.get(0));
        assertEquals("click 60,60", calls.get(calls.size() - 1));
    }

    @Test
    public void dragScrollsAndFlingSettlesWithinBounds() {
        ScrollContainer list = new ScrollContainer(mScene);
        list.setSize(480, 800);
        mScene.addChild(list);
        list.setScrollBounds(0, 2000);
        draw();

        touch(MotionEvent.ACTION_DOWN, 240, 700);
        for (int i = 1; i <= 10; i++) {
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            touch(MotionEvent.ACTION_MOVE, 240, 700 - i * 40);
        }
        float dragged = list.getScrollHelper().getPosition();
        // Dragging up by 400 px scrolls the content by about as much.
        assertTrue("dragged " + dragged, dragged > 300 && dragged <= 400);
        touch(MotionEvent.ACTION_UP, 240, 300);
        assertTrue(list.getScrollHelper().isFlinging());

        ShadowLooper.idleMainLooper(Duration.ofSeconds(5).toMillis(),
                java.util.concurrent.TimeUnit.MILLISECONDS);
        float settled = list.getScrollHelper().getPosition();
        assertFalse(list.getScrollHelper().isFlinging());
        assertTrue("fling carried on from " + dragged + " to " + settled,
                settled > dragged + 100 && settled <= 2000);
        assertEquals(-settled, list.getScrollContent().getY(), 0.5f);
    }

    @Test
    public void addedAndRemovedComponentsReachHierarchyListeners() {
        final List<String> events = new ArrayList<String>();
        mScene.getListeners().addListener(new ComponentListeners.HierarchyChangeListener.Recursive() {
            @Override
            public void onComponentAdded(Component component, Component parent) {
                events.add("+" + component.getName());
            }

            @Override
            public void onComponentRemoved(Component component, Component parent) {
                events.add("-" + component.getName());
            }
        });
        Component group = new Component(mScene).setName("group");
        group.addChild(new Component(mScene).setName("child"));

        mScene.addChild(group);
        assertEquals("[+group, +child]", events.toString());

        group.removeFromScene();
        assertEquals("[+group, +child, -child, -group]", events.toString());
    }

    @Test
    public void modifiersWithoutTargetAreRemovedFromTheirComponent() {
        Rectangle rectangle = new Rectangle(mScene, 100, 50, 0xFFFF0000);
        mScene.addChild(rectangle);
        PlaceModifier place = new PlaceModifier();
        ResizeModifier resize = new ResizeModifier();
        GradientModifier gradient = new GradientModifier();
        rectangle.addModifier(place);
        rectangle.addModifier(resize);
        rectangle.addModifier(gradient);

        assertTrue(rectangle.removeModifier(place));
        assertTrue(rectangle.removeModifier(resize));
        assertTrue(rectangle.removeModifier(gradient));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cutLabelDrawsNewTextOfTheCutLengthWithoutRefresh() {
        Label label = new Label(mScene, "A long text that does not fit");
        label.setTextMaxWidth(label.getWidth() / 2);
        mScene.addChild(label);
        int cut = ReflectionHelpers.getField(label, "mNbrCharsToDraw");
        assertTrue(cut > 0);

        label.setAutoRefreshLayout(false);
        label.setText("A long text that does not fit".substring(0, cut));
        // Drawing the new text, as long as the old cut, before any refresh.
        draw();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void lowMemoryFrameAnimLoadsFramesAndKeepsPlaying() {
        FrameAnim anim = new FrameAnim(mScene);
        anim.setFrames(true, R.drawable.data_placeholder, R.drawable.drawer_placeholder_bookmark);
        mScene.addChild(anim);

        anim.loadFrames();
        anim.setFrame(1);
        assertEquals(1, anim.getFrame());
    }
}
