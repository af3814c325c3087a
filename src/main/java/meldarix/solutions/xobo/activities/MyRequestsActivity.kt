/*
 * Reads the given user's requests once, ordered by dateCreated, and lists the published ones,
 * latest first, with an empty-state view. The requests list is the one instance handed to
 * RequestsAdapter: onDataChange clears and refills it, then notifies the adapter. A tap opens
 * RequestDetailActivity, and leaving by back or by the up arrow plays the slide-down exit
 * animation.
 */
package meldarix.solutions.xobo.activities

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import meldarix.solutions.xobo.R
import meldarix.solutions.xobo.adapters.RequestsAdapter
import meldarix.solutions.xobo.listeners.RequestClickListener
import meldarix.solutions.xobo.models.Request
import meldarix.solutions.xobo.models.RequestUser
import meldarix.solutions.xobo.models.User
import meldarix.solutions.xobo.utils.RecyclerViewEmptyLoadingSupport

/**
 * The published requests of the user passed in the "user" extra, newest first; a tap opens the request.
 */
class MyRequestsActivity : AppCompatActivity(), RequestClickListener {

    /**
     * The adapter is built on this instance, and onDataChange clears and refills it rather than
     * assigning a new list.
     */
    private val requests = ArrayList<RequestUser>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_requests)
        // Without the extra, onCreate stops right after setContentView, leaving the toolbar and
        // list unset.
        val user = intent.getParcelableExtra<User>("user") ?: return
        setSupportActionBar(findViewById<Toolbar>(R.id.my_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_arrow_back_light)

        val adapter = RequestsAdapter(requests, this, this)
        val list = findViewById<RecyclerViewEmptyLoadingSupport>(R.id.list_my_requests)
        list.layoutManager = LinearLayoutManager(this)
        list.setEmptyStateView(findViewById(R.id.my_requests_empty_view))
        list.adapter = adapter

        // This is a single read, not a live listener, so this screen loads its data only in
        // onCreate.
        FirebaseDatabase.getInstance().getReference("/v1/data/requests/users-requests/").child(user.userId)
            .orderByChild("dateCreated")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                }

                override fun onDataChange(snapshot: DataSnapshot) {
                    requests.clear()
                    for (child in snapshot.children) {
                        val request = child.getValue(Request::class.java) ?: continue
                        if (request.published) {
                            // Children arrive in ascending dateCreated order and each one is put
                            // at index 0, so the list ends newest first: created A, B, C gives C,
                            // B, A.
                            requests.add(0, RequestUser(request, user, request.dateCreated, request.dateUpdated,
                                request.dateExpired, user.userId, request.requestId))
                        }
                    }
                    adapter.notifyDataSetChanged()
                }
            })
    }

    override fun onRequestClicked(position: Int, request: Request, storeImageView: ImageView) {
        // Only the Request goes to RequestDetailActivity, under EXTRA_REQUEST_ITEM.
        startActivity(Intent(this, RequestDetailActivity::class.java).putExtra("EXTRA_REQUEST_ITEM", request))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // super.onBackPressed finishes the activity first, and this call then replaces its exit
        // animation with slide_down.
        overridePendingTransition(R.anim.no_animation, R.anim.slide_down)
    }
}
