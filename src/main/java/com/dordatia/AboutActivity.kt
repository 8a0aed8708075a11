/*
 * Shows the about screen: the app name with its version, a rate button and rating views, and news
 * text with clickable links. Users who are not pro also get an upgrade button that opens the
 * upgrade dialog. The options menu adds a licenses item that opens a help dialog with the credits
 * text, and other items go to the base activity.
 */
package com.dordatia

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.Space
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.dialog.HelpDialogFragment
import app.helpers.AboutUtils
import app.helpers.RatingHelper

class AboutActivity : BillingAdActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The version name is put into the about_app_name_version format string, and the result is
        // shown only at the end of onCreate.
        val version = String.format(resources.getString(R.string.about_app_name_version), AboutUtils.instance.getVersionName(this))

        val rateNow: Button = findViewById(R.id.rateNow)
        rateNow.setOnClickListener { RatingHelper.openStoreListing(this) }

        RatingHelper.setupRatingViews(
            this,
            findViewById<RatingBar>(R.id.ratingBar),
            findViewById<Space>(R.id.ratingBarSpace),
            findViewById<ImageView>(R.id.ratingAppLogo),
            findViewById<Space>(R.id.ratingAppLogoSpace)
        )


        // For pro users the upgrade button keeps whatever visibility the layout gives it, and the
        // null check lets layouts without the button still load.
        if (!isProUser) {
            val upgradeButton = findViewById<Button>(R.id.upgradeButton)
            if( upgradeButton != null) {
                upgradeButton.visibility = android.view.View.VISIBLE
                upgradeButton.setOnClickListener {
                    // Handle upgrade button click
                    showUpgradeDialog()
                }
            }
        }

        val newsTextView: TextView = findViewById(R.id.news)
        newsTextView.text = AboutUtils.instance.getNewsHtml(this, "")
        // Without LinkMovementMethod, links in the news HTML would show on screen but not respond
        // to taps.
        newsTextView.movementMethod = LinkMovementMethod.getInstance()

        val appView: TextView = findViewById(R.id.appNameVersion)
        appView.text = version

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.about_menu, menu)
        return true
    }



    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.licenses) {
            HelpDialogFragment.Companion().show(supportFragmentManager, R.string.about_credits, R.raw.about)
            return true
        }

        return super.onOptionsItemSelected(item)
    }
}
