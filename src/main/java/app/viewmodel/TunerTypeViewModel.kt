package app.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.helpers.Settings.TunerType

/**
 * The tuner type of the page now showing.
 */
class TunerTypeViewModel : ViewModel() {
    private val data = MutableLiveData<TunerType>()

    val tunerType: LiveData<TunerType> = data

    // Setting the same type again still notifies, which refreshes that tuner's title.
    fun setTunerType(type: TunerType) {
        data.value = type
    }

    /**
     * The value is null until setTunerType is first called, so this is false for every type until
     * then.
     */
    fun isActive(type: TunerType): Boolean = data.value == type

    fun isTunerTypeVisible(type: TunerType): Boolean = isActive(type)
}
