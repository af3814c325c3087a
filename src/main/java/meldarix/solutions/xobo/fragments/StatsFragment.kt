package meldarix.solutions.xobo.fragments

import android.content.Context
import android.view.animation.Animation
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query

/**
 * A profile page that counts the user's posts: the three post lists it reads, the counters and their labels.
 */
abstract class StatsFragment : ProfileBaseFragment() {
    var appContext: Context? = null
    var offersCount = 0
    var requestsCount = 0
    var pendingCount = 0
    lateinit var tvCountOffers: TextView
    lateinit var tvCountOffersLabel: TextView
    lateinit var tvCountRequests: TextView
    lateinit var tvCountRequestsLabel: TextView
    lateinit var offersQuery: Query
    lateinit var offersRealEstateQuery: Query
    lateinit var requestsQuery: Query
    var animation: Animation? = null

    /** Points the three lists at the database, newest posts last, as DashboardActivity reads them. */
    fun setupWithActivity(activity: FragmentActivity) {
        appContext = activity
        val database = FirebaseDatabase.getInstance()
        offersQuery = database.getReference("/offers/").orderByChild("dateCreated")
        offersRealEstateQuery = database.getReference("/offers-real-estate/").orderByChild("dateCreated")
        requestsQuery = database.getReference("/requests/").orderByChild("dateCreated")
    }
}
