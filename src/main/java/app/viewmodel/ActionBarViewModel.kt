package app.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * The action bar's title and subtitle, set by the tuner that is showing.
 */
class ActionBarViewModel : ViewModel() {
    class ActionBarData(val title: String, val subtitle: String)

    private val data = MutableLiveData<ActionBarData>()

    fun getActionBarData(): LiveData<ActionBarData> = data

    fun update(title: String, subtitle: String) {
        // setValue must run on the main thread; active observers are notified before it returns.
        data.value = ActionBarData(title, subtitle)
    }
}
