/*
 * Drives the main VIN screen around one RecyclerView. A 17-character VIN sent from the search chip
 * becomes a signed "check" request through MainViewModel, and its AppStateCheck result lists brand
 * data and shows a buy button. A completed Play Billing purchase reveals the get button, which
 * sends a signed "decode" request for the same VIN. The AppStateInfo result is cleaned up, shown
 * in the same list, and can be saved as a PDF in Downloads. vinNumber links the two requests,
 * tryCounter counts attempts across both until checkError resets the screen, and fade animations
 * switch views, with homeBack restoring the entry state.
 */
package calvetra.suhomiro.vin_decoder.screens.main

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager

import calvetra.suhomiro.vin_decoder.R
import calvetra.suhomiro.vin_decoder.model.data.AppStateCheck
import calvetra.suhomiro.vin_decoder.model.data.AppStateInfo
import calvetra.suhomiro.vin_decoder.model.data.Decode
import calvetra.suhomiro.vin_decoder.screens.history.HistoryActivity
import calvetra.suhomiro.vin_decoder.screens.main.adapter.VINCheckAdapter
import calvetra.suhomiro.vin_decoder.screens.main.adapter.VINInfoAdapter
import calvetra.suhomiro.vin_decoder.screens.other_apps.OtherActivity
import calvetra.suhomiro.vin_decoder.utils.AlertDialogFragment
import calvetra.suhomiro.vin_decoder.utils.fadeInAnimation
import calvetra.suhomiro.vin_decoder.utils.fadeOutAnimation
import calvetra.suhomiro.vin_decoder.utils.isOnline
import calvetra.suhomiro.vin_decoder.utils.getValueInt
import calvetra.suhomiro.vin_decoder.utils.saveInt

import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale

import kotlinx.android.synthetic.main.activity_main.*

import org.apache.commons.codec.binary.Hex
import org.apache.commons.codec.digest.DigestUtils
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * UI for main screen, view filter
 *
 */
class MainActivity : AppCompatActivity(), BillingProcessor.IBillingHandler {
    /**
     * Fixed tag given to every AlertDialogFragment that showAlertDialog puts on
     * supportFragmentManager.
     */
    private val dialogTag = "74a54328-5d62-46bf-ab6b-cbf5d8c79522" //dialog tag

    companion object {
        /**
         * Product id used by buyVINDecode, which consumes it before buying it, so the same product
         * can be bought again for each report.
         */
        private const val PRODUCT_ID = "car_report"

        /**
         * Passed to BillingProcessor.newBillingProcessor in initializedBillingProcessor.
         */
        private const val LICENCE = "YOUR_LICENCE_KEY"

        /**
         * Sent with requestPermissions and matched in onRequestPermissionsResult to pick out the
         * storage permission answer.
         */
        private const val PERMISSION_REQUEST_CODE = 200

        //API info
        private const val API_KEY = "YOUR_API_KEY" //key
        /**
         * Only ever part of the hashed signature input in checkVIN and infoVIN; it is never passed
         * to the ViewModel itself.
         */
        private const val SECRET_KEY = "YOUR_SECRET_KEY" //secret key
        /**
         * Second field of the signed string for the check request, so check and decode signatures
         * for one VIN differ.
         */
        private const val CHECK_REQUEST = "info" //check_request
        /**
         * Second field of the signed string for the decode request built in infoVIN.
         */
        private const val INFO_REQUEST = "decode" //info_request

    }

    /**
     * Assigned in initViewModel during onCreate; the click listeners read it, so they rely on
     * onCreate having finished first.
     */
    private lateinit var model: MainViewModel //model

    /**
     * Set only by a check click that passes the length and network tests; infoVIN reuses it, so a
     * decode request needs a prior check, or the lateinit read throws.
     */
    private lateinit var vinNumber: String //vin number

    /**
     * Refreshed by isOnline on every click before a request is sent.
     */
    private var isNetworkAvailable = false

