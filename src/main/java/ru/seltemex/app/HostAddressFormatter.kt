/*
 * Formats an address as its host address text, falling back to toString when that is null.
 */
package ru.seltemex.app

import java.net.InetAddress

internal object HostAddressFormatter : (InetAddress) -> CharSequence {
    override fun invoke(address: InetAddress): CharSequence = address.hostAddress ?: address.toString()
}
