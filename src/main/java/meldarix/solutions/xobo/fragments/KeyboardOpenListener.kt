/*
 * A stateless listener that logs through Timber when the soft keyboard opens; its Int argument is
 * unused.
 */
package meldarix.solutions.xobo.fragments

import com.vanniktech.emoji.listeners.OnSoftKeyboardOpenListener

import timber.log.Timber

object KeyboardOpenListener : OnSoftKeyboardOpenListener {
    override fun onKeyboardOpen(i: Int) {
        Timber.d("Opened soft keyboard")
    }

}
