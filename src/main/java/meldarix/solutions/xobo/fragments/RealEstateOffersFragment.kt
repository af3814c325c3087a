/*
 * Shows real estate offers from the Repository singleton in a two-column grid, narrows them by
 * filter state held in HelperTools, and opens a detail screen with shared-element transitions on
 * click. The `offers` list is handed to RealEstateAdapter once in setupRecyclerView, and later
 * refreshes clear and refill that same list, then notify the adapter. refreshOffers runs on
 * resume, when the options menu is created and when FilterActivity returns, so each time it reads
 * the current HelperTools values to pick filtered or full data. The adapter data observer is
 * registered in onResume and removed in onPause. A scroll listener hides or shows the host
 * MainActivity's bottom navigation.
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
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import meldarix.solutions.xobo.R
import meldarix.solutions.xobo.activities.FilterActivity
import meldarix.solutions.xobo.activities.MainActivity
import meldarix.solutions.xobo.activities.RealEstateOfferDetailActivity
import meldarix.solutions.xobo.adapters.RealEstateAdapter
import meldarix.solutions.xobo.listeners.OfferRealEstateClickListener
import meldarix.solutions.xobo.models.OfferRealEstate
import meldarix.solutions.xobo.models.RealEstateOfferUser
import meldarix.solutions.xobo.utils.Constants
import meldarix.solutions.xobo.utils.HelperTools
import meldarix.solutions.xobo.utils.Repository
import timber.log.Timber

/**
 * Serves as its own item click listener, passed to the adapter as `this`.
 */
