/*
 * Builds the list from AppState.serverList by flattening countries to cities to servers, and keeps
 * only servers tagged with the requested category. The smart row always comes first, and
 * ServerAdapter ticks the server passed as selectVpnServer. The type goes back with the chosen
 * item, so the caller knows which category it belongs to.
 */
package alravio.free.vpn.proxy.main

import adapter.ServerAdapter
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import bean.VpnServer
import category.CategoryItem
import com.itop.vpn.R
import item.ServerVpnItem
import item.SmartVpnItem
import item.VpnItem
import state.AppState

/** Lists the smart server and the loaded servers of the "type" category; a tap returns result 101. */
class ChooseServerActivity : FragmentActivity(), ServerAdapter.Listener {
    /**
     * Category 1 when the intent carries no type.
     */
    private var type = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_server)
        type = intent.getIntExtra("type", 1)
        @Suppress("DEPRECATION")
        val selected = intent.getSerializableExtra("selectVpnServer") as? VpnServer
        // The category's name, or the generic servers title when no category has this type.
        findViewById<TextView>(R.id.tvServerTitle).text =
            CategoryItem.categories.find { it.type == type }?.name ?: getString(R.string.servers)
        val servers = AppState.serverList.flatMap { it.cities }.flatMap { it.servers }.filter { type in it.categories }
        findViewById<RecyclerView>(R.id.rvServers).apply {
            layoutManager = LinearLayoutManager(this@ChooseServerActivity)
            adapter = ServerAdapter(listOf<VpnItem>(SmartVpnItem()) + servers.map(::ServerVpnItem), this@ChooseServerActivity, selected)
        }
    }

    override fun onVpnItemSelected(vpnItem: VpnItem) {
        setResult(101, Intent().putExtra("vpnItem", vpnItem).putExtra("type", type))
        finish()
    }
}
