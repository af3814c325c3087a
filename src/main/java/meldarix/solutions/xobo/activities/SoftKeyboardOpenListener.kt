/*
 * Singleton keyboard-open listener for the emoji popup; it ignores the reported height and only
 * logs.
 */
package meldarix.solutions.xobo.activities

import com.vanniktech.emoji.listeners.OnSoftKeyboardOpenListener
import timber.log.Timber

internal object SoftKeyboardOpenListener : OnSoftKeyboardOpenListener {
    override fun onKeyboardOpen(keyBoardHeight: Int) {
        Timber.d("Opened soft keyboard")
    }
}
