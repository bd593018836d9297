package calvetra.suhomiro.vin_decoder

import android.os.Looper
import android.view.View
import calvetra.suhomiro.vin_decoder.screens.main.MainActivity
import calvetra.suhomiro.vin_decoder.stubs.VinApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = VinApiServer().start()

    @Before
    fun setUp() = System.setProperty("vin.api.url", server.url).let { }

    @After
    fun tearDown() {
        server.stop()
        stopKoin()
    }

    @Test
    fun startsWithHomeViews() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.chipSearch).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.buttonBuy).visibility)
    }
}
