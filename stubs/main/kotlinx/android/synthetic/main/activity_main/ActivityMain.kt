// Stand-in for the kotlinx.android.synthetic compiler plugin, which Maven can't run:
// the view properties of layout activity_main that MainActivity uses.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import calvetra.suhomiro.vin_decoder.R
import com.google.android.material.chip.Chip
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Each access calls findViewById again, unlike the synthetic plugin, which caches found views per
 * activity.
 */
val Activity.buttonBuy: Button get() = findViewById(R.id.buttonBuy)
val Activity.buttonGetVin: Button get() = findViewById(R.id.buttonGetVin)
val Activity.buttonSaveVin: Button get() = findViewById(R.id.buttonSaveVin)
val Activity.chipSearch: Chip get() = findViewById(R.id.chipSearch)
val Activity.editTextVin: TextInputEditText get() = findViewById(R.id.editTextVin)
val Activity.frameLayoutLoading: FrameLayout get() = findViewById(R.id.frameLayoutLoading)
val Activity.linearLayoutRateUs: LinearLayout get() = findViewById(R.id.linearLayoutRateUs)
val Activity.recyclerViewVinCheck: RecyclerView get() = findViewById(R.id.recyclerViewVinCheck)
val Activity.textInputVin: TextInputLayout get() = findViewById(R.id.textInputVin)
