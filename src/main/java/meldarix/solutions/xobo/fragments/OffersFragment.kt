/*
 * Shows a two-column grid of offer entries from the Repository singleton, with a horizontal
 * snapping strip of category labels above it and a search field in the options menu. On resume, on
 * menu creation and on return from the filter screen, refreshOffers reads the shared filter state
 * in HelperTools and either copies every repository entry or a filtered subset into offerUsers,
 * the list the offers adapter wraps, and then notifies both adapters. The category strip holds the
 * string-array entries whose index is in HelperTools.filteredCategories, and dataObserver ties its
 * visibility to the adapter's item count. Scrolling the grid hides or shows MainActivity's bottom
 * navigation, and tapping an offer opens the detail screen with shared-element transitions.
 */
package meldarix.solutions.xobo.fragments

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.util.Pair as UtilPair
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.takusemba.multisnaprecyclerview.MultiSnapRecyclerView
import com.takusemba.multisnaprecyclerview.OnSnapListener
import meldarix.solutions.xobo.R
import meldarix.solutions.xobo.activities.FilterActivity
import meldarix.solutions.xobo.activities.MainActivity
import meldarix.solutions.xobo.activities.OfferDetailActivity
import meldarix.solutions.xobo.adapters.CategoryListAdapter
import meldarix.solutions.xobo.adapters.OfferUserAdapter
import meldarix.solutions.xobo.listeners.OfferClickListener
import meldarix.solutions.xobo.models.Offer
import meldarix.solutions.xobo.models.OfferUser
import meldarix.solutions.xobo.utils.Constants
import meldarix.solutions.xobo.utils.HelperTools
import meldarix.solutions.xobo.utils.Repository

/**
 * Implements OfferClickListener so that it can pass itself to OfferUserAdapter and receive taps on
 * offers.
 */
class OffersFragment : ObservingFragment(), OfferClickListener {

    /**
     * The view and adapter fields stay null until onViewCreated and onCreateOptionsMenu fill them,
     * which is why every access is null-safe.
     */
    private var offersRecyclerView: RecyclerView? = null
    private var offersAdapter: OfferUserAdapter? = null
    private var categoriesRecyclerView: MultiSnapRecyclerView? = null
    private var categoriesAdapter: CategoryListAdapter? = null
    private var searchView: SearchView? = null

    /**
     * Holds the inflated layout so that onCreateView can return the same view again, which fits
     * the retained instance set in onCreate.
     */
    private var rootView: View? = null

    /**
     * The same list instance goes to OfferUserAdapter, so every refresh changes it in place with
     * clear and addAll and then notifies the adapter.
     */
    private var offerUsers = ArrayList<OfferUser>()
    /**
     * Shared in the same way with CategoryListAdapter, so clearing or refilling it changes what
     * the strip shows after the next notify.
     */
    private var categoryNames: MutableList<String> = ArrayList()  // categories

    private val offersScrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // The cast to MainActivity below needs a host, so the callback returns early while the
            // fragment is detached.
            if (!isAdded || activity == null) return

