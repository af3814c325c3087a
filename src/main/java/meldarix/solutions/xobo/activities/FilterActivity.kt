/*
 * Hosts one of three filter preference fragments, chosen by the integer extra FRAGMENT_ID.
 * onCreate reads that extra, installs the toolbar, then calls showFragment. On a fresh start
 * showFragment takes the fragment from MainActivity; after recreation it restores the one
 * onSaveInstanceState stored under "preferenceFragment". Both the toolbar up arrow and the back
 * button go through onBackPressed.
 */
package meldarix.solutions.xobo.activities

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import meldarix.solutions.xobo.R
import meldarix.solutions.xobo.fragments.PreferenceOffersFragment
import meldarix.solutions.xobo.fragments.PreferenceRealEstateOffersFragment
import meldarix.solutions.xobo.fragments.PreferenceRequestsFragment
import meldarix.solutions.xobo.listeners.ReadyStateProvider

class FilterActivity : AppCompatActivity() {

    /**
     * Stays -1 until onCreate reads the extra, and -1 or any value other than 0, 1 or 2 shows no
     * fragment.
     */
    private var fragmentId = -1
    private var fragment: Fragment? = null
    lateinit var toolbar : Toolbar

    private fun showFragment(savedInstanceState: Bundle?) {

        // With a null bundle the fragment comes from MainActivity; otherwise it is looked up under
        // the key onSaveInstanceState writes, so the two keys must match.
        fragment = when (fragmentId) {
            0 -> {
                if (savedInstanceState == null)
                    MainActivity.getOffersFilterFragment()
                else
                    supportFragmentManager.getFragment(savedInstanceState, "preferenceFragment") as PreferenceOffersFragment
            }
            1 -> {
                if (savedInstanceState == null)
                    MainActivity.getRealEstateFilterFragment()
                else
                    supportFragmentManager.getFragment(savedInstanceState, "preferenceFragment") as PreferenceRealEstateOffersFragment
            }
            2 -> {
                if (savedInstanceState == null)
                    MainActivity.getRequestsFilterFragment()
                else
                    supportFragmentManager.getFragment(savedInstanceState, "preferenceFragment") as PreferenceRequestsFragment
            }
            else -> return
        }

        if (fragment != null) {
            supportFragmentManager.beginTransaction().replace(R.id.content_frame, fragment!!).commit()
        }
    }

    private fun setupToolbar() {
        toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.blue_app_nav_back)

    }

    override fun onBackPressed() {

        val fragment = supportFragmentManager.findFragmentById(R.id.content_frame)

        // Back navigation happens only when the fragment in content_frame implements
        // ReadyStateProvider; otherwise the press is consumed and the activity stays open.
        if (fragment is ReadyStateProvider) {
            fragment.isReady
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filter)
        fragmentId = intent.getIntExtra("FRAGMENT_ID", -1)

        setupToolbar()
        showFragment(savedInstanceState)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home)
            // The up arrow goes through onBackPressed, so it is subject to the same
            // ReadyStateProvider check.
            onBackPressed()

        return super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // The field is still null when FRAGMENT_ID was not 0, 1 or 2, so nothing is saved in that
        // case.
        if (fragment != null) {
            supportFragmentManager.putFragment(outState, "preferenceFragment", fragment!!)
        }
    }
}
