package app.coachmark;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A piece of help shown over the parent, beside its target view, on a background of its colour.
 * It is added on top of the window's content frame, which holds the parent and lets its children
 * overlap (the parent itself may be a LinearLayout, which would give the mark a place in its row),
 * and placed there by translation.
 */
public final class CoachMark {
    private final ViewGroup host;
    private final View content;
    private final View target;
    private final int gravity;
    private final long delay;
    private final Runnable attach = this::attach;
    private boolean showing;
    private boolean animate;

    CoachMark(ViewGroup parent, View content, View target, int gravity, int color, long delay) {
        host = parent.getRootView().findViewById(android.R.id.content);
        this.content = content;
        this.target = target;
        this.gravity = gravity;
        this.delay = delay;
        content.setBackgroundColor(color);
    }

    public void show(boolean animate) {
        this.animate = animate;
        showing = true;
        if (delay > 0) {
            host.postDelayed(attach, delay);
        } else {
            attach();
        }
    }

    public boolean isShowing() {
        return showing;
    }

    public void dismiss() {
        showing = false;
        host.removeCallbacks(attach);
        host.removeView(content);
    }

    /** Places the mark again by the target's current position. */
    public void refresh() {
        if (content.getParent() != host) {
            return;
        }
        int[] hostPosition = new int[2];
        int[] targetPosition = new int[2];
        host.getLocationInWindow(hostPosition);
        target.getLocationInWindow(targetPosition);
        content.measure(View.MeasureSpec.makeMeasureSpec(host.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int height = content.getMeasuredHeight();
        int top = targetPosition[1] - hostPosition[1];
        int below = top + target.getHeight();
        boolean above = gravity == Gravity.TOP
                || (gravity != Gravity.BOTTOM && below + height > host.getHeight());
        content.setTranslationY(above ? Math.max(0, top - height) : below);
    }

    private void attach() {
        host.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        refresh();
        if (animate) {
            content.setAlpha(0.0f);
            content.animate().alpha(1.0f);
        }
    }
}
