/*
 * Lists offers paired with their owners in a RecyclerView, with a title filter, a one-second click
 * throttle shared by all rows and a verified-user badge. Each entry's offer and user are optional.
 * bindUser runs only when a user is present, and rows whose offer is null are reset and made
 * unclickable. The filter builds a list of matching entries, and publishResults swaps it into
 * filteredOffers and redraws every row. onCreateViewHolder sets the adapter's view fields, and the
 * holder copies them when it is built.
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
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

import androidx.core.view.ViewCompat

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Locale

import meldarix.solutions.xobo.R
import meldarix.solutions.xobo.listeners.OfferClickListener
import meldarix.solutions.xobo.models.OfferUser
import meldarix.solutions.xobo.models.User
import meldarix.solutions.xobo.utils.Repository

class OfferUserAdapter(private val offers: ArrayList<OfferUser>, private val context: Context,
                       private val listener: OfferClickListener?) :
        RecyclerView.Adapter<OfferUserAdapter.OfferUserViewHolder>(), Filterable {

    var titleView: TextView? = null
    var imageView: ImageView? = null
    var avatarView: CircleImageView? = null
    var badgeView: ImageView? = null
    var filteredOffers: ArrayList<OfferUser>
    /**
     * Shared by every row and set at construction, so throttling is adapter-wide and clicks in the
     * first second after creation are dropped too.
     */
    private var lastClickTime: Long

    init {
        setHasStableIds(true)
        filteredOffers = offers
        lastClickTime = System.currentTimeMillis()
    }

    override fun onBindViewHolder(holder: OfferUserViewHolder, position: Int) {
        val offer = filteredOffers[position].offer

        // A row whose offer is null gets no image, title or click listener.
        if (offer != null) {
            if ((offer.imageUrls?.size ?: 0) > 0) {
                Glide.with(context.applicationContext)
                        .load(offer.imageUrls?.get(0))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(holder.imageView!!)
            } else Glide.with(context.applicationContext).clear(holder.imageView!!)

            //binding user infos
            val user = filteredOffers[position].user
            // With no user, the avatar, its border and the badge keep whatever they last showed.
            if (user != null) {
                bindUser(holder, user)
            }
            holder.titleView?.typeface = ResourcesCompat.getFont(context, R.font.open_sans_regular)
            holder.titleView?.text = offer.title.capitalize()

            // Transition names come from the entry's own offerId and userId fields, not from the
            // nested offer.
            ViewCompat.setTransitionName(holder.imageView!!, filteredOffers[position].offerId)
            ViewCompat.setTransitionName(holder.avatarView!!, filteredOffers[position].userId)


            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // ignore clicks that follow the previous one within a second
                    val clickTime = System.currentTimeMillis()
                    // Example: the previous accepted click was at 5000 ms and a new one comes at
                    // 5800 ms; 800 < 1000, so it is dropped and the stored time stays 5000.
                    if (clickTime - lastClickTime < 1000) {
                        return
                    } else {
                        lastClickTime = clickTime
                    }
                    // The entry is fetched again at click time from the current filteredOffers,
                    // using the position captured at bind time.
                    listener?.onOfferClicked(position, filteredOffers[position].offer!!, holder.imageView,
                            holder.avatarView)
                }
            })
        } else {
            // Clearing the image, title and listener keeps content or a click handler from an
            // earlier binding off this row.
            Glide.with(context.applicationContext).clear(holder.imageView!!)
            holder.titleView?.text = ""
            holder.itemView.setOnClickListener(null)
        }
    }

    private fun bindUser(holder: OfferUserViewHolder, user: User) {

        /*
        *
        *  Binding the user's image data
        *
        * */


        if (user.imageUrl.isNotEmpty())
        //load the avatar of the user or use default image
            Glide.with(context.applicationContext)
                    .load(user.imageUrl)
                    .into(holder.avatarView!!)
        else
            holder.avatarView?.setImageResource(R.drawable.user_empty_profile_picture)

        // Verification is a membership test on the Repository singleton's id list, made on every
        // bind; that list must be non-null by the time rows bind, or the !! throws.
        val isVerified = Repository.getInstance().arrayVerifiedUsersIDs!!.contains(user.userId)

        if (isVerified) {
            holder.badgeView?.visibility = View.VISIBLE
            holder.avatarView?.setBorderColor(ContextCompat.getColor(context, R.color.colorPrimary))
        } else {
            // INVISIBLE rather than GONE keeps the badge's space, so the row layout is the same
            // for verified and unverified users.
            holder.badgeView?.visibility = View.INVISIBLE
            holder.avatarView?.setBorderColor(ContextCompat.getColor(context, R.color.textColorF2))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OfferUserViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_offer, parent, false)

        //initialising the views
        titleView = view.findViewById(R.id.textView_offer_title)
        imageView = view.findViewById(R.id.offer_imageView)
        avatarView = view.findViewById(R.id.offer_avatar_imageView)
        badgeView = view.findViewById(R.id.wanted_badge_view_offer)

        // This call must follow the lookups above, because the holder's properties copy the
        // adapter fields at construction.
        return OfferUserViewHolder(view)
    }

    inner class OfferUserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var titleView: TextView? = this@OfferUserAdapter.titleView
        var imageView: ImageView? = this@OfferUserAdapter.imageView
        var avatarView: CircleImageView? = this@OfferUserAdapter.avatarView
        var badgeView: ImageView? = this@OfferUserAdapter.badgeView

    }

    override fun getItemCount(): Int {
        return filteredOffers.size
    }

    /**
     * Ids equal positions, so after filtering an id names a slot rather than a particular offer.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Returning the position as the view type means a row view is only reused for that same
     * position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence?): Filter.FilterResults {

                val inputString = charSequence.toString()

                var filteredList = ArrayList<OfferUser>()
                if (inputString.isEmpty()) {
                    // On an empty query the unfiltered list itself is returned, not a copy.
                    filteredList = offers
                } else {
                    for (user in offers) {
                        val offer = user.offer
                        // Entries without an offer never match a non-empty query.
                        if (offer != null)
                            // Both sides are lowercased with the French locale, so the query
                            // "Vélo" matches the title "Vieux vélo".
                            if (offer.title.toLowerCase(Locale.FRENCH)
                                            .contains(inputString.toLowerCase(Locale.FRENCH))) {
                                filteredList.add(user)
                            }
                    }
                }
                val filterResults = Filter.FilterResults()
                filterResults.count = filteredList.size
                filterResults.values = filteredList
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence?, filterResults: Filter.FilterResults?) {
                filteredOffers = filterResults?.values as ArrayList<OfferUser>
                notifyDataSetChanged()
            }
        }
    }

}
