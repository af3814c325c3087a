/*
 * Fills the profile screen from the User extra and gives the avatar the transition name passed by
 * the calling screen.
 */
package meldarix.solutions.xobo.activities

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import meldarix.solutions.xobo.R
import meldarix.solutions.xobo.models.User
import meldarix.solutions.xobo.utils.Repository

/**
 * A poster's public profile: photo, username, bio and, for a verified user, the badge. The user comes in the
 * "user" extra; the avatar takes the shared-element name from EXTRA_USER_IMAGE_TRANSITION_NAME.
 */
class ProfileActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        // Without a user, the activity finishes before any view is filled.
        val user = intent.getParcelableExtra<User>("user") ?: return finish()
        val photo = findViewById<CircleImageView>(R.id.profile_user_imageview)
        ViewCompat.setTransitionName(photo, intent.getStringExtra("EXTRA_USER_IMAGE_TRANSITION_NAME"))
        // An empty imageUrl shows the bundled placeholder instead of a Glide load.
        if (user.imageUrl.isNotEmpty()) {
            Glide.with(this).load(user.imageUrl).into(photo)
        } else {
            photo.setImageResource(R.drawable.user_empty_profile_picture)
        }
        findViewById<TextView>(R.id.profile_username).text = user.username
        findViewById<TextView>(R.id.profile_user_bio).text = user.bio
        // A user counts as verified when their id is in Repository's arrayVerifiedUsersIDs;
        // otherwise the badge is GONE and takes no space.
        val verified = Repository.getInstance().arrayVerifiedUsersIDs.contains(user.userId)
        findViewById<ImageView>(R.id.profile_verified_badge).visibility = if (verified) ImageView.VISIBLE else ImageView.GONE
    }
}
