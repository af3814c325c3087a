/*
 * Stateless singleton passed to the emoji popup builder; each emoji tap only logs a Timber debug
 * message and changes nothing else.
 */
package meldarix.solutions.xobo.activities

import com.vanniktech.emoji.EmojiImageView
import com.vanniktech.emoji.emoji.Emoji
import com.vanniktech.emoji.listeners.OnEmojiClickListener
import timber.log.Timber

internal object EmojiClickListener : OnEmojiClickListener {
    override fun onEmojiClick(imageView: EmojiImageView, emoji: Emoji) {
        Timber.d("Clicked on emoji")
    }
}
