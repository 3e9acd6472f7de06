/*
 * Binds one row of the function list to a model whose properties read and write the adapter's
 * shared function strings at the holder's current position, and whose removal action goes through
 * the adapter.
 */
package app.distribution

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.ui.ItemSingleEditBinding

class FunctionViewHolder(val binding: ItemSingleEditBinding, private val adapter: FunctionsAdapter) : RecyclerView.ViewHolder(binding.root){
    private var itemActions = FunctionItemActions()
    fun bind(){
        binding.setModel(itemActions)
    }

    inner class FunctionItemActions {
        /**
         * Numbering starts at one, so position 0 displays "1".
         */
        val functionNumber: String
            get() = (adapterPosition + 1).toString()

        var functionText: String
            get() = adapter.data.functions[adapterPosition]

            set(value) {
                adapter.data.functions[adapterPosition] = value //Add any changes to function
            }

        fun onRemove(view: View) {
            adapter.removeFunction(adapterPosition)
        }
    }
}
