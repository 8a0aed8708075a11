/*
 * Gates banner ads behind Play Billing pro status and user consent for every activity that extends
 * this base. On create, the cached pro flag is read, a billing client connects, and a consent
 * update is requested; each resume re-queries purchases and lays out the banner. Purchase queries
 * chain subscriptions, then one-time products, into a single merged list; matching products decide
 * the pro flag, and a change relaunches MainActivity. Mobile Ads initializes at most once, from
 * consent or from the banner path, and its completion callback loads the banner on the UI thread.
 * A banner load blocked by missing consent is flagged and retried after the consent form finishes.
 */
package com.dordatia

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout

import common.BaseActivity
import common.testDeviceIds

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import helpers.Dialogs
import app.helpers.Settings

abstract class BillingAdActivity : BaseActivity(), ProductDetailsResponseListener,
    PurchasesUpdatedListener, BillingClientStateListener, AcknowledgePurchaseResponseListener, SkuDetailsResponseListener {

    private var billingClient: BillingClient? = null
    /**
     * Filled by onSkuDetailsResponse with the "pro_version_quarterly" subscription through the SKU
     * API; it stays null until that query succeeds, which makes getSubscriptionPrice return null
     * and launchSubscriptionFlow show the unavailable dialog.
     */
    private var skuDetails: SkuDetails? = null
    /**
     * Filled by onProductDetailsResponse with the "premium_forever" one-time product; while null,
     * getPurchasePrice returns null and launchInAppPurchaseFlow falls back to the unavailable
     * dialog.
     */
    private var premiumDetails: ProductDetails? = null
    private var billingReady: Boolean = false
    private var analytics: FirebaseAnalytics? = null
    private lateinit var consentInformation: ConsentInformation

    private lateinit var bannerAdSize: AdSize
    /**
     * Cached pro state: seeded from Settings in onCreate and replaced only when handlePurchases
     * computes a different value, which also triggers the MainActivity relaunch.
     */
    override var isProUser: Boolean = false

    /**
     * Set by the first initMobileAds call, so setup and initialization run once per activity
     * instance no matter how many callers reach it.
     */
    private val adsInitStarted = AtomicBoolean(false)
    /**
     * Records that loadBannerAd stopped because consent did not yet allow ads; onConsentFormError
     * clears it and retries the load.
     */
    private val pendingBannerLoad = AtomicBoolean(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The flag is read and handed to onBillingDisconnectedSetup before super.onCreate, so it
        // already holds the stored value while the base class creates the activity.
        isProUser = Settings.isProUser(this)
        onBillingDisconnectedSetup(isProUser)

        super.onCreate(savedInstanceState)

        analytics = Firebase.analytics
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener(this)
            .build()
        // Connection is asynchronous; onBillingSetupFinished is the callback that runs the first
        // purchase and product queries.
        billingClient?.startConnection(this)
        initConsent()
    }

    override fun onDestroy() {
        // Closing the connection here stops callbacks from arriving for a destroyed activity.
        billingClient?.endConnection()

        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Re-checking purchases on every resume picks up purchases or refunds made while the
        // activity was in the background.
        querySubscriptions()
        showBannerAd()
    }

    private fun initConsent() {
        val params = ConsentRequestParameters.Builder().build()
        consentInformation = UserMessagingPlatform.getConsentInformation(this)
        // Both callbacks run asynchronously. The success path may show the consent form, and it
        // reaches ad initialization only through onConsentFormError.
        consentInformation.requestConsentInfoUpdate(
            this,
            params,
            { loadConsentForm(this) },
            { requestError -> onConsentRequestError(requestError) }
        )

        // Checked immediately with the consent state already held from earlier sessions, so
        // returning users can start ads without waiting for the update above.
        if (consentInformation.canRequestAds()) {
            initMobileAds()
        }
    }

    protected fun getPurchasePrice(): String? {
        if (premiumDetails != null && premiumDetails!!.oneTimePurchaseOfferDetails != null) {
            return premiumDetails!!.oneTimePurchaseOfferDetails!!.formattedPrice
        }
        return null
    }

    protected fun getSubscriptionPrice(): String? {
        if (skuDetails != null) {
            return skuDetails!!.price
        }
        return null
    }

    private fun updateBannerAdSize() {
        // Width comes from window bounds minus display-cutout insets on API 30+, and from the
        // deprecated display metrics on older versions.
        val adWidthPixels: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val currentWindowMetrics = windowManager.currentWindowMetrics
            val insets = currentWindowMetrics.windowInsets
                .getInsets(WindowInsets.Type.displayCutout())
            val bounds = currentWindowMetrics.bounds
            bounds.width() - insets.left - insets.right
        } else {
            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            display.getMetrics(outMetrics)
            outMetrics.widthPixels
        }

        val density = resources.displayMetrics.density
        // Adaptive sizes take dp. For example, 1080 px at density 2.75 gives 392.7, truncated to
        // 392.
        val adWidth = (adWidthPixels / density).toInt()

        // Settings screens get an inline adaptive banner, whose height may vary; other screens get
        // an anchored banner.
        bannerAdSize = if (this is SettingsActivity) {
            AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(this, adWidth)
        } else {
            AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        }
    }

    /**
     * Reserves the banner's height and shows the frame before any ad arrives. A screen without
     * bannerAdFrameLayout returns early, and pro or ad-free users get the frame hidden.
     */
    protected fun showBannerAd() {
        val frameLayout = findViewById<FrameLayout>(R.id.bannerAdFrameLayout) ?: return

        if (!isProUser && !Settings.isAdFree(this)) {
            updateBannerAdSize()

            val height = bannerAdSize.getHeightInPixels(this)
            frameLayout.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                height
            )
            frameLayout.visibility = View.VISIBLE

            val adUpgradeTextView = findViewById<Button>(R.id.bannerAdButton1)
            if (adUpgradeTextView != null) {
                adUpgradeTextView.setOnClickListener { showUpgradeDialog() }
            }

            val adUpgradeButton = findViewById<Button>(R.id.bannerAdButton2)
            if (adUpgradeButton != null) {
                adUpgradeButton.setOnClickListener { showUpgradeDialog() }
            }

            // Only the first call in this activity gets past the AtomicBoolean, so later resumes
            // resize the frame but do not load a new ad.
            initMobileAds()
        } else {
            frameLayout.visibility = View.GONE
        }
    }

    private fun initMobileAds() {
        if (adsInitStarted.getAndSet(true)) return
        // Setup runs off the main thread; the completion callback switches back with runOnUiThread
        // because loadBannerAd touches views.
        CoroutineScope(Dispatchers.IO).launch {
            val configuration = RequestConfiguration.Builder()
                .setTestDeviceIds(testDeviceIds)
                .build()
            MobileAds.setRequestConfiguration(configuration)
            MobileAds.initialize(this@BillingAdActivity) {
                runOnUiThread { loadBannerAd() }
            }
        }
    }

    /**
     * Rechecks pro and ad-free status because it runs asynchronously after initialization, when
     * either may have changed. It uses the bannerAdSize assigned by updateBannerAdSize.
     */
    private fun loadBannerAd() {
        val frameLayout = findViewById<FrameLayout>(R.id.bannerAdFrameLayout) ?: return

        if (isProUser || Settings.isAdFree(this)) {
            return
        }

        // Banner loading waits until consent allows requesting ads
        if (!consentInformation.canRequestAds()) {
            pendingBannerLoad.set(true)
            return
        }

        Log.d("BillingActivity-free", "Loading ad size: $bannerAdSize")
        val height = bannerAdSize.getHeightInPixels(this)
        frameLayout.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            height
        )
        val adView = AdView(this)
        // Settings screens use their own ad unit, matching the inline size chosen for them.
        adView.adUnitId = if (this is SettingsActivity)
            "ca-app-pub-0000000000000000/SETTINGS_BANNER_AD_UNIT_ID"
        else
            "ca-app-pub-0000000000000000/BANNER_AD_UNIT_ID"
        adView.setAdSize(bannerAdSize)
        // Stops the ad's child views from taking keyboard or D-pad focus from the activity's own
        // views.
        adView.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        adView.adListener = object : AdListener() {
            override fun onAdClicked() {
                // Code to be executed when the user clicks on an ad.
            }

            override fun onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                // Code to be executed when an ad request fails.
                Log.d("BillingActivity-free", "Ad failed to load: $adError")
                // Only invalid-request errors are retried, with a size computed from
                // AdSize.FULL_WIDTH instead of the measured width.
                if (adError.code == AdRequest.ERROR_CODE_INVALID_REQUEST) {
                    val newAdSize = if (this@BillingAdActivity is SettingsActivity)
                        AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(this@BillingAdActivity, AdSize.FULL_WIDTH)
                    else
                        AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this@BillingAdActivity, AdSize.FULL_WIDTH)

                    // Retrying only when the size actually changed caps this at one extra attempt,
                    // because a second failure computes the same size and stops.
                    if (this@BillingAdActivity.bannerAdSize != newAdSize) {
                        this@BillingAdActivity.bannerAdSize = newAdSize
                        loadBannerAd()
                    }
                }
            }

            override fun onAdImpression() {
                // Code to be executed when an impression is recorded
                // for an ad.
                val upgradeButton = findViewById<View>(R.id.bannerAdUpgrade)
                if (upgradeButton != null) {
                    upgradeButton.visibility = View.GONE
                }
                // Resizes the frame to the height the served ad really has, which can differ from
                // the size reserved up front. A missing size yields 0 and keeps the earlier
                // height.
                val newHeight = adView.adSize?.getHeightInPixels(this@BillingAdActivity) ?: 0
                Log.d("BillingActivity-free", "New ad height: $newHeight")
                if (newHeight > 0) {
                    val frameLayout = findViewById<FrameLayout>(R.id.bannerAdFrameLayout)
                    frameLayout.layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        newHeight
                    )
                    frameLayout.visibility = View.VISIBLE
                }
            }

            override fun onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }
        }
        frameLayout.addView(adView)

        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    protected fun launchInAppPurchaseFlow() {
        // premiumDetails is null until billing setup succeeds and the product query returns
        // "premium_forever".
        if (premiumDetails != null) {
            val productDetailsParamsList = listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(premiumDetails!!)
                    .build()
            )
            val billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build()
            billingClient?.launchBillingFlow(this, billingFlowParams)
        } else {
            Dialogs.showBillingUnavailable(this)
        }
    }

    protected fun launchSubscriptionFlow() {
        // Uses the SKU-based flow for the quarterly subscription rather than ProductDetails.
        if (skuDetails != null) {
            val skuParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails!!)
                .build()
            billingClient?.launchBillingFlow(this, skuParams)
        } else {
            Dialogs.showBillingUnavailable(this)
        }
    }

    override fun onBillingServiceDisconnected() {
    }

    fun showUpgradeDialog(isLowBalance: Boolean = false, showBalanceFirst: Boolean = false) {
        // Pro users never see the purchase screen.
        if (isProUser) return

        PurchaseActivity.startPurchaseActivity(this, isLowBalance, showBalanceFirst)
    }

    /**
     * First step of a two-query chain: subscriptions, then one-time purchases, then the merge.
     * Each step waits for the previous async callback.
     */
    private fun querySubscriptions() {
        billingClient?.let {
            val subsParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
            it.queryPurchasesAsync(subsParams) { billingResult, purchases ->
                queryInAppPurchases(billingResult, purchases)
            }
        }
    }

    /**
     * Carries the subscription result through to the merge so both queries' purchases are judged
     * together.
     */
    protected fun queryInAppPurchases(billingResult: BillingResult, purchases: List<Purchase>?) {
        billingClient?.let {
            val purchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
            it.queryPurchasesAsync(purchasesParams) { innerBillingResult, innerPurchases ->
                mergePurchaseResults(billingResult, purchases, innerBillingResult, innerPurchases)
            }
        }
    }

    private fun mergePurchaseResults(subsBillingResult: BillingResult,
                                     subsPurchases: List<Purchase>?,
                                     innerBillingResult: BillingResult,
                                     innerPurchases: List<Purchase>?) {
        // The subscription result wins when it is OK; otherwise the one-time result decides. For
        // example, a failed subscription query plus an OK one-time query is treated as OK.
        val billingResult = if (subsBillingResult.responseCode == BillingResponseCode.OK)
                    subsBillingResult
                else
                    innerBillingResult
        val purchases = ArrayList<Purchase>()
        if (subsPurchases != null) {
            purchases.addAll(subsPurchases)
        }
        if (innerPurchases != null) {
            purchases.addAll(innerPurchases)
        }
        handlePurchases(billingResult, purchases)
    }

    private fun handlePurchases(billingResult: BillingResult, purchases: List<Purchase>?) {
        // `&&` binds tighter than `||`, so a stored pro user is left untouched when the query
        // failed or returned no list. Only non-pro users, or OK results with a list, are
        // re-evaluated.
        if (!Settings.isProUser(this) || billingResult.responseCode == BillingResponseCode.OK && purchases != null) {
            var isNewProUser = false

            if (billingResult.responseCode == BillingResponseCode.OK && purchases != null) {
                for (purchase in purchases) {
                    // Both the legacy SKU list and the product list are checked for each purchase.
                    val purchaseSkus = purchase.skus + purchase.products
                    for (sku in purchaseSkus) {
                        if (sku == "pro_version_quarterly"
                            || sku == "premium_forever"
                        ) {
                            // Pending purchases do not grant pro status; only PURCHASED does.
                            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                                Log.d("BillingActivity-free", "The user has the product $sku!")
                                isNewProUser = true

                                // Unacknowledged purchases are acknowledged here, and the result
                                // arrives in onAcknowledgePurchaseResponse.
                                if (!purchase.isAcknowledged) {
                                    val params = AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.purchaseToken)
                                        .build()
                                    billingClient?.acknowledgePurchase(params, this)
                                }
                            }
                        }
                    }
                }
            }
            // Always written, so an OK result without a qualifying purchase stores false. For
            // example, a pro user whose list comes back empty is downgraded.
            Settings.setProUser(this, isNewProUser)
            if (isProUser != isNewProUser) {
                isProUser = isNewProUser
                if (!isProUser) {
                    // Flags the upgrade dialog so it appears after the relaunch, when this branch
                    // sees no change and takes the else path.
                    Settings.setPendingUpgradeDialog(this, true)
                }
                val intent = Intent(this, MainActivity::class.java)
                // Clears the task so every open activity is rebuilt with the new pro state.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
            } else {
                if (Settings.isPendingUpgradeDialog(this)) {
                    Settings.setPendingUpgradeDialog(this, false)
                    // Passes isLowBalance as true for the dialog deferred by a downgrade.
                    showUpgradeDialog(true)
                }
            }
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // Fresh purchases from a billing flow go through the same evaluation as queried ones,
        // without the merge step.
        handlePurchases(billingResult, purchases)
    }

    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        val debugMessage = billingResult.debugMessage
        Log.d("BillingActivity-free", "Acknowledge operation result: $debugMessage")
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        Log.d("BillingActivity-free", "onBillingSetupFinished, response code: ${billingResult.responseCode}")
        // The purchase query runs even when setup failed; handlePurchases then keeps a stored pro
        // flag because the result is not OK.
        billingReady = true
        querySubscriptions()

        if (billingResult.responseCode != BillingResponseCode.OK) {
            return
        }

        // The subscription is looked up with the SKU API and the lifetime product with the
        // ProductDetails API. Their answers fill skuDetails and premiumDetails.
        val skuDetailsParams = SkuDetailsParams.newBuilder()
            .setSkusList(listOf("pro_version_quarterly"))
            .setType(BillingClient.ProductType.SUBS)
            .build()
        billingClient?.querySkuDetailsAsync(skuDetailsParams, this)

        val productDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(
            listOf(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId("premium_forever")
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            )
        ).build()
        billingClient?.queryProductDetailsAsync(productDetailsParams, this)
    }

    override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
        // Failure leaves any earlier skuDetails in place.
        if (billingResult.responseCode != BillingResponseCode.OK || skuDetailsList == null) {
            return
        }

        for (skuDetails in skuDetailsList) {
            if (skuDetails.sku == "pro_version_quarterly")
                this.skuDetails = skuDetails
        }
    }

    override fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: MutableList<ProductDetails>) {
        if (billingResult.responseCode != BillingResponseCode.OK) {
            return
        }

        for (details in productDetailsList) {
            // Only the expected product id is stored, so other returned products are ignored.
            if (details.productId == "premium_forever")
                this.premiumDetails = details
        }
    }

    private fun loadConsentForm(activity: Activity) {
        // The listener runs when the form completes or fails, or when no form is needed; the error
        // is null unless something failed.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { error -> onConsentFormError(activity, error) }
    }

    private fun onConsentFormError(activity: Activity, loadAndShowError: FormError?) {
        Log.w("BillingActivity-free", "loadAndShowError: $loadAndShowError")

        // Handles both the success and error paths of the form. If consent now allows ads, it
        // initializes them and retries any banner load that was deferred.
        if (consentInformation.canRequestAds()) {
            initMobileAds()
            if (pendingBannerLoad.getAndSet(false)) {
                loadBannerAd()
            }
        }
    }

    private fun onConsentRequestError(requestConsentError: FormError?) {
        Log.w("BillingActivity-free", "requestConsentError: $requestConsentError")
    }
}
