/*
 * Lists requests in a RecyclerView with title, description, requester photo and verified badge,
 * category, time since creation and an attachment icon, and lets the list be narrowed by a title
 * search. The list passed in is never changed. filteredRequests is what binding, counting and
 * clicks read, and the filter from getFilter replaces it and redraws. Row clicks reach the
 * listener through a one-second throttle that all rows share.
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
import de.hdodenhof.circleimageview.CircleImageView
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale
import meldarix.solutions.xobo.R
import meldarix.solutions.xobo.listeners.RequestClickListener
import meldarix.solutions.xobo.models.RequestUser
import meldarix.solutions.xobo.models.User
import meldarix.solutions.xobo.utils.HelperTools
import meldarix.solutions.xobo.utils.Repository

class RequestsAdapter(private val requests: ArrayList<RequestUser>,
                      private val context: Context,
                      private val itemClickListener: RequestClickListener) : RecyclerView.Adapter<RequestsAdapter.RequestViewHolder>(), Filterable {
    /**
     * This is shared by all rows, and because it starts at construction time, clicks in the
     * adapter's first second are ignored.
     */
    private var lastClickTime: Long = System.currentTimeMillis()

    /**
     * It starts as the same list object as requests. After filtering it is either that list again
     * or a new list of matches; it is never edited in place.
     */
    var filteredRequests: ArrayList<RequestUser>


    init {
        this.filteredRequests = requests

        // getItemId returns the position within the current filtered list, so after a search the
        // same id can belong to a different request.
        this.setHasStableIds(true)

    }


    /**
     * Glide loads the photo, or the empty-profile drawable is used instead. The badge and border
     * colour are set in both branches, so a reused holder never keeps the previous user's verified
     * look. The verified id list is asserted non-null and must be loaded first.
     */
    private fun bindUser(holder: RequestViewHolder, user: User) {
        if (user.imageUrl.isNotEmpty()) {
            Glide.with(context.applicationContext)
                    .load(user.imageUrl)
                    .into(holder.userImage)
        } else {
            holder.userImage.setImageResource(R.drawable.user_empty_profile_picture)
        }

        val verifiedUsers: ArrayList<String> = Repository.getInstance().arrayVerifiedUsersIDs!!
        if (verifiedUsers.contains(user.userId)) {
            holder.verifiedIcon.visibility = View.VISIBLE
            holder.userImage.setBorderColor(ContextCompat.getColor(context, R.color.colorPrimary))
        } else {
            holder.verifiedIcon.visibility = View.INVISIBLE
            holder.userImage.setBorderColor(ContextCompat.getColor(context, R.color.textColorF2))
        }

    }

    override fun onBindViewHolder(holder: RequestsAdapter.RequestViewHolder, position: Int) {
        val request = filteredRequests[position].request

        // A row whose request is null gets no binding, and the user part is bound only when a user
        // is present.
        request?.let {
            val user = filteredRequests[position].user
            user?.let {
                bindUser(holder, user)
            }

            holder.titleView.text = request.title
            holder.descriptionView.text = request.description

            // An empty date leaves the time text unset. Otherwise the text must match the pattern
            // with a literal T, and it is read in the default time zone before getTimeAgo turns it
            // into elapsed time.
            if (filteredRequests[position].dateCreated != "") {
                val dateInString = filteredRequests[position].dateCreated
                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
                val date = sdf.parse(dateInString)
                holder.timeView.text = String.format(context.getString(R.string.date_util_output_short), HelperTools(context).getTimeAgo(date))
            }

            if (request.documentUrl.isNotEmpty()) {
                // The extension is everything after the first dot, so "cv.final.pdf" gets the PDF
                // icon and "docx" matches "doc". With no document the icon is made invisible,
                // keeping its space, whereas the home card removes it.
                val fileType = request.documentName.substringAfter(".", "")
                if (fileType.contains("doc") || fileType.contains("docx")) {
                    holder.cvImage.setImageResource(R.drawable.ic_file_doc)
                } else if (fileType.contains("pdf")) {
                    holder.cvImage.setImageResource(R.drawable.ic_file_pdf)
                }
                holder.cvImage.visibility = View.VISIBLE
            } else {
                holder.cvImage.visibility = View.INVISIBLE
            }

            // The view count is always hidden but keeps its space; it still receives the typeface
            // and colour below.
            holder.viewsCountView.visibility = View.INVISIBLE

            val titleTypeFace = ResourcesCompat.getFont(context, R.font.open_sans_semi_bold)
            val descriptionTypeFace = ResourcesCompat.getFont(context, R.font.open_sans_light)
            val timeAndViewsCountTypeface = ResourcesCompat.getFont(context, R.font.open_sans_regular)

            holder.titleView.typeface = titleTypeFace
            holder.descriptionView.typeface = descriptionTypeFace
            holder.timeView.typeface = timeAndViewsCountTypeface
            holder.viewsCountView.typeface = timeAndViewsCountTypeface

            holder.titleView.setTextColor(ContextCompat.getColor(context, R.color.textColor))
            holder.descriptionView.setTextColor(ContextCompat.getColor(context, R.color.textColor))
            holder.timeView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDark))
            holder.viewsCountView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDark))


            // Naming the photo after the poster's id lets a shared-element transition using the
            // userImage passed to the listener find it on the next screen.
            ViewCompat.setTransitionName(holder.userImage, filteredRequests[position].userId)

            val categoryArray = context.resources.getStringArray(R.array.array_offer_categories_requests)
            // The category becomes an int index into the string array, e.g. 2 picks the third
            // name; the same index picks the icon, so it must be in range for both.
            holder.categoryName.text = categoryArray[request.category.toInt()]
            holder.categoryImage.setImageResource(HelperTools(context).getCategoryDrawableRequests(request.category.toInt()))

            holder.itemView.setOnClickListener {
                // Ignore clicks that come within a second of the previous one.
                val now = System.currentTimeMillis()
                // E.g. with lastClickTime at 10000, a click at 10600 is ignored; one at 11200
                // passes and becomes the new lastClickTime.
                if (now - lastClickTime < 1000) {
                    return@setOnClickListener
                }
                lastClickTime = now

                // The position was captured at bind time and indexes filteredRequests as it stood
                // then.
                itemClickListener.onRequestClicked(position, filteredRequests[position].request!!, holder.userImage)
            }

        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RequestsAdapter.RequestViewHolder {
        val cell = LayoutInflater.from(context).inflate(R.layout.item_request, parent, false)
        return RequestViewHolder(cell)
    }

    override fun getItemCount(): Int = filteredRequests.size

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
     * As android.widget.Filter defines, performFiltering runs on a worker thread and
     * publishResults on the main thread. Each search scans the full requests list, so a new query
     * starts from everything and not from the previous matches.
     */
    override fun getFilter(): Filter {
        return object: Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                // Empty search text returns the original list object itself, so the full list
                // shows again.
                val filteredList = if (constraint.toString().isEmpty()) {
                    requests
                } else {
                    val matchingRequests = ArrayList<RequestUser>()
                    for (requestUser in requests) {
                        val request = requestUser.request
                        // This is a case-insensitive substring match on the title only, with both
                        // sides lowercased by French rules; e.g. "plomb" matches "Plombier
                        // urgent". Entries whose request is null never match.
                        if (request != null && request.title.lowercase(Locale.FRENCH).contains(constraint.toString().lowercase(Locale.FRENCH))) {
                            matchingRequests.add(requestUser)
                        }
                    }
                    matchingRequests
                }

                val filterResults = FilterResults()
                filterResults.count = filteredList.size
                filterResults.values = filteredList

                return filterResults
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // The result list replaces the old one outright, and the whole set is redrawn
                // because any row may have changed.
                filteredRequests = results?.values as ArrayList<RequestUser>
                notifyDataSetChanged()
            }

        }
    }

    /**
     * Looks up its child views once at construction, so binding does no further searches of the
     * layout.
     */
    inner class RequestViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView = view.findViewById<TextView>(meldarix.solutions.xobo.ViewIds.item_banner_user_name)
        val descriptionView = view.findViewById<TextView>(meldarix.solutions.xobo.ViewIds.request_description)
        val timeView = view.findViewById<TextView>(meldarix.solutions.xobo.ViewIds.request_time_elapsed)
        val viewsCountView = view.findViewById<TextView>(meldarix.solutions.xobo.ViewIds.request_views_count)
        val userImage = view.findViewById<CircleImageView>(meldarix.solutions.xobo.ViewIds.item_banner_user_image)
        val cvImage = view.findViewById<ImageView>(meldarix.solutions.xobo.ViewIds.request_iv_cv)
        val verifiedIcon = view.findViewById<ImageView>(meldarix.solutions.xobo.ViewIds.iv_verify_circled)
        val categoryName = view.findViewById<TextView>(meldarix.solutions.xobo.ViewIds.request_category_name)
        val categoryImage = view.findViewById<ImageView>(meldarix.solutions.xobo.ViewIds.request_category_image)
    }
}
