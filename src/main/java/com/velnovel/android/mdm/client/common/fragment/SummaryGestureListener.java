/*
 * Gesture callbacks for SummaryFragment's top container. A press shows the pressed state at once,
 * and a confirmed single tap briefly flashes it, then calls the fragment listener's setPlanMode
 * with the series's mode. The fields topContainer, listener and series are read directly from the
 * fragment.
 */
package com.velnovel.android.mdm.client.common.fragment;

import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;

final class SummaryGestureListener extends GestureDetector.SimpleOnGestureListener {

    SummaryGestureListener(SummaryFragment summaryfragment)
    {
        outer = summaryfragment;
    }

    @Override
    public final boolean onDown(MotionEvent e) {
        // Returning true claims the gesture, so the detector goes on to deliver tap confirmation.
        return true;
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent event) {
        new android.os.Handler().post(new Runnable() {

            @Override
            public final void run() {
                // what you want to do on tapping
                outer.topContainer.setPressed(true);
                outer.topContainer.invalidate();
                // Holds the pressed look for 100 ms before clearing it and switching the plan
                // mode.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        // what you want to do on ending the press
                        outer.topContainer.setPressed(false);
                        outer.topContainer.invalidate();
                        outer.listener.setPlanMode(outer.series.getMode());
                    }
                }, 100L);
            }
        });
        return super.onSingleTapConfirmed(event);
    }

    @Override
    public final void onShowPress(MotionEvent e) {
        // e.getX(), e.getY() will give pressed point
        super.onShowPress(e);
        // do in pressed color now
        outer.topContainer.setPressed(true);
    }

    final SummaryFragment outer;
}
