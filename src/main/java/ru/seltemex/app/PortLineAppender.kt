/*
 * Appends one localized port line, newline-terminated, to the builder it was given.
 */
package ru.seltemex.app

internal class PortLineAppender(
    private val sb: StringBuilder,
    private val activity: MainActivity,
) : (Int) -> Unit {
    override fun invoke(port: Int) {
        sb.append(activity.getString(R.string.details_port, port)).append('\n')
    }
}
