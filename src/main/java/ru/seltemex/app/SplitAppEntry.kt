package ru.seltemex.app

/** UI-модель приложения для split tunneling — иконка лениво через pm.getApplicationIcon. */
data class SplitAppEntry(
    val packageName: String,
    val label: String,
    val isSystem: Boolean,
)
