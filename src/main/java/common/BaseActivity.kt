package common

import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity() {
    /**
     * Starts false; onBillingDisconnectedSetup replaces it with the stored flag before billing
     * answers.
     */
    open var isProUser: Boolean = false

    /**
     * Called before the billing service answers, with the pro flag stored from last time, so the
     * screen starts in the state the user had then.
     */
    protected fun onBillingDisconnectedSetup(isProUser: Boolean) {
        this.isProUser = isProUser
    }
}
