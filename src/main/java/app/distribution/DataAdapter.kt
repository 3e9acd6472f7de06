/*
 * Backs a RecyclerView of editable rows, one per entry of a DataModel that holds parallel values
 * and weights lists plus an enabled flag. DataViewHolder reads and writes those lists by row
 * position; the add, remove and reset methods edit both lists together and notify the adapter so
 * the rows stay in step. selectedPosition marks the row whose second input takes focus on its next
 * bind. DataModel round-trips through Gson JSON.
 */
package app.distribution

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import app.ui.ItemEditBinding
import com.renvovan.statcalc.R
import com.google.gson.Gson

class DataAdapter : RecyclerView.Adapter<DataViewHolder>() {

    var data = DataModel()

    /**
     * -1 means no row should take focus.
     */
    var selectedPosition = -1;

    /**
     * With data disabled every weight reads as 1.0 at the same length as values, e.g. three rows
     * give [1.0, 1.0, 1.0].
     */
    val weights: List<Double>
        get() =
            if (isDataEnabled)
                data.weights
            else
                List<Double>(data.weights.size) { 1.0 };

    val isDataEnabled get() = data.enabled

    val lastIndex get() = data.values.lastIndex

    override fun onBindViewHolder(holder: DataViewHolder, position: Int) {
        holder.bindHandlers()
        // inputOne is shown only while data is enabled.
        if (isDataEnabled) holder.binding.inputOne.visibility = View.VISIBLE
        else holder.binding.inputOne.visibility = View.GONE
        if (position == selectedPosition) holder.binding.inputTwo.requestFocus()
    }

    override fun onCreateViewHolder(parent: ViewGroup, position: Int): DataViewHolder {
        val binding = DataBindingUtil.inflate<ItemEditBinding>(
            LayoutInflater.from(parent.context),
            R.layout.data_item,
            parent,
            false
        )
        return DataViewHolder(binding, adapter = this)
    }

    fun removeItem(position: Int) {
        // Out-of-range positions, including -1 from a holder no longer bound, are ignored.
        if (position < 0 || position > data.values.size - 1) return

        // At least one row always remains: instead of being removed, the last row is reset to
        // value 0.0 and weight 1.0 and selected.
        if (data.values.size > 1) {
            data.values.removeAt(position);
            data.weights.removeAt(position);
            notifyItemRemoved(position);
            selectedPosition = -1;
        } else {
            data.values[position] = 0.0;
            data.weights[position] = 1.0;
            notifyItemChanged(position);
            selectedPosition = 0;
        }
    }

    /**
     * Leaves one row with value 1.0 and weight 1.0 and selects it, since lastIndex is then 0.
     */
    fun reset() {
        data.values.clear();
        data.values.add(1.0);
        data.weights.clear();
        data.weights.add(1.0);
        selectedPosition = lastIndex
        notifyDataSetChanged();
    }

    fun setDataEnabled(enabled: Boolean) {
        data.enabled = enabled;

        notifyDataSetChanged();
    }

    /**
     * Replaces the model object itself, so holders read the new lists through adapter.data.
     */
    fun updateData(updatedData: DataModel) {
        data = updatedData;

        notifyDataSetChanged();
    }

    override fun getItemCount(): Int {
        // One row for each value, so no row writes to a value that isn't there.
        return data.values.size
    }

    /**
     * The new row starts at 0.0 with weight 1.0 and is selected, so its bind requests focus on
     * inputTwo.
     */
    fun addItem() {
        data.values.add(0.0);
        data.weights.add(1.0);
        selectedPosition = lastIndex
        notifyItemInserted(data.values.lastIndex);
    }

    class DataModel {

        /**
         * A fresh model starts with five rows, 1.0 to 5.0, each weighted equal to its value.
         */
        val values = mutableListOf(1.0, 2.0, 3.0, 4.0, 5.0)

        val weights = mutableListOf(1.0, 2.0, 3.0, 4.0, 5.0)

        fun toJson(): String {
            return Gson().toJson(this, DataModel::class.java)
        }

        var enabled = true;

        companion object {
            /**
             * Any parse failure yields a default model instead of an exception.
             */
            fun fromJson(serializedData: String): DataModel {
                val jsonParser = Gson();

                return try {
                    jsonParser.fromJson(serializedData, DataModel::class.java) as DataModel
                } catch (e: Exception) {
                    DataModel()
                }
            }
        }
    }
}
