/*
 * Turns touch events on a view into four swipe callbacks that subclasses override; the default
 * callbacks do nothing. Events go to a GestureDetector whose listener classifies each fling by its
 * larger axis. A fling counts only when both its distance and its speed pass 100 along that axis.
 * For example, a fling of 150 px left and 40 px down at 800 px/s calls onSwipeLeft.
 */
package com.bribevel.filetransfer.fragments;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener {
    private final GestureDetector gestureDetector;
    public OnSwipeTouchListener (Context context){
        gestureDetector = new GestureDetector(context, new GestureListener());
    }
    /**
     * Returns the detector's result, so the view treats the touch as consumed whenever the
     * detector handles it.
     */
    public boolean onTouch(final View v, final MotionEvent event) {return gestureDetector.onTouchEvent(event);}

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true for the down event lets the detector receive the rest of the gesture;
            // without it no fling would be reported.
            return true;
        }
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                float distanceY = e2.getY() - e1.getY();
                float distanceX = e2.getX() - e1.getX();
                // Ties go to the vertical branch, so a fling with equal horizontal and vertical
                // distance can only count as a top or bottom swipe.
                if (Math.abs(distanceX) > Math.abs(distanceY)) {
                    if (Math.abs(distanceX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (distanceX > 0) onSwipeRight();
                        else onSwipeLeft();
                        result = true;
                    }
                }
                else if (Math.abs(distanceY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    if (distanceY > 0) onSwipeBottom();
                    else onSwipeTop();
                    result = true;
                }
            }
            catch (Exception exception) { exception.printStackTrace(); }
            // Returns true only when one of the swipe callbacks ran.
            return result;
        }
    }

    public void onSwipeRight() {}
    public void onSwipeLeft() {}
    public void onSwipeTop() {}
    public void onSwipeBottom() {}

}