    /**
     * Time of the last back press that showed the leave toast; onBackPressed compares it with the
     * current time.
     */
    private var backPressedTime: Long = 0

    /**
     * Raised on each request click, set back to 0 on any Success, and read by checkError: below 3
     * a toast, at 3 a full reset and a dialog.
     */
    private var tryCounter = 0 //API request try counter

    /**
     * Render methods test these to choose between building a new adapter and calling setData on
     * the existing one.
     */
    private var adapterVINCheck: VINCheckAdapter? = null
    private var adapterVINInfo: VINInfoAdapter? = null

    /**
     * Created and initialised in onCreate, released in onDestroy; onActivityResult dereferences it
     * with !!.
     */
    private var bp: BillingProcessor? = null

    /**
     * Page size for the single PDF page built in generatePDF; text rows and the logo position are
     * laid out inside 1260 by 1800 points.
     */
    private var pagewidth = 1260
    private var pageHeight = 1800
    /**
     * Decoded once in onCreate; only the 140 by 140 scaled copy is drawn into the PDF.
     */
    private lateinit var bmp: Bitmap
    private lateinit var scaledbmp: Bitmap

    /**
     * Rebuilt on every back press so the exiting press can cancel the toast it just created.
     */
    lateinit var backToast: Toast

    /**
     * Order matters: the layout must be set before any synthetic view access, billing starts
     * before the buy listener can fire, and initViewModel must run while the list still has no
     * adapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Locks the current orientation before super.onCreate, so rotating the device does not
        // recreate the activity partway through a request.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Counts this onCreate call toward the in-app review prompt.
        rateInApp()
        setSupportActionBar(findViewById(R.id.toolbar)) // Set toolbar
        initializedBillingProcessor()
        supportActionBar?.setDisplayShowTitleEnabled(false)
        bmp = BitmapFactory.decodeResource(resources, R.drawable.ico_result_screen)
        // Scaled without filtering (last argument false) to the fixed 140 by 140 size used in the
        // PDF.
        scaledbmp = Bitmap.createScaledBitmap(bmp, 140, 140, false)
        buyVINDecode() //Start decode method
        initViewModel() //Start ViewModel
        checkVIN() //Start VIN check method
        infoVIN() //Start VIN info method
        vinInformation() //VIN information
    }

    /**
     * Keeps a persisted counter under "RATE": each onCreate adds one, and on the third call the
     * review flow starts and the counter goes back to 0. Example: stored 2 becomes 3, which
     * triggers the review and stores 0.
     */
    private fun rateInApp() {
        var rate = getValueInt("RATE", this) //Get value
        rate++
        saveInt("RATE", rate, this) //Set value

        if (rate == 3) {
            initReviewManager()
            saveInt("RATE", 0, this) //Set value
        }
    }

    /**
     * Gives BillingProcessor the first look at returning purchase results; only results it does
     * not handle reach super.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (!bp!!.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Releases the billing connection before the activity is torn down.
     */
    public override fun onDestroy() {
        bp?.release()
        super.onDestroy()
    }

    /**
     * Required by IBillingHandler; initialisation needs no extra step here.
     */
    override fun onBillingInitialized() {}

    private fun initializedBillingProcessor() {
        bp = BillingProcessor.newBillingProcessor(this, LICENCE, this)
        bp?.initialize()
    }

    /**
     * The only place the get button is faded in, so the decode request becomes reachable only
     * after a purchase completes.
     */
    override fun onProductPurchased(productId: String, details: TransactionDetails?) {
        findViewById<View>(R.id.buttonGetVin).fadeInAnimation()
        findViewById<View>(R.id.buttonBuy).fadeOutAnimation()
    }

