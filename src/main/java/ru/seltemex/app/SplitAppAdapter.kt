/*
 * Shows a filterable list of installed apps with a checkbox for each, used to pick packages.
 * submit replaces the full list and the checked set, and filter narrows the list by a lowercase
 * substring of the label or package name; both rebuild the visible list and then notify the
 * RecyclerView. Checks are kept by package name inside the adapter, so they survive filtering and
 * view reuse. Each toggle updates that set before calling onSelectionChanged. Icons load off the
 * main thread into a 200-entry cache, with a default placeholder shown meanwhile.
 */
package ru.seltemex.app

import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.util.LruCache
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.seltemex.app.databinding.ItemSplitAppBinding

class SplitAppAdapter(
    private val pm: PackageManager,
    private val scope: CoroutineScope,
    private val onSelectionChanged: (SplitAppEntry, Boolean) -> Unit,
) : RecyclerView.Adapter<SplitAppAdapter.Holder>() {
    private var all: List<SplitAppEntry> = emptyList()
    private val visible = mutableListOf<SplitAppEntry>()
    /**
     * Package names currently checked, including ones hidden by the filter.
     */
    private val checked = mutableSetOf<String>()
    /**
     * Kept trimmed and lowercased, so matching ignores case; an empty value means no filter.
     */
    private var query: String = ""

    private val iconCache = LruCache<String, Drawable>(200)
    /**
     * Ленивая дефолтная иконка-плейсхолдер: создаётся только при первом bind,
     * для которого в кэше ещё нет реальной иконки.
     */
    private val defaultIcon: Drawable by lazy { pm.getDefaultActivityIcon() }

    /** Set initial list. */
    fun submit(apps: List<SplitAppEntry>, selected: Set<String>) {
        all = apps
        // Набор отмеченных полностью заменяется содержимым `selected`.
        checked.clear()
        checked.addAll(selected)
        applyFilter()
    }

    fun filter(newQuery: String) {
        // For example, "  Tel " becomes "tel", which matches the label "Telegram".
        query = newQuery.trim().lowercase()
        applyFilter()
    }

    /**
     * Replaces the checks without touching the list or the filter, then rebinds every row.
     */
    fun refreshChecks(selected: Set<String>) {
        checked.clear()
        checked.addAll(selected)
        notifyDataSetChanged()
    }

    /**
     * Follows the current filter, so only the packages now shown are returned.
     */
    fun visiblePackages(): List<String> = visible.map { it.packageName }

    private fun applyFilter() {
        visible.clear()
        if (query.isEmpty()) {
            visible.addAll(all)
        } else {
            visible.addAll(all.filter {
                it.label.lowercase().contains(query) || it.packageName.lowercase().contains(query)
            })
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val binding = ItemSplitAppBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return Holder(binding)
    }

    override fun getItemCount(): Int = visible.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(visible[position])
    }

    inner class Holder(private val binding: ItemSplitAppBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(entry: SplitAppEntry) {
            binding.appName.text = entry.label
            binding.appPackage.text = entry.packageName

            // tag для защиты от stale icon при переиспользовании холдера.
            binding.appIcon.tag = entry.packageName
            val cached = iconCache.get(entry.packageName)
            if (cached != null) {
                binding.appIcon.setImageDrawable(cached)
            } else {
                // Плейсхолдер дефолтной — но грузим реальную иконку в фоне через IO,
                // чтобы pm.getApplicationIcon не блокировал UI.
                binding.appIcon.setImageDrawable(defaultIcon)
                // The tag check after loading skips setting the icon if this holder has since been
                // rebound to another package.
                scope.launch {
                    val icon = withContext(Dispatchers.IO) {
                        try {
                            // Any failure, such as a package that is not installed, gives null, so
                            // the placeholder stays and nothing is cached.
                            pm.getApplicationIcon(entry.packageName)
                        } catch (t: Throwable) { null }
                    }
                    if (icon != null) {
                        iconCache.put(entry.packageName, icon)
                        if (binding.appIcon.tag == entry.packageName) binding.appIcon.setImageDrawable(icon)
                    }
                }
            }

            // The listener is detached first, or restoring the state of a reused row would fire
            // the old entry's listener and report a false change.
            binding.appCheck.setOnCheckedChangeListener(null)
            binding.appCheck.isChecked = checked.contains(entry.packageName)
            binding.appCheck.setOnCheckedChangeListener { _: CompoundButton, isChecked: Boolean ->
                val pkg = entry.packageName
                if (isChecked) checked.add(pkg) else checked.remove(pkg)
                onSelectionChanged(entry, isChecked)
            }
            // A row click toggles the checkbox, so it goes through the same listener as a direct
            // tap.
            binding.root.setOnClickListener {
                binding.appCheck.isChecked = !binding.appCheck.isChecked
            }
        }
    }
}
