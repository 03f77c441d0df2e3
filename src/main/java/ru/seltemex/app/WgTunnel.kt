package ru.seltemex.app

import android.content.pm.PackageManager
import android.os.SystemClock
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.BadConfigException
import com.wireguard.config.Config
import com.wireguard.config.Interface

/** Одна конфигурация туннеля + её рантайм-состояние и режим раздельного туннелирования. */
class WgTunnel(
    private val name: String,
    val config: Config,
    /** Исходный текст .conf — для просмотра и экспорта. */
    val rawConfig: String,
    /** Режим проброса приложений (локальный, не хранится в самом .conf). */
    var splitMode: SplitMode = SplitMode.ALL,
    /** Пакеты для включения/исключения. */
    var splitApps: Set<String> = emptySet(),
    /** Конфиг из ассетов, а не загруженный пользователем импорт. */
    var bundled: Boolean = false
) : Tunnel {

    @Volatile
    var state: Tunnel.State = Tunnel.State.DOWN
        private set

    // Выставляется при нажатии подключить/отключить, чтобы UI показывал
    // CONNECTING/DISCONNECTING до прихода настоящего перехода состояния.
    @Volatile
    var transitionTarget: Tunnel.State? = null

    // Когда началась эта фаза перехода (время SystemClock.elapsedRealtime()).
    @Volatile
    var transitionStartedAt: Long = 0L
        private set

    // Начинает отображение CONNECTING/DISCONNECTING с нуля.
    fun beginTransition(target: Tunnel.State) {
        // The start time is set before the target, so a reader that sees the new target also sees
        // a fresh start time.
        transitionStartedAt = SystemClock.elapsedRealtime()
        transitionTarget = target
    }

    /** Что пользователь должен видеть: явное намерение переопределяет настоящее состояние. */
    val visualState: Tunnel.State get() = transitionTarget ?: state

    override fun getName() = name
    override fun onStateChange(newState: Tunnel.State) {
        state = newState
    }

    /**
     * An em dash is shown when there is no peer or the first peer has no endpoint.
     */
    val endpointHint: String
        get() = config.peers.firstOrNull()?.endpoint?.map { it.toString() }?.orElse(null) ?: "—"

    /**
     * Конфиг для VPN-бэкенда. Для ALL — конфиг как задан. Для других режимов
     * .conf остаётся нетронутым; вместо этого в Interface добавляются ограничения
     * includeApplications/excludeApplications по установленным пакетам.
     */
    @Throws(BadConfigException::class)
    fun configForVpn(pm: PackageManager, selfPackage: String): Config {
        // ALL returns the same config object and skips the package lookup entirely.
        if (splitMode == SplitMode.ALL) return config
        val installed = pm.getInstalledPackages(0).mapTo(HashSet()) { it.packageName }
        val iface = config.`interface`
        // The interface is rebuilt from the parsed fields rather than the raw text, so the stored
        // .conf is never changed. Only the app include/exclude lists differ from the original.
        val ib = Interface.Builder()
            .addAddresses(iface.addresses)
            .addDnsServers(iface.dnsServers)
            .addDnsSearchDomains(iface.dnsSearchDomains)
            .setKeyPair(iface.keyPair)
        // Listen port and MTU are copied only when set, so unset values stay unset and are not
        // replaced by defaults.
        iface.listenPort.ifPresent { ib.setListenPort(it) }
        iface.mtu.ifPresent { ib.setMtu(it) }
        when (splitMode) {
            SplitMode.ONLY_SELECTED -> {
                // This app's own package is removed from the user's list. If nothing installed
                // remains, the include list falls back to this app alone.
                val apps = splitApps.filter { it != selfPackage && it in installed }
                // При пустом выборе пускаем через туннель только само приложение,
                // чтобы список включённых приложений не был пустым.
                ib.includeApplications(if (apps.isNotEmpty()) apps else listOf(selfPackage))
            }
            SplitMode.ALL_EXCEPT_SELECTED -> {
                // Every ALL_EXCEPT_SELECTED config excludes this app's own package as well as the
                // chosen ones. Names that are not installed are dropped, so removed apps never
                // reach the builder.
                ib.excludeApplications((splitApps + selfPackage).filter { it in installed })
            }
            else -> Unit
        }
        return Config.Builder()
            .setInterface(ib.build())
            .addPeers(config.peers)
            .build()
    }
}
