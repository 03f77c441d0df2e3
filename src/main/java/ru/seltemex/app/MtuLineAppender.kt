/*
 * Appends one localized MTU line with a trailing newline to a shared builder.
 */
package ru.seltemex.app

internal class MtuLineAppender(
    private val sb: StringBuilder,
    private val activity: MainActivity,
) : (Int) -> Unit {
    override fun invoke(mtu: Int) {
        sb.append(activity.getString(R.string.details_mtu, mtu)).append('\n')
    }
}
