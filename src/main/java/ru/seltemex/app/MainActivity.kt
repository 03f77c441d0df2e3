/*
 * Lists WireGuard tunnels and lets the user import, rename, delete, inspect, split and toggle
 * them, while keeping each row in line with what the GoBackend actually runs. A toggle goes from
 * requestToggle, sometimes through the system VPN consent dialog, into applyState. applyState
 * marks an optimistic transitionTarget on the shared tunnel instance and hands the command to
 * ApplyStateAction. syncStates and waitForBackendState clear that target once the backend's
 * running-name set agrees or a timeout passes. While resumed, one coroutine polls the backend
 * every two seconds and another charges demo trial time every second; onPause cancels both. Every
 * list edit is saved through TunnelStore.save before refreshList redraws.
 */
package ru.seltemex.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.OpenableColumns
import android.text.format.DateFormat
import android.view.View
import android.widget.PopupMenu
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.wireguard.android.backend.BackendException
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Statistics
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.BadConfigException
import com.wireguard.config.Config
import java.io.BufferedReader
import java.io.StringReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.seltemex.app.databinding.ActivityMainBinding
import ru.seltemex.app.databinding.DialogContactBinding
import ru.seltemex.app.databinding.DialogDetailsBinding
import ru.seltemex.app.databinding.DialogImportTextBinding
import ru.seltemex.app.databinding.DialogTextInputBinding

class MainActivity : AppCompatActivity() {

    private companion object {
        private const val NOTIFICATION_CHANNEL_ID = "vpn_status"
        private const val NOTIFICATION_ID = 1
        private const val CONTACT_SUPPORT_EMAIL = "support@vpn-vendor.example"
        private const val CONTACT_ORDER_EMAIL = "order@vpn-vendor.example"
        private const val CONTACT_SUPPORT_SUBJECT = "Sample VPN Android — проблема"
        private const val CONTACT_ORDER_SUBJECT = "Sample VPN Android — заказ туннеля"
        private const val CONTACT_SITE_URL = "https://vpn-vendor.example/"
        /**
         * Menu item ids that showImportMenu adds and then matches again in its own click listener.
         */
        private const val IMPORT_FILE = 1
        private const val IMPORT_TEXT = 2
        /** Период фонового опроса бэкенда. */
        private const val STATE_SYNC_INTERVAL_MS = 2_000L
        /** Максимум ожидания подтверждения бэкенда после включения/выключения. */
        private const val STATE_CONFIRM_TIMEOUT_MS = 6_000L
        /**
         * Poll step inside waitForBackendState; with the 6 s confirm timeout this allows roughly
         * 6000 / 250 = 24 backend reads per command, fewer when each read is slow.
         */
        private const val STATE_CONFIRM_POLL_MS = 250L
        /**
         * Period of the tickTrial loop started in onResume.
         */
        private const val TRIAL_TICK_MS = 1_000L
        /**
         * Если бэкенд за этот срок не подтвердил переход, строка перестаёт ждать и принимает
         * фактическое состояние бэкенда.
         */
        private const val TRANSITION_TIMEOUT_MS = 8_000L
    }

    private lateinit var binding: ActivityMainBinding
    internal lateinit var backend: GoBackend
    internal lateinit var store: TunnelStore
    private lateinit var trial: TrialStore
    internal lateinit var adapter: TunnelAdapter
    /**
     * Working list in display order; after onCreate and importConfig each entry is the instance
     * returned by TunnelRegistry, and renameTunnel and deleteTunnel find entries by identity.
     */
    internal val tunnels = mutableListOf<WgTunnel>()
    /**
     * Tunnel waiting on the system VPN consent dialog; set only in requestToggle, and read and
     * cleared in the vpnPermissionLauncher callback.
     */
    private var pendingTunnel: WgTunnel? = null
    /**
     * Kept so onPause can cancel the polling loop; a fresh job is launched on every onResume.
     */
    private var stateSyncJob: Job? = null
    private var trialJob: Job? = null

