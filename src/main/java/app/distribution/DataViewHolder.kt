/*
 * Binds one editable row to handlers that read and write the adapter's values and weights at the
 * holder's current adapterPosition, so edits go straight into the shared model. Text that does not
 * parse is stored as 0.0, and an out-of-range position reads as the string "null".
 */
package app.distribution

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.ui.ItemEditBinding

class DataViewHolder(
    val binding: ItemEditBinding,
    private val adapter: DataAdapter
) : RecyclerView.ViewHolder(binding.root) {

    private var handlers = DataItemHandlers()

    fun bindHandlers() {
        binding.setModel(handlers)
    }

    inner class DataItemHandlers {

        val weight: String
            get() {
                return adapter.data.weights.getOrNull(adapterPosition).toString()
            }

        val value: String
            get() {
                return adapter.data.values.getOrNull(adapterPosition).toString()
            }

        fun onRemove(view: View) {
            adapter.removeItem(adapterPosition)
        }

        fun setWeight(value: String) {
            adapter.data.weights[adapterPosition] = value.toDoubleOrNull() ?: 0.0
        }

        fun setValue(value: String) {
            adapter.data.values[adapterPosition] = value.toDoubleOrNull() ?: 0.0
        }
    }

}
