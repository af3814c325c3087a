/*
 * A shared, stateless listener for emoji taps in the emoji popup; it only writes a Timber debug
 * line.
 */
package meldarix.solutions.xobo.fragments

import com.vanniktech.emoji.EmojiImageView
import com.vanniktech.emoji.emoji.Emoji
import com.vanniktech.emoji.listeners.OnEmojiClickListener

import timber.log.Timber

object EmojiClickListener : OnEmojiClickListener {
    override fun onEmojiClick(view: EmojiImageView, emoji: Emoji) {
        Timber.d("Clicked on emoji")
    }
}