    /** Запрос системного разрешения на VPN (диалог «Разрешить подключение VPN?»). */
    private val vpnPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val tunnel = pendingTunnel
            // Cleared before branching, so a later consent result cannot act on a tunnel from an
            // earlier request.
            pendingTunnel = null
            // requestToggle already began an UP transition, so applyState sees the same target in
            // flight, resends the command and restarts the transition clock.
            if (result.resultCode == RESULT_OK && tunnel != null) {
                applyState(tunnel, Tunnel.State.UP)
            } else {
                // Застрявший оптимистичный UP убираем, перерисовав строку как UI-фактическую.
                tunnel?.transitionTarget = null
                adapter.refresh()
                Snackbar.make(binding.root, R.string.error_vpn_permission_denied, Snackbar.LENGTH_LONG).show()
                // After the optimistic row is dropped, the backend's running set decides what the
                // row shows.
                syncStates()
            }
        }

    /**
     * OpenDocument hands back null when the user leaves the picker, and then nothing happens.
     */
    private val filePickerLauncher =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            uri?.let { importFromUri(it) }
        }

    /**
     * A cancelled split screen, or one that returns no data, leaves the tunnel's split settings as
     * they were.
     */
    private val splitTunnelLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != RESULT_OK) return@registerForActivityResult
            val data = result.data ?: return@registerForActivityResult
            applySplitResult(data)
        }

    /** Запрос разрешения на уведомления (API 33+). Результат не важен — без него приложение работает, уведомление просто не покажется. */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The androidx splash screen has to be installed before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        backend = BackendHolder.get(this)
        store = TunnelStore(this)
        trial = TrialStore(this)

        // Загружаем сохранённые туннели.
        tunnels += store.load()
        // Подмешиваем поставляемые с приложением туннели (например демо).
        BundledTunnels.import(this, store, tunnels)
        // Интернируем инстансы через общий реестр, чтобы состояние и переходы
        // жили в единственном экземпляре.
        for (i in tunnels.indices) tunnels[i] = TunnelRegistry.intern(tunnels[i])

        // Row callbacks come back here; onSplit opens SplitTunnelActivity, whose answer arrives in
        // splitTunnelLauncher and then applySplitResult.
        adapter = TunnelAdapter(
            onToggle = { tunnel, wantUp -> requestToggle(tunnel, wantUp) },
            onDetails = { showDetailsDialog(it) },
            onRename = { showRenameDialog(it) },
            onDelete = { showDeleteDialog(it) },
            onSplit = { splitTunnelLauncher.launch(SplitTunnelActivity.intent(this, it)) },
        )
        binding.tunnelList.layoutManager = LinearLayoutManager(this)
        binding.tunnelList.adapter = adapter

        binding.importFab.setOnClickListener { anchor -> showImportMenu(anchor) }
        binding.adLine.setOnClickListener {
            showContactDialog(CONTACT_ORDER_EMAIL, CONTACT_ORDER_SUBJECT, R.string.contact_order_title)
        }
        binding.siteLine.setOnClickListener { openSite() }
        binding.supportButton.setOnClickListener {
            showContactDialog(CONTACT_SUPPORT_EMAIL, CONTACT_SUPPORT_SUBJECT, R.string.contact_support_title)
        }
        binding.newTrialButton.setOnClickListener { requestNewTrial() }

        // First draw runs before onResume's first syncStates, so rows show the stored tunnels'
        // state until the backend answers.
        refreshList()
        updateTrialUi()
    }

    /**
     * Пока окно на экране — периодически опрашиваем бэкенд WireGuard и ведём учёт демо-триала.
     */
    override fun onResume() {
        super.onResume()
        // Immediate read, so the first backend state does not wait for the two-second delay.
        syncStates()
        // Runs on lifecycleScope until onPause cancels it; each pass launches its own syncStates
        // coroutine.
        stateSyncJob = lifecycleScope.launch {
            while (true) {
                delay(STATE_SYNC_INTERVAL_MS)
                syncStates()
            }
        }
        // Ticks before delaying, so trial time is charged and the card redrawn as soon as the
        // window resumes.
        trialJob = lifecycleScope.launch {
            while (true) {
                tickTrial()
                delay(TRIAL_TICK_MS)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Both loops are cancelled first, so the final tickTrial below is not run alongside a
        // looped one.
        stateSyncJob?.cancel()
        stateSyncJob = null
        trialJob?.cancel()
        trialJob = null
        // Один последний тик: копим ровно до момента ухода, а не до ближайшей границы тика.
        tickTrial()
    }

    /** Демо-туннель из списка, либо null, если его нет. */
    private fun demoTunnel(): WgTunnel? = tunnels.firstOrNull { DemoTunnel.isDemo(it.name) }

    /** Списывает время триала, пока демо поднято, и опускает демо, когда время вышло. */
    private fun tickTrial() {
        val demo = demoTunnel()
        val demoState = demo?.state ?: Tunnel.State.DOWN
        // accountUp is told whether the demo is up now, and its returned remaining seconds drive
        // the cut-off below.
        val remaining = trial.accountUp(demoState == Tunnel.State.UP)
        updateTrialUi()
        // Время вышло, пока демо поднято — опускаем его и сообщаем пользователю.
        if (demoState == Tunnel.State.UP && remaining <= 0 && demo != null && demo.transitionTarget == null) {
            applyState(demo, Tunnel.State.DOWN)
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.trial_ended_title)
                .setMessage(R.string.trial_ended_message)
                .setPositiveButton(R.string.action_close, null)
                .show()
        }
    }

    /** Карточка демо: «осталось» всегда, кнопка сброса — только на исчерпанном демо. */
    private fun updateTrialUi() {
        // The card is hidden entirely when no demo tunnel is in the list.
        val demoExists = demoTunnel() != null
        val remaining = trial.remainingSeconds()
        binding.trialLine.visibility = if (demoExists) View.VISIBLE else View.GONE
        // Reset button only appears once the trial is used up, e.g. remaining 0 or below.
        binding.newTrialButton.visibility = if (demoExists && remaining <= 0) View.VISIBLE else View.GONE
        if (demoExists) {
            // Remaining seconds are split into minutes and seconds, e.g. 125 gives 2 and 5.
            binding.trialLine.text =
                getString(R.string.trial_remaining, remaining / 60, remaining % 60)
        }
    }

    /** Показывает дату сброса, если новый триал ещё недоступен, иначе выдаёт новый триал. */
    private fun requestNewTrial() {
        // resetAt is compared against wall-clock epoch millis; a reset time still in the future
        // only shows the date.
        val now = System.currentTimeMillis()
        val resetAt = trial.resetAt()
        if (resetAt > now) {
            // The date comes out as day.month.year, in the device locale.
            val date = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(resetAt))
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.trial_reset_wait_title)
                .setMessage(getString(R.string.trial_reset_wait_message, date))
                .setPositiveButton(R.string.action_close, null)
                .show()
        } else {
            // grantNewTrial receives the same now that was compared against resetAt.
            trial.grantNewTrial(now)
            updateTrialUi()
            toast(R.string.trial_reset_done)
        }
    }

    private fun openSite() {
        try {
            // ACTION_VIEW lets any installed browser-like app handle the site link.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(CONTACT_SITE_URL)))
        } catch (_: Exception) {
            // Нет подходящего приложения — ссылка просто не сработает, не роняя экран.
        }
    }

    /**
     * Диалог связи: показывает адрес для копирования, кнопки письма и сайта.
     */
    private fun showContactDialog(email: String, subject: String, titleRes: Int) {
        val dialogBinding = DialogContactBinding.inflate(layoutInflater)
        dialogBinding.contactEmail.text = email
        // Built with create() rather than show(), so the close button below can dismiss this exact
        // dialog.
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(titleRes)
            .setView(dialogBinding.root)
            .create()
        dialogBinding.copyButton.setOnClickListener {
            // Clipboard service may be absent; then nothing is copied, though the toast is still
            // shown.
            getSystemService(ClipboardManager::class.java)
                ?.setPrimaryClip(ClipData.newPlainText("email", email))
            toast(R.string.contact_copied)
        }
        dialogBinding.mailButton.setOnClickListener {
            try {
                // The subject is percent-encoded with Uri.encode, so spaces and Cyrillic letters
                // survive inside the mailto query, e.g. a space becomes %20.
                startActivity(
                    Intent(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:$email?subject=${Uri.encode(subject)}")),
                )
            } catch (_: Exception) {
                // Нет почтового клиента — адрес можно скопировать. Не роняем экран.
            }
        }
        dialogBinding.siteButton.setOnClickListener { openSite() }
        dialogBinding.closeButton.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * Called after any list edit; also redraws the trial card, since an added, renamed or deleted
     * demo changes whether the card shows.
     */
    internal fun refreshList() {
        // Копируем список, чтобы ListAdapter по свежему снимку распознал изменение.
        adapter.submitList(tunnels.toList())
        binding.emptyView.visibility = if (tunnels.isEmpty()) View.VISIBLE else View.GONE
        updateTrialUi()
    }

    /**
     * Ждёт, пока бэкенд подтвердит целевое состояние (либо выйдет срок), затем снимает переход,
     * чтобы строка сошлась с тем, что рапортует бэкенд.
     */
    internal suspend fun waitForBackendState(tunnel: WgTunnel, target: Tunnel.State) {
        // Suspends in the caller's coroutine and returns only after the deadline or a matching
        // backend read.
        val desiredUp = target == Tunnel.State.UP
        // elapsedRealtime is monotonic, so wall-clock changes cannot shorten or stretch the
        // six-second wait.
        val deadline = SystemClock.elapsedRealtime() + STATE_CONFIRM_TIMEOUT_MS
        while (SystemClock.elapsedRealtime() < deadline) {
            // Backend read runs on the IO dispatcher; a thrown error becomes null, counts as
            // unconfirmed and the loop keeps polling.
            val running = withContext(Dispatchers.IO) {
                try { backend.runningTunnelNames } catch (_: Exception) { null }
            }
            // Confirmation compares membership with the goal, e.g. target DOWN and name absent
            // gives false == false, which ends the loop.
            if (running != null && (tunnel.name in running) == desiredUp) break // подтверждено бэкендом
            delay(STATE_CONFIRM_POLL_MS)
        }
        // Подтверждено или вышел срок: убираем переход, чтобы строка сошлась с фактом.
        tunnel.transitionTarget = null
        // The row is redrawn now that the transition is cleared.
        adapter.refresh()
        syncStates() // и чтобы снимок исправился по тому, что в итоге рапортовал бэкенд
    }

    /**
     * Переводит туннель в целевое состояние: ставит оптимистичный переход, отдаёт команду бэкенду
     * и ждёт его подтверждения.
     */
    private fun applyState(tunnel: WgTunnel, target: Tunnel.State) {
        val inFlight = tunnel.transitionTarget
        // A transition already heading to the other state wins, and this call is dropped. When it
        // heads to the same state, as after the VPN permission dialog, the command is still sent
        // and the transition's clock starts again, so time spent in the dialog doesn't count as stuck.
        if (inFlight != null && inFlight != target) return
        // With nothing in flight and the tunnel already at the target, no command is sent at all.
        if (inFlight == null) {
            if (tunnel.state == target) {
                syncStates() // уже в желаемом состоянии
                return
            }
            // Starts the transition whose start time syncStates later measures against
            // TRANSITION_TIMEOUT_MS.
            tunnel.beginTransition(target)
            adapter.refresh() // оптимистичный визуал сразу, до ответа бэкенда
        } else tunnel.beginTransition(target)

        // The command runs on lifecycleScope, so it is cancelled if the activity is destroyed
        // mid-way.
        lifecycleScope.launch { ApplyStateAction(tunnel, this@MainActivity, target).run() }
    }

    /**
     * Фоновый опрос: читает реальное состояние бэкенда WireGuard и сводит с ним строки списка —
     * и при запуске приложения, и после нажатия, и если соединение изменилось в обход приложения.
     */
    internal fun syncStates() {
        lifecycleScope.launch {
            // A failed or thrown read skips the whole pass: rows and the notification stay as they
            // were.
            val running = withContext(Dispatchers.IO) {
                try { backend.runningTunnelNames } catch (_: Exception) { null }
            } ?: return@launch
            var changed = false
            for (tunnel in tunnels) {
                val actuallyUp = tunnel.name in running
                val target = tunnel.transitionTarget
                // Rows with a transition in flight are left alone until the backend agrees or the
                // transition is stuck.
                if (target != null) {
                    // Переход в полёте: снимаем его, когда бэкенд дошёл до цели или вышел срок ожидания.
                    val confirmed = actuallyUp == (target == Tunnel.State.UP)
                    // Stuck is measured from transitionStartedAt, e.g. started at 10 000 ms
                    // elapsed, it counts as stuck after 18 000 ms.
                    val stuck = SystemClock.elapsedRealtime() - tunnel.transitionStartedAt > TRANSITION_TIMEOUT_MS
                    if (!confirmed && !stuck) continue
                    // changed is set even when state itself stays the same, because the row drawn
                    // for the cleared transition must be redrawn.
                    tunnel.transitionTarget = null
                    val newState = if (actuallyUp) Tunnel.State.UP else Tunnel.State.DOWN
                    if (tunnel.state != newState) {
                        tunnel.onStateChange(newState)
                    }
                    changed = true
                    continue
                }
                // Without a transition the backend is authoritative, which also picks up tunnels
                // brought up or down outside this screen.
                val newState = if (actuallyUp) Tunnel.State.UP else Tunnel.State.DOWN
                if (tunnel.state != newState) {
                    tunnel.onStateChange(newState)
                    changed = true
                }
            }
            if (changed) adapter.refresh()
            // The notification is updated on every successful read, whether or not any row
            // changed.
            updateStatusNotification()
        }
    }

    /** Единая точка запроса переключения из строки списка. */
    private fun requestToggle(tunnel: WgTunnel, wantUp: Boolean) {
        if (tunnel.transitionTarget != null) return // backend already working on this tunnel
        // Turning off needs no trial check and no VPN consent.
        if (!wantUp) {
            applyState(tunnel, Tunnel.State.DOWN)
            return
        }
        // Демо с исчерпанным триалом не поднимаем: возвращаем переключатель и показываем сообщение.
        if (DemoTunnel.isDemo(tunnel.name) && trial.remainingSeconds() <= 0) {
            adapter.refresh()
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.trial_exhausted_title)
                .setMessage(R.string.trial_exhausted_message)
                .setPositiveButton(R.string.action_close, null)
                .show()
            return
        }
        // The notification permission request is not awaited; the toggle continues whatever the
        // user answers.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // VpnService.prepare returns null once the user has already granted VPN consent, and
        // otherwise an intent for the consent dialog.
        val prepared = VpnService.prepare(this)
        if (prepared != null) {
            // VPN ещё не разрешён: строка показывает оптимистичный «включено», пока
            // ждём решения пользователя в диалоге.
            tunnel.beginTransition(Tunnel.State.UP)
            adapter.refresh()
            // Set before launch, so the result callback can find the tunnel.
            pendingTunnel = tunnel
            vpnPermissionLauncher.launch(prepared)
        } else {
            // Consent already granted: the transition and command start straight away.
            applyState(tunnel, Tunnel.State.UP)
        }
    }

    private fun applySplitResult(data: Intent) {
        // A missing name or a tunnel no longer in the list, e.g. deleted meanwhile, drops the
        // result.
        val name = data.getStringExtra(SplitTunnelActivity.EXTRA_NAME) ?: return
        val tunnel = tunnels.find { it.name == name } ?: return
        // A missing mode falls back to ALL; an unknown string makes valueOf throw, which also
        // yields ALL.
        val mode = try {
            SplitMode.valueOf(data.getStringExtra(SplitTunnelActivity.EXTRA_MODE) ?: SplitMode.ALL.name)
        } catch (_: Throwable) { SplitMode.ALL }
        // Converted to a set so the comparison below ignores order and duplicates.
        val apps = data.getStringArrayListExtra(SplitTunnelActivity.EXTRA_APPS)?.toSet() ?: emptySet()
        // Nothing is saved or redrawn when mode and apps are unchanged.
        if (tunnel.splitMode == mode && tunnel.splitApps == apps) return
        tunnel.splitMode = mode
        tunnel.splitApps = apps
        store.save(tunnels)
        refreshList()
        // A tunnel that is already up keeps its old split, so the user is told it applies on the
        // next connect.
        if (tunnel.state == Tunnel.State.UP) {
            Snackbar.make(
                binding.root,
                getString(R.string.split_applied_next_connect, tunnel.name),
                Snackbar.LENGTH_LONG
            ).show()
        }
    }

    private fun showImportMenu(anchor: View) {
        val popup = PopupMenu(this, anchor)
        popup.menu.add(0, IMPORT_FILE, 0, R.string.import_from_file)
        popup.menu.add(0, IMPORT_TEXT, 1, R.string.import_from_text)
        popup.setOnMenuItemClickListener {
            when (it.itemId) {
                // Any MIME type is accepted; the content is validated only later by Config.parse.
                IMPORT_FILE -> filePickerLauncher.launch(arrayOf("*/*"))
                IMPORT_TEXT -> showImportDialog("", "")
            }
            true
        }
        popup.show()
    }

    private fun importFromUri(uri: Uri) {
        try {
            // A null stream gives null text, which is reported like an empty file.
            val text = contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
            if (text.isNullOrBlank()) { toast(R.string.error_empty_file); return }
            // Suggested name comes from the file's display name, or "tunnel" when the provider
            // gives none.
            val suggested = sanitizeName(queryDisplayName(uri) ?: "tunnel")
            showImportDialog(suggested, text)
        } catch (_: Exception) {
            toast(R.string.error_read_file)
        }
    }

    /**
     * Any query failure or missing DISPLAY_NAME column yields null instead of an error.
     */
    private fun queryDisplayName(uri: Uri): String? = try {
        contentResolver.query(uri, null, null, null, null)?.use { c ->
            val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (idx >= 0 && c.moveToFirst()) c.getString(idx) else null
        }
    } catch (_: Exception) { null }

    private fun showImportDialog(prefillName: String, prefillText: String) {
        val dv = DialogImportTextBinding.inflate(layoutInflater)
        dv.importName.setText(prefillName)
        dv.importConfig.setText(prefillText)
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.import_title)
            .setView(dv.root)
            .setPositiveButton(R.string.action_import) { _, _ ->
                importConfig(dv.importName.text.toString().trim(), dv.importConfig.text.toString())
            }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    private fun importConfig(name: String, text: String) {
        // Checks run cheapest first: blank text, invalid name, duplicate name, then parsing.
        if (text.isBlank()) { toast(R.string.error_empty_config); return }
        // Проверяем имя заранее, чтобы показать понятный тост.
        if (Tunnel.isNameInvalid(name)) { toast(R.string.error_invalid_name); return }
        if (tunnels.any { it.name == name }) { toast(R.string.error_name_exists); return }

        try {
            // Config.parse throws BadConfigException for config errors, which get a detailed
            // dialog; any other failure gets the generic toast.
            val config = Config.parse(BufferedReader(StringReader(text)))
            // The raw text is kept beside the parsed config; buildDetailsText prints it, masked or
            // not.
            val added = WgTunnel(name, config, text)
            // Interned before adding, so the list holds the same instance as the shared registry.
            tunnels.add(TunnelRegistry.intern(added))
            store.save(tunnels)
            refreshList()
            Snackbar.make(binding.root, getString(R.string.imported_ok, name), Snackbar.LENGTH_LONG).show()
        } catch (e: BadConfigException) {
            showConfigError(e)
        } catch (_: Exception) {
            toast(R.string.error_config_generic)
        }
    }

    // ---------- details ----------

    private fun showDetailsDialog(tunnel: WgTunnel) {
        val dv = DialogDetailsBinding.inflate(layoutInflater)
        // Flipping the show-private switch re-renders the whole text, masking or unmasking keys.
        dv.showPrivate.setOnCheckedChangeListener { _, _ -> renderDetails(dv, tunnel) }
        dv.refreshStats.setOnClickListener { renderDetails(dv, tunnel) }
        MaterialAlertDialogBuilder(this)
            .setTitle(DemoTunnel.displayName(tunnel.name))
            .setView(dv.root)
            .setPositiveButton(R.string.action_close, null)
            .show()
        // First render runs after show, into the already-attached view.
        renderDetails(dv, tunnel)
    }

    private fun renderDetails(dv: DialogDetailsBinding, tunnel: WgTunnel) {
        // Each render launches its own DetailsRenderer coroutine on lifecycleScope, tied to this
        // activity.
        lifecycleScope.launch { DetailsRenderer(dv, this@MainActivity, tunnel).run() }
    }

    internal fun buildDetailsText(tunnel: WgTunnel, showPrivate: Boolean, statsText: String): String {
        val sb = StringBuilder()
        // Uses state, the last backend-synced value, not any optimistic transition.
        val connected = tunnel.state == Tunnel.State.UP
        sb.appendLine(getString(if (connected) R.string.status_connected else R.string.status_disconnected))
        sb.appendLine()

        val iface = tunnel.config.`interface`
        sb.appendLine("[Interface]")
        sb.appendLine(getString(R.string.details_addresses, iface.addresses.joinToString(", ")))
        if (iface.dnsServers.isNotEmpty()) {
            // An address without a hostAddress is shown as a dash.
            sb.appendLine(getString(R.string.details_dns, iface.dnsServers.joinToString(", ") { it.hostAddress ?: "—" }))
        }
        iface.listenPort.ifPresent { sb.appendLine(getString(R.string.details_port, it)) }
        iface.mtu.ifPresent { sb.appendLine(getString(R.string.details_mtu, it)) }
        sb.appendLine()

        tunnel.config.peers.forEachIndexed { i, peer ->
            sb.appendLine("[Peer] ${i + 1}")
            sb.appendLine(getString(R.string.details_public_key, peer.publicKey.toBase64()))
            sb.appendLine(getString(R.string.details_endpoint, peer.endpoint.map { it.toString() }.orElse("—")))
            sb.appendLine(getString(R.string.details_allowed_ips, peer.allowedIps.joinToString(", ")))
            peer.persistentKeepalive.ifPresent { sb.appendLine(getString(R.string.details_keepalive, it)) }
            sb.appendLine()
        }

        // An empty statsText leaves the statistics block out entirely.
        if (statsText.isNotEmpty()) {
            sb.appendLine(statsText)
            sb.appendLine()
        }

        sb.appendLine(getString(R.string.details_config_header))
        val raw = tunnel.rawConfig
        // Unless showPrivate is set, the raw config passes through maskSecrets first.
        sb.appendLine(if (showPrivate) raw else maskSecrets(raw))
        return sb.toString()
    }

    internal fun formatStatistics(stats: Statistics): String {
        val sb = StringBuilder()
        sb.appendLine(getString(R.string.stats_header))
        // The newest handshake over all peers wins; with no peers, or none reported, it stays 0
        // and prints as never.
        var latestHandshake = 0L
        for (peer in stats.peers()) {
            val pStats = stats.peer(peer)
            if (pStats != null && pStats.latestHandshakeEpochMillis() > latestHandshake) {
                latestHandshake = pStats.latestHandshakeEpochMillis()
            }
        }
        sb.appendLine(getString(R.string.stats_handshake, formatHandshake(latestHandshake)))
        sb.appendLine(
            getString(
                R.string.stats_traffic,
                formatBytes(stats.totalRx()),
                formatBytes(stats.totalTx())
            )
        )
        // trimEnd removes the newline that the last appendLine added.
        return sb.toString().trimEnd()
    }

    private fun formatHandshake(epochMillis: Long): String {
        // Zero or negative means no handshake yet.
        if (epochMillis <= 0L) return getString(R.string.handshake_never)
        val diff = System.currentTimeMillis() - epochMillis
        return when {
            // Ranges pick the unit, e.g. a 90 000 ms difference is under an hour, so it prints 1
            // minute; a day or older prints the device-format date.
            diff < 60_000 -> getString(R.string.handshake_seconds, diff / 1000)
            diff < 3_600_000 -> getString(R.string.handshake_minutes, diff / 60_000)
            diff < 86_400_000 -> getString(R.string.handshake_hours, diff / 3_600_000)
            else -> DateFormat.getDateFormat(this).format(Date(epochMillis))
        }
    }

    /**
     * Multiline and case-insensitive: group 1 keeps the key name and the equals sign, and the
     * first non-space run after it becomes eight bullets, e.g. "PrivateKey = abc" becomes
     * "PrivateKey = ••••••••".
     */
    private fun maskSecrets(text: String): String =
        text.replace(Regex("""(?im)^(\s*(?:PrivateKey|PresharedKey)\s*=\s*)\S+"""), "$1\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022")

    // ---------- rename / delete ----------

    private fun showRenameDialog(tunnel: WgTunnel) {
        // Checks visualState, what the row shows, not only the backend-synced state.
        if (tunnel.visualState == Tunnel.State.UP) {
            toast(R.string.error_rename_active); return
        }
        val dv = DialogTextInputBinding.inflate(layoutInflater)
        dv.textInputLayout.hint = getString(R.string.hint_tunnel_name)
        dv.textInputEdit.setText(tunnel.name)
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.menu_rename)
            .setView(dv.root)
            .setPositiveButton(R.string.action_save) { _, _ ->
                val newName = dv.textInputEdit.text.toString().trim()
                renameTunnel(tunnel, newName)
            }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    private fun renameTunnel(tunnel: WgTunnel, newName: String) {
        if (newName == tunnel.name) return
        if (Tunnel.isNameInvalid(newName)) { toast(R.string.error_invalid_name); return }
        // The tunnel's own entry is skipped by identity, so only other tunnels count as
        // duplicates.
        if (tunnels.any { it !== tunnel && it.name == newName }) { toast(R.string.error_name_exists); return }
        // Переименование поставляемого туннеля: помечаем старое имя удалённым, чтобы
        // BundledTunnels.import не вернул его.
        if (tunnel.bundled) store.markBundledDeleted(tunnel.name)
        val idx = tunnels.indexOf(tunnel)
        // A new instance carries over config, raw text and split settings under the new name.
        val fresh = WgTunnel(newName, tunnel.config, tunnel.rawConfig, tunnel.splitMode, tunnel.splitApps)
        TunnelRegistry.rename(tunnel.name, fresh) // переносим под новым именем в общем реестре
        // Replaced at the same index, so the row keeps its place in the list.
        tunnels[idx] = fresh
        store.save(tunnels)
        refreshList()
    }

    private fun showDeleteDialog(tunnel: WgTunnel) {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.delete_title)
            .setMessage(getString(R.string.delete_message, tunnel.name))
            .setPositiveButton(R.string.action_delete) { _, _ -> deleteTunnel(tunnel) }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    private fun deleteTunnel(tunnel: WgTunnel) {
        // Deletion runs as a DeleteTunnelAction coroutine on lifecycleScope.
        lifecycleScope.launch { DeleteTunnelAction(tunnel, this@MainActivity).run() }
    }

    // ---------- ongoing "connected" notification ----------

    private fun updateStatusNotification() {
        val nm = getSystemService(NotificationManager::class.java) ?: return
        // Only the first up tunnel in list order is named, even when several are up.
        val active = tunnels.firstOrNull { it.state == Tunnel.State.UP }
        if (active == null) {
            // The notification is removed once no tunnel is up.
            nm.cancel(NOTIFICATION_ID)
            return
        }
        try {
            // Creating a channel whose id already exists is a no-op, so calling this on every sync
            // is harmless.
            nm.createNotificationChannel(
                NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    getString(R.string.notification_channel_name),
                    NotificationManager.IMPORTANCE_LOW
                )
            )
            // FLAG_IMMUTABLE is required for PendingIntents on newer Android releases; tapping
            // reopens this activity.
            val openApp = PendingIntent.getActivity(
                this, 0,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE
            )
            val notification = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_connected, active.name))
                .setOngoing(true)
                .setContentIntent(openApp)
                .build()
            nm.notify(NOTIFICATION_ID, notification)
        } catch (_: SecurityException) {
            // POST_NOTIFICATIONS not granted — ignore, notification is purely cosmetic
        }
    }

    // ---------- error helpers ----------

    private fun showConfigError(e: BadConfigException) {
        // Reasons not listed here fall back to the generic syntax message.
        val reason = when (e.reason) {
            BadConfigException.Reason.INVALID_KEY -> getString(R.string.config_error_invalid_key)
            BadConfigException.Reason.INVALID_NUMBER -> getString(R.string.config_error_invalid_number)
            BadConfigException.Reason.INVALID_VALUE -> getString(R.string.config_error_invalid_value)
            BadConfigException.Reason.MISSING_ATTRIBUTE -> getString(R.string.config_error_missing_attribute)
            BadConfigException.Reason.MISSING_SECTION -> getString(R.string.config_error_missing_section)
            BadConfigException.Reason.UNKNOWN_ATTRIBUTE -> getString(R.string.config_error_unknown_attribute)
            BadConfigException.Reason.UNKNOWN_SECTION -> getString(R.string.config_error_unknown_section)
            else -> getString(R.string.config_error_syntax)
        }
        // A missing section prints as a question mark.
        val section = e.section?.getName() ?: "?"
        // A missing location gives the shorter message with the section only. getName() is the
        // config's own spelling ("PrivateKey", empty at top level), not the enum constant.
        val location = e.location?.getName() ?: ""
        val message = if (location.isNotEmpty())
            getString(R.string.config_error_full, section, location, reason)
        else
            getString(R.string.config_error_section, section, reason)
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.config_error_title)
            .setMessage(message)
            .setPositiveButton(R.string.action_close, null)
            .show()
    }

    internal fun showBackendError(e: Exception) {
        // A non-backend exception has no reason, so it falls through to its own message, or
        // toString when the message is null.
        val message = when ((e as? BackendException)?.reason) {
            BackendException.Reason.VPN_NOT_AUTHORIZED -> getString(R.string.error_vpn_permission_denied)
            BackendException.Reason.DNS_RESOLUTION_FAILURE -> getString(R.string.error_dns)
            BackendException.Reason.TUN_CREATION_ERROR -> getString(R.string.error_tun)
            BackendException.Reason.UNABLE_TO_START_VPN -> getString(R.string.error_vpn_start)
            BackendException.Reason.TUNNEL_MISSING_CONFIG -> getString(R.string.error_config_generic)
            else -> e.message ?: e.toString()
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.error_title)
            .setMessage(message)
            .setPositiveButton(R.string.action_close, null)
            .show()
    }

    // ---------- helpers ----------

    private fun sanitizeName(raw: String): String {
        // Keeps ASCII letters, digits and these symbols; every other character, Cyrillic included,
        // becomes '-'.
        val extraAllowed = "_=+.-"
        // The last extension is dropped first, e.g. "My Home VPN.conf" becomes "My-Home-VPN"; an
        // empty result such as from ".conf" becomes "tunnel".
        val cleaned = raw.substringBeforeLast('.')
            .map { c ->
                when {
                    c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' || c in extraAllowed -> c
                    else -> '-'
                }
            }
            .joinToString("")
            .ifBlank { "tunnel" }
            .take(15)
        var name = cleaned
        var suffix = 2
        // Collisions get a numeric tag, and the base is cut so the total stays within 15, e.g. a
        // taken 15-char name keeps 13 chars plus "-2".
        while (tunnels.any { it.name == name }) {
            val tag = "-$suffix"
            name = cleaned.take(15 - tag.length) + tag
            suffix++
        }
        return name
    }

    /**
     * Binary units: 1 536 bytes gives 1.5 for the KB string, 1 048 576 gives 1.0 for MB.
     */
    private fun formatBytes(bytes: Long): String = when {
        bytes >= 1_073_741_824L -> getString(R.string.bytes_gb, bytes / 1_073_741_824.0)
        bytes >= 1_048_576L -> getString(R.string.bytes_mb, bytes / 1_048_576.0)
        bytes >= 1_024L -> getString(R.string.bytes_kb, bytes / 1_024.0)
        else -> getString(R.string.bytes_b, bytes)
    }

    /**
     * All toasts here use the long duration and take a string resource.
     */
    private fun toast(messageRes: Int) =
        Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show()
}
