/*
 * Tuner fragment that only passes the STROBE tuner type to TunerFragment.
 */
package app.fragments;

import app.helpers.Settings;

public final class StrobeFragment extends TunerFragment {

    public StrobeFragment() {
        super(Settings.TunerType.STROBE);
    }

}
