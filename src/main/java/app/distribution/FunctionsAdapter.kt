package app.distribution

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import app.ui.ItemSingleEditBinding
import com.renvovan.statcalc.R
import com.google.gson.Gson

class FunctionsAdapter() : RecyclerView.Adapter<FunctionViewHolder>() {
    /* The functions property is what contains the functions.
    It's meant to be directly modifiable by other entities, i.e. adding, removing, clearing and setting the functions
     */

    var data = Data()
    private var focusedPosition = -1

    override fun onBindViewHolder(holder: FunctionViewHolder, position: Int) {
        //Bind card view data - index and text of the function
        holder.bind()
        if(position == focusedPosition){
            holder.binding.input.requestFocus()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FunctionViewHolder {
        val binding: ItemSingleEditBinding = DataBindingUtil.inflate(LayoutInflater.from(parent.context),
                R.layout.functions_item, parent, false)
        return FunctionViewHolder(binding, this)
    }

    /** Remove a function from functions. */
    fun removeFunction(index: Int){
        if(index in 0..lastIndex) {  //If index is valid
            // The list always keeps at least one entry: the last remaining function is blanked
            // rather than removed.
            if(data.functions.size > 1) {
                data.functions.removeAt(index)
                notifyItemRemoved(index)
                notifyItemRangeChanged(index, data.functions.size - index)
            }
            else{
                data.functions[index] = ""
                notifyItemChanged(index)
            }
            // Reset so a later bind does not focus whichever row has shifted into the old
            // position.
            focusedPosition = -1
        }
    }
    fun clearAll(){
        data.functions.clear()
        data.functions.add("")
        notifyDataSetChanged()
    }

    /**
     * Reports one row for each function, so no row reads a function that isn't there.
     */
    override fun getItemCount() = data.functions.size


    val lastIndex: Int
        get() = data.functions.size - 1

    /**Add a new function string to [data].functions. */
    fun addFunction(){
        data.functions.add("")
        // Makes onBindViewHolder focus the new row once it is bound.
        focusedPosition = data.functions.lastIndex
        notifyItemInserted(data.functions.lastIndex)
    }

    /**Receives the hint for the function items; the hint is not applied to the items. */
    fun setHint(hint: String) {
    }
    /** Holds data for functions and acts as a data factory.
     *
     */
    class Data  {  //Just for easier serialization
        /**
         * These two sample equations are what a new Data holds, including the one parse falls back
         * to.
         */
        val functions: MutableList<String> = mutableListOf("9=10y+6x", "2=4y-5x")
        /**
         * Serializes the whole object, for example {"functions":["9=10y+6x","2=4y-5x"]}, which
         * parse reads back.
         */
        fun toJson(): String = Gson().toJson(this, Data::class.java)

        companion object FunctionsDataFactory{
            /**  Creates a new instance of Data from the given data string.*/
            fun parse(serializedData: String): Data{
                val gson = Gson()
                return try {
                    // Gson returns null for empty input. The cast then fails, and the catch
                    // returns a default Data.
                    gson.fromJson(serializedData, Data::class.java) as Data
                } catch (e: Exception) {
                    Data()
                }
            }
        }
    }
}
