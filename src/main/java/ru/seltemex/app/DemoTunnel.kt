package ru.seltemex.app

/**
 * A placeholder tunnel name that is shown to the user with an explicit "demo" label.
 */
object DemoTunnel {
    const val NAME = "Demo"

    fun isDemo(name: String) = name == NAME

    /**
     * Only the exact name "Demo" gets the label; matching is case-sensitive.
     */
    fun displayName(name: String) = if (isDemo(name)) "ДЕМО (пробный)" else name
}
