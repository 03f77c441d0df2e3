/*
 * Shows tunnels as RecyclerView rows with name, endpoint, bundled badge, status text, a toggle
 * switch and a split-tunnel summary. Every user action goes to the constructor callbacks, and the
 * adapter never changes a tunnel itself. The caller either replaces the rows with submitList or
 * calls refresh after changing tunnels in place; both redraw every row.
 */
package ru.seltemex.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import com.wireguard.android.backend.Tunnel
import ru.seltemex.app.databinding.ItemTunnelBinding

class TunnelAdapter(
    private val onToggle: (WgTunnel, Boolean) -> Unit,
    private val onDetails: (WgTunnel) -> Unit,
    private val onRename: (WgTunnel) -> Unit,
    private val onDelete: (WgTunnel) -> Unit,
    private val onSplit: (WgTunnel) -> Unit,
) : RecyclerView.Adapter<TunnelAdapter.Holder>() {

    /**
     * Item ids for the popup menu built in bind; its click listener dispatches on these values.
     */
    companion object {
        private const val MENU_DETAILS = 1
        private const val MENU_RENAME = 2
        private const val MENU_DELETE = 3
    }

    /**
     * Holds its own list, so later changes to the caller's list don't reach the rows until
     * submitList runs again.
     */
    private val items = mutableListOf<WgTunnel>()

    fun submitList(list: List<WgTunnel>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Rebinds all rows without replacing items, for WgTunnel objects whose state changed in place.
     */
    fun refresh() {
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val binding = ItemTunnelBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return Holder(binding)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(items[position])
    }

    inner class Holder(private val binding: ItemTunnelBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(tunnel: WgTunnel) {
            val ctx = binding.root.context
            binding.tunnelName.text = DemoTunnel.displayName(tunnel.name)
            binding.tunnelEndpoint.text = tunnel.endpointHint
            binding.bundledBadge.visibility =
                if (tunnel.bundled) View.VISIBLE else View.GONE

            // A non-null transitionTarget means a change is in progress; target UP reads as
            // connecting, any other target as disconnecting.
            val pending = tunnel.transitionTarget
            val isTransitioning = pending != null
            val shownConnected = tunnel.visualState == Tunnel.State.UP

            binding.tunnelStatus.text = when {
                isTransitioning && pending == Tunnel.State.UP -> ctx.getString(R.string.status_connecting)
                isTransitioning -> ctx.getString(R.string.status_disconnecting)
                shownConnected -> ctx.getString(R.string.status_connected)
                else -> ctx.getString(R.string.status_disconnected)
            }

            // The listener is cleared before isChecked is set, so binding a recycled holder
            // doesn't fire onToggle.
            binding.tunnelSwitch.setOnCheckedChangeListener(null)
            binding.tunnelSwitch.isChecked = shownConnected
            binding.tunnelSwitch.isEnabled = !isTransitioning
            // While transitioning, the switch stays disabled and has no listener, so no second
            // toggle is sent.
            if (!isTransitioning) {
                binding.tunnelSwitch.setOnCheckedChangeListener { _, isChecked ->
                    onToggle(tunnel, isChecked)
                }
            }

            binding.root.setOnClickListener { onDetails(tunnel) }
            // The two selective modes format the count of chosen apps, e.g. three packages passes
            // 3.
            binding.tunnelSplitValue.text = when (tunnel.splitMode) {
                SplitMode.ALL -> ctx.getString(R.string.split_summary_all)
                SplitMode.ONLY_SELECTED -> ctx.getString(R.string.split_summary_selected, tunnel.splitApps.size)
                SplitMode.ALL_EXCEPT_SELECTED -> ctx.getString(R.string.split_summary_except, tunnel.splitApps.size)
            }
            binding.tunnelSplitRow.setOnClickListener { onSplit(tunnel) }
            binding.tunnelMenu.setOnClickListener { v ->
                val popup = PopupMenu(ctx, v)
                popup.menu.add(0, MENU_DETAILS, 0, R.string.menu_details)
                popup.menu.add(0, MENU_RENAME, 1, R.string.menu_rename)
                popup.menu.add(0, MENU_DELETE, 2, R.string.menu_delete)
                popup.setOnMenuItemClickListener { item ->
                    when (item.itemId) {
                        MENU_DETAILS -> onDetails(tunnel)
                        MENU_RENAME -> onRename(tunnel)
                        MENU_DELETE -> onDelete(tunnel)
                    }
                    // Returning true marks every click as handled, including unknown ids.
                    true
                }
                popup.show()
            }
        }
    }
}
