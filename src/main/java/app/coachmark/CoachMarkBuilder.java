package app.coachmark;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Builds a {@link CoachMark} that shows content over parent next to a target view.
 */
public final class CoachMarkBuilder {
    private final ViewGroup parent;
    private final View content;
    private View target;
    private int gravity;
    private int color;
    private long delay;

    public CoachMarkBuilder(Context context, ViewGroup parent, View content) {
        this.parent = parent;
        this.content = content;
    }

    public CoachMarkBuilder target(View target) {
        this.target = target;
        return this;
    }

    /** Gravity.TOP or Gravity.BOTTOM puts the mark on that side of the target; 0 picks below, or above when there is no room. */
    public CoachMarkBuilder gravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public CoachMarkBuilder color(int color) {
        this.color = color;
        return this;
    }

    /** Milliseconds between show() and the mark appearing. */
    public CoachMarkBuilder delay(long delay) {
        this.delay = delay;
        return this;
    }

    public CoachMark build() {
        return new CoachMark(parent, content, target, gravity, color, delay);
    }
}
