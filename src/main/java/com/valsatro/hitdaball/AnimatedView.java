/*
 * Animates a ball bouncing inside this image view and turns taps on the ball into a score. onDraw
 * moves the ball by its velocity, flips a velocity component at each edge, stores the ball's
 * bounds, draws one of two bitmaps, and posts redrawTask, whose invalidate call makes onDraw run
 * again. onTouchEvent hit-tests presses against the bounds stored by the last draw: a hit adds 100
 * points, speeds the ball up and plays a bounce sound, and a miss takes 100 away. Wall bounces are
 * counted to repaint the root view's background in a random colour.
 */
package com.valsatro.hitdaball;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.Random;

public class AnimatedView extends AppCompatImageView {

    private Handler handler;
    private Context mContext;
    float downx = 0;
    float downy = 0;
    float upx = 0;
    float upy = 0;
    /**
     * Ball bounds written by onDraw and read by the touch hit test; until the first draw the width
     * and height are zero.
     */
    float imgx = 0;
    float imgy = 0;
    Integer imgwidth = 0;
    Integer imgheight = 0;
    /**
     * Set on a hit and cleared on ACTION_UP; while true onDraw draws ball2 instead of ball1.
     */
    Boolean clicked = false;
    int myScore;
    MediaPlayer ballBouncePlayer;
    MediaPlayer applausePlayer;

    /**
     * Minus one on both axes marks the ball as not yet placed, so the next onDraw centres it.
     */
    int x = -1;
    int y = -1;
    private int xVelocity = 20;
    private int yVelocity = 10;
    /**
     * Milliseconds between redraws, roughly 50 frames per second.
     */
    private final int FRAME_DELAY = 20;
    // Wall bounces since the last background colour change
    int bouncecnt = 0;

    public AnimatedView(Context context, AttributeSet attrs) {

        super(context, attrs);
        mContext = context;
        handler = new Handler();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();

        // Both players are created on the first touch and kept for later touches.
        if (ballBouncePlayer == null) {
            ballBouncePlayer = MediaPlayer.create(getContext(), R.raw.ballbounce);
        }
        if (applausePlayer == null) {
            applausePlayer = MediaPlayer.create(getContext(), R.raw.applause);
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downx = event.getX();
                downy = event.getY();

                //Test the Click or Touch
                if ( downx >= imgx
                        && downx <= imgx + imgwidth
                        && downy >= imgy
                        && downy <= imgy + imgheight)
                {
                    if (clicked == true)
                    {
                        clicked = false;
                    }else{
                        clicked = true;
                    }

                    myScore = myScore + 100;
                    // Holds after any hit from a score of zero or more; at -300 a hit gives -200
                    // and the speed stays the same.
                    if (myScore >= 100)
                    {
                        // Integer division runs before Math.round, so each hit adds a whole step
                        // of myScore/100 in the direction of travel; at a score of 300 both speeds
                        // gain 3.
                        xVelocity = xVelocity + Integer.signum(xVelocity) * Math.round(myScore/100);
                        yVelocity = yVelocity + Integer.signum(yVelocity) * Math.round(myScore/100);
                    }

                    try {
                        // A player still playing is stopped, released and recreated first.
                        if (ballBouncePlayer.isPlaying()) {
                            ballBouncePlayer.stop();
                            ballBouncePlayer.release();
                            ballBouncePlayer = MediaPlayer.create(getContext(), R.raw.ballbounce);
                        }
                        ballBouncePlayer.start();


                    } catch (Exception e) {
                    }


                    // Applause plays when a hit lands on an exact multiple of 1000, such as 1000
                    // or 2000.
                    if (myScore > 0 && mod(myScore,1000) == 0)
                    {
                        try {
                            if (applausePlayer.isPlaying()) {
                                applausePlayer.stop();
                                applausePlayer.release();
                                applausePlayer = MediaPlayer.create(getContext(), R.raw.applause);
                            }
                            applausePlayer.start();
                        } catch (Exception e) {
                        }
                    }

                }else{
                    myScore = myScore - 100;
                }


                break;
            // The release point is stored, and clicked is cleared so the normal bitmap returns.
            case MotionEvent.ACTION_UP:
                upx = event.getX();
                upy = event.getY();
                clicked = false;

                break;
        }

        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        BitmapDrawable ball = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.ball1);
        BitmapDrawable ball2 = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.ball2);
        // The ball is re-centred when unplaced or when it is past the right and bottom limits
        // together; in a 1080 by 1920 view its top-left corner goes to 540, 960.
        if((x < 0 && y < 0) || (x > this.getWidth() - ball.getBitmap().getWidth() && y > this.getHeight() - ball.getBitmap().getHeight()))
        {
            x = this.getWidth()/2;
            y = this.getHeight()/2;
        }else {
            x = x + xVelocity;
            y = y + yVelocity;

            // A one-pixel margin at each side; the position is not clamped, so a fast ball may
            // overshoot and then move back on the next frame.
            if ((x > this.getWidth() - ball.getBitmap().getWidth() - 1) || x < 1) {
                xVelocity = xVelocity * -1;

                // The check runs before the increment, so the first colour change comes on the
                // 11th bounce and each later one every 10th.
                if (bouncecnt >= 10) {
                    Random rnd = new Random();
                    int color = Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));

                    this.getRootView().setBackgroundColor(color);
                    bouncecnt = 0;
                }
                bouncecnt++;
            }
            if ((y > this.getHeight() - ball.getBitmap().getHeight() - 1) || y < 1) {
                yVelocity = yVelocity * -1;

                if (bouncecnt >= 10) {
                    Random rnd = new Random();
                    int color = Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));

                    this.getRootView().setBackgroundColor(color);
                    bouncecnt = 0;
                }
                bouncecnt++;
            }

        }

        imgx = x;
        imgy = y;
        // ball1's size is used for the hit box even when ball2 is drawn.
        imgwidth = ball.getBitmap().getWidth();
        imgheight = ball.getBitmap().getHeight();

        if (clicked == true)
        {
            canvas.drawBitmap(ball2.getBitmap(), x, y, null);
        }else {
            canvas.drawBitmap(ball.getBitmap(), x, y, null);
        }
        // Each draw schedules the next one, which keeps the animation running.
        handler.postDelayed(redrawTask, FRAME_DELAY);

    }

    private Runnable redrawTask = new Runnable()
    {
        @Override
        public void run()
        {
            AnimatedView.this.invalidate();
        }
    };


    private int mod(int x, int y)
    {
        int result = x % y;
        // Gives a non-negative remainder: mod(-300, 1000) is -300 + 1000, which is 700.
        return result < 0? result + y : result;
    }
}
