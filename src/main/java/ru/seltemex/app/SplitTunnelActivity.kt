/*
 * Edits one tunnel's split-tunnel settings: a mode and a set of package names. The start values
 * come from the Intent that the companion's intent() builds, and saveAndFinish returns the edited
 * values under the same extra keys. The UI listeners change the shared mode and selected fields.
 * reloadApps swaps in a new allApps from a coroutine, and updateCounter reads both selected and
 * allApps.
 */
package ru.seltemex.app

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.seltemex.app.databinding.ActivitySplitTunnelBinding

class SplitTunnelActivity : AppCompatActivity() {

    /**
     * Required. onCreate finishes at once if the extra is missing, and the name is sent back
     * unchanged in the result.
     */
    private lateinit var tunnelName: String

    private lateinit var binding: ActivitySplitTunnelBinding
    private lateinit var appAdapter: SplitAppAdapter

    private var mode: SplitMode = SplitMode.ALL
    /**
     * Package names chosen by the user. It can hold packages that are not in the current list,
     * such as system apps while they are hidden. Those stay selected and are returned.
     */
    private val selected = mutableSetOf<String>()
    private var allApps: List<SplitAppEntry> = emptyList()
    /**
     * The load in progress. Each reloadApps cancels the previous one.
     */
    private var loadJob: Job? = null

    /**
     * Always enabled, so Back saves rather than discards, the same as the navigation icon and the
     * Save item.
     */
    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() = saveAndFinish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySplitTunnelBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Читаем входные значения из Intent
        tunnelName = intent.getStringExtra(EXTRA_NAME) ?: run { finish(); return }
        // A missing extra falls back to ALL's name. An unknown name makes valueOf throw, and
        // getOrDefault turns that into ALL too.
        mode = runCatching {
            SplitMode.valueOf(intent.getStringExtra(EXTRA_MODE) ?: SplitMode.ALL.name)
        }.getOrDefault(SplitMode.ALL)
        // Duplicate names in the extra collapse because selected is a set.
        selected.addAll(intent.getStringArrayListExtra(EXTRA_APPS) ?: emptyList())

        onBackPressedDispatcher.addCallback(this, backCallback)

