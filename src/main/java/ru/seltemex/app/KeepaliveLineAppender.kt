/*
 * Appends one localized keepalive line, ending in a newline, to a shared builder.
 */
package ru.seltemex.app

internal class KeepaliveLineAppender(
    private val sb: StringBuilder,
    private val activity: MainActivity,
) : (Int) -> Unit {
    override fun invoke(keepalive: Int) {
        sb.append(activity.getString(R.string.details_keepalive, keepalive)).append('\n')
    }
}
