/*
 * A stateless listener that writes a Timber debug line when the soft keyboard closes.
 */
package meldarix.solutions.xobo.fragments

import com.vanniktech.emoji.listeners.OnSoftKeyboardCloseListener

import timber.log.Timber

object KeyboardCloseListener : OnSoftKeyboardCloseListener {
    override fun onKeyboardClose() {
        Timber.d("Closed soft keyboard")
    }

}
