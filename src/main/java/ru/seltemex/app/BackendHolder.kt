package ru.seltemex.app

import android.content.Context
import com.wireguard.android.backend.GoBackend

/** Lazily created WireGuard backend instance shared across the app. */
object BackendHolder {
    @Volatile private var instance: GoBackend? = null

    /**
     * Double-checked locking: the volatile read skips the lock once set, and the second check
     * inside the lock stops two threads from each creating a backend.
     */
    fun get(context: Context): GoBackend = instance
        ?: synchronized(this) {
            // Holding the application context keeps an Activity passed in from leaking for the
            // app's lifetime.
            instance ?: GoBackend(context.applicationContext).also { instance = it }
        }
}
