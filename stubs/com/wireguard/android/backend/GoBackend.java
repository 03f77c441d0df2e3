/*
 * Stand-in for the tunnel library's GoBackend. The real one loads the native WireGuard Go library
 * and drives Android's VpnService and a tun device: parts of a device that can't run here. This
 * plain stand-in keeps only the members the app calls: it brings tunnels up and down in its own
 * state and reports them, and no traffic flows.
 */
package com.wireguard.android.backend;

import android.content.Context;
import android.net.VpnService;
import com.wireguard.config.Config;
import com.wireguard.config.Peer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class GoBackend {
    private final Context context;
    /** The tunnels that are up, by name, with the config each was brought up with. */
    private final Map<String, Config> running = new HashMap<>();

    public GoBackend(final Context context) {
        this.context = context;
    }

    public synchronized Set<String> getRunningTunnelNames() {
        return new HashSet<>(running.keySet());
    }

    public synchronized Tunnel.State setState(final Tunnel tunnel, Tunnel.State state, final Config config)
            throws BackendException {
        final String name = tunnel.getName();
        if (state == Tunnel.State.TOGGLE)
            state = running.containsKey(name) ? Tunnel.State.DOWN : Tunnel.State.UP;
        if (state == Tunnel.State.UP) {
            if (VpnService.prepare(context) != null)
                throw new BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED);
            if (config == null)
                throw new BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG);
            // This stub lets several tunnels be up at once, unlike GoBackend, which first brings
            // down the tunnel already up.
            running.put(name, config);
        } else {
            running.remove(name);
        }
        tunnel.onStateChange(state);
        return state;
    }

    /** Statistics for the peers of the config the tunnel was brought up with; nothing flows here. */
    public synchronized Statistics getStatistics(final Tunnel tunnel) {
        final Statistics stats = new Statistics();
        final Config config = running.get(tunnel.getName());
        if (config != null)
            for (final Peer peer : config.getPeers())
                stats.add(peer.getPublicKey(), 0, 0, 0);
        return stats;
    }
}
