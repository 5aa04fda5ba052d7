/*
 * Signs the user in to Fitbit and swaps the returned authorization code for tokens. onCreate must
 * load the client ID and secret through getCredentials before initView, because the authorize link
 * and the token request both read those lateinit fields. The WebView loads the authorize page, and
 * the WebViewClient catches any navigation to REDIRECT_URL and hands it to processResponse, which
 * extracts the code and calls requestAccessToken. That builds the form parameters and a Basic
 * header, and executeRequest posts them through the shared Volley queue.
 */
package com.dalvirel.demosot.flows.main.healthtracker

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.gson.Gson
import com.dalvirel.demosot.databinding.ActivityLoginFitbitBinding
import com.dalvirel.demosot.models.FitbitAccessTokenResponse
import com.dalvirel.demosot.utility.SystemManager
import com.dalvirel.demosot.utility.UploadDataToServer

import java.util.Base64

/**
 * Runs the Fitbit authorization-code flow in a WebView. It returns RESULT_OK with the token
 * response and client credentials, or RESULT_CANCELED when no credentials are stored or the token
 * exchange fails.
 */
class LoginFitbitActivity : AppCompatActivity() {
    private lateinit var binding: ActivityLoginFitbitBinding

    /**
     * Set only by getCredentials after both values decode to nonempty strings; reading them before
     * that throws because they are lateinit.
     */
    private lateinit var clientID: String
    private lateinit var clientSecret: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityLoginFitbitBinding.inflate(layoutInflater, null, false)

        setContentView(binding.root)

        // Decode Fitbit credentials before doing anything else.
        if (!getCredentials()) {
            Log.e("FitbitCredentials", "Fitbit credentials missing from preferences; aborting login")
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }

