package com.dordatia;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** The app's users as the tests start it for them: returning ones and paid ones. */
final class Users {
    private Users() {}

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** A user past the first run, whose start-up prompts are checked at the next start with this run count. */
    static void returning(int starts) {
        // apply() puts the values in memory at once, so prefs() reads taken straight after already
        // see them.
        prefs().edit().putInt("pref_version_first_installed", 101).putInt("pref_version_upgraded_from", 101)
                .putInt("pref_number_of_starts", starts).putLong("pref_rating_last_check_time", 0).apply();
    }

    /** The lifetime upgrade, reported to the activity as Play Billing would. */
    static void pay(BillingAdActivity activity) {
        // Purchase parses this JSON in its constructor, which is what throws JSONException.
        try {
            Purchase purchase = new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.dordatia\","
                    + "\"productId\":\"premium_forever\",\"purchaseTime\":1,\"purchaseState\":0,"
                    + "\"purchaseToken\":\"token\",\"acknowledged\":true}", "sig");
            // The listener is called directly, as the billing client would call it, so no
            // connection to Play is needed.
            activity.onPurchasesUpdated(BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.OK).build(), Collections.singletonList(purchase));
        } catch (JSONException e) {
            // Bad JSON here is a fault of the test itself, so it fails the test as an assertion.
            throw new AssertionError(e);
        }
    }
}
