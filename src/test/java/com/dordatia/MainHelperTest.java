/*
 * Checks MainActivity's static helper on its own: at which run counts the rating and milestone
 * prompts fall, which locales count as translated and so get no translation prompt, and how tuner
 * types map to pager pages and back. Only the second test builds an activity, because
 * tunerTypeForPage belongs to an activity instance rather than to the helper.
 */
package com.dordatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.helpers.Settings;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainHelperTest {
    private final MainActivity.MainHelper helper = MainActivity.helper;

    @Test
    public void checkpointsAndMilestonesFallOnTheirRunCounts() {
        assertTrue(helper.isRatingCheckpoint(5) && helper.isRatingCheckpoint(25));
        // Run 10 is a milestone rather than a rating checkpoint, so the two kinds of run do not
        // overlap there.
        assertFalse(helper.isRatingCheckpoint(10) || helper.isRatingCheckpoint(7));
        assertTrue(helper.isMilestone(10) && helper.isMilestone(30));
        assertFalse(helper.isMilestone(0) || helper.isMilestone(15));

        Locale brazil = new Locale("pt", "BR"), portugal = new Locale("pt", "PT");
        assertTrue(helper.isTranslatedLocale(brazil) && helper.isTranslatedLocale(Locale.GERMANY));
        assertFalse(helper.isTranslatedLocale(portugal) || helper.isTranslatedLocale(Locale.JAPAN));
        assertTrue(helper.isTranslationCheckpoint(7, portugal) && helper.isTranslationCheckpoint(17, Locale.JAPAN));
        // Brazilian Portuguese is translated, so run 7 asks nothing there, and Japanese at run 8
        // is not a translation checkpoint.
        assertFalse(helper.isTranslationCheckpoint(7, brazil) || helper.isTranslationCheckpoint(8, Locale.JAPAN));
    }

    @Test
    public void pagesAndTunerTypesMapBothWays() {
        // get() without setup() gives an activity that is not created, which is enough to call the
        // page mapping.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        for (Settings.TunerType type : Settings.TunerType.values()) {
            assertEquals(type, activity.tunerTypeForPage(helper.toPageIndex(type)));
        }
        assertEquals(0, helper.toPageIndex(Settings.TunerType.METRONOME));
        assertEquals(2, helper.toPageIndex(Settings.TunerType.STROBE_MANUAL));
        // Page 3 and a negative page both fall back to STROBE.
        assertEquals(Settings.TunerType.STROBE, activity.tunerTypeForPage(3));
        assertEquals(Settings.TunerType.STROBE, activity.tunerTypeForPage(-1));
    }
}
