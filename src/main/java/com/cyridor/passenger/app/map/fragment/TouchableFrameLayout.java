/*
 * Frame layout that reports raw touch phases to an optional listener and leaves normal touch
 * handling unchanged. TouchableSupportMapFragment wraps the map view in it.
 */
package com.cyridor.passenger.app.map.fragment;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchableFrameLayout extends FrameLayout {

    public interface EventListener {
        void touchUp();
        void touchMove();
        void touchStart();
    }

    private EventListener eventListener;

    public TouchableFrameLayout(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The listener is told before the event is dispatched to the children, and the result of
        // super is returned, so observing a touch never consumes it.
        if (eventListener != null) {
            // Action codes outside these cases, such as secondary-pointer down and up, are not
            // reported.
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    eventListener.touchStart();
                    break;
                case MotionEvent.ACTION_UP:
                    eventListener.touchUp();
                    break;
                case MotionEvent.ACTION_MOVE:
                    eventListener.touchMove();
                    break;
                // Cancelled and outside touches are reported as touchUp, so a listener sees the
                // gesture end even without a normal lift.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    eventListener.touchUp();
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public void setListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }
}
