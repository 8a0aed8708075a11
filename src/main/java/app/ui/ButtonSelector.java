package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TableLayout;

/**
 * Makes the radio buttons of a table behave as one group, across its rows.
 */
public final class ButtonSelector {

    private ButtonSelector() {}

    /**
     * Checks the clicked button and unchecks every other button in the table's rows.
     */
    public static void select(TableLayout tableLayout, View selected) {
        for (int i = 0; i < tableLayout.getChildCount(); i++) {
            View row = tableLayout.getChildAt(i);
            // Children that are not rows are skipped; only buttons sitting directly inside a row
            // take part.
            if (!(row instanceof ViewGroup)) {
                continue;
            }
            ViewGroup group = (ViewGroup) row;
            for (int j = 0; j < group.getChildCount(); j++) {
                View child = group.getChildAt(j);
                // Matched by identity, so a view from outside the table leaves every button
                // unchecked.
                if (child instanceof CompoundButton) {
                    ((CompoundButton) child).setChecked(child == selected);
                }
            }
        }
    }
}
