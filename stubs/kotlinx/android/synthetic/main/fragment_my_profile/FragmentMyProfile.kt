// Stand-in for the views that Kotlin Android Extensions generated for fragment_my_profile (the compiler plugin
// cannot run in this Maven build): each property finds its view by id in the fragment's view.
package kotlinx.android.synthetic.main.fragment_my_profile

import android.widget.TextView
import androidx.fragment.app.Fragment
import de.hdodenhof.circleimageview.CircleImageView
import meldarix.solutions.xobo.R

val Fragment.profile_username: TextView get() = requireView().findViewById(R.id.profile_username)
val Fragment.profile_user_bio: TextView get() = requireView().findViewById(R.id.profile_user_bio)
val Fragment.profile_user_imageview: CircleImageView get() = requireView().findViewById(R.id.profile_user_imageview)
