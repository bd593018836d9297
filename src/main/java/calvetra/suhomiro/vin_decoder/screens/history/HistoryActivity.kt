/*
 * Lists the stored VIN history in a plain ListView, read once in onCreate, so VINs checked while
 * it is open appear only when it next opens; an empty history shows the textViewEmpty view
 * instead.
 */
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
        val listView = findViewById<ListView>(R.id.listView)
        listView.emptyView = findViewById(R.id.textViewEmpty)
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, getHistory(this))
    }
}
