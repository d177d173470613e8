/*
 * Binds a list of long-rent durations to text rows and keeps one selected id so the chosen row is
 * drawn selected. Taps are only reported through onClick; the caller decides whether to call
 * select, which redraws every row.
 */
package fr.talnevan.koboo.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import fr.talnevan.koboo.R
import fr.talnevan.koboo.model.DurationUnit
import fr.talnevan.koboo.model.LongLocationDuration

/** The long-time rent lengths; a tap reports one, select marks it. */
class AdapterLongTimeRentDuration(
    private val durations: List<LongLocationDuration>,
    private val context: Context,
    private val onClick: (LongLocationDuration) -> Unit
) : RecyclerView.Adapter<AdapterLongTimeRentDuration.Holder>() {

    /**
     * Compared by id, so the selection survives rebinding; null selects nothing.
     */
    private var selectedId: String? = null

    class Holder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_duration, parent, false) as TextView)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val duration = durations[position]
        /**
         * E.g. count 3 with type "month" shows "3" followed by the plural month string; a null or
         * unknown type reads as days.
         */
        holder.textView.text = "${duration.count} ${context.getString(DurationUnit.getStringToDisplay(duration.count, duration.type ?: ""))}"
        holder.textView.isSelected = duration.id == selectedId
        holder.textView.setOnClickListener { onClick(duration) }
    }

    override fun getItemCount() = durations.size

    fun select(duration: LongLocationDuration) {
        selectedId = duration.id
        // Refreshing the whole list clears the old row's highlight as well as setting the new one.
        notifyDataSetChanged()
    }
}
