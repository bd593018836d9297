/*
 * Lists other apps by name from one string array and, on a tap, opens the store page for the
 * package id at the same position in a second array. The arrays must match in length and order; a
 * position with no id throws ArrayIndexOutOfBoundsException.
 */
package calvetra.suhomiro.vin_decoder.screens.other_apps

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import calvetra.suhomiro.vin_decoder.R

/**
 * UI for other apps, a tap opens the app's store page
 *
 */
class OtherActivity : AppCompatActivity() {
    companion object {
        private const val STORE_URL = "https://play.google.com/store/apps/details?id="
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)
        val ids = resources.getStringArray(R.array.other_app_ids)
        with(findViewById<ListView>(R.id.listView)) {
            adapter = ArrayAdapter(this@OtherActivity, android.R.layout.simple_list_item_1, resources.getStringArray(R.array.other_app_names))
            setOnItemClickListener { _, _, position, _ ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(STORE_URL + ids[position])))
            }
        }
    }
}
