package ru.seltemex.app

import android.content.Context
import android.content.SharedPreferences

/**
 * Отсчёт бесплатной демо-версии: [TRIAL_SECONDS] секунд работы защиты. Время списывается
 * как фактически прошедшее между вызовами [accountUp]; метка сброса ([resetAt]) задаётся
 * при выдаче нового демо. Состояние лежит в [SharedPreferences].
 */
class TrialStore(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Секунды демо, ещё доступные (не меньше 0). */
    fun remainingSeconds(): Long = prefs.getLong(KEY_REMAINING, TRIAL_SECONDS).coerceAtLeast(0)

    /** Метка реального времени, когда доступность демо сбрасывается (может быть в прошлом). */
    fun resetAt(): Long = prefs.getLong(KEY_RESET_AT, 0L)

    /**
     * Учесть один тик демо. Когда защита поднята ([isUp]), списываются целые секунды, прошедшие
     * с прошлого тика до [now], и [now] запоминается как новый тик. Когда опущена — остаток
     * не меняется, метка тика сбрасывается.
     * Возвращает оставшиеся секунды.
     */
    fun accountUp(isUp: Boolean, now: Long = System.currentTimeMillis()): Long {
        val remaining = remainingSeconds()
        val prevTick = prefs.getLong(KEY_TICK_AT, 0L)
        val next = if (!isUp) {
            // Опущено: остаток прежний, метка тика сбрасывается.
            if (prevTick != 0L) prefs.edit().putLong(KEY_REMAINING, remaining).putLong(KEY_TICK_AT, 0L).apply()
            remaining
        } else {
            // Поднято: списать фактически прошедшее (целые секунды), затем перенести метку на
            // текущий момент, чтобы следующий тик продолжил с того же места.
            val elapsedSeconds = if (prevTick <= 0L || now <= prevTick) 0L else (now - prevTick) / 1000
            // Remaining never goes below 0, so the trial ends at exactly 0 rather than a negative
            // balance.
            val left = (remaining - elapsedSeconds).coerceAtLeast(0)
            prefs.edit()
                .putLong(KEY_REMAINING, left)
                .putLong(KEY_TICK_AT, now)
                .apply()
            left
        }
        return next
    }

    /**
     * Выдать свежее 5-минутное демо с [resetAt] ровно на [RESET_PERIOD_MS] вперёд от [now].
     */
    fun grantNewTrial(now: Long = System.currentTimeMillis()) {
        // Clearing the tick keeps time that passed before the grant from being charged against the
        // new trial.
        prefs.edit()
            .putLong(KEY_REMAINING, TRIAL_SECONDS)
            .putLong(KEY_RESET_AT, now + RESET_PERIOD_MS)
            .putLong(KEY_TICK_AT, 0L)
            .apply()
    }

    companion object {
        private const val PREFS_NAME = "seltemex_trial"
        private const val KEY_REMAINING = "remaining"
        private const val KEY_RESET_AT = "reset_at"

        /** Метка последнего тика, чтобы списать фактически прошедшее время. */
        private const val KEY_TICK_AT = "tick_at"

        /** Бесплатное демо — 5 минут общего времени работы защиты. */
        const val TRIAL_SECONDS: Long = 5 * 60

        /** Период сброса: 30 дней. */
        const val RESET_PERIOD_MS: Long = 30L * 24 * 60 * 60 * 1000
    }
}
