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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import meldarix.solutions.xobo.R
import meldarix.solutions.xobo.activities.FilterActivity
import meldarix.solutions.xobo.activities.MainActivity
import meldarix.solutions.xobo.activities.RequestDetailActivity
import meldarix.solutions.xobo.adapters.RequestsAdapter
import meldarix.solutions.xobo.listeners.RequestClickListener
import meldarix.solutions.xobo.models.Request
import meldarix.solutions.xobo.models.RequestUser
import meldarix.solutions.xobo.utils.Constants
import meldarix.solutions.xobo.utils.HelperTools
import meldarix.solutions.xobo.utils.Repository
import timber.log.Timber

class RequestsFragment : ObservingFragment(), RequestClickListener {

    private lateinit var recyclerView: RecyclerView
    private var searchView: SearchView? = null
    private val requestList = ArrayList<RequestUser>()
    lateinit var adapter: RequestsAdapter

    private var rootView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true)
        retainInstance = true
    }

    /**
     * Overriding this method allows us to receive the menu creation event to set up the SearchView
     * menu item and apply the current filters.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The SearchView must exist before the filters are reapplied against the adapter.
        setupSearchView(menu)
        refreshFilterState()
    }

    /**
     * This method overrides [SupportFragment#onCreateView(LayoutInflater, ViewGroup, Bundle)]
     * to specify the view that should be shown on the screen.
     *
     * @param inflater LayoutInflater object that can be used to inflate any views in the fragment.
     * @param container This is the parent view that the fragment's UI should be attached to.
     * @param savedInstanceState Reference to a Bundle object that is passed into the onCreateView() method.
     * @return View for the fragment UI
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // If the root view hasn't been inflated yet, set up the views.
        if (rootView == null) {
            // With retainInstance the fragment and this view survive recreation. Inflating and
            // calling setupRecyclerView only once keeps requestList from being filled twice.
            rootView = inflater.inflate(R.layout.item_list_main_requests, container, false)
            setupRecyclerView(rootView!!)
        }

        // Return the root view to be shown on the screen.
        return rootView
    }

    /**
     * {code setupSearchView} method configures the SearchView of the menu
     * and specifies the behavior of the SearchView.
     */
    private fun setupSearchView(menu: Menu) {

        // Access the Searchable Info from the AndroidManifest.xml file for SearchView
        val searchManager = context?.getSystemService(Context.SEARCH_SERVICE) as SearchManager

        // Access the searchView from xml file
        searchView = menu.findItem(R.id.menu_search)?.actionView as SearchView

        // Hook up the SearchView to the searchableInfo
        searchView?.setSearchableInfo(searchManager.getSearchableInfo(activity?.componentName))

        // Set the SearchView to take up all available space in the Toolbar
        searchView?.maxWidth = Integer.MAX_VALUE

        // Set SearchView hint text
        searchView?.queryHint = resources.getString(R.string.menu_search_hint)

        // Set SearchView as iconified by default so it will only be expanded when the search icon is pressed.
        searchView?.setIconifiedByDefault(true)

        // set search view query text color
        val txtSearch = searchView?.findViewById<EditText>(R.id.search_src_text)
        txtSearch?.setTextColor(ContextCompat.getColor(context!!, R.color.textColor))

        // Hide the toolbar logo while the search field has focus
        searchView?.setOnQueryTextFocusChangeListener { _, hasFocus ->
            val logo = activity?.findViewById<Toolbar>(R.id.toolbar)?.findViewById<ImageView>(R.id.toolbar_logo_imageview)
            // The logo is only hidden here. The close button below makes it visible again.
            if (hasFocus && logo != null) {
                logo.visibility = View.INVISIBLE
            }
        }

        // change search icon color
        val iconSearch = searchView!!.findViewById<ImageView>(R.id.search_button)
        iconSearch.setColorFilter(Color.BLACK)

        // Collapse the search and show the toolbar logo again when the close icon is clicked
        val iconClose = searchView?.findViewById<ImageView>(R.id.search_close_btn)
        iconClose!!.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // Collapses the action view and clears the query before the logo is restored.
                searchView?.onActionViewCollapsed()
                val logo = activity?.findViewById<Toolbar>(R.id.toolbar)?.findViewById<ImageView>(R.id.toolbar_logo_imageview)
                logo?.visibility = View.VISIBLE
            }
        })

        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false lets SearchView perform its default submit action after the adapter
            // has been filtered.
            override fun onQueryTextSubmit(query: String?): Boolean {
                adapter.filter.filter(query)
                return false
            }

            // The adapter is filtered on every keystroke. An empty query is passed on to the
            // filter as well.
            override fun onQueryTextChange(newText: String?): Boolean {
                adapter.filter.filter(newText)
                return false
            }

        })
    }

    /**
     * THis method sets up RecyclerView and its adapter.
     *
     * @param rootView is the inflated view for the fragment
     **/
    private fun setupRecyclerView(rootView: View) {

        // Instantiate global variable RecyclerView
        recyclerView= rootView.findViewById(R.id.list)

        // Access the arraylist from repository
        val arrayRequestsUsers = Repository.getInstance().arrayRequestsUsers!!

        // Add the array list to the requestList array list
        requestList.addAll(arrayRequestsUsers)

        // Create an adapter for the RecyclerView
        adapter = RequestsAdapter(requestList, attachedContext!!, this@RequestsFragment)
        // attachedContext must be set when the view is first created, or this throws.
        val layoutManager = LinearLayoutManager(attachedContext!!)

        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        recyclerView.setHasFixedSize(true)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Scroll callbacks can arrive while detached. The cast below requires the host to
                // be MainActivity.
                if (!isAdded || activity == null) return
                val mainActivity = activity as MainActivity
                // Scrolling down hides the bottom navigation and scrolling up shows it. dy of 0
                // leaves it unchanged.
                if (dy > 0 && mainActivity.bottomNavigation?.isShown!!)
                     mainActivity.bottomNavigation?.visibility = LinearLayout.GONE
                else if (dy < 0) mainActivity.bottomNavigation?.visibility = LinearLayout.VISIBLE

            }
        })
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        return when (menuItem.itemId) {
            R.id.menu_filter -> {
                openFilterScreen()
                true
            }
            R.id.menu_search -> true
            else -> super.onOptionsItemSelected(menuItem)
        }
    }

    override fun onPause() {
        super.onPause()
        Timber.d("onPause")
        // Paired with the registration in onResume, so the observer is never registered twice.
        adapter.unregisterAdapterDataObserver(observer)
    }

    /**
     * Reapplies the filters and registers the adapter observer again.
     */
    override fun onResume() {
        // The filter state is rebuilt before the observer is registered. The notify after
        // registering lets the observer see the current list.
        super.onResume()
        refreshFilterState()
        Timber.d("onResume")
        adapter.registerAdapterDataObserver(observer)
        adapter.notifyDataSetChanged()
    }

    override fun onItemsChanged() {
        // The empty view follows adapter.itemCount, which reflects the current filter and search
        // results.
        if (adapter.itemCount != 0) requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.INVISIBLE
        else requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.VISIBLE
    }

    /**
     * Opens the request detail screen, with a shared element transition for the user image where supported.
     */
    override fun onRequestClicked(position: Int, request: Request, sharedUserImageView: ImageView) {

        val intent = Intent(context, RequestDetailActivity::class.java)
        intent.putExtra("EXTRA_REQUEST_ITEM", request)
        // Shared element transitions need Lollipop or later. Below that the detail screen opens
        // without the animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The transition name is passed along so the detail screen can give its image the same
            // name.
            intent.putExtra(
                    "EXTRA_USER_IMAGE_TRANSITION_NAME",
                    ViewCompat.getTransitionName(sharedUserImageView)
            )
            val activityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    activity!!,
                    Pair.create(
                            sharedUserImageView,
                            ViewCompat.getTransitionName(sharedUserImageView)
                    )
            )
            startActivity(intent, activityOptions.toBundle())
        } else {
            startActivity(intent)
        }
    }

    private fun loadAllRequests(){
        requestList.clear()
        requestList.addAll(Repository.getInstance().arrayRequestsUsers!!)
        // The adapter is always notified on the UI thread. requireActivity throws if the fragment
        // is detached.
        requireActivity().runOnUiThread(
                object : Runnable {
                    override fun run() {
                        adapter.notifyDataSetChanged()
                    }
                })
    }
    private fun openFilterScreen() {
        val intent = Intent(context, FilterActivity::class.java)
        // The value 2 is the same one passed to onStatusChanged for this screen.
        intent.putExtra("FRAGMENT_ID", 2)
        // The request code must match the check in onActivityResult, or the filters are not
        // reapplied on return.
        startActivityForResult(intent, Constants.REQUEST_CODE_FILTER_ACTIVITY)
    }

    // -42 means that no department is selected
    private fun hasActiveFilters(): Boolean =
            HelperTools.filteredCategories2.isNotEmpty()
                    || HelperTools.filteredDates2.isNotEmpty()
                    || HelperTools.filteredCategories2.isNotEmpty()
                    || HelperTools.offersCurrentDept2 != -42

    /**
     * Only the first non-empty filter in this chain is applied, in the order categories, dates,
     * then department. Selections in the later filters are ignored while an earlier one is set.
     */
    private fun filterRequests() {
        val arrayRequestsUsers = Repository.getInstance().arrayRequestsUsers!!
        var arrayList: List<RequestUser> = arrayRequestsUsers.toList()
        if (HelperTools.filteredCategories2.isNotEmpty()) {
            // A missing request or category yields null, which is not in the set of Int
            // categories, so those entries are dropped.
            arrayList = arrayList.filter { it.request?.category?.toInt() in HelperTools.filteredCategories2 }
        }
        else if (HelperTools.filteredDates2.isNotEmpty()) {
            // Compares the first 10 characters of dateCreated with the selected dates. A
            // dateCreated shorter than 10 characters makes substring throw.
            arrayList = arrayList.filter { it.dateCreated.substring(0, 10) in HelperTools.filteredDates2 }
        }
        else if (HelperTools.filteredCategories2.isNotEmpty()) {
            arrayList = arrayList.filter { it.request?.category?.toInt() in HelperTools.filteredCategories2 }
        }
        else if (HelperTools.offersCurrentDept2 != -42){
            // Once cities are chosen, only the city is matched and the selected department is not
            // checked.
            arrayList = if (HelperTools.offersFilteredCities2.isNotEmpty()) {
                arrayList.filter { it.request?.city in HelperTools.offersFilteredCities2 }
            } else {
                // Entries without a request never match and are dropped.
                arrayList.filter { it.request?.let { request -> HelperTools.offersCurrentSelectedDept2 == request.department } ?: false }
            }
        }
        showRequests(ArrayList(arrayList))
    }

    private fun refreshFilterState() {
        if (hasActiveFilters()) {
            listener?.onStatusChanged(true, 2)
            filterRequests()
        } else {
            listener?.onStatusChanged(false, 2)
            loadAllRequests()
        }
    }

    /**
     * Replaces the contents of the same requestList the adapter was given, rather than a new list,
     * so the adapter sees the change.
     */
    private fun showRequests(arrayList: ArrayList<RequestUser>) {
        requestList.clear()
        requestList.addAll(arrayList)
        adapter.notifyDataSetChanged()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result, including a cancel, reapplies the filters.
        if (requestCode == Constants.REQUEST_CODE_FILTER_ACTIVITY) refreshFilterState()
    }

}