    /**
     * Every billing error, whatever errorCode holds, ends in the same generic error toast.
     */
    override fun onBillingError(errorCode: Int, error: Throwable?) {
        Toast.makeText(
            applicationContext,
            resources.getText(R.string.error),
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Required by IBillingHandler; restored purchases change nothing on this screen.
     */
    override fun onPurchaseHistoryRestored() {}

    /**
     * Initialise ViewModel
     *
     * All data that is filled here is saved with the help of ViewModel
     * If the configuration changes, then all data is saved, which are stored through ViewModel
     *
     * @throws IllegalStateException
     */
    private fun initViewModel() = with(recyclerViewVinCheck) {
        // Throws if the list already has an adapter, so this must run before any render method
        // attaches one; in onCreate none is set yet.
        adapter?.let { throw IllegalStateException("The ViewModel should be initialised first") }

        // Koin's delegate resolves the ViewModel lazily, on its first read in the next line.
        val viewModel: MainViewModel by viewModel() //Initialise ViewModel

        model = viewModel

        // LiveData delivers only while the activity is started and drops the observers when it is
        // destroyed, so renders never touch destroyed views.
        viewModel.checkData.observe(this@MainActivity, Observer { renderCheckData(it) }) //Observe
        viewModel.infoData.observe(this@MainActivity, Observer { renderInfoData(it) }) //Observe
    }

    /**
     * initialise data, translate to RV
     *
     * @param appState the data sent to the RV
     */
    private fun renderCheckData(appState: AppStateCheck) {
        // Maps each check state to the UI: Loading shows the overlay, Error hands off to
        // checkError, and Success fills the list or returns home.
        when (appState) {
            is AppStateCheck.Success -> {
                // Any answer, even an empty one, ends the current run of failed attempts.
                tryCounter = 0 //Answered, count tries anew
                val list: List<String>? = appState.data?.decode //Get decode data from Data Class

                // A null or empty decode list means the VIN was not recognised: the toast shows at
                // once, the list is cleared, and the screen returns home after 500 ms.
                if (list.isNullOrEmpty()) { //chek if app got null decode value
                    Handler().postDelayed({
                        homeBack() //Back to home
                    }, 500) //Delay for UI update
                    Toast.makeText(
                        this@MainActivity, resources.getText(R.string.incorrect_vin),
                        Toast.LENGTH_SHORT
                    ).show()
                    recyclerViewVinCheck.adapter = null
                } else {
                    // The loading overlay stays up for 2000 ms; checkVisibility then hides it
                    // together with the entry views and shows the list and the buy button.
                    Handler().postDelayed({
                        checkVisibility() //Show RV

                        // First result: attach a layout manager and a new brand adapter built from
                        // the whole response; later results go through setData with the list
                        // alone.
                        if (adapterVINCheck == null) { //If null
                            recyclerViewVinCheck.layoutManager = LinearLayoutManager(this) //LayoutManager
                            recyclerViewVinCheck.adapter = VINCheckAdapter(appState.data) //Put Data to adapter (Car brand)
                        } else {
                            adapterVINCheck!!.setData(list) //Put Data to adapter (Car brand)
                        }
                    }, 2000) //Delay for UI update
                }

            }
            is AppStateCheck.Loading -> {
                // Shown at Loading, and hidden again by checkVisibility, homeBack or the Error
                // branch.
                frameLayoutLoading.fadeInAnimation() //Show loading view
            }
            is AppStateCheck.Error -> {
                // The overlay hides before checkError decides between a retry toast and a full
                // reset.
                frameLayoutLoading.fadeOutAnimation() //Hide loading view
                checkError() //Check if error
            }
        }
    }

    /**
     * initialise data, translate to RV
     *
     * @param appState the data sent to the RV
     */
    private fun renderInfoData(appState: AppStateInfo) {
        // Same flow as renderCheckData for decode data, but with the list values cleaned first and
        // the PDF save button wired up.
        when (appState) {
            is AppStateInfo.Success -> {
                tryCounter = 0 //Answered, count tries anew
                // Each Decode carries a label and a value; only the value is rewritten below.
                val list: List<Decode>? = appState.data?.decode //Get decode data from Data Class

                if (list != null) {
                    // Rewrites each value in place, so the adapter and the PDF both see the
                    // cleaned text. Example: "{Engine=[V6]}" becomes "{Engine: [V6]}", then
                    // "{Engine: V6}", then "Engine: V6".
                    for (i in 0..list.size - 1) {
                        list[i].value =
                            (list[i].value).toString().replace("=", ": ") //Format key-value separator
                        list[i].value =
                            (list[i].value).toString().replace("[", "") //Remove brackets
                        list[i].value =
                            (list[i].value).toString().replace("]", "") //Remove brackets
                        list[i].value =
                            (list[i].value).toString().replace("{", "") //Remove braces
                        list[i].value =
                            (list[i].value).toString().replace("}", "") //Remove braces
                    }
                }

                // Set again on each Success, replacing the previous listener and capturing this
                // response's list. requestPermissions is asynchronous, so a click made before
                // access is granted only brings up the prompt, and a later click writes the PDF.
                buttonSaveVin.setOnClickListener { //PDF save
                    requestPermission()
                    if (checkPermission()) {
                        if (list != null) {
                            generatePDF(list)
                        }
                    } else {
                        requestPermission()
                    }
                }

                // Same empty-response handling as the check path: toast, cleared list, return home
                // after 500 ms.
                if (list.isNullOrEmpty()) { //Check if response values
                    Handler().postDelayed({
                        homeBack() //Back to home
                    }, 500) //Delay for UI update
                    Toast.makeText(
                        this@MainActivity, resources.getText(R.string.incorrect_vin),
                        Toast.LENGTH_SHORT
                    ).show()
                    recyclerViewVinCheck.adapter = null
                } else {
                    // After 2000 ms infoVisibility swaps the overlay and get button for the list
                    // and the save button, and the list receives the info adapter.
                    Handler().postDelayed({
                        infoVisibility() //Show RV

                        if (adapterVINCheck == null) { //If null
                            recyclerViewVinCheck.layoutManager = LinearLayoutManager(this) //LayoutManager
                            recyclerViewVinCheck.adapter = VINInfoAdapter(appState.data) //Put Data to adapter (car info)
                        } else {
                            adapterVINInfo!!.setData(list) //Put Data to adapter (car info)
                        }
                    }, 2000) //Delay for UI update
                }
            }
            is AppStateInfo.Loading -> {
                frameLayoutLoading.fadeInAnimation() //Show loading view
            }
            is AppStateInfo.Error -> {
                frameLayoutLoading.fadeOutAnimation() //Hide loading view
                checkError() //Check if error
            }
        }
    }

    /**
     * Sends the VIN check request on search click
     *
     */
    private fun checkVIN() {
        chipSearch.setOnClickListener {
            // Only the length is tested, exactly 17 characters; the characters themselves are not
            // checked, and case is normalised below.
            if (editTextVin.editableText.toString().length == 17) { //Check if VIN has 17 chars
                // Counted before the network test, so offline attempts also add to tryCounter.
                tryCounter++
                isNetworkAvailable = isOnline(this) //Check internet

                if (isNetworkAvailable) { //If there is internet
                    chipSearch.fadeOutAnimation() //Hide list
                    linearLayoutRateUs.fadeOutAnimation() //Hide list

                    // Stored for infoVIN, which later sends a decode request for the same VIN
                    // without reading the text field again.
                    vinNumber =
                        editTextVin.text.toString().uppercase(Locale.getDefault()) //Get VIN
                    // Signs "VIN|info|API_KEY|SECRET_KEY" with SHA-1 and hex-encodes the 20-byte
                    // digest into 40 lowercase characters; only the first 10 go to the ViewModel
                    // with the VIN and API key.
                    val sig = Hex.encodeHex(DigestUtils.sha1("$vinNumber|$CHECK_REQUEST|$API_KEY|$SECRET_KEY"))
                    val hex = String(sig) //Generate SHA-1 signature

                    model.getVINCheckData(
                        vinNumber.uppercase(Locale.getDefault()),
                        API_KEY,
                        hex.substring(0, 10)
                    ) //Send data to ViewModel
                } else {
                    // The strings come from resources with no format arguments.
                    val dialogTitle = String.format(getString(R.string.no_internet_title))
                    val dialogText = String.format(getString(R.string.no_internet))
                    showAlertDialog(dialogTitle, dialogText) //Show AlertDialog
                }
            } else {
                Toast.makeText(
                    this@MainActivity, resources.getText(R.string.vin_check_chars),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Sends the VIN information request on button click
     *
     */
    private fun infoVIN() {
        // No length or network test on the VIN here; it reuses vinNumber from the last successful
        // check click.
        buttonGetVin.setOnClickListener {

            tryCounter++
            isNetworkAvailable = isOnline(this) //Check internet
            if (isNetworkAvailable) { //If there is internet
                findViewById<View>(R.id.textViewAboutCar).fadeOutAnimation() //Hide textView Info
                findViewById<View>(R.id.textViewAboutBuy).fadeOutAnimation() //Hide textView Info
                findViewById<View>(R.id.buttonGetVin).fadeOutAnimation() //Hide button

                // Same signing scheme as the check request, but with "decode" as the request
                // field, again truncated to 10 hex characters.
                val sig = Hex.encodeHex(DigestUtils.sha1("$vinNumber|$INFO_REQUEST|$API_KEY|$SECRET_KEY"))
                val hex = String(sig) //Generate SHA-1 signature

                model.getVINInfoData(
                    vinNumber.uppercase(Locale.getDefault()),
                    API_KEY,
                    hex.substring(0, 10)
                ) //Send data to ViewModel for information request

            } else {
                val dialogTitle = String.format(getString(R.string.no_internet_title))
                val dialogText = String.format(getString(R.string.no_internet))
                showAlertDialog(dialogTitle, dialogText) //Show AlertDialog
            }
        }
    }

    /**
     * buyVINDecode
     *
     */
    private fun buyVINDecode() {
        // Consuming first clears any earlier purchase of the product, so purchase can start a
        // fresh buy flow for each report.
        buttonBuy.setOnClickListener {
            bp?.consumePurchase(PRODUCT_ID);
            bp?.purchase(this@MainActivity, PRODUCT_ID);
        }
    }

    /**
     * Checks request for errors
     *
     */
    private fun checkError() {

        // Reads the counter raised by the click that failed. Example: attempts 1 and 2 show a
        // retry toast; on attempt 3 the counter resets, the VIN field and list are cleared, and a
        // dialog replaces the toast.
        if (tryCounter < 3) {
            Toast.makeText(
                this@MainActivity, resources.getText(R.string.response_error),
                Toast.LENGTH_SHORT
            ).show()
        }
        if (tryCounter == 3) {
            tryCounter = 0
            editTextVin.text?.clear()
            editTextVin.clearFocus()

            recyclerViewVinCheck.adapter = null

            val dialogTitle = String.format(getString(R.string.sorry))
            val dialogText = String.format(getString(R.string.not_response))
            showAlertDialog(dialogTitle, dialogText) //Show AlertDialog
        }
    }

    /**
     * Generate PDF
     * @param decoder decoded info
     */
    private fun generatePDF(decoder: List<Decode>) {
        // Builds a one-page PDF: logo at the top, then one "label: value" line per decode entry.
        val pdfDocument = PdfDocument()
        val paint = Paint()

        val title = Paint()

        // Page number 1 of the single page that is written.
        val myPageInfo = PdfDocument.PageInfo.Builder(pagewidth, pageHeight, 1).create()

        // create a new page from the PageInfo
        val myPage = pdfDocument.startPage(myPageInfo)

        // below line is used for getting
        // the canvas of our page.
        val canvas = myPage.canvas

        // below line is used to draw our image to our PDF file.
        // the first parameter of our drawbitmap method is
        // our bitmap
        // second parameter is position from left
        // next position is from top
        // and the last one is our variable for our paint.
        canvas.drawBitmap(scaledbmp, 576F, 40F, paint)

        // These settings are overwritten below; the text is finally drawn in the default normal
        // typeface, black, 15 points, left aligned.
        title.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        title.textSize = 18F

        // below line is used for setting color
        // of our text.
        title.color = Color.BLACK

        title.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
        title.color = Color.BLACK
        title.textSize = 15F

        title.textAlign = Paint.Align.LEFT

        // Baselines step down 20 points from 250: row i sits at 250 + 20*i, so row 77 lands at
        // 1790, the last one inside the 1800-point page. The list must not be empty, or writing
        // index 0 throws.
        val yValues = IntArray(decoder.size)
        yValues[0] = 250

        //Move text position on the image
        for (i in 1 until decoder.size) {
            yValues[i] = yValues[i - 1] + 20 // Adjust the increment as needed
        }

        // Draw the texts
        for (i in 0 until decoder.size) {
            // Every row starts 80 points from the left edge.
            canvas.drawText(
                decoder[i].label + ": " + decoder[i].value,
                80F, yValues[i].toFloat(), title
            )
        }

        // after adding all attributes to our
        // PDF file we will be finishing our page.
        pdfDocument.finishPage(myPage)
        // The suffix comes from 100 to 10000 inclusive, so a repeated number reuses the same file
        // name and FileOutputStream overwrites that file.
        val random = (100..10000).random()
        // below line is used to set the name of
        // our PDF file and its path.
        try {
            // use closes the stream even if writeTo throws; the page was finished first, as
            // PdfDocument requires before writing.
            FileOutputStream(getFile("EasyVINCheck" + random).path).use { pdfDocument.writeTo(it) }
            Toast.makeText(
                this@MainActivity, resources.getText(R.string.saved_pdf),
                Toast.LENGTH_SHORT
            ).show()
        } catch (e: IOException) {
            // Only IOException is caught; either way the document is closed afterwards.
            e.printStackTrace()
            Toast.makeText(
                this@MainActivity, resources.getText(R.string.error),
                Toast.LENGTH_SHORT
            ).show()
        }

        // after storing our pdf to that
        // location we are closing our PDF file.
        pdfDocument.close()
    }

    /**
     * Handles the storage permission request result
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // On Android, results arrive here after the system dialog closes and can be empty if the
        // request was interrupted.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            // Indexes follow the array order in requestPermission: write at 0, read at 1.
            PERMISSION_REQUEST_CODE -> if (grantResults.isNotEmpty()) {
                val writeStorage = grantResults[0] == PackageManager.PERMISSION_GRANTED
                val readStorage = grantResults[1] == PackageManager.PERMISSION_GRANTED

                // Both permissions must be granted for the success toast; the PDF itself is
                // written only on a later save click.
                if (writeStorage && readStorage) {
                    Toast.makeText(
                        this@MainActivity, resources.getText(R.string.permission_granted),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    Toast.makeText(
                        this@MainActivity, resources.getText(R.string.prmission_cancle),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * Chek permission
     */
    private fun checkPermission(): Boolean {

        // PDF saving goes ahead only when both storage permissions are already granted.
        val writeResult = ContextCompat.checkSelfPermission(
            applicationContext,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        val readResult = ContextCompat.checkSelfPermission(
            applicationContext,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )

        return writeResult == PackageManager.PERMISSION_GRANTED && readResult == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Request permission
     */
    private fun requestPermission() {
        // Asks for both storage permissions together, in the order onRequestPermissionsResult
        // expects.
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
            PERMISSION_REQUEST_CODE
        )
    }

    /**
     * PDF file in the public Downloads directory
     * @param fileName file name
     */
    private fun getFile(fileName: String): File {
        // Saves into the shared public Downloads directory, outside app-private storage, which is
        // why the storage permissions are checked.
        val documentsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        return File(documentsDir, "$fileName.pdf")
    }

    /**
     * Shows AlertDialog error messages
     *
     * @param title of AlertDialog
     * @param message of AlertDialog
     */
    private fun showAlertDialog(title: String, message: String) {
        // Shared by every error and information dialog on this screen.
        AlertDialogFragment.newInstance(title, message)
            .show(supportFragmentManager, dialogTag)
    }

    /**
     * Every press first returns the screen home; the app leaves only on a second press within 2000
     * ms. Example: a press at 10000 stores that time; a press at 11500 passes 12000 > 11500 and
     * exits, while one at 12500 shows the toast again.
     */
    override fun onBackPressed() {
        homeBack()
        backToast = Toast.makeText(this, resources.getText(R.string.leave_app), Toast.LENGTH_SHORT)
        if (backPressedTime + 2000 > System.currentTimeMillis()) {
            backToast.cancel()
            super.onBackPressed()
            return
        } else {
            backToast.show()
        }
        backPressedTime = System.currentTimeMillis()
    }

    /**
     * Back home
     */
    private fun homeBack() {
        // Restores the entry state: VIN input, search chip and home texts fade in, and the list,
        // result buttons and loading overlay fade out.
        findViewById<View>(R.id.textInputVin).fadeInAnimation()
        findViewById<View>(R.id.chipSearch).fadeInAnimation()
        findViewById<View>(R.id.textViewAboutCar).fadeOutAnimation()
        findViewById<View>(R.id.textViewAboutBuy).fadeOutAnimation()
        // Detaching the adapter also lets initViewModel's empty-adapter rule hold again for this
        // list.
        recyclerViewVinCheck.adapter = null
        findViewById<View>(R.id.linearLayoutRateUs).fadeInAnimation()
        findViewById<View>(R.id.buttonGetVin).fadeOutAnimation()
        findViewById<View>(R.id.buttonSaveVin).fadeOutAnimation()
        findViewById<View>(R.id.buttonBuy).fadeOutAnimation()

        //home info
        findViewById<View>(R.id.imageViewLogo).fadeInAnimation()
        findViewById<View>(R.id.imageViewPartner).fadeInAnimation()
        findViewById<View>(R.id.textViewCheck).fadeInAnimation()
        findViewById<View>(R.id.textViewEnter).fadeInAnimation()
        findViewById<View>(R.id.textViewFind).fadeInAnimation()
        findViewById<View>(R.id.textViewPartner).fadeInAnimation()

        findViewById<View>(R.id.recyclerViewVinCheck).fadeOutAnimation()
        findViewById<View>(R.id.frameLayoutLoading).fadeOutAnimation()
    }

    /**
     * Switches from the entry state to brand results: hides the overlay, home texts and VIN input,
     * and shows the list, buy button and purchase texts.
     */
    private fun checkVisibility() {
        findViewById<View>(R.id.frameLayoutLoading).fadeOutAnimation()
        findViewById<View>(R.id.linearLayoutRateUs).fadeOutAnimation()

        //home info
        findViewById<View>(R.id.imageViewLogo).fadeOutAnimation()
        findViewById<View>(R.id.imageViewPartner).fadeOutAnimation()
        findViewById<View>(R.id.textViewCheck).fadeOutAnimation()
        findViewById<View>(R.id.textViewEnter).fadeOutAnimation()
        findViewById<View>(R.id.textViewFind).fadeOutAnimation()
        findViewById<View>(R.id.textViewPartner).fadeOutAnimation()

        findViewById<View>(R.id.recyclerViewVinCheck).fadeInAnimation()
        findViewById<View>(R.id.buttonBuy).fadeInAnimation()
        findViewById<View>(R.id.textViewAboutCar).fadeInAnimation()
        findViewById<View>(R.id.textViewAboutBuy).fadeInAnimation()

        findViewById<View>(R.id.textInputVin).fadeOutAnimation()
        findViewById<View>(R.id.chipSearch).fadeOutAnimation()
    }

    /**
     * Visibility of RV, Buttons change
     *
     */
    private fun infoVisibility() {
        // Switches to the decode result: the get button gives way to the save button while the
        // list stays visible.
        findViewById<View>(R.id.frameLayoutLoading).fadeOutAnimation()
        findViewById<View>(R.id.buttonGetVin).fadeOutAnimation()
        findViewById<View>(R.id.recyclerViewVinCheck).fadeInAnimation()
        findViewById<View>(R.id.buttonSaveVin).fadeInAnimation()
    }

    /**
     * About VIN
     *
     */
    private fun vinInformation() {
        // The start icon of the VIN field opens a dialog explaining what a VIN is.
        textInputVin.setStartIconOnClickListener { //VIN information
            val dialogTitle = String.format("VIN")
            val dialogText = String.format(getString(R.string.vin_info))
            showAlertDialog(dialogTitle, dialogText) //Show AlertDialog
        }
    }

    /**
     * Dispatches touch events down to child views
     *
     * @param ev MotionEvent
     * @return true after the super call
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Hides the keyboard when an up or move touch lands outside the focused EditText;
        // WebView-internal editors are left alone, and every event still reaches super.
        val view: View? = currentFocus                    //Check is the View current
        if (view != null && (ev.action == MotionEvent.ACTION_UP || ev.action == MotionEvent.ACTION_MOVE) && view is EditText && !view.javaClass.name.startsWith(
                "android.webkit."
            )
        ) { //and Action
            val screenLocation = IntArray(2)
            view.getLocationOnScreen(screenLocation) //Get position on screen
            // Converts the screen touch point into the EditText parent's coordinates so it can be
            // compared with left, right, top and bottom. Example: field at screen x 100 with left
            // 20, touch rawX 90 gives x = 10, which is under 20, so the keyboard hides.
            val x: Float = ev.rawX + view.left - screenLocation[0]
            val y: Float = ev.rawY + view.top - screenLocation[1]
            if (x < view.left || x > view.right || y < view.top || y > view.bottom) ( getSystemService(
                Context.INPUT_METHOD_SERVICE
            ) as InputMethodManager).hideSoftInputFromWindow(
                (this.window.decorView.applicationWindowToken),
                0
            )
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Create menu category for all items to be added.
     * Using the menu inflater, we add the items in the already created menu layout.
     *
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflates the history and other-apps items into the toolbar.
        menuInflater.inflate(R.menu.toolbar_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * When clicking on menu items, called when all desired menu items
     * should be switched into some other states.
     *
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the two navigation ids open screens; every item is still passed to super, and its
        // result is returned.
        when (item.itemId) {
            R.id.history_nav -> {
                startActivity(Intent(this, HistoryActivity::class.java))
            }
            R.id.other_nav -> {
                startActivity(Intent(this, OtherActivity::class.java))
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Set only when rateInApp reaches its third count, so showRateApp must not run before
     * initReviewManager.
     */
    private lateinit var reviewManager: ReviewManager

    /**
     * Request for app rating for app
     *
     */
    private fun initReviewManager() {
        reviewManager = ReviewManagerFactory.create(this)
        showRateApp()
    }

    private fun showRateApp() {
        // The review request is asynchronous; the flow launches only if it succeeds, and Play may
        // still choose to show nothing, so completion is ignored.
        val request = reviewManager.requestReviewFlow()
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val reviewInfo = task.result
                val flow = reviewManager.launchReviewFlow(this, reviewInfo)
                flow.addOnCompleteListener { }
            }
        }
    }
}
