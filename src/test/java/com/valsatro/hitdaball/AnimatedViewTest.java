/*
 * Robolectric tests that start the activity and drive its first content child, an AnimatedView,
 * through the main looper and real touch dispatch. A frame is one 20 ms idle of the main looper;
 * touches are sent through the activity in window coordinates; the ball's colour is read by
 * drawing the view into a bitmap. The tests treat the ball as 60 pixels square, with its centre at
 * x + 30, y + 30. They check motion, wall bounces, background changes, scoring and sound player
 * states.
 */
package com.valsatro.hitdaball;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
public class AnimatedViewTest {

    private MainActivity activity;
    private AnimatedView view;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        view = (AnimatedView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Every media player created reports a 500 ms duration and no preparation delay, so sounds
        // can start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(500, 0));
    }

    @Test
    public void startShowsTheBallAtTheCentre() {
        View content = activity.findViewById(android.R.id.content);
        assertEquals(content.getWidth(), view.getWidth());
        assertEquals(content.getHeight(), view.getHeight());
        assertEquals(view.getWidth() / 2, view.x);
        assertEquals(view.getHeight() / 2, view.y);
    }

    @Test
    public void ballMovesBouncesAtEdgesAndIsRecentred() {
        // Without hits, the ball is expected to move 20 pixels in x and 10 in y per frame.
        int[] at = {view.x, view.y}, step = {20, 10};
        int[] limit = {view.getWidth() - 60, view.getHeight() - 60};
        for (int i = 0; i < 60; i++) {
            frame();
            int[] now = {view.x, view.y};
            for (int a = 0; a < 2; a++) {
                // Any other change must be a bounce: the ball was at the far limit or near zero,
                // and its motion reversed.
                if (now[a] - at[a] != step[a]) {
                    assertTrue(at[a] > limit[a] - 1 || at[a] < 1);
                    assertEquals(-step[a], now[a] - at[a]);
                    step[a] = -step[a];
                }
                // Within one step of the range, since a bounce is only seen after the ball crosses
                // an edge.
                assertTrue(now[a] > -Math.abs(step[a]) && now[a] < limit[a] + Math.abs(step[a]));
            }
            at = now;
        }
        // Past both limits at once, a single frame should put the ball back at the centre.
        view.x = limit[0] + 1;
        view.y = limit[1] + 1;
        frame();
        assertEquals(view.getWidth() / 2, view.x);
        assertEquals(view.getHeight() / 2, view.y);
    }

    @Test
    public void backgroundChangesOnEleventhWallBounceThenEveryTenth() {
        List<int[]> frames = new ArrayList<>();
        for (int i = 0; i < 250; i++) {
            frame();
            frames.add(new int[] {view.x, view.y, background()});
        }
        List<Integer> expected = new ArrayList<>(), changed = new ArrayList<>();
        int bounces = 0;
        for (int i = 1; i + 1 < frames.size(); i++) {
            int[] before = frames.get(i - 1), now = frames.get(i), after = frames.get(i + 1);
            for (int a = 0; a < 2; a++) {
                // A bounce is a frame where the direction on an axis flips. The && makes bounces
                // count only those flips, and ++ runs before the 21 test, so the 11th and 21st
                // flips mark the frames where the colour should change.
                if ((now[a] > before[a]) != (after[a] > now[a]) && (++bounces == 11 || bounces == 21)) {
                    expected.add(i);
                }
            }
            if (now[2] != before[2]) {
                changed.add(i);
                // Each new background colour must be fully opaque.
                assertEquals(255, Color.alpha(now[2]));
            }
        }
        assertEquals(2, expected.size());
        assertEquals(expected, changed);
    }

    @Test
    public void hitScoresPressesTheBallSpeedsItUpAndPlaysTheBounce() {
        hit();
        assertEquals(100, view.myScore);
        assertEquals(State.STARTED, shadowOf(view.ballBouncePlayer).getState());
        int x = view.x, y = view.y;
        // Drawing also moves the ball, so the next checks see one step of 21 and 11: each hit
        // makes it faster.
        assertEquals(pixel(R.drawable.ball2), ballColour());
        assertEquals(x + 21, view.x);
        assertEquals(y + 11, view.y);
        MediaPlayer first = view.ballBouncePlayer;
        hit();
        // A hit ends the previous bounce player, so each hit gets a new player.
        assertEquals(State.END, shadowOf(first).getState());
        hit();
        x = view.x;
        y = view.y;
        ballColour();
        assertEquals(x + 26, view.x);
        assertEquals(y + 16, view.y);
        // Run frames until the ball moves up and left on both axes, to show that a hit keeps the
        // ball's direction.
        do {
            x = view.x;
            y = view.y;
            frame();
        } while (view.x >= x || view.y >= y);
        hit();
        x = view.x;
        y = view.y;
        ballColour();
        assertEquals(x - 30, view.x);
        assertEquals(y - 20, view.y);
    }

    @Test
    public void releaseShowsTheBallAgain() {
        hit();
        touch(MotionEvent.ACTION_UP, view.x + 30, view.y + 30);
        assertEquals(pixel(R.drawable.ball1), ballColour());
    }

    @Test
    public void applausePlaysAtPositiveThousands() {
        // Setting the score 100 below the target makes one hit land on it exactly. Applause is
        // expected only at 1000 and 2000.
        for (int score : new int[] {1000, 2000, 900, 1100, 0, -1000}) {
            view.myScore = score - 100;
            // One second is longer than the 500 ms sound, so an earlier applause has ended.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            hit();
            assertEquals("at " + score, score == 1000 || score == 2000,
                    shadowOf(view.applausePlayer).getState() == State.STARTED);
        }
    }

    @Test
    public void missCostsPointsBelowZero() {
        // At (5, 5), away from the centred ball, each touch misses. Two misses give -200, so a
        // miss costs 100 and the score can drop below zero.
        touch(MotionEvent.ACTION_DOWN, 5, 5);
        touch(MotionEvent.ACTION_DOWN, 5, 5);
        assertEquals(-200, view.myScore);
    }

    private void frame() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private int background() {
        return ((ColorDrawable) view.getRootView().getBackground()).getColor();
    }

    private void hit() {
        touch(MotionEvent.ACTION_DOWN, view.x + 30, view.y + 30);
    }

    private void touch(int action, int x, int y) {
        int[] window = new int[2];
        view.getLocationInWindow(window);
        // obtain takes down time, event time, action, x, y and meta state. The view's window
        // offset turns view coordinates into window ones.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, window[0] + x, window[1] + y, 0));
    }

    /** Draws one frame into a bitmap and returns the colour at the ball's centre. */
    private int ballColour() {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.x + 30, view.y + 30);
    }

    private int pixel(int drawable) {
        // (30, 30) is the centre of the 60-pixel ball image.
        return ((BitmapDrawable) activity.getDrawable(drawable)).getBitmap().getPixel(30, 30);
    }
}
