/*
 * Shows home-screen request cards in a RecyclerView, each with the requester's photo and verified
 * badge, the description, a category label and icon, the time since creation and an attachment
 * icon. onCreateViewHolder inflates a card, sizes it from the screen width and stores its child
 * views in adapter fields. HomeRequestViewHolder then copies those fields, and onBindViewHolder
 * fills the views from the RequestUser at that position. Row clicks go to the optional listener
 * through a one-second throttle that all rows share.
 */
package meldarix.solutions.xobo.adapters

import android.content.Context
import android.content.res.Resources
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import java.text.SimpleDateFormat
import java.util.Locale
import meldarix.solutions.xobo.R
import meldarix.solutions.xobo.listeners.RequestClickListener
import meldarix.solutions.xobo.models.RequestUser
import meldarix.solutions.xobo.models.User
import meldarix.solutions.xobo.utils.DimensionHelper
import meldarix.solutions.xobo.utils.HelperTools
import meldarix.solutions.xobo.utils.Repository

class HomeRequestsAdapter(private val requests: List<RequestUser>,
                          private val context: Context,
                          private val itemClickListener: RequestClickListener?) : RecyclerView.Adapter<HomeRequestsAdapter.HomeRequestViewHolder>() {
    /**
     * These hold the views of the most recently inflated card only; each onCreateViewHolder call
     * overwrites them, while every holder keeps its own copies taken when it was built.
     */
    var descriptionView: TextView? = null
        private set
    var timeView: TextView? = null
        private set
    var userImage: CircleImageView? = null
        private set
    var categoryName: TextView? = null
        private set
    var categoryImage: ImageView? = null
        private set
    var cvImage: ImageView? = null
        private set
    var verifiedIcon: ImageView? = null
        private set
    private var cardView: CardView? = null
    /**
     * Time of the last accepted click across every row; because it starts at construction time,
     * clicks in the first second after the adapter is built are dropped too.
     */
    private var lastClickTime: Long = System.currentTimeMillis()

    init {
        // Ids come from getItemId, which returns the position, so an id follows a slot in the list
        // rather than a particular request.
        this.setHasStableIds(true)
    }

    /**
     * Loads the photo with Glide or falls back to the empty-profile drawable. Users whose id is in
     * the repository's verified list get a visible badge and a primary-colour border; all others
     * get a hidden badge that keeps its space and a light border. Both branches set both
     * properties, so a reused holder keeps no earlier verified state.
     */
    private fun bindUser(holder: HomeRequestsAdapter.HomeRequestViewHolder, user: User) {
        if (user.imageUrl.isNotEmpty()) {
            Glide.with(context.applicationContext)
                    .load(user.imageUrl)
                    .into(holder.userImage!!)
        } else {
            holder.userImage!!.setImageResource(R.drawable.user_empty_profile_picture)
        }

        // The list is asserted non-null, so the repository must have loaded it before any row
        // binds.
        val verifiedUsers: ArrayList<String> = Repository.getInstance().arrayVerifiedUsersIDs!!
        if (verifiedUsers.contains(user.userId)) {
            holder.verifiedIcon?.visibility = View.VISIBLE
            holder.userImage!!.setBorderColor(ContextCompat.getColor(context, R.color.colorPrimary))
        } else {
            holder.verifiedIcon?.visibility = View.INVISIBLE
            holder.userImage!!.setBorderColor(ContextCompat.getColor(context, R.color.textColorF2))
        }
    }

    override fun onBindViewHolder(holder: HomeRequestViewHolder, position: Int) {

        val request = requests[position].request

        // A row whose request is null gets no binding at all; the user part is bound only when a
        // user is present.
        request?.let {
            val user = requests[position].user
            user?.let {
                bindUser(holder, user)
            }

            holder.descriptionView!!.text = request.description.capitalize(Locale.getDefault())

            val categoryArray = context.resources.getStringArray(R.array.array_offer_categories_requests)
            // The category becomes an int index, e.g. 2 picks the third name; the same index
            // selects the icon, so it must be in range for both.
            holder.categoryName!!.text = categoryArray[request.category.toInt()]
            holder.categoryImage!!.setImageResource(HelperTools(context).getCategoryDrawableRequests(request.category.toInt()))


            // With an empty date the time text is left unset. Otherwise the text must match the
            // pattern with a literal T and no zone, and it is read in the default time zone before
            // getTimeAgo formats it.
            if (requests[position].dateCreated != "") {
                val dateInString = requests[position].dateCreated
                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
                val date = sdf.parse(dateInString)
                holder.timeView!!.text = String.format(context.getString(R.string.date_util_output_short), HelperTools(context).getTimeAgo(date))
            }

            if (request.documentUrl.isNotEmpty()) {
                // Everything after the first dot counts as the extension: "cv.final.pdf" gives
                // "final.pdf" and gets the PDF icon. "docx" already contains "doc". Any other
                // extension still shows the image with whatever drawable it held.
                val fileType = request.documentName.substringAfter(".", "")
                if (fileType.contains("doc") || fileType.contains("docx")) {
                    holder.cvImage!!.setImageResource(R.drawable.ic_file_doc)
                } else if (fileType.contains("pdf")) {
                    holder.cvImage!!.setImageResource(R.drawable.ic_file_pdf)
                }
                holder.cvImage!!.visibility = View.VISIBLE
            } else {
                holder.cvImage!!.visibility = View.GONE
            }

            val descriptionTypeFace = ResourcesCompat.getFont(context, R.font.open_sans_regular)
            val timeTypeface = ResourcesCompat.getFont(context, R.font.open_sans_regular)

            holder.descriptionView!!.typeface = descriptionTypeFace
            holder.timeView?.typeface = timeTypeface

            holder.descriptionView!!.setTextColor(ContextCompat.getColor(context, R.color.textColor))
            holder.timeView?.let { it.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDark)) }

            // Naming the photo after the poster's id lets a shared-element transition started with
            // the userImage passed to the listener match it on the next screen.
            ViewCompat.setTransitionName(holder.userImage!!, requests[position].userId)

            // The position used here is the one captured at bind time.
            holder.itemView.setOnClickListener {
                // Ignore clicks that come within a second of the previous one.
                val now = System.currentTimeMillis()
                // E.g. with lastClickTime at 10000, a click at 10600 is ignored; one at 11200
                // passes and becomes the new lastClickTime.
                if (now - lastClickTime < 1000) {
                    return@setOnClickListener
                }
                lastClickTime = now

                itemClickListener?.onRequestClicked(position, requests[position].request!!, holder.userImage!!)
            }


        }


    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeRequestViewHolder {
        // System display metrics give the full display width regardless of the parent. If
        // dpToPx(16) yields 48, a 1080-pixel screen gets a card 1080 - 4 × 48 = 888 pixels wide.
        val displayMetrics: DisplayMetrics = Resources.getSystem().displayMetrics
        val screenWidth = displayMetrics.widthPixels
        val cell = LayoutInflater.from(context).inflate(R.layout.item_request_home, parent, false)

        cardView = cell.findViewById(meldarix.solutions.xobo.ViewIds.request_card_view)
        cardView?.layoutParams?.width = screenWidth - DimensionHelper.dpToPx(16) * 4
        categoryName = cell.findViewById(meldarix.solutions.xobo.ViewIds.request_category_name)
        categoryImage = cell.findViewById(meldarix.solutions.xobo.ViewIds.request_category_image)
        descriptionView = cell.findViewById(meldarix.solutions.xobo.ViewIds.request_description)
        timeView = cell.findViewById(meldarix.solutions.xobo.ViewIds.request_time_elapsed)
        userImage = cell.findViewById(meldarix.solutions.xobo.ViewIds.item_banner_user_image)
        cvImage = cell.findViewById(meldarix.solutions.xobo.ViewIds.request_iv_cv)
        verifiedIcon = cell.findViewById(meldarix.solutions.xobo.ViewIds.iv_verify_circled)

        // This must come after the lookups above, since the holder copies the adapter fields as
        // they stand at this moment.
        return HomeRequestViewHolder(cell)
    }

    override fun getItemCount(): Int {
        return requests.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Each position reports its own view type, so RecyclerView reuses a holder only for the
     * position it was created for.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * Does no lookups of its own: its fields copy the adapter's view fields at construction, which
     * ties it to the card inflated just before in onCreateViewHolder.
     */
    inner class HomeRequestViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val descriptionView = this@HomeRequestsAdapter.descriptionView
        val timeView = this@HomeRequestsAdapter.timeView
        val userImage = this@HomeRequestsAdapter.userImage
        val categoryName = this@HomeRequestsAdapter.categoryName
        val categoryImage = this@HomeRequestsAdapter.categoryImage
        val cvImage = this@HomeRequestsAdapter.cvImage
        val verifiedIcon = this@HomeRequestsAdapter.verifiedIcon

    }
}
