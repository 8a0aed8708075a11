package app.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * The frequency the meter shows; 0 when no pitch is detected.
 */
class FrequencyViewModel : ViewModel() {
    private val data = MutableLiveData<Double>()

    val frequency: LiveData<Double> = data

    // Called from the audio thread as well, so the value is posted.
    fun setFrequency(frequency: Double) {
        // Values posted before the main thread runs are merged, so observers get only the latest.
        data.postValue(frequency)
    }
}
