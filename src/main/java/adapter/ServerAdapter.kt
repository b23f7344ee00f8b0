/*
 * Binds the server list, where each row is one TextView. A row shows the smart-server label or the
 * server's country, region and load. The row equal to the selected server is bold and ticked, and
 * a tap hands the row's item to the listener.
 */
package adapter

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import bean.VpnServer
import com.itop.vpn.R
import item.ServerVpnItem
import item.VpnItem

/** Rows of the server list; the [selected] server's row is bold and checked. */
class ServerAdapter(
    private val items: List<VpnItem>,
    private val listener: Listener,
    private val selected: VpnServer?
) : RecyclerView.Adapter<ServerAdapter.Holder>() {
    interface Listener {
        fun onVpnItemSelected(vpnItem: VpnItem)
    }

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun getItemCount() = items.size

    /**
     * The item layout's root must be a TextView, or the cast throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_server, parent, false) as TextView)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        val server = (item as? ServerVpnItem)?.server
        // Non-server rows have no server, so the smart row is never ticked, even when nothing is
        // selected.
        val on = server != null && server == selected
        val label = server?.run { "$country · $region · $load%" } ?: holder.text.context.getString(R.string.smart_server)
        holder.text.text = if (on) "$label ✓" else label
        holder.text.setTypeface(null, if (on) Typeface.BOLD else Typeface.NORMAL)
        holder.text.setOnClickListener { listener.onVpnItemSelected(item) }
    }
}
