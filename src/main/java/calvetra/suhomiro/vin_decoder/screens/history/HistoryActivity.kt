package calvetra.suhomiro.vin_decoder.screens.history

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import calvetra.suhomiro.vin_decoder.R
import calvetra.suhomiro.vin_decoder.utils.getHistory

/**
 * UI for the checked VINs, newest first
 *
 */
class HistoryActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)
        with(findViewById<ListView>(R.id.listView)) {
            emptyView = findViewById(R.id.textViewEmpty)
            adapter = ArrayAdapter(this@HistoryActivity, android.R.layout.simple_list_item_1, getHistory(this@HistoryActivity))
        }
    }
}
