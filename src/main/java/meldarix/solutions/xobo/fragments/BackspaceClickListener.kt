/*
 * Writes a Timber debug line when the emoji keyboard's backspace is pressed, and nothing else.
 */
package meldarix.solutions.xobo.fragments

import android.view.View

import com.vanniktech.emoji.listeners.OnEmojiBackspaceClickListener

import timber.log.Timber

object BackspaceClickListener : OnEmojiBackspaceClickListener {
    override fun onEmojiBackspaceClick(view: View?) {
        Timber.d("Clicked on Backspace")
    }

}
