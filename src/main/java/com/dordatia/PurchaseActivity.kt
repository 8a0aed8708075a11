/*
 * Shows the upgrade screen with a subscription button and a one-time purchase button, each
 * labelled with a price taken from the billing base class, plus an ads button that leaves the
 * screen. The labels are drawn once in onCreate and drawn again on the UI thread each time product
 * details or purchases arrive from billing, so they move from fallback text to price text. A
 * boolean intent extra switches on a welcome mode, which shows new-feature news and a welcome
 * title instead of the accuracy note. Back presses do nothing, and only the ads button runs the
 * default back action.
 */
package com.dordatia

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.dialog.WelcomeDialogFragment
import app.helpers.AboutUtils
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import java.util.Locale

class PurchaseActivity : BillingAdActivity() {

    companion object {
        const val WELCOME: String = "WELCOME"
        private fun putWelcomeFlag(savedInstanceState: Bundle, welcome: Boolean) {
            savedInstanceState.putBoolean(WELCOME, welcome)
        }

        /**
         * The autoEnable argument is what gets stored under the WELCOME extra, and onCreate reads
         * that extra to choose welcome mode.
         */
        fun startPurchaseActivity(context: Context, welcome: Boolean, autoEnable: Boolean) {
            val intent = Intent(context, PurchaseActivity::class.java).apply {
                putExtra(WELCOME, autoEnable)
            }

            context.startActivity(intent)
        }

    }

    var welcome: Boolean = false


    /**
     * The redraw is posted with runOnUiThread, so the buttons change on the UI thread whatever
     * thread delivers this callback.
     */
    override fun onProductDetailsResponse(billingResult: BillingResult, productList: MutableList<ProductDetails>) {
        super.onProductDetailsResponse(billingResult, productList)
        runOnUiThread {
            updateButtons()
        }
    }

    private fun setViewVisibility(id: Int, visibility: Int) {
        // Missing views are skipped, so a layout without one of the welcome views still loads.
        val view: View? = findViewById(id)
        if (view == null) {
            return
        }

        view.visibility = visibility
    }

    /**
     * A subtitleString of -1 means no subtitle. If the subtitle contains "%1" but price is
     * empty, the whole subtitle is dropped so the raw placeholder never shows.
     */
    private fun setButtonLabel(button: Button, titleString: Int, subtitleString: Int = -1, price: String = "") {
        val title = getString(titleString).uppercase(Locale.ROOT)
        val subtitleRaw = if (subtitleString != -1) getString(subtitleString) else ""
        // For example, a subtitle of "only %1" with price "1.99" becomes "only 1.99", while the
        // same subtitle with an empty price becomes an empty string.
        val subtitleWithPrice = if (subtitleRaw.contains("%1")) {
            if (price.isNotEmpty()) subtitleRaw.replace("%1", price) else ""
        } else subtitleRaw

        // The text is the title, a newline, a space, a newline, then the subtitle. With a
        // 5-character title, index 5 is the first newline, indices 6 and 7 hold the space and the
        // second newline, and the subtitle starts at 8.
        val spannableText = SpannableString(title + "\n \n" + subtitleWithPrice)
        // The spacer line is shrunk to a fifth of normal size, so the gap between title and
        // subtitle stays small.
        spannableText.setSpan(
            RelativeSizeSpan(0.2f),
            title.length + 1,
            title.length + 3,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // The subtitle runs to the end of the text at 80 percent size, and an empty subtitle gives
        // an empty span.
        spannableText.setSpan(
            RelativeSizeSpan(0.8f),
            title.length + 3,
            title.length + subtitleWithPrice.length + 3,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        button.text = spannableText
    }

    private fun updateButtons() {
        val subsBtn = findViewById<Button>(R.id.subscriptionButton)
        val purchaseBtn = findViewById<Button>(R.id.purchaseButton)

        val subscriptionPrice = getSubscriptionPrice()
        // With no subscription price, the button is disabled and shows the not-available subtitle.
        if (subscriptionPrice == null) {
            setButtonLabel(
                subsBtn,
                R.string.dialog_purchase_subscription,
                R.string.dialog_purchase_subscription_not_available,
            )
            subsBtn.isEnabled = false
        } else {
            setButtonLabel(
                subsBtn,
                R.string.dialog_purchase_subscription,
                R.string.dialog_purchase_subscription_subtitle,
                subscriptionPrice
            )
            subsBtn.isEnabled = true
        }


        val iapPrice = getPurchasePrice()
        // The purchase button is never disabled here; without a price it only gets a different
        // subtitle, with no price passed in.
        if (iapPrice == null) {
            setButtonLabel(
                purchaseBtn,
                R.string.dialog_purchase_forever_premium,
                R.string.dialog_purchase_app_subtitle
            )
        } else {
            setButtonLabel(
                purchaseBtn,
                R.string.dialog_purchase_forever_premium,
                R.string.dialog_purchase_forever_premium_subtitle,
                iapPrice
            )
        }

    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        super.onPurchasesUpdated(billingResult, purchases)
        runOnUiThread {
            updateButtons()
        }
    }

    /**
     * Leaving this empty keeps the back key from closing the screen.
     */
    override fun onBackPressed() {
        // Disable the default back button behavior
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This local value, not the welcome property, chooses the layout mode, and it is false
        // when the extra is absent.
        val welcome = intent.getBooleanExtra(WELCOME, false)
        setContentView(R.layout.activity_purchase)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        if (welcome) {
            setViewVisibility(R.id.accuracyIsSame, View.GONE)
            setViewVisibility(R.id.welcomeNewFeature, View.VISIBLE)
            setViewVisibility(R.id.welcomeNewFeaturesTextView, View.VISIBLE)

            val newsTextView: TextView = findViewById(R.id.welcomeNewFeaturesTextView)
            newsTextView.text = AboutUtils.instance.getNewsHtml(this, "new_features")

            setTitle(WelcomeDialogFragment.Companion().getWelcomeTitle(this))
        } else {
            setViewVisibility(R.id.accuracyIsSame, View.VISIBLE)
            setViewVisibility(R.id.welcomeNewFeature, View.GONE)
            setViewVisibility(R.id.welcomeNewFeaturesTextView, View.GONE)
        }

        // This first draw can run before billing data exists, so null prices give the fallback
        // labels until a billing callback draws the buttons again.
        updateButtons()

        findViewById<Button>(R.id.subscriptionButton).setOnClickListener {
            launchSubscriptionFlow()
        }

        findViewById<Button>(R.id.purchaseButton).setOnClickListener {
            launchInAppPurchaseFlow()
        }

        findViewById<Button>(R.id.adsButton).setOnClickListener {
            // super.onBackPressed is called directly, because this class's own onBackPressed does
            // nothing.
            super.onBackPressed()
        }

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        putWelcomeFlag(outState, welcome)
    }
}
