/*
 * Shows the category rows of the main screen and marks at most one of them connected, with a place
 * label. Every change to the connected row goes through mark, which compares rows by identity,
 * clears every other row, sets the label and redraws the whole list. updateItems, setConnected,
 * updateCountry and resetConnected only pick the row and label they pass to it. Taps go to the
 * listener with the tapped row.
 */
package adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import bean.VpnCity
import bean.VpnCountry
import category.CategoryItem
import com.itop.vpn.R
import manager.VpnConnector
import prefs.AppPreferences

@SuppressLint("NotifyDataSetChanged")
class CategoryAdapter(context: Context) : RecyclerView.Adapter<CategoryAdapter.Holder>() {
    private val inflater = LayoutInflater.from(context)
    private var items: List<CategoryItem> = emptyList()
    var listener: Listener? = null

    interface Listener {
        fun onCategorySelected(categoryItem: CategoryItem)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tvCategoryName)
        val recommend: TextView = view.findViewById(R.id.tvCategoryRecommend)
        val place: TextView = view.findViewById(R.id.tvCategoryPlace)
    }

    /** A non-null [info] marks the last used category's row connected. */
    fun updateItems(items: List<CategoryItem>, info: VpnConnector.ConnectInfo?) {
        this.items = items
        // With a connection, the row of the category last saved in preferences is marked. mark
        // already notifies, so only the other branch notifies here.
        if (info != null) setConnected(AppPreferences.getInstance().lastCategory(), info) else notifyDataSetChanged()
    }

    fun resetConnected() = mark(null, "")

    /** Marks the row of [type] connected, or the "all" row when no row has that type. */
    fun setConnected(type: Int, info: VpnConnector.ConnectInfo) =
        mark(items.find { it.type == type } ?: items.find { it.type == 1 }, "${info.server.region}, ${info.server.country}")

    /**
     * Relabels the row that is already connected, for example "Osaka, Japan", or shows just the
     * country when city is null. With no connected row, this clears all flags.
     */
    fun updateCountry(country: VpnCountry, city: VpnCity?) =
        mark(items.find { it.connected }, listOfNotNull(city?.name, country.name).joinToString(", "))

    private fun mark(item: CategoryItem?, place: String) {
        items.forEach { it.connected = it === item }
        item?.place = place
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(inflater.inflate(R.layout.item_category, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.name.text = item.name
        holder.recommend.visibility = if (item.recommend == 1) View.VISIBLE else View.GONE
        holder.place.visibility = if (item.connected) View.VISIBLE else View.GONE
        holder.place.text = item.place
        holder.itemView.setOnClickListener { listener?.onCategorySelected(item) }
    }
}
