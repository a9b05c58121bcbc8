/*
 * Lets one view hold several TouchDelegates, since a view accepts only one. The empty base
 * rectangle never matches a touch itself, and each event is passed to every added delegate in the
 * order they were added.
 */
package se.talbevex.sprinttimer.util;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MultiTouchDelegate extends TouchDelegate {
    private static final Rect emptyRect = new Rect();
    private final List<TouchDelegate> delegates = new ArrayList<>();

    public MultiTouchDelegate(View view) {
        super(emptyRect, view);
    }

    public void addDelegate(TouchDelegate delegate) {
        if (delegate != null) {
            delegates.add(delegate);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final float originalX = event.getX();
        final float originalY = event.getY();
        boolean handled = false;
        // Every delegate sees every event, even after another has handled it; the result is true
        // if any delegate handled it.
        for (TouchDelegate delegate : delegates) {
            // Reset location before we pass the event to the next TouchDelegate
            event.setLocation(originalX, originalY);
            if (delegate.onTouchEvent(event) || handled) {
                handled = true;
            }
        }
        return handled;
    }
}
