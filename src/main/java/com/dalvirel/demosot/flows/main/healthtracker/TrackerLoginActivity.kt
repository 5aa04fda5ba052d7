/*
 * Lets the user connect a Fitbit account and opens the help and privacy pages. The Fitbit button
 * starts LoginFitbitActivity for a result. onActivityResult then reads the token response and
 * client credentials from the result extras and stores them locally with the device's serial
 * number. It also replaces all step and heart-rate rows with one placeholder each, records the
 * connection state in preferences, passes the token to SystemManager.sendFitbitToken, and closes.
 * The help and terms links open only when a network connection is present; otherwise an alert is
 * shown.
 */
package com.dalvirel.demosot.flows.main.healthtracker

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dalvirel.demosot.BaseActivity
import com.dalvirel.demosot.BasePresenter
import com.dalvirel.demosot.R
import com.dalvirel.demosot.models.ApiPostFitbit
import com.dalvirel.demosot.models.FitbitAccessTokenResponse
import com.dalvirel.demosot.models.FitbitData
import com.dalvirel.demosot.models.HeartRates
import com.dalvirel.demosot.models.Steps
import com.dalvirel.demosot.utility.SystemManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TrackerLoginActivity : BaseActivity() {

    private lateinit var helpButton: ImageView
    private lateinit var termsText: TextView
    private lateinit var fitbitButton: LinearLayout
    /**
     * onActivityResult checks this request code to recognise the result of the login screen that
     * initFitbit starts.
     */
    private val fitbitRequestLogin: Int = 209

    /**
     * No presenter is supplied for this screen.
     */
    override fun initPresenter(): BasePresenter? {
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tracker_login)
        SystemManager.updateLogo(-1)
        fitbitButton = findViewById(R.id.buttonFitbit)
        helpButton = findViewById(R.id.helpButton)
        termsText = findViewById(R.id.textTerms)

        fitbitButton.setOnClickListener {
            initFitbit()
        }

        helpButton.setOnClickListener {
            // The link opens only with a connection; the terms link below uses the same check and
            // the same alert.
            if (SystemManager.isConnectedToNetwork(this)) {
                SystemManager.openLinkInApp(SystemManager.getTrackerHelpUrl(), this, 9)
            } else {
                SystemManager.showAlert(
                    this@TrackerLoginActivity, getString(R.string.no_connection),
                    getString(R.string.check_internet), null, null
                )
            }
        }

        termsText.setOnClickListener {
            // open terms
            if (SystemManager.isConnectedToNetwork(this)) {
                SystemManager.openLinkInApp(SystemManager.getPrivacyUrl(), this, 9)
            } else {
                SystemManager.showAlert(
                    this@TrackerLoginActivity, getString(R.string.no_connection),
                    getString(R.string.check_internet), null, null
                )
            }
        }
    }

    fun initFitbit() {
        val intent = Intent(this, LoginFitbitActivity::class.java)
        startActivityForResult(intent, fitbitRequestLogin)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A different request code, a cancelled result or any missing extra ends the method
        // silently. Nothing is then saved, no preference changes, and the screen stays open.
        if (requestCode != fitbitRequestLogin) return
        if (resultCode != RESULT_OK || data == null) return
        val extras = data.extras ?: return
        val response = extras.getParcelable<FitbitAccessTokenResponse>("fitbitResponse") ?: return
        val fitbitclientID = extras.getString("clientID") ?: return
        val fitbitclientSecret = extras.getString("clientSecret") ?: return

        Log.d("Fitbit_Response", "Fitbit token response received")

        // This device's serial number tags both the outgoing post and the local record; without a
        // device the credentials are dropped after logging.
        val stimDevice = SystemManager.getStimDevice(this)
        if (stimDevice == null) {
            Log.e("Fitbit_Response", "No StimDevice available; cannot persist Fitbit credentials")
            return
        }
        // This is built here but sent only at the end, after local storage and the preferences are
        // written.
        val postItem = ApiPostFitbit(
            stimDevice.serialNumber,
            fitbitclientSecret,
            response.refresh_token,
            "true",
            fitbitclientID,
            response.access_token,
            ""
        )

        // Store locally

        val item = FitbitData(
            stimDevice.serialNumber,
            fitbitclientSecret,
            response.refresh_token,
            fitbitclientID,
            response.access_token,
            ""
        )
        // The local credentials record is written before the placeholder reset and the preference
        // updates.
        item.save()

        // Wipes all existing Steps and HeartRates rows and leaves one zero-valued placeholder in
        // each table.
        tempData() //creates placeholder data

        // The timestamp uses the device locale and a 24-hour pattern with no AM/PM marker.
        val sdf = SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault())
        SystemManager.savePreferenceValue(this, "LAST_FITBIT_CONNECT", sdf.format(Date()))
        SystemManager.savePreferenceValue(this, "FITBIT_CONNECTED", true)
        // With FITBIT_CHART set to true, StepsChartActivity uses the Fitbit title and dataset
        // labels.
        SystemManager.savePreferenceValue(this, "FITBIT_CHART", true)
        SystemManager.sendFitbitToken(this, postItem)
        finish()
    }

    fun tempData() {
        // Deleting first leaves exactly one placeholder row per table, which the listing below
        // logs.
        HeartRates.deleteAll(HeartRates::class.java)
        Steps.deleteAll(Steps::class.java)
        // Temp data insertion to display
        HeartRates("--/--/---- ", 0).save()
        Steps("--/--/---- ", 0).save()

        val heartRatesTest = HeartRates.listAll(HeartRates::class.java)
        val stepsTest = Steps.listAll(Steps::class.java)

        Log.d("ACTIVITY_DATABASE_TEST", "Test Data for Activity Tracker: ")
        for (rate in heartRatesTest)
        {
            Log.d("ACTIVITY_DATABASE_TEST", "Heart Rate - Date: "+rate.date+" Rate: "+rate.heartRate)
        }
        for (step in stepsTest)
        {
            Log.d("ACTIVITY_DATABASE_TEST", "Steps - Date: "+step.date+" Rate: "+step.numOfSteps)
        }
    }

    // this section is for putting test data into the database and printing it for testing activity tracker functionality

    fun testData(){
        // Follows the same reset, insert and log sequence as tempData, but with three dated sample
        // records per table.
        HeartRates.deleteAll(HeartRates::class.java)
        Steps.deleteAll(Steps::class.java)

        // test data insertion
        HeartRates("9/2/21", 73).save()
        HeartRates("9/6/21", 71).save()
        HeartRates("9/9/21", 76).save()

        Steps("9/2/21", 3000).save()
        Steps("9/6/21", 2400).save()
        Steps("9/9/21", 3065).save()




        val heartRatesTest = HeartRates.listAll(HeartRates::class.java)
        val stepsTest = Steps.listAll(Steps::class.java)

        Log.d("ACTIVITY_DATABASE_TEST", "Test Data for Activity Tracker: ")
        for (rate in heartRatesTest)
        {
            Log.d("ACTIVITY_DATABASE_TEST", "Heart Rate - Date: "+rate.date+" Rate: "+rate.heartRate)
        }
        for (step in stepsTest)
        {
            Log.d("ACTIVITY_DATABASE_TEST", "Steps - Date: "+step.date+" Rate: "+step.numOfSteps)
        }

    }

    // end section of test data methods.

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menuInflater.inflate(R.menu.pair_device, menu)
        menu.findItem(R.id.action_cancel).isVisible = true
        val cancelView = menu.findItem(R.id.action_cancel).actionView
        // The cancel action view closes the screen; actionView can be null, so the listener is
        // attached only when a view exists.
        cancelView?.setOnClickListener {
            finish()
        }
        // The first menu item is disabled when no device is stored, which is the same condition
        // under which onActivityResult stores nothing.
        if (SystemManager.getStimDevice(this) == null) menu.getItem(0).isEnabled = false
        return true
    }
}
