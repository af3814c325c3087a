/*
 * Supplies a three-page pager of informational fragments: about, privacy policy and terms of use.
 * getCount, getPageTitle and getItem all use the same positions 0 to 2, so a new page must be
 * added to both switches and the count raised together. finishUpdate wraps the base call so that a
 * NullPointerException from committing fragment transactions is logged rather than thrown.
 */
package meldarix.solutions.xobo.adapters;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.fragments.AboutFragment;
import meldarix.solutions.xobo.fragments.PrivacyPolicyFragment;
import meldarix.solutions.xobo.fragments.TermOfUseFragment;
import timber.log.Timber;

public final class InfoPagerAdapter extends FragmentPagerAdapter {
    private final Context context;

    public InfoPagerAdapter(final Context context, final FragmentManager fragmentManager) {
        // The 1 is the FragmentPagerAdapter behaviour flag under which only the current page's
        // fragment is moved to the resumed state.
        super(fragmentManager, 1);
        this.context = context;
    }

    @Override
    public void finishUpdate(final ViewGroup container) {
        try {
            // A NullPointerException from the base class is logged through Timber and swallowed;
            // any other exception still propagates.
            super.finishUpdate(container);
        } catch (NullPointerException x) {
            Timber.e("Catch the NullPointerException in FragmentPagerAdapter.finishUpdate");
        }
    }


    @Override
    public int getCount() {
        return 3;
    }


    @Override
    public CharSequence getPageTitle(final int position) {
        String title;
        switch (position) {
            case 0: {
                title = context.getResources().getString(R.string.fragment_about);
                return title;
            }
            case 1: {
                title = context.getResources().getString(R.string.fragment_privacy_policy);
                return title;
            }
            case 2: {
                title = context.getResources().getString(R.string.fragment_terms_of_use);
                return title;
            }
            // Positions outside 0 to 2 get the fixed label "UNDEFINED" instead of a string
            // resource.
            default:
                return "UNDEFINED";
        }
    }

    @Override
    public Fragment getItem(final int position) {
        // A new fragment is built on each call; a position outside 0 to 2 yields a bare Fragment
        // with no content.
        Fragment fragment = new Fragment();
        switch (position) {
            case 0: {
                fragment = new AboutFragment();
            }
            break;
            case 1: {
                fragment = new PrivacyPolicyFragment();
            }
            break;
            case 2: {
                fragment = new TermOfUseFragment();
            }
            break;
        }

        return fragment;
    }
}