class RealEstateOffersFragment : ObservingFragment(), OfferRealEstateClickListener {
    private var recyclerView: RecyclerView? = null
    private var adapter: RealEstateAdapter? = null
    private var searchView: SearchView? = null
    private var rootView: View? = null
    /**
     * The adapter holds this exact ArrayList instance, so updates must clear and refill it in
     * place. Assigning a new list would leave the adapter showing stale data.
     */
    private var offers = ArrayList<RealEstateOfferUser>()

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_filter -> {
                openFilterScreen()
                true
            }
            // The item is consumed with no action here. The search itself runs through the
            // listeners set in setupSearchView.
            R.id.menu_search -> true
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        Timber.d("onPause")
        // Paired with the registration in onResume, so onItemsChanged is only called back while
        // the fragment is resumed.
        adapter?.unregisterAdapterDataObserver(observer)
    }

    override fun onResume() {
        super.onResume()
        Timber.e("onResume")
        // The list is refreshed before the observer is attached. The explicit notify after
        // registering then makes onItemsChanged run once against the current count.
        refreshOffers()
        adapter?.registerAdapterDataObserver(observer)
        adapter?.notifyDataSetChanged()
    }

    override fun onItemsChanged() {
        val emptyLayout = view!!.findViewById<LinearLayout>(R.id.empty_view)
        // INVISIBLE rather than GONE keeps the empty view's layout space. For example, an
        // itemCount of 0 shows the view and 5 hides it.
        emptyLayout.visibility = if (adapter?.itemCount == 0) View.VISIBLE else View.INVISIBLE
    }

    fun getAdapter(): RealEstateAdapter? {
        return adapter
    }



    override fun onOfferRealEstateClicked(position: Int, offerRealEstate: OfferRealEstate, sharedImageView: ImageView, userImageView: ImageView) {
        val intent = Intent(context, RealEstateOfferDetailActivity::class.java)
        intent.putExtra("EXTRA_PRO_AD_ITEM", offerRealEstate)
        // Scene transitions need API 21. The transition names are also passed as extras so the
        // detail activity can give its views the same names. Older devices just start the
        // activity.
        if (Build.VERSION.SDK_INT >= 21) {
            intent.putExtra("EXTRA_PRO_AD_IMAGE_TRANSITION_NAME", ViewCompat.getTransitionName(sharedImageView))
            intent.putExtra("EXTRA_PRO_AD_COMPANY_TRANSITION_NAME", ViewCompat.getTransitionName(userImageView))

            val imagePair: Pair<View, String> = Pair.create(sharedImageView, ViewCompat.getTransitionName(sharedImageView))
            val companyPair: Pair<View, String> = Pair.create(userImageView, ViewCompat.getTransitionName(userImageView))

            val options: ActivityOptionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(activity!!, imagePair, companyPair)
            startActivity(intent, options.toBundle())
        } else {
            startActivity(intent)
        }
    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Scroll callbacks can arrive while the fragment is detached, so the host is checked
            // first. The cast then requires the host to be MainActivity.
            if(this@RealEstateOffersFragment.isAdded && this@RealEstateOffersFragment.activity != null) {
                val mainActivity: MainActivity = this@RealEstateOffersFragment.activity as MainActivity
                // A positive dy (content moving up) hides the bottom navigation, and a negative dy
                // shows it again. A dy of 0 changes nothing.
                if (dy > 0) {
                    if (mainActivity.bottomNavigation?.isShown!!) {
                        mainActivity.bottomNavigation?.visibility = View.GONE
                    }
                } else if (dy < 0 && mainActivity.bottomNavigation != null) {
                    mainActivity.bottomNavigation?.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result code, including a cancel, reloads the list so it reflects whatever
        // HelperTools now holds.
        if (requestCode == Constants.REQUEST_CODE_FILTER_ACTIVITY) {
            refreshOffers()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // The instance is retained across configuration changes, which keeps rootView and the
        // adapter so onCreateView can reuse them.
        retainInstance = true
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        setupSearchView(menu)
        // The menu is rebuilt on each options menu creation, and the list is refreshed at the same
        // time.
        refreshOffers()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is inflated and the RecyclerView set up only once. Later calls return the
        // retained view, so setupRecyclerView does not add the repository items twice.
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.item_list_main_real_estate, container, false)
            setupRecyclerView(rootView)
        }
        return rootView
    }

    private fun refreshOffers() {
        if (hasActiveFilters()) {
            listener?.onStatusChanged(true, 1)
            applyFilters()
        } else {
            listener?.onStatusChanged(false, 1)
            loadAllOffers()
        }
    }

    private fun applyFilters() {
        // The branches are exclusive, so only the first criterion that matches is applied. For
        // example, with any goods type chosen, department and transaction settings are ignored.
        // Offers whose `offer` is null never pass a filter because of `== true`.
        var offersFiltered: List<RealEstateOfferUser> = Repository.getInstance().arrayRealEstateOffersUsers!!

        if(HelperTools.filteredTypeOfGoods.isNotEmpty()) {
            offersFiltered = offersFiltered.filter { it.offer?.let { it1 -> HelperTools.filteredTypeOfGoods.contains(it1.typeOfGood) } == true }
        } else if(HelperTools.currentDept != -42) {
            // Chosen cities take priority. With no cities chosen, it matches on
            // currentSelectedDept, not on currentDept.
            offersFiltered = if(HelperTools.filteredCities.isNotEmpty()) {
                offersFiltered.filter { it.offer?.let { it1 -> HelperTools.filteredCities.contains(it1.city) } == true }
            } else {
                offersFiltered.filter { it.offer?.let { it1 -> HelperTools.currentSelectedDept == it1.department } == true }
            }
        } else if(HelperTools.defaultTypeOfTransaction == 0) {
            // A defaultTypeOfTransaction other than 0 or 1 reaching here leaves the list
            // unfiltered.
            offersFiltered = offersFiltered.filter { it.offer?.let { it1 -> it1.typeOfTransaction == 0} == true }
        } else if(HelperTools.defaultTypeOfTransaction == 1) {
            offersFiltered = offersFiltered.filter { it.offer?.let { it1 -> it1.typeOfTransaction == 1} == true }

        }

        // Wraps the result in a new ArrayList because showOffers clears `offers` before copying
        // from its argument.
        showOffers(ArrayList(offersFiltered))
    }

    private fun showOffers(list: ArrayList<RealEstateOfferUser>) {
        offers.clear()
        offers.addAll(list)
        // Unlike loadAllOffers, this notify is not posted via runOnUiThread.
        adapter?.notifyDataSetChanged()
    }

    private fun openFilterScreen() {
        val intent = Intent(context, FilterActivity::class.java)
        intent.putExtra("FRAGMENT_ID", 1)
        // The result comes back through onActivityResult under the same request code.
        startActivityForResult(intent, Constants.REQUEST_CODE_FILTER_ACTIVITY)
    }

    private fun hasActiveFilters(): Boolean {
        // Filters count as active when goods types are chosen, when currentDept is anything but
        // -42, or when a transaction type (0 or 1, not 2 for none) is chosen. Any other state
        // loads the full list.
        return HelperTools.filteredTypeOfGoods.isNotEmpty() || HelperTools.currentDept != -42 || HelperTools.defaultTypeOfTransaction != 2
    }

    private fun loadAllOffers() {
        // Copies every repository offer into the shared list. requireActivity below throws if the
        // fragment is not attached.
        offers.clear()
        offers.addAll(Repository.getInstance().arrayRealEstateOffersUsers!!)
        requireActivity().runOnUiThread {
            adapter?.notifyDataSetChanged()
        }
    }

    private fun setupSearchView(menu: Menu?) {
        // Searchable info comes from the host activity's component, so search behavior follows
        // that activity's configuration.
        val searchManager: SearchManager = context?.getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchView = menu?.findItem(R.id.menu_search)?.actionView as SearchView
        searchView?.setSearchableInfo(searchManager.getSearchableInfo(activity?.componentName))
        // An unbounded max width lets the expanded field span the toolbar.
        searchView?.setMaxWidth(Integer.MAX_VALUE)
        searchView?.queryHint = resources.getString(R.string.menu_search_hint)
        searchView?.setIconifiedByDefault(true)
        val txtSearch: EditText? = searchView?.findViewById(R.id.search_src_text)
        txtSearch?.setTextColor(ContextCompat.getColor(context!!, R.color.textColor))
        val magImage: ImageView = searchView!!.findViewById(R.id.search_button)
        magImage.setColorFilter(Color.BLACK)

        searchView?.setOnQueryTextFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                val toolbar: Toolbar = activity?.findViewById(R.id.toolbar) ?: return
                val imageView: ImageView? = toolbar.findViewById(R.id.toolbar_logo_imageview)

                // The logo is hidden when the query field gains focus. It is shown again only
                // through the close button handler below.
                if(hasFocus && imageView != null) {
                    imageView.visibility = View.INVISIBLE
                }
            }
        })

        val closeButton: ImageView = searchView?.findViewById(R.id.search_close_btn)!!

        closeButton.setOnClickListener {
            // Collapses the SearchView before the toolbar lookup, so the collapse still happens
            // when there is no activity.
            searchView?.onActionViewCollapsed()

            val toolbar: Toolbar = activity?.findViewById(R.id.toolbar) ?: return@setOnClickListener
            val imageView: ImageView? = toolbar.findViewById(R.id.toolbar_logo_imageview)
            imageView?.visibility = View.VISIBLE
        }

        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Both submit and every text change pass the text to the adapter's filter.
                // Returning false leaves SearchView's default handling in place.
                adapter?.filter?.filter(query)
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                adapter?.filter?.filter(newText)
                return false
            }
        })

    }


    private fun setupRecyclerView(view: View?) {
        // Adds the repository offers to the shared list before the adapter is built around it.
        recyclerView = view?.findViewById<RecyclerView>(R.id.list)!!
        offers.addAll(Repository.getInstance().arrayRealEstateOffersUsers!!)
        adapter = RealEstateAdapter(offers, getAttachedContext()!!, this)
        // Two columns per row.
        val mLayoutManager: GridLayoutManager = GridLayoutManager(getAttachedContext()!!, 2)
        recyclerView?.setLayoutManager(mLayoutManager)
        recyclerView?.setAdapter(adapter)
        recyclerView?.setHasFixedSize(true)
        recyclerView?.addOnScrollListener(scrollListener) //scroll listener for hide bottom navigation
    }
}
