package com.dalvirel.demosot.utility.popups

import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentManager
import kotlin.jvm.JvmStatic

/**
 * Utility helpers for keeping fragment transactions safe when the
 * fragment manager's state may already be saved.
 */
object FragmentTransactionSafe {

    /**
     * The handler is bound to the main looper, so posted actions always run on the main thread
     * whichever thread calls runWhenIdle.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Posts [action] to the main looper unless the fragment manager
     * has already saved its state; the state is checked again right
     * before [action] runs, and the request is silently dropped if
     * it has been saved in the meantime.
     */
    @JvmStatic
    fun runWhenIdle(fm: FragmentManager, action: Runnable) {
        if (fm.isStateSaved) {
            return
        }

        // Re-check on the main thread, close to the time of use.
        mainHandler.post {

            // The state was possibly already saved
            if (fm.isStateSaved) {
                // State saved between posting and running means the action is dropped, not
                // retried.
                return@post
            }

            action.run()
        }
    }

}
