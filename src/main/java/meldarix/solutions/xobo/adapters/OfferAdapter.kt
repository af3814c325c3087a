/*
 * Shows offers in a RecyclerView with a title filter and a click throttle shared by all rows.
 * filteredOffers starts as the very same list as offers. The filter builds a list of matching
 * offers, and publishResults swaps it in and redraws every row. onCreateViewHolder fills the
 * adapter's view fields and the holder copies them when it is built, so the holder must be created
 * right after those lookups. Clicks go to the listener together with the row's image and avatar
 * views.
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

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

import androidx.core.view.ViewCompat

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Locale

import meldarix.solutions.xobo.R
import meldarix.solutions.xobo.listeners.OfferClickListener
import meldarix.solutions.xobo.models.Offer

class OfferAdapter(private val offers: ArrayList<Offer>, private val context: Context,
                   private val listener: OfferClickListener?) : RecyclerView.Adapter<OfferAdapter.OfferViewHolder>(), Filterable {

    var titleView: TextView? = null
    var imageView: ImageView? = null
    var avatarView: CircleImageView? = null
    var secondaryImageView: ImageView? = null
    /**
     * Backing list for every position lookup; publishResults replaces it with the filter's list.
     */
    var filteredOffers: ArrayList<Offer>
    /**
     * One timestamp shared by every row, so throttling is adapter-wide; it starts at construction,
     * so clicks in the first second after creation are dropped too.
     */
    private var lastClickTime: Long

    init {
        setHasStableIds(true)
        filteredOffers = offers
        lastClickTime = System.currentTimeMillis()
    }

    override fun onBindViewHolder(holder: OfferViewHolder, position: Int) {
        val offer = filteredOffers[position]

        // Only the first URL is loaded. With no image URLs the row's image is cleared.
        if ((offer.imageUrls?.size ?: 0) > 0) {
            Glide.with(context.applicationContext)
                    .load(offer.imageUrls?.get(0))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.imageView!!)
        } else Glide.with(context.applicationContext).clear(holder.imageView!!)

        holder.titleView?.typeface = ResourcesCompat.getFont(context, R.font.open_sans_regular)
        holder.titleView?.text = offer.title.capitalize()

        ViewCompat.setTransitionName(holder.imageView!!, offer.offerId)
        ViewCompat.setTransitionName(holder.avatarView!!, offer.userId)


        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // ignore clicks that follow the previous one within a second
                val clickTime = System.currentTimeMillis()
                // Example: the last accepted click was at 5000 ms and a new one comes at 5800 ms;
                // 800 < 1000, so it is dropped and lastClickTime stays 5000, while a click at 6100
                // ms passes.
                if (clickTime - lastClickTime < 1000) {
                    return
                } else {
                    lastClickTime = clickTime
                }
                // position is the one captured at bind time, so the offer is looked up again in
                // whatever filteredOffers holds when the click lands.
                listener?.onOfferClicked(position, filteredOffers[position], holder.imageView, holder.avatarView)
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OfferViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_offer, parent, false)

        //initialising the views
        titleView = view.findViewById(R.id.textView_offer_title)
        imageView = view.findViewById(R.id.offer_imageView)
        avatarView = view.findViewById(R.id.offer_avatar_imageView)
        secondaryImageView = view.findViewById(R.id.wanted_badge_view_offer)

        // The holder's property initialisers read the adapter fields now, so the findViewById
        // calls above must come before this constructor.
        return OfferViewHolder(view)
    }

    inner class OfferViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var titleView: TextView? = this@OfferAdapter.titleView
        var imageView: ImageView? = this@OfferAdapter.imageView
        var avatarView: CircleImageView? = this@OfferAdapter.avatarView
        var secondaryImageView = this@OfferAdapter.secondaryImageView

    }

    override fun getItemCount(): Int {
        return filteredOffers.size
    }

    /**
     * Ids are the positions themselves, so after filtering an id follows the slot, not the offer.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Each position reports its own view type, so a view bound at one position is only reused for
     * that same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence?): Filter.FilterResults {

                val inputString = charSequence.toString()

                var filteredList = ArrayList<Offer>()
                if (inputString.isEmpty()) {
                    filteredList = offers
                } else {
                    for (offer in offers) {
                        // Case-insensitive substring match with French lowercasing on both sides:
                        // the query "Vélo" becomes "vélo" and matches the title "Vieux vélo".
                        if (offer.title.toLowerCase(Locale.FRENCH).contains(inputString.toLowerCase(Locale.FRENCH))) {
                            filteredList.add(offer)
                        }
                    }
                }
                val filterResults = Filter.FilterResults()
                filterResults.count = filteredList.size
                filterResults.values = filteredList
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence?, filterResults: Filter.FilterResults?) {
                filteredOffers = filterResults?.values as ArrayList<Offer>
                notifyDataSetChanged()
            }
        }
    }

}
