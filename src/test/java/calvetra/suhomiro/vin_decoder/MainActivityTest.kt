/*
 * Drives MainActivity under Robolectric against VinApiServer, a local HTTP server answering the
 * VIN API's requests, whose address reaches Retrofit through the vin.api.url system property. Each
 * test acts through views, menu items and activity callbacks, then checks views, toasts, dialogs,
 * files and the view model's LiveData. Replies reach LiveData by postValue, which delivers only
 * when the main looper runs, so click polls the state while idling that looper. Koin and the
 * server are stopped after each test so the next can start both afresh.
 */
package calvetra.suhomiro.vin_decoder

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Environment
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import calvetra.suhomiro.vin_decoder.model.data.AppStateCheck
import calvetra.suhomiro.vin_decoder.model.data.AppStateInfo
import calvetra.suhomiro.vin_decoder.screens.history.HistoryActivity
import calvetra.suhomiro.vin_decoder.screens.main.MainActivity
import calvetra.suhomiro.vin_decoder.screens.main.MainViewModel
import calvetra.suhomiro.vin_decoder.screens.main.adapter.RowAdapter
import calvetra.suhomiro.vin_decoder.screens.other_apps.OtherActivity
import calvetra.suhomiro.vin_decoder.stubs.VinApiServer
import calvetra.suhomiro.vin_decoder.utils.getValueInt
import java.time.Duration
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val vin = "1HGCM82633A004352"
    /**
     * Started when JUnit creates the instance for each test, on a free loopback port the system
     * picks.
     */
    private val server = VinApiServer().start()
    private lateinit var activity: MainActivity
    private val model get() = ViewModelProvider(activity)[MainViewModel::class.java]

    @Before
    fun setUp() {
        // Set before the activity is built: the VINApi single reads this property only when first
        // created, so a later change would leave Retrofit on the old address.
        System.setProperty("vin.api.url", server.url)
        activity = Robolectric.setupActivity(MainActivity::class.java)
    }

    @After
    fun tearDown() {
        server.stop()
        // App.onCreate calls startKoin for each test's new application, and Koin refuses to start
        // again while running.
        stopKoin()
    }

    /**
     * Runs main looper tasks due within three seconds of simulated time, enough for the 300 ms
     * fades and posted states.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

    private fun visible(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun dialog() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    /**
     * Polls up to 1000 times at 10 ms, about ten seconds, until the state is neither Loading
     * object, idling the main looper each time so posted values arrive. A null or earlier result
     * passes at once, so this relies on the click setting Loading synchronously, as
     * getVINCheckData and getVINInfoData do; if loading never ends the loop stops without failing.
     */
    private fun click(view: View, state: () -> Any?) {
        view.performClick()
        repeat(1000) {
            if (state() !== AppStateCheck.Loading && state() !== AppStateInfo.Loading) return idle()
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun search(number: String) {
        activity.editTextVin.setText(number)
        click(activity.chipSearch) { model.checkData.value }
    }

    /**
     * Binds a fresh holder for each position instead of reading laid-out children, so every row is
     * seen whatever RecyclerView has drawn.
     */
    private fun rows() = (activity.recyclerViewVinCheck.adapter as RowAdapter<*>).let { adapter ->
        (0 until adapter.itemCount).map {
            val holder = adapter.createViewHolder(activity.recyclerViewVinCheck, 0)
            adapter.bindViewHolder(holder, it)
            holder.textView.text.toString()
        }
    }

    /**
     * Calls the purchase callback for car_report directly, skipping billing, then waits for the
     * report request.
     */
    private fun fullReport() {
        search(vin)
        activity.onProductPurchased("car_report", null)
        idle()
        click(activity.buttonGetVin) { model.infoData.value }
    }

    @Test
    fun startShowsHomeAndAsksForReviewEveryThirdStart() {
        idle()
        assertTrue(visible(R.id.textInputVin) && visible(R.id.chipSearch) && visible(R.id.imageViewLogo))
        assertFalse(visible(R.id.buttonBuy) || visible(R.id.recyclerViewVinCheck) || visible(R.id.frameLayoutLoading))
        Robolectric.setupActivity(MainActivity::class.java)
        // setUp made the first start; RATE reads 2 after the second and 0 after the third.
        assertEquals(2, getValueInt("RATE", activity))
        Robolectric.setupActivity(MainActivity::class.java)
        assertEquals(0, getValueInt("RATE", activity))
    }

    @Test
    fun vinIconOpensHelpDialog() {
        activity.textInputVin.findViewById<View>(com.google.android.material.R.id.text_input_start_icon).performClick()
        idle()
        assertEquals(activity.getString(R.string.vin_info), dialog())
    }

    @Test
    fun validVinListsAvailableDataAndBuy() {
        search(vin)
        assertEquals(listOf("Region", "Manufacturer", "Model Year", "Plant", "Serial Number", "Check Digit"), rows())
        assertTrue(visible(R.id.buttonBuy) && !visible(R.id.chipSearch))
    }

    @Test
    fun searchRefusesWrongLengthAndUndecodableVin() {
        search(vin.drop(1))
        assertEquals(activity.getString(R.string.vin_check_chars), toast())
        // No request was sent: getVINCheckData would have set Loading at once.
        assertNull(model.checkData.value)
        // 17 characters, but 'I' is not in the server's VALUES, so decode gives no rows and the
        // reply's label list is empty.
        search(vin.dropLast(1) + "I")
        assertEquals(activity.getString(R.string.incorrect_vin), toast())
        assertTrue(visible(R.id.chipSearch) && !visible(R.id.buttonBuy))
    }

    @Test
    fun offlineSearchShowsDialog() {
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        search(vin)
        assertEquals(activity.getString(R.string.no_internet), dialog())
    }

    @Test
    fun failedRequestsToastThenShowDialogOnTheThird() {
        repeat(3) { search(vin) }
        server.stop()
        search(vin)
        assertEquals(activity.getString(R.string.response_error), toast())
        search(vin)
        search(vin)
        assertEquals(activity.getString(R.string.not_response), dialog())
        // Clears recorded toasts so the next assertion cannot pass on the first failure's toast.
        ShadowToast.reset()
        search(vin)
        assertEquals(activity.getString(R.string.response_error), toast())
    }

    @Test
    fun purchaseUnlocksFullReport() {
        search(vin)
        activity.buttonBuy.performClick()
        idle()
        // Clicking buy alone does not reveal buttonGetVin; the purchase callback in fullReport
        // does.
        assertFalse(visible(R.id.buttonGetVin))
        fullReport()
        // The VIN's year character '3' is at index 23 of the server's YEARS, giving 1980 + 23 and
        // 2010 + 23.
        assertEquals("Model Year: 2003, 2033", rows()[2])
        // The VIN's weighted sum is 311, and 311 % 11 = 3, matching the digit at index 8.
        assertEquals("Check Digit: given: 3, valid: true", rows()[5])
        assertTrue(visible(R.id.buttonSaveVin))
    }

    @Test
    fun failedReportTakesErrorPath() {
        search(vin)
        // Stopped after the check succeeds, so only the report request fails.
        server.stop()
        activity.onProductPurchased("car_report", null)
        click(activity.buttonGetVin) { model.infoData.value }
        assertTrue(model.infoData.value is AppStateInfo.Error)
        assertEquals(activity.getString(R.string.response_error), toast())
    }

    @Test
    fun savesReportAsPdfWhenPermitted() {
        fullReport()
        // Granted before the click so the save can write at once; the file reads as text because
        // ShadowPdfDocument writes each drawn line as a literal string.
        shadowOf(activity.application).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
        activity.buttonSaveVin.performClick()
        val pdf = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles()!!.single()
        assertTrue(pdf.name.matches(Regex("EasyVINCheck\\d+\\.pdf")))
        assertTrue(pdf.readText().contains("(Manufacturer: Honda) Tj"))
        assertEquals(activity.getString(R.string.saved_pdf), toast())
    }

    @Test
    fun refusedPermissionWritesNoPdf() {
        fullReport()
        activity.buttonSaveVin.performClick()
        val request = shadowOf(activity).lastRequestedPermission
        // One refusal for each of the two storage permissions, returned through the activity's own
        // callback.
        val refused = IntArray(2) { PackageManager.PERMISSION_DENIED }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused)
        assertEquals(activity.getString(R.string.prmission_cancle), toast())
        assertTrue(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles().isNullOrEmpty())
    }

    @Test
    fun backReturnsHomeThenLeaves() {
        search(vin)
        activity.onBackPressed()
        idle()
        assertTrue(visible(R.id.chipSearch) && !visible(R.id.buttonBuy) && !activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun touchOutsideVinFieldHidesKeyboard() {
        val keyboard = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        shadowOf(activity).setCurrentFocus(activity.editTextVin)
        keyboard.showSoftInput(activity.editTextVin, 0)
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, -10f, -10f, 0))
        assertFalse(shadowOf(keyboard).isSoftInputVisible)
    }

    @Test
    fun historyListsCheckedVinsNewestFirst() {
        val empty = Robolectric.setupActivity(HistoryActivity::class.java)
        assertTrue(empty.findViewById<View>(R.id.textViewEmpty).visibility == View.VISIBLE)
        search(vin)
        // This VIN also decodes in VinApiServer, so its check has labels and addHistory runs.
        search("WVWZZZ1JZXW000001")
        shadowOf(activity).clickMenuItem(R.id.history_nav)
        val intent = shadowOf(activity).nextStartedActivity
        val list = Robolectric.buildActivity(HistoryActivity::class.java, intent).setup().get().findViewById<ListView>(R.id.listView)
        assertEquals(listOf("WVWZZZ1JZXW000001", vin), (0 until list.count).map { list.getItemAtPosition(it) })
    }

    @Test
    fun otherAppsOpensStorePage() {
        shadowOf(activity).clickMenuItem(R.id.other_nav)
        val other = Robolectric.buildActivity(OtherActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val list = other.findViewById<ListView>(R.id.listView)
        assertEquals(activity.getString(R.string.app_name), list.getItemAtPosition(0))
        list.performItemClick(null, 0, 0)
        val store = shadowOf(other).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertTrue(store.dataString!!.endsWith("details?id=calvetra.suhomiro.vin_decoder"))
    }
}
