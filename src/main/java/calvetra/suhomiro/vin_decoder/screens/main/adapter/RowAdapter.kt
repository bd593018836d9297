/*
 * Renders a list as one TextView row per item, the text coming from a function given to the
 * constructor; the two subclasses fix that function for the check and report answers, and a null
 * answer or list gives no rows. setData replaces the list and redraws all rows. The row layout's
 * root must be a TextView or the cast in onCreateViewHolder fails, and report values print with
 * toString, so a null label shows as null.
 */
package calvetra.suhomiro.vin_decoder.screens.main.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import calvetra.suhomiro.vin_decoder.R
import calvetra.suhomiro.vin_decoder.model.data.Decode
import calvetra.suhomiro.vin_decoder.model.data.VINCheck
import calvetra.suhomiro.vin_decoder.model.data.VINInfo

/**
 * RV adapter showing one text row per item
 *
 */
open class RowAdapter<T>(private var rows: List<T>, private val text: (T) -> String) :
    RecyclerView.Adapter<RowAdapter.RowHolder>() {

    class RowHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    fun setData(data: List<T>) {
        rows = data
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        RowHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_row, parent, false) as TextView)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        holder.textView.text = text(rows[position])
    }

    override fun getItemCount() = rows.size
}

/** Labels of the data available for a VIN */
class VINCheckAdapter(data: VINCheck?) : RowAdapter<String>(data?.decode.orEmpty(), { it })

/** Full report rows, "label: value" */
class VINInfoAdapter(data: VINInfo?) : RowAdapter<Decode>(data?.decode.orEmpty(), { "${it.label}: ${it.value}" })