        // ── Toolbar ──────────────────────────────────────────
        binding.toolbar.title = tunnelName
        binding.toolbar.setNavigationOnClickListener { saveAndFinish() }
        // The Save item is added in code with id MENU_SAVE, not from a menu resource.
        binding.toolbar.menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, R.string.action_save)
            .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
        binding.toolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == MENU_SAVE) saveAndFinish()
            // Returns true for every item, so clicks on any other id are consumed as well.
            true
        }

        // ── Адаптер списка ───────────────────────────────────
        appAdapter = SplitAppAdapter(packageManager, lifecycleScope) { entry, checked ->
            if (checked) selected.add(entry.packageName) else selected.remove(entry.packageName)
            // The adapter reports each checkbox toggle, and the counter is redrawn right away.
            updateCounter()
        }
        binding.appList.layoutManager = LinearLayoutManager(this)
        binding.appList.adapter = appAdapter

        // ── Выбор режима ─────────────────────────────────────
        when (mode) {
            // This runs before the group listener is attached, so setting the start mode does not
            // fire it.
            SplitMode.ALL -> binding.modeAll.isChecked = true
            SplitMode.ONLY_SELECTED -> binding.modeOnlySelected.isChecked = true
            SplitMode.ALL_EXCEPT_SELECTED -> binding.modeAllExcept.isChecked = true
        }

        // The else branch covers modeAll and any other id, including -1 when nothing is checked.
        binding.modeGroup.setOnCheckedChangeListener { _, checkedId ->
            mode = when (checkedId) {
                R.id.modeOnlySelected -> SplitMode.ONLY_SELECTED
                R.id.modeAllExcept -> SplitMode.ALL_EXCEPT_SELECTED
                else -> SplitMode.ALL
            }
            updateListVisibility()
        }

        // ── Поиск ────────────────────────────────────────────
        binding.searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Filters the adapter on every edit. An empty or null text passes an empty query.
            override fun afterTextChanged(s: Editable?) = appAdapter.filter(s?.toString().orEmpty())
        })

        // ── Кнопки ───────────────────────────────────────────
        binding.selectAllButton.setOnClickListener { setSelectionForVisible(true) }
        // Both buttons act only on the rows the current filter shows.
        binding.clearAllButton.setOnClickListener { setSelectionForVisible(false) }

        // ── Переключатель "Показать системные" ───────────────
        binding.showSystemSwitch.setOnCheckedChangeListener { _, _ -> reloadApps() }

        // Draws the start state before the app list has loaded.
        updateListVisibility()
        updateCounter()
        reloadApps()
    }

    // ─────────────────────────────────────────────────────────
    //  UI helpers
    // ─────────────────────────────────────────────────────────

    private fun updateListVisibility() {
        // ALL needs no list. The list is hidden, but the selection is kept in case the user
        // switches back.
        val needsList = mode != SplitMode.ALL
        binding.listSection.visibility = if (needsList) View.VISIBLE else View.GONE
        binding.allModeHint.visibility = if (needsList) View.GONE else View.VISIBLE
    }

    // Count only selections present in allApps; until the list is loaded, count all of them.
    private fun updateCounter() {
        val allPkgs = allApps.mapTo(mutableSetOf()) { it.packageName }
        // For example, with selected {a, b, c} and a loaded list holding only a and b, the count
        // is 2. Before the load, with allApps empty, it shows 3.
        val count = if (allApps.isEmpty()) selected.size
        else selected.count { it in allPkgs }
        binding.selectedCounter.text = getString(R.string.split_selected_count, count)
    }

    private fun setSelectionForVisible(selectMode: Boolean) {
        // With the filter "ma", only matching packages are added or removed. Hidden selections
        // stay untouched.
        val visible = appAdapter.visiblePackages()
        // Converting to a set makes each membership check in removeAll a hash lookup.
        if (selectMode) selected.addAll(visible) else selected.removeAll(visible.toSet())
        appAdapter.refreshChecks(selected)
        updateCounter()
    }

    private fun reloadApps() {
        val includeSystem = binding.showSystemSwitch.isChecked
        // The spinner shows at once and stays until a load finishes. A cancelled load never hides
        // it, but its replacement does.
        binding.progress.visibility = View.VISIBLE
        loadJob?.cancel()
        loadJob = lifecycleScope.launch {
            // queryApps runs on the IO dispatcher because the PackageManager queries and label
            // loading can block; the result is applied back on the main thread. A new reload
            // cancels the one before it, so allApps always follows the switch's last position.
            allApps = withContext(Dispatchers.IO) { queryApps(includeSystem) }
            // The new list has its checks set from selected. The current search text is then
            // reapplied, because submit takes the full list.
            appAdapter.submit(allApps, selected)
            appAdapter.filter(binding.searchInput.text?.toString().orEmpty())
            binding.progress.visibility = View.GONE
            updateCounter()
        }
    }

    // ─────────────────────────────────────────────────────────
    //  Запрос установленных пакетов
    // ─────────────────────────────────────────────────────────

    private fun queryApps(includeSystem: Boolean): List<SplitAppEntry> {
        val pm = packageManager
        val selfPkg = packageName

        // With system apps shown, every installed package is listed. Otherwise, only packages with
        // a launcher activity are listed.
        val result = if (includeSystem) {
            // Показать все установленные пакеты
            @Suppress("DEPRECATION")
            pm.getInstalledPackages(0).mapNotNull { pi ->
                val appInfo = pi.applicationInfo ?: return@mapNotNull null
                // Packages without ApplicationInfo are skipped by mapNotNull.
                SplitAppEntry(
                    packageName = pi.packageName,
                    label = appInfo.loadLabel(pm).toString(),
                    isSystem = appInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0,
                )
            }
        } else {
            // Только приложения с лаунчер-иконками
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            // One package can have several launcher activities. distinctBy keeps the first entry
            // found for each package.
            @Suppress("DEPRECATION")
            pm.queryIntentActivities(intent, 0)
                .map { ri ->
                    SplitAppEntry(
                        packageName = ri.activityInfo.packageName,
                        label = ri.loadLabel(pm).toString(),
                        isSystem = ri.activityInfo.applicationInfo.flags and
                                ApplicationInfo.FLAG_SYSTEM != 0,
                    )
                }
                .distinctBy { it.packageName }
        }

        // The app's own package is removed. Since false sorts before true, non-system apps come
        // first, each group ordered by lowercase label.
        return result
            .filterNot { it.packageName == selfPkg }
            .sortedWith(compareBy({ it.isSystem }, { it.label.lowercase() }))
    }

    // ─────────────────────────────────────────────────────────
    //  Сохранение и возврат результата
    // ─────────────────────────────────────────────────────────

    private fun saveAndFinish() {
        // The selection is copied into an ArrayList, so later changes to selected do not touch the
        // result.
        setResult(
            RESULT_OK,
            Intent()
                .putExtra(EXTRA_NAME, tunnelName)
                .putExtra(EXTRA_MODE, mode.name)
                .putExtra(EXTRA_APPS, ArrayList(selected)),
        )
        // Every exit path (Back, navigation, Save) goes through here, so the result is always
        // RESULT_OK.
        finish()
    }

    // ─────────────────────────────────────────────────────────
    companion object {
        /**
         * These keys are used both for input and for the returned result.
         */
        const val EXTRA_NAME = "ru.seltemex.app.extra.TUNNEL_NAME"
        const val EXTRA_MODE = "ru.seltemex.app.extra.SPLIT_MODE"
        const val EXTRA_APPS = "ru.seltemex.app.extra.SPLIT_APPS"

        /**
         * Menu item id, checked in the toolbar's click listener.
         */
        private const val MENU_SAVE = 1

        /**
         * Builds the launch Intent from a tunnel's name, split mode and app list, copying the list
         * into an ArrayList.
         */
        fun intent(context: Context, tunnel: WgTunnel): Intent =
            Intent(context, SplitTunnelActivity::class.java)
                .putExtra(EXTRA_NAME, tunnel.name)
                .putExtra(EXTRA_MODE, tunnel.splitMode.name)
                .putExtra(EXTRA_APPS, ArrayList(tunnel.splitApps))
    }
}
