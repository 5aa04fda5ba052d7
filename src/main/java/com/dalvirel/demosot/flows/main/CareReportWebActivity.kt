/*
 * Displays a stimulator's care report PDF and lets the user share it. onCreate shows a cancellable
 * progress dialog and resolves DeviceInfo from the stimulator's serial number. initView then picks
 * a bundled asset for demo devices or an HTTP download for the rest. The download runs on a
 * background thread, writes to the cache directory, stores the file in fileToShare and renders it
 * on the UI thread. Both load callbacks close the dialog, and failures show an alert that finishes
 * the activity; sharing passes a disclaimer, then an ACTION_SEND chooser.
 */
package com.dalvirel.demosot.flows.main

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import androidx.core.content.FileProvider
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.dalvirel.demosot.BaseActivity
import com.dalvirel.demosot.BasePresenter
import com.dalvirel.demosot.R
import com.dalvirel.demosot.models.DeviceInfo
import com.dalvirel.demosot.utility.AESEncryption
import com.dalvirel.demosot.utility.PdfRendererView
import com.dalvirel.demosot.utility.SystemManager
import com.dalvirel.demosot.utility.UploadDataToServer
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

class CareReportWebActivity : BaseActivity() {
    private lateinit var pdfView: PdfRendererView
    private lateinit var shareButton: FloatingActionButton
    /**
     * Stays null until a download finishes; the demo path never sets it, so shareFile builds a
     * different URI for demo devices.
     */
    private var fileToShare: File? = null
    private lateinit var deviceInfo: DeviceInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_web)

        SystemManager.updateLogo(-1)

        pdfView = findViewById(R.id.pdfView)

        // The dialog stays up until a load callback or an error handler calls closeProgressDialog.
        showProgressDialogWithCancelOnBack(getString(R.string.msg_wait), onProgressDialogCancel(), true)

        // Must be assigned before initView, which reads deviceInfo both in the click handler and
        // to choose demo or download.
        deviceInfo = DeviceInfo.findDeviceBySerialNumber(SystemManager.getStimDevice(this).serialNumber)

        initView()
    }

    fun initView() {
        shareButton = findViewById(R.id.shareButton)
        shareButton.setOnClickListener{
            val file = fileToShare
            // Demo devices share a bundled report, so no downloaded file is needed
            if (!deviceInfo.isDemo() && file == null) {
                return@setOnClickListener
            }

            // Sharing happens only from the positive button; the cancel button has a null listener
            // and just dismisses.
            SystemManager.showAlert(
                this, getString(R.string.caution), getString(R.string.care_report_disclaimer),
                getString(R.string.i_understand), { _: DialogInterface?, _: Int ->
                    shareFile(file)
                }, getString(R.string.cancel), null
            )
        }

        if (deviceInfo.isDemo()) {
            openDemoPDF()
        } else {
            downloadPDF()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.webview, menu)

        // This action-view click finishes without setting a result, while the menu-item path below
        // sets RESULT_OK first.
        menu.findItem(R.id.action_done).actionView?.setOnClickListener {
            finish()
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_done) {
            setResult(RESULT_OK)
            finish()
        }

        // Returns true for every item, so all selections count as handled here.
        return true
    }

    override fun initPresenter(): BasePresenter? = null

    fun downloadPDF() {
        Thread {
            try {
                val serialNumber = SystemManager.getStimDevice(this).serialNumber
                // A system property can replace the base address; the serial number becomes the
                // last path segment.
                val downloadLink = System.getProperty("demosot.reports", "https://reports.example") + "/api/biostimdevices/RPMReportGet/" + serialNumber
                val downloadUrl = URL(downloadLink)
                val outputFile = serialNumber + "_CareReport.pdf"

                val urlConnection = downloadUrl.openConnection() as HttpURLConnection

                try {
                    // The EP header carries the encrypted serial number, and the IV header is
                    // derived from the stored, decrypted "initVectorAPI" preference.
                    urlConnection.setRequestProperty("EP", UploadDataToServer.encryptedPayload(serialNumber))
                    urlConnection.setRequestProperty("IV", AESEncryption.lastInitVector(SystemManager.getAndDecryptPreferenceValue(this, "initVectorAPI")))
                    urlConnection.requestMethod = "GET"
                    urlConnection.doOutput = false

                    urlConnection.connect()

                    // get PDF
                    val file = File(cacheDir, outputFile)
                    // Copies in 1024-byte chunks until read returns -1 at end of stream; a
                    // 2500-byte response is written as 1024, 1024 and 452 bytes.
                    urlConnection.inputStream.use { input ->
                        FileOutputStream(file).use { output ->
                            val buffer = ByteArray(1024)
                            var read: Int
                            while (input.read(buffer).also { read = it } > 0) {
                                output.write(buffer, 0, read)
                            }
                        }
                    }

                    // Set before the UI load so the share button can use the file even if
                    // rendering is still in progress.
                    fileToShare = file

                    // Skips UI work once the activity is gone, since loadPdf touches pdfView and
                    // the dialog.
                    if(!isDestroyed && !isFinishing)
                        runOnUiThread{
                            loadPdf(file)
                        }
                } finally {
                    // Runs on both success and failure, so the connection is released before the
                    // outer catch reports an error.
                    urlConnection.disconnect()
                }
            } catch (e: Exception) {
                Log.e("ERROR", e.message?:"unknown", e)

                if(!isDestroyed && !isFinishing){
                    runOnUiThread{
                        closeProgressDialog()

                        SystemManager.showAlert(this@CareReportWebActivity, getString(R.string.warning),
                            getString(R.string.communication_error),
                            getString(R.string.ok),
                            { _: DialogInterface?, _: Int -> finish() }
                        )
                    }
                }
            }
        }.start()
    }

    fun openDemoPDF() {
        // The thread only hops back to the UI thread; loading the asset itself happens in
        // runOnUiThread.
        Thread {
            try {
                if(!isDestroyed && !isFinishing)
                    runOnUiThread{
                        pdfView.loadAsset(initDemoDeviceReport()) { pageCount ->
                            closeProgressDialog()
                        }
                    }
            } catch (e: Exception) {
                Log.e("ERROR", e.message?:"unknown", e)

                if(!isDestroyed && !isFinishing){
                    runOnUiThread{
                        closeProgressDialog()

                        SystemManager.showAlert(this@CareReportWebActivity, getString(R.string.warning),
                            getString(R.string.communication_error),
                            getString(R.string.ok),
                            { _: DialogInterface?, _: Int -> finish() }
                        )
                    }
                }
            }
        }.start()
    }

    private fun loadPdf(outputFile: File) {
        // The page count is unused; the callback only ends the wait dialog once rendering reports
        // completion.
        pdfView.loadFile(outputFile) { pageCount ->
            closeProgressDialog()
        }
    }

    private fun initDemoDeviceReport(): String {
        // An unknown model number falls back to the PhysioStim map. For example, "5505" with
        // "fr-CA" gives the CervicalStim French file.
        val langMap = DEMO_REPORT_MAP[SystemManager.getStimDevice(this).modelNumber] ?: PHYSIOSTIM_LANG_MAP
        // Falls back to the locale's en-US entry, then to a fixed PhysioStim file; an unknown
        // model with "de-DE" yields the PhysioStim English file.
        return langMap[SystemManager.isoCode] ?: langMap["en-US"] ?: "demoSample_CareReport_PhysioStim.pdf"
    }

    fun shareFile(file: File?) {
        val uri: Uri?
        if (!deviceInfo.isDemo()) {
            if (file == null) {
                // The click handler already returns early when the file is null, so this throw
                // guards direct callers.
                throw IllegalArgumentException("Care report file is not available for sharing yet.")
            }

            // The authority is the package name plus ".provider" and must match a FileProvider
            // declared for the cache directory.
            uri = FileProvider.getUriForFile(this, "$packageName.provider", file)
        } else {
            // Demo reports are addressed on a fixed content authority with the asset file name as
            // the only path segment.
            uri = Uri.parse("content://com.dalvirel.demosot.sharefile").buildUpon()
                .appendPath(initDemoDeviceReport())
                .build()
        }

        val share = Intent(Intent.ACTION_SEND)
        share.type = "application/pdf"
        share.putExtra(Intent.EXTRA_SUBJECT, "")
        // The read grant lets the chosen app open the content URI without its own permission.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        share.putExtra(Intent.EXTRA_STREAM, uri)
        startActivity(Intent.createChooser(share, ""))
    }

    companion object {
        private val DEMO_REPORT_MAP = mapOf(
            "5212" to mapOf(
                "en-US" to "demoSample_CareReport_SpinalStim.pdf",
                "fr-CA" to "demoSample_CareReport_SpinalStim_fr.pdf",
                "es-US" to "demoSample_CareReport_SpinalStim_es.pdf"
            ),
            "5505" to mapOf(
                "en-US" to "demoSample_CareReport_CervicalStim.pdf",
                "fr-CA" to "demoSample_CareReport_CervicalStim_fr.pdf",
                "es-US" to "demoSample_CareReport_CervicalStim_es.pdf"
            ),
            "4301" to mapOf(
                "en-US" to "demoSample_CareReport_AccelStim.pdf",
                "fr-CA" to "demoSample_CareReport_AccelStim_fr.pdf",
                "es-US" to "demoSample_CareReport_AccelStim_es.pdf"
            )
        )

        private val PHYSIOSTIM_LANG_MAP = mapOf(
            "en-US" to "demoSample_CareReport_PhysioStim.pdf",
            "fr-CA" to "demoSample_CareReport_PhysioStim_fr.pdf",
            "es-US" to "demoSample_CareReport_PhysioStim_es.pdf"
        )
    }
}
