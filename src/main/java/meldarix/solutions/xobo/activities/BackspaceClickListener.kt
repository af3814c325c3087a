/*
 * Singleton backspace listener for the emoji popup that only writes a Timber debug message on each
 * tap.
 */
package meldarix.solutions.xobo.activities

import android.view.View
import com.vanniktech.emoji.listeners.OnEmojiBackspaceClickListener
import timber.log.Timber

internal object BackspaceClickListener : OnEmojiBackspaceClickListener {
    override fun onEmojiBackspaceClick(v: View) {
        Timber.d("Clicked on Backspace")
    }
}
