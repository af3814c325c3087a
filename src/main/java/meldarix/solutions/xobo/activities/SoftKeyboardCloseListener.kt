/*
 * Singleton keyboard-close listener for the emoji popup that only writes a Timber debug message.
 */
package meldarix.solutions.xobo.activities

import com.vanniktech.emoji.listeners.OnSoftKeyboardCloseListener
import timber.log.Timber

internal object SoftKeyboardCloseListener : OnSoftKeyboardCloseListener {
    override fun onKeyboardClose() {
        Timber.d("Closed soft keyboard")
    }
}
