/*
 * Supplies a two-page pager that shows the user's ordinary offers and their real-estate offers.
 * Both pages are built through the fragments' factories with the user passed to the constructor.
 * getCount, getPageTitle and getItem must agree on positions 0 and 1. finishUpdate logs and
 * swallows a NullPointerException from the base class.
 */
package meldarix.solutions.xobo.adapters;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.fragments.MyOffersFragment;
import meldarix.solutions.xobo.fragments.MyRealEstateOffersFragment;
import meldarix.solutions.xobo.models.User;
import timber.log.Timber;

public final class OffersPagerAdapter extends FragmentPagerAdapter {
    private final Context context;
    private final User user;

    public OffersPagerAdapter(final Context context, final FragmentManager fragmentManager, final User user) {
        // The 1 is the behaviour flag under which only the current page's fragment is resumed.
        super(fragmentManager, 1);
        this.context = context;
        this.user = user;
    }


    @Override
    public void finishUpdate(final ViewGroup container) {
        try {
            // A NullPointerException from the base class is logged through Timber and swallowed;
            // other exceptions propagate.
            super.finishUpdate(container);
        } catch (NullPointerException x) {
            Timber.e("Catch the NullPointerException in FragmentPagerAdapter.finishUpdate");
        }
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        switch (position) {
            case 0: {
                final String title = context.getResources().getString(R.string.fragment_offers_name);
                return title;
            }
            case 1: {
                final String title = context.getResources().getString(R.string.fragment_real_estate_offers_name);
                return title;
            }
            default:
                // Positions other than 0 and 1 get the fixed label "UNDEFINED".
                return "UNDEFINED";

        }
    }

    @Override
    public Fragment getItem(final int position) {
        // Each call builds a new fragment from the stored user; a position other than 0 or 1
        // returns a bare Fragment.
        Fragment fragment = new Fragment();
        switch (position) {
            case 0: {
                fragment = MyOffersFragment.FACTORY.newInstance(user);
            }
            break;
            case 1: {
                fragment = MyRealEstateOffersFragment.factory.newInstance(user);
            }
            break;
        }
        return fragment;
    }
}
