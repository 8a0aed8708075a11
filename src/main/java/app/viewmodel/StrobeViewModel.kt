package app.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * The strobe's latest input: the reference frequency and the times at which the input's periods
 * start.
 */
class StrobeViewModel : ViewModel() {
    class StrobeSample(val frequency: Double, val count: Int, val timeOffsets: DoubleArray)

    private val data = MutableLiveData<StrobeSample>()

    val samples: LiveData<StrobeSample> = data

    // Called from the audio thread, so the value is posted; the offsets are copied because the
    // caller may reuse its array before the UI thread reads them.
    fun updateStrobe(frequency: Double, count: Int, timeOffsets: DoubleArray) {
        // postValue keeps only the latest pending sample, so of the samples posted between two
        // main-thread turns, all but the last are dropped.
        data.postValue(StrobeSample(frequency, count, timeOffsets.copyOf()))
    }
}