            // Hide the bottom navigation while scrolling down and show it again while scrolling up
            val activity = activity as MainActivity
            // A positive dy means the content moved up as the user scrolls toward later items. A
            // dy of zero, as in a layout pass, leaves the visibility unchanged.
            if (dy > 0) {
                // scrolling down
                if (activity.bottomNavigation?.isShown!!) {
                    activity.bottomNavigation?.visibility = View.GONE
                }
            } else if (dy < 0) {
                // scrolling up
                activity.bottomNavigation?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Registered on the categories adapter in onResume and removed in onPause. Each
     * notifyDataSetChanged on that adapter reaches onChanged, so the strip's visibility is
     * recomputed after every refresh.
     */
    private val dataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            super.onChanged()

            updateCategoriesVisibility()
        }
    }

    /**
     * Builds the label list by array index. For example, with five entries and filteredCategories
     * {1, 3}, only the entries at indices 1 and 3 are added, and an empty filter set gives an
     * empty strip.
     */
    private fun setupCategories() {
        categoryNames.clear()

        val categoryEntries =
            activity!!.resources.getStringArray(R.array.array_offer_categories_entries)
        var num = 0

        // Use current filteredCategories.contains(num) to choose whether to display a particular item
        for (entry in categoryEntries) {
            // The post-increment tests the current index before advancing it, so num matches array
            // positions starting at 0.
            if (HelperTools.filteredCategories.contains(num++)) categoryNames.add(entry)
        }

        val linearLayoutManager = LinearLayoutManager(
            activity,
            LinearLayoutManager.HORIZONTAL,
            false
        )
        categoriesAdapter = CategoryListAdapter(activity!!, categoryNames)

        categoriesRecyclerView?.layoutManager = linearLayoutManager
        categoriesRecyclerView?.adapter = categoriesAdapter
        categoriesRecyclerView?.setHasFixedSize(true)
        // The snap listener does nothing, so snapping has no effect on the offers.
        categoriesRecyclerView?.setOnSnapListener(OffersSnapListener())

        categoriesAdapter?.notifyDataSetChanged()
    }

    /**
     * Set up the SearchView already present in the menu. Text filtering is delegated to the offers
     * adapter's Filter rather than done here.
     */
    private fun setupSearch(menu: Menu?) {
        val searchManager =
            context?.getSystemService(Context.SEARCH_SERVICE) as SearchManager

        // The menu must already hold a menu_search item whose action view is a SearchView,
        // otherwise this cast throws.
        searchView = menu?.findItem(R.id.menu_search)?.actionView as SearchView
        searchView?.setSearchableInfo(searchManager.getSearchableInfo(activity?.componentName))

        // Int.MAX_VALUE lets the expanded search field span the whole toolbar.
        searchView?.maxWidth = Int.MAX_VALUE
        searchView?.queryHint = resources.getString(R.string.menu_search_hint)
        searchView?.setIconifiedByDefault(true)

        // search magnifying glass
        val searchMagIcon = searchView?.findViewById<ImageView>(R.id.search_mag_icon)
        searchMagIcon!!.setImageResource(R.drawable.ic_menu_search)
        // search button
        val searchVoiceButton =
            searchView?.findViewById<ImageView>(R.id.search_button)
        searchVoiceButton!!.setColorFilter(Color.BLACK)

        val searchTextView =
            searchView?.findViewById<EditText>(R.id.search_src_text)
        if (searchTextView != null)
            searchTextView.setTextColor(ContextCompat.getColor(context!!, R.color.textColor)) // change the query text color
        // Gaining focus hides the toolbar logo. Losing focus does not bring it back; only the
        // close button below does that.
        searchView?.setOnQueryTextFocusChangeListener { _, hasFocus ->
            val toolbar = activity
                ?.findViewById<ViewGroup>(R.id.toolbar) as Toolbar?

            val toolbar_imageview =
                toolbar?.findViewById<ImageView>(R.id.toolbar_logo_imageview)

            if (hasFocus && toolbar_imageview != null)
                toolbar_imageview.visibility = View.INVISIBLE
        }

        val searchCloseButtonImageView =
            searchView?.findViewById<ImageView>(R.id.search_close_btn)
        // Replaces the default close behaviour, collapsing the field and showing the logo again.
        searchCloseButtonImageView!!.setOnClickListener {
            searchView?.onActionViewCollapsed()

            val toolbar = activity
                ?.findViewById<ViewGroup>(R.id.toolbar) as Toolbar?

            val toolbar_imageview =
                toolbar?.findViewById<ImageView>(R.id.toolbar_logo_imageview)

            if (toolbar_imageview != null)
                toolbar_imageview.visibility = View.VISIBLE
        }

        // Both submit and every keystroke send the text to the adapter's filter. Returning false
        // leaves SearchView's default handling in place.
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                getOffersAdapter()?.filter?.filter(query)
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Filter the adapter
                getOffersAdapter()?.filter?.filter(newText)
                return false
            }
        })
    }

    private fun updateCategoriesVisibility() {
        // The strip is hidden only when an adapter exists and is empty, so a null adapter leaves
        // it visible.
        val visibility = if (categoriesAdapter != null && categoriesAdapter!!.itemCount == 0)
            View.GONE else View.VISIBLE

        categoriesRecyclerView?.visibility = visibility
    }

    private fun refreshOffers() {
        // The boolean tells the listener whether filters are active. Both paths pass 0 as the
        // second argument.
        if (hasActiveFilters()) {
            listener?.onStatusChanged(true, 0)
            filterOffers()
        } else {
            listener?.onStatusChanged(false, 0)
            loadAllOffers()
        }
    }

    /**
     * Requires Repository's arrayOffersUsers to be non-null. Clearing categoryNames empties the
     * strip when no filter is active.
     */
    private fun loadAllOffers() {
        offerUsers.clear()
        val mOffers: ArrayList<OfferUser> =
            Repository.getInstance().arrayOffersUsers!!
        offerUsers.addAll(mOffers)

        // clear categoryNames
        categoryNames.clear()

        // Posts the notifications to the UI thread. runOnUiThread runs them at once when already
        // on it.
        requireActivity().runOnUiThread {
            getOffersAdapter()?.notifyDataSetChanged()
            categoriesAdapter?.notifyDataSetChanged()
        }
    }

    private fun filterOffers() {
        // filteredOffers starts as a copy, so clearing offerUsers in showOffers cannot change the
        // data being filtered.
        val offers: ArrayList<OfferUser> = Repository.getInstance().arrayOffersUsers!!
        var filteredOffers: List<OfferUser> = offers.toMutableList()

        // Only the first active filter is applied
        when {
            HelperTools.filteredCategories.isNotEmpty() -> {
                val filtered = ArrayList<OfferUser>()
                for (item in filteredOffers) {
                    val offer = item.offer
                    // An offer is kept when its category converts to an int found in
                    // filteredCategories, so category "3" passes for the set {3}.
                    if (offer != null && HelperTools.filteredCategories.contains(offer.category.toInt())) {
                        filtered.add(item)
                    }
                }
                filteredOffers = filtered
            }
            // Compares the first ten characters of dateCreated exactly with the entries in
            // filteredDates. substring throws if dateCreated is shorter than ten characters.
            HelperTools.filteredDates.isNotEmpty() -> {
                filteredOffers =
                    filteredOffers.filter { offerUser: OfferUser ->
                        HelperTools.filteredDates
                            .contains(offerUser.dateCreated.substring(0, 10))
                    }
            }
            HelperTools.filteredCategories.isNotEmpty() -> {
                filteredOffers = filteredOffers.filter { offerUser: OfferUser ->
                    val offer = offerUser.offer
                    offer != null && HelperTools.filteredCategories
                        .contains(offer.category.toInt())
                }
            }
            HelperTools.offersCurrentDept != -42 -> {
                // A non-empty city list takes precedence. Otherwise offers are matched on
                // offersCurrentSelectedDept, not on offersCurrentDept, which only decides whether
                // this branch runs.
                if (HelperTools.offersFilteredCities.isNotEmpty()) {
                    filteredOffers = filteredOffers.filter { offerUser: OfferUser ->
                        val offer = offerUser.offer
                        offer != null && HelperTools.offersFilteredCities
                            .contains(offer.city)
                    }
                } else {
                    filteredOffers = filteredOffers.filter { offerUser: OfferUser ->
                        val offer = offerUser.offer
                        offer != null && HelperTools.offersCurrentSelectedDept == offer.department
                    }
                }
            }
        }

        showOffers(ArrayList(filteredOffers))
    }

    /**
     * Unlike loadAllOffers, this rebuilds categoryNames with the same index rule as
     * setupCategories. It notifies without runOnUiThread, so it must run on the main thread as
     * RecyclerView requires.
     */
    private fun showOffers(offersUsers: ArrayList<OfferUser>) {
        offerUsers.clear()
        categoryNames.clear()

        offerUsers.addAll(offersUsers)

        // Update the filtered categories
        val categoryEntries =
            activity!!.resources.getStringArray(R.array.array_offer_categories_entries)
        var num = 0

        // Use current filteredCategories.contains(num) to choose whether to display a particular item
        for (entry in categoryEntries) {
            if (HelperTools.filteredCategories.contains(num++)) categoryNames.add(entry)
        }

        offersAdapter?.notifyDataSetChanged()
        categoriesAdapter?.notifyDataSetChanged()
    }

    private fun openFilter() {
        val intent = Intent(context, FilterActivity::class.java)
        // The FilterActivity receives FRAGMENT_ID 0 as an extra.
        intent.putExtra("FRAGMENT_ID", 0)
        // The request code must match the one checked in onActivityResult, or the filter result
        // would not trigger a refresh.
        startActivityForResult(intent, Constants.REQUEST_CODE_FILTER_ACTIVITY)
    }

    private fun hasActiveFilters(): Boolean {
        // Uses the same conditions as the when in filterOffers, so refreshOffers calls
        // filterOffers only when at least one branch there will run.
        return (HelperTools.filteredCategories.isNotEmpty()
                || HelperTools.filteredDates.isNotEmpty()
                || HelperTools.filteredCategories.isNotEmpty()
                || HelperTools.offersCurrentDept != -42)
    }

    override fun onOfferClicked(
        position: Int,
        offer: Offer,
        sharedOfferImageView: ImageView,
        sharedUserImageView: ImageView
    ) {
        // Launch the offer detail screen
        val intent = Intent(context, OfferDetailActivity::class.java)
        intent.putExtra("EXTRA_OFFER_ITEM", offer)

        // On API 21 and above, the transition names are read from the tapped views and passed as
        // extras, so the detail screen can give its views the same names and the two images
        // animate across.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Shared element transition for the offer and user images
            val offerImageTransitionName = ViewCompat.getTransitionName(sharedOfferImageView)
            val offerUserImageTransitionName = ViewCompat.getTransitionName(sharedUserImageView)

            intent.putExtra("offer_image_transition_name", offerImageTransitionName)
            intent.putExtra("offer_user_image_transition_name", offerUserImageTransitionName)
            val androidPairs = UtilPair.create<View, String>(
                sharedOfferImageView, offerImageTransitionName
            )
            val androidPairs2 = UtilPair.create<View, String>(
                sharedUserImageView,
                offerUserImageTransitionName
            )

            val options =
                ActivityOptionsCompat.makeSceneTransitionAnimation(activity!!, androidPairs, androidPairs2)
            startActivity(intent, options.toBundle())
        } else {
            startActivity(intent)
        }
    }

    /**
     * Requires a non-null rootView containing both lists. The repository entries are appended to
     * offerUsers before the adapter is built over that list.
     */
    private fun setupOffersList(rootView: View?) {
        offersRecyclerView = rootView?.findViewById<RecyclerView>(R.id.list)!!

        offerUsers.addAll(
            Repository.getInstance().arrayOffersUsers!!
        )

        offersRecyclerView?.setHasFixedSize(true)

        // attachedContext, from the base class, must be non-null at this point.
        offersAdapter = OfferUserAdapter(offerUsers, this.attachedContext!!, this)

        // Two spans laid out vertically give the two-column grid.
        val gridLayoutManager = GridLayoutManager(activity!!, 2)
        gridLayoutManager.setOrientation(LinearLayoutManager.VERTICAL)

        offersRecyclerView?.layoutManager = gridLayoutManager
        offersRecyclerView?.adapter = offersAdapter
        offersRecyclerView?.setHasFixedSize(true)
        offersRecyclerView?.addOnScrollListener(offersScrollListener)

        categoriesRecyclerView = rootView?.findViewById(R.id.list_categories)

        setupCategories()
    }

    /**
     * These removals match the registrations in onResume. Registering an observer that is already
     * registered throws, so each resume must follow a pause.
     */
    override fun onPause() {
        super.onPause()

        categoriesAdapter?.unregisterAdapterDataObserver(dataObserver)
        offersAdapter?.unregisterAdapterDataObserver(observer)
    }

    override fun onResume() {
        super.onResume()

        // Data is refreshed before the observers are attached. The notifications at the end then
        // fire once with the observers in place, so the category strip's visibility is recomputed.
        refreshOffers()
        offersAdapter?.registerAdapterDataObserver(observer)

        // register data observer after refreshing data sets
        categoriesAdapter?.registerAdapterDataObserver(dataObserver)

        // notify about the updated changes
        offersAdapter?.notifyDataSetChanged()
        categoriesAdapter?.notifyDataSetChanged()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Uses the cached rootView field, which onCreateView has already filled, rather than the
        // view parameter.
        setupOffersList(rootView)
    }

    override fun onItemsChanged() {
        // The empty-state view appears only when an adapter exists with zero items. INVISIBLE
        // keeps its layout space, unlike GONE.
        if (offersAdapter != null && offersAdapter!!.itemCount == 0) {
            view?.findViewById<LinearLayout>(R.id.empty_view)!!.visibility =
                View.VISIBLE
        } else {
            view?.findViewById<LinearLayout>(R.id.empty_view)!!.visibility =
                View.INVISIBLE
        }
    }

    /**
     * Used by the search listeners, which read the adapter only when they fire.
     */
    fun getOffersAdapter(): OfferUserAdapter? {
        return offersAdapter
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when(requestCode) {
            // The offers are refreshed for any result code, so leaving the filter screen without a
            // result still reloads them.
            Constants.REQUEST_CODE_FILTER_ACTIVITY -> {
                // Repopulate the adapter with filtered offers
                refreshOffers()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_filter -> {
                openFilter()
            }
            R.id.menu_search -> {
                // The search item is consumed here so that its action view handles it. The filter
                // item falls through to the superclass.
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps this instance across configuration changes, so rootView, offerUsers and the
        // adapters survive rotation.
        setRetainInstance(true)
        setHasOptionsMenu(true)
    }

    // Initialize the contents of the Activity's standard options menu.
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // No menu is inflated here, so the menu must already contain the search item that
        // setupSearch looks up.
        setupSearch(menu)
        refreshOffers()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Reuse the previously inflated view
        if (rootView == null) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            rootView = inflater.inflate(R.layout.item_list_main_offers, container, false)
        }
        return rootView
    }

    /**
     * This nested class is not an inner class, so it holds no reference to the fragment.
     */
    class OffersSnapListener : OnSnapListener {
        override fun snapped(position: Int) {
            // Snapping to a category needs no extra handling
        }
    }
}
