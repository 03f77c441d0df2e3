package ru.seltemex.app

/**
 * Режим split tunneling. ALL — VPN для всех. ONLY_SELECTED — только выбранные пакеты идут
 * через VPN. ALL_EXCEPT_SELECTED — кроме выбранных.
 */
enum class SplitMode { ALL, ONLY_SELECTED, ALL_EXCEPT_SELECTED }
