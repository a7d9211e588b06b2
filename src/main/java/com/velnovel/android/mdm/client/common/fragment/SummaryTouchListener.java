package com.velnovel.android.mdm.client.common.fragment;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

final class SummaryTouchListener implements View.OnTouchListener {

    /**
     * Holds the fragment so touch handling can reach its views, listener and shared touch points.
     */
    SummaryTouchListener(SummaryFragment summaryfragment)
    {
        outer = summaryfragment;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event)
    {
        outer.gestureDetector.onTouchEvent(event);
        // Every event records its point; on a down event the same point is also saved as the
        // start.
        SummaryFragment.lastTouchPoint = new Point((int)event.getX(), (int)event.getY());
        switch(event.getAction())
        {
        default:
            return true;

        case MotionEvent.ACTION_DOWN:
            SummaryFragment.touchDownPoint = SummaryFragment.lastTouchPoint;
            return true;

        case MotionEvent.ACTION_UP:
            // A release fires the summary tap only while still pressed, and only after a long
            // press; a shorter tap is left to the gesture detector, which confirms it itself.
            // Either way the pressed state is then cleared below.
            if(outer.topContainer.isPressed() && event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout())
            {
                outer.listener.setPlanMode(outer.series.getMode());
                break;
            }
            return true;

        case MotionEvent.ACTION_MOVE:
            // Drop the pressed state once the touch moves more than 50px away from where it went down
            if(outer.topContainer.isPressed()) {
                if(Math.abs(SummaryFragment.lastTouchPoint.x - SummaryFragment.touchDownPoint.x) > 50 || Math.abs(SummaryFragment.lastTouchPoint.y - SummaryFragment.touchDownPoint.y) > 50)
                {
                    outer.topContainer.setPressed(false);
                }
            }
            return true;

        case MotionEvent.ACTION_CANCEL:
            // A cancel falls through to clear the pressed state without notifying the listener.
            break;
        }
        outer.topContainer.setPressed(false);
        return true;
    }

    final SummaryFragment outer;


}