        initView()
    }

    /**
     * Decodes the Fitbit credentials from SharedPreferences and stores
     * them in [clientID]/[clientSecret].
     *
     * @return `true` when both values are present and decoded successfully.
     */
    private fun getCredentials(): Boolean {
        val consumerKey = SystemManager.getPreferenceValue(applicationContext, "fitbitProdConsumerKey")
        val consumerSecret = SystemManager.getPreferenceValue(applicationContext, "fitbitProdConsumerSecret")

        // Null or empty stored values fail early, before any decoding is attempted.
        if (consumerKey.isNullOrEmpty() || consumerSecret.isNullOrEmpty()) {
            return false
        }

        // Any exception from decoding is caught and turned into false, so onCreate cancels instead
        // of crashing.
        try {
            val clientID = UploadDataToServer.decodeString(consumerKey, false)
            val clientSecret = UploadDataToServer.decodeString(consumerSecret, false)

            if (clientID.isNullOrEmpty() || clientSecret.isNullOrEmpty()) {
                return false
            }

            // The fields are assigned only after both checks pass, so a failed call leaves them
            // uninitialized.
            this.clientID = clientID
            this.clientSecret = clientSecret
            return true
        } catch (e: Exception) {
            Log.e("FitbitCredentials", "Failed to decode Fitbit credentials", e)
            return false
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initView() {
        binding.showProgress = false
        binding.webview.webViewClient = object :  WebViewClient () {
            // After each page loads, this injects script that passes the page's full HTML markup
            // to the HtmlViewer bridge registered below.
            override fun onPageFinished(view: WebView, url: String) {
                binding.webview.loadUrl("javascript:window.HtmlViewer.showHTML" +
                    "('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');")
            }

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // This older overload hands the redirect to processResponse but still returns the
                // superclass result.
                if (url.startsWith(REDIRECT_URL)) {
                    binding.showProgress = true
                    processResponse(url)
                }

                return super.shouldOverrideUrlLoading(view, url)
            }

            // Returning true here stops the WebView from loading the custom-scheme redirect itself
            // once processResponse has taken it.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                if (url.startsWith(REDIRECT_URL)) {
                    binding.showProgress = true
                    processResponse(url)
                    return true
                }

                return super.shouldOverrideUrlLoading(view, request)
            }
        }

        //Load the URL authorization of your app
        binding.webview.settings.javaScriptEnabled = true
        // The name HtmlViewer must match the object used by the script injected in onPageFinished.
        binding.webview.addJavascriptInterface(MyJavaScriptInterface(this), "HtmlViewer")
        binding.webview.loadUrl(getFitbitAuthUrl())
    }

    class MyJavaScriptInterface (private val ctx: Context) {
        @JavascriptInterface
        fun showHTML(html: String) {
        }
    }

    /**
     * A redirect without the code parameter is only logged, and the activity stays on the current
     * page.
     */
    fun processResponse(url: String) {
        //Check if it returned the code
        if (url.startsWith(REDIRECT_URL + "?code=")) {
            // Takes the text after the first 'code=' up to any later 'code=' and drops the '#_=_'
            // fragment, so '...?code=abc#_=_' yields 'abc'.
            var code = url.split("code=")[1]
            code = code.replace("#_=_", "")

            requestAccessToken(code)

            Log.e("CODE", "The auth code was received")
        } else {
            Log.e("CODE", "The code was not received")
        }
    }

    fun requestAccessToken(authorizationCode: String) {
        Log.e("Requesting", " Preparing request to get access token")

        // The token host can be replaced through the demosot.fitbit system property; otherwise the
        // default Fitbit API host is used.
        val endpoint = System.getProperty("demosot.fitbit", "https://api.fitbit.com") + "/oauth2/token"

        // redirect_uri must equal the one sent to the authorize page, which is why both use
        // REDIRECT_URL.
        val bodyParameter =
            "client_id=" + clientID + "&grant_type=authorization_code" +
                "&redirect_uri=$REDIRECT_URL" +
                "&code=" + authorizationCode

        // HTTP Basic credentials: the Base64 of clientID and clientSecret joined by a colon.
        val authString = "Basic " + Base64.getEncoder().encodeToString("${clientID}:${clientSecret}".toByteArray())

        executeRequest(endpoint, authString, "application/x-www-form-urlencoded", bodyParameter)
    }

    fun executeRequest(
        endpoint: String,
        authorizationHeader: String,
        contentType: String,
        bodyParameter: String
    ) {
        Log.e("Requesting", " Sending request to get access token")

        val queue = SystemManager.getRequestQueue(this)

        // The form parameters are appended to the POST URL as its query string, while the
        // Content-Type header still names the form encoding.
        val fullUrl = "$endpoint?$bodyParameter"

        //Get a response as String
        val stringRequest = object : StringRequest(
            Method.POST, fullUrl,
            Response.Listener<String> { response ->
                Log.e("Request", " Server response received")
                try {
                    // Gson maps the JSON body onto FitbitAccessTokenResponse; if this throws, the
                    // error is only logged and the activity neither sets a result nor finishes.
                    val accessToken = Gson().fromJson(response, FitbitAccessTokenResponse::class.java)
                    val refreshToken = accessToken.refresh_token

                    Log.e("AccessToken", "Access token received")
                    Log.e("RefreshToken", if (refreshToken == null) "" else "Refresh token received")

                    val intent = Intent()
                    // The caller reads the token response and both credentials back under these
                    // three keys.
                    intent.putExtra("fitbitResponse", accessToken)
                    intent.putExtra("clientID", clientID)
                    intent.putExtra("clientSecret", clientSecret)

                    setResult(Activity.RESULT_OK, intent)
                    finish()
                } catch (e: Exception) {
                    Log.e("ErrorParsing", "Error parsing FitbitAccessTokenResponse")
                    Log.e("ErrorParsing", e.localizedMessage ?: "")
                }
            },
            Response.ErrorListener { error ->
                Log.e("Error", "Error while retrieving the response")
                Log.e("Error", "$error")
                // A failed exchange returns to the caller, which stores nothing, so sign-in can
                // start again.
                setResult(Activity.RESULT_CANCELED)
                finish()
            }) {
            // Volley sends these headers with the request, supplying the Basic authorization built
            // in requestAccessToken.
            override fun getHeaders(): Map<String, String> {
                return mutableMapOf("Authorization" to authorizationHeader, "Content-Type" to contentType)
            }
        }

        queue.add(stringRequest)
    }

    fun getFitbitAuthUrl(): String {
        // Scopes are space-separated and written already percent-encoded, since the string is
        // concatenated into the URL as is.
        val apiScope = "activity%20heartrate%20settings%20sleep"
        return "https://www.fitbit.com/oauth2/authorize?response_type=code" +
            "&client_id=" + clientID +
            "&redirect_uri=$REDIRECT_URL" +
            "&scope=" + apiScope
    }

    companion object {
        /**
         * The custom-scheme address Fitbit redirects to after consent; it must match the redirect
         * registered for the client and is used both to build URLs and to recognise the callback.
         */
        const val REDIRECT_URL = "com.dalvirel.stimontrack://oauth-callback/fitbit2"
    }
}
