/*
 * A dialog fragment that keeps its title and message in the arguments Bundle filled by
 * newInstance, so the text survives when the system recreates the fragment. onCreateDialog reads
 * them back with requireArguments, which throws for a fragment made without newInstance; OK only
 * closes the dialog.
 */
package calvetra.suhomiro.vin_decoder.utils

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment

/**
 * Dialog with a title, a message and an OK button
 *
 */
class AlertDialogFragment : AppCompatDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(requireArguments().getString(TITLE))
            .setMessage(requireArguments().getString(MESSAGE))
            .setPositiveButton(android.R.string.ok, null)
            .create()

    companion object {
        private const val TITLE = "title"
        private const val MESSAGE = "message"

        fun newInstance(title: String, message: String) = AlertDialogFragment().apply {
            arguments = Bundle().apply {
                putString(TITLE, title)
                putString(MESSAGE, message)
            }
        }
    }
}
