/*
 * Shows a filterable RecyclerView list of real estate offers, each row with the offer's first
 * photo, its title, the owner's avatar and a verified badge. onCreateViewHolder stores the
 * inflated row's views in adapter fields, and the ViewHolder constructor then copies them, so
 * these two steps must run in that order. onBindViewHolder reads from filteredOffers, which starts
 * as the full list and is replaced by the filter's result. Clicks on any row pass through one
 * shared one-second guard before reaching the listener.
 */
package meldarix.solutions.xobo.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

import de.hdodenhof.circleimageview.CircleImageView

import java.util.ArrayList
import java.util.Locale

import meldarix.solutions.xobo.R
import meldarix.solutions.xobo.ViewIds
import meldarix.solutions.xobo.listeners.OfferRealEstateClickListener
import meldarix.solutions.xobo.models.RealEstateOfferUser
import meldarix.solutions.xobo.models.User
import meldarix.solutions.xobo.utils.Repository

class RealEstateAdapter(
    private val offers: ArrayList<RealEstateOfferUser>,
    private val context: Context,
    private val itemClickListener: OfferRealEstateClickListener
) : RecyclerView.Adapter<RealEstateAdapter.ViewHolder>(), Filterable {

    /**
     * Hold the views of the most recently inflated row, and each new ViewHolder copies them when
     * it is constructed.
     */
    var titleView: TextView? = null
        private set
    var offerImageView: ImageView? = null
        private set
    var verifiedView: ImageView? = null
        private set
    var avatarView: CircleImageView? = null
        private set
    /**
     * Shared by every row, so a click on any row blocks clicks on all rows for the next second.
     */
    private var lastClickTime: Long = 0

    var filteredOffers: ArrayList<RealEstateOfferUser> = offers


    init {
        // Stable IDs are turned on, and getItemId supplies them from the position.
        setHasStableIds(true)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView?
        val imageView: ImageView?
        val avatarView: CircleImageView?
        val verifiedView: ImageView?


        init {
            this.titleView = this@RealEstateAdapter.titleView
            this.imageView = this@RealEstateAdapter.offerImageView
            this.avatarView = this@RealEstateAdapter.avatarView
            this.verifiedView = this@RealEstateAdapter.verifiedView

        }
    }

    init {
        // Because the timer starts when the adapter is constructed, a click 500 ms later gives 500
        // < 1000 and is ignored as well.
        lastClickTime = System.currentTimeMillis()
    }

    private fun bindUserAvatar(holder: ViewHolder, user: User) {
        // An empty URL shows the bundled empty profile picture instead of starting a Glide load.
        if (user.imageUrl.length > 0) {
            Glide.with(context.applicationContext)
                .load(user.imageUrl)
                .into(holder.avatarView!!)
        } else {
            holder.avatarView!!.setImageResource(R.drawable.user_empty_profile_picture)
        }

        // Expects the repository's verified-ID list to be set. A listed user gets a visible badge
        // and the primary-colour border. Any other user gets a hidden badge, which still keeps its
        // layout space, and a neutral border.
        if (Repository.getInstance().arrayVerifiedUsersIDs!!.contains(user.userId)) {
            holder.verifiedView?.visibility = View.VISIBLE
            holder.avatarView.setBorderColor(ContextCompat.getColor(context, R.color.colorPrimary))
        } else {
            holder.verifiedView?.visibility = View.INVISIBLE
            holder.avatarView.setBorderColor(ContextCompat.getColor(context, R.color.textColorF2))
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Offer images
        val offer = filteredOffers[position].offer
        // When the offer is null, nothing in the row is set, not even its click listener.
        if (offer != null) {
            val images = offer.imageUrls
            // With no image URLs, no load is started for this row and its image is cleared.
            if ((images?.size ?: 0) > 0) {
                val requestBuilder = Glide.with(context)
                    .load(offer.imageUrls?.get(0))
                requestBuilder.transition(DrawableTransitionOptions.withCrossFade())
                requestBuilder.into(holder.imageView!!)
            } else Glide.with(context).clear(holder.imageView!!)

            // Offer avatar images
            val offerUser = filteredOffers[position].user
            if (offerUser != null) {
                bindUserAvatar(holder, offerUser)
            }

            // Title
            holder.titleView?.text = offer.title.capitalize(Locale.getDefault())
            holder.titleView?.typeface = ResourcesCompat.getFont(context, R.font.open_sans_regular)

            // Transition names
            ViewCompat.setTransitionName(holder.imageView!!, filteredOffers[position].offerId)
            ViewCompat.setTransitionName(holder.avatarView!!, filteredOffers[position].userId)

            holder.itemView.setOnClickListener {
                // reject consecutive-clicks
                val currentTime = System.currentTimeMillis()
                if (currentTime - lastClickTime < 1000) {
                    return@setOnClickListener
                }
                lastClickTime = currentTime

                // position is the one captured at bind time, while the offer is read from
                // filteredOffers when the click happens.
                itemClickListener.onOfferRealEstateClicked(
                    position,
                    filteredOffers[position].offer!!,
                    holder.imageView,
                    holder.avatarView
                )
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_real_estate, parent, false)

        titleView = itemView.findViewById(ViewIds.TITLE)
        offerImageView = itemView.findViewById(ViewIds.OFFER_IMAGE)
        avatarView = itemView.findViewById(ViewIds.AVATAR)
        verifiedView = itemView.findViewById(ViewIds.VERIFIED)

        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return filteredOffers.size
    }

    override fun getItemId(position: Int): Long {
        // The adapter position is the ID, so an offer gets a different ID when filtering moves it.
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        // A separate view type for each position keeps RecyclerView from reusing a holder at any
        // other position.
        return position
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): Filter.FilterResults {
                // A null constraint becomes the text "null" here, so it is matched as a search
                // term rather than treated as empty.
                val charString = constraint.toString()
                val filteredList: ArrayList<RealEstateOfferUser> = if (charString.isEmpty()) {
                    // An empty query returns the offers list itself, not a copy.
                    offers
                } else {
                    val filteredListLocal = ArrayList<RealEstateOfferUser>()
                    for (user in offers) {
                        val offer = user.offer
                        var found: Boolean? = offer != null
                        if (found == true) {
                            // Matching is a case-insensitive substring test with French
                            // lowercasing, so the query "VIL" matches the title "Une villa".
                            found = offer?.title?.toLowerCase(Locale.FRENCH)
                                ?.contains(charString.toLowerCase(Locale.FRENCH))
                        }

                        if (found!!) {
                            filteredListLocal.add(user)
                        }
                    }
                    filteredListLocal
                }


                val filterResults = Filter.FilterResults()
                filterResults.count = filteredList.size
                filterResults.values = filteredList
                return filterResults
            }

            override fun publishResults(seq: CharSequence?, results: Filter.FilterResults?) {
                // performFiltering always sets values to an ArrayList, and notifyDataSetChanged
                // then rebinds every row.
                this@RealEstateAdapter.filteredOffers = results?.values as ArrayList<RealEstateOfferUser>
                this@RealEstateAdapter.notifyDataSetChanged()
            }
        }
    }
}
