/*
 * Keeps the current tutorial step in LiveData, starting at HIDE. showTutorial and advance both set
 * it with setValue, so they must run on the main thread, and observers of screens see each step.
 */
package app.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * The tutorial step showing; HIDE when no coach mark is shown.
 */
class TutorialViewModel : ViewModel() {
    enum class TutorialScreen {
        HIDE, FIRST, STROBE, BY_EAR, MANUAL_STROBE, METRONOME_TAP, METRONOME_STARTSTOP, METRONOME_CHROMATIC
    }

    private val data = MutableLiveData(TutorialScreen.HIDE)

    val screens: LiveData<TutorialScreen> = data

    fun showTutorial(screen: TutorialScreen) {
        data.value = screen
    }

    fun advance(next: TutorialScreen) = showTutorial(next)

    fun isTutorialVisible(): Boolean = data.value != TutorialScreen.HIDE
}
