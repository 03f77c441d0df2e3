/*
 * Turns a WireGuard endpoint into text using its own string form.
 */
package ru.seltemex.app

import com.wireguard.config.InetEndpoint

internal object EndpointFormatter : (InetEndpoint) -> String {
    override fun invoke(endpoint: InetEndpoint) = endpoint.toString()
}
