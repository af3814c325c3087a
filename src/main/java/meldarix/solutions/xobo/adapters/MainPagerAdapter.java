/*
 * Backs the main five-tab pager: home, new offer, favorites, my profile and edit profile. All five
 * fragments are built once in the constructor, and each gets the same Bundle holding the user
 * under the key "user". getItem returns these held instances instead of creating new ones. Titles
 * come from string resources keyed by the same positions. setHomeFragment swaps the instance that
 * later getItem(0) calls return.
 */
package meldarix.solutions.xobo.adapters;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.fragments.EditProfileFragment;
import meldarix.solutions.xobo.fragments.FavoritesFragment;
import meldarix.solutions.xobo.fragments.HomeFragment;
import meldarix.solutions.xobo.fragments.MyProfileFragment;
import meldarix.solutions.xobo.fragments.NewPostChooserFragment;
import meldarix.solutions.xobo.models.User;

/**
 * FragmentStatePagerAdapter may destroy the fragments of off-screen pages and save their state,
 * then call getItem again when a page comes back; here that call hands back the same held
 * instance.
 */
public final class MainPagerAdapter extends FragmentStatePagerAdapter {
    private final Context context;
    private final User user;
    private Fragment homeFragment;
    private final NewPostChooserFragment newOfferFragment;
    private final FavoritesFragment favoritesFragment;
    private final MyProfileFragment myProfileFragment;
    private final EditProfileFragment editProfileFragment;

    public MainPagerAdapter(final Context context, final User user, final FragmentManager manager) {
        // The 1 is the behaviour flag under which only the current page's fragment is resumed.
        super(manager, 1);
        this.context = context;
        this.user = user;
        this.homeFragment = new HomeFragment();
        this.newOfferFragment = new NewPostChooserFragment();
        this.favoritesFragment = new FavoritesFragment();
        this.myProfileFragment = new MyProfileFragment();
        this.editProfileFragment = new EditProfileFragment();

        // One Bundle object is passed to all five fragments, carrying the user as a parcelable
        // under the key "user".
        final Bundle bundle = new Bundle();
        bundle.putParcelable("user", user);

        final Fragment home = this.homeFragment;
        if (home != null) {
            home.setArguments(bundle);
        }

        newOfferFragment.setArguments(bundle);
        favoritesFragment.setArguments(bundle);
        myProfileFragment.setArguments(bundle);
        editProfileFragment.setArguments(bundle);
    }


    @Override
    public int getCount() {
        // Must equal the number of positions handled by getPageTitle and getItem, which is 0 to 4.
        return 5;
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        String title;
        switch (position) {
            case 0: {
                title = context.getResources().getString(R.string.nav_menu_home);
                return title;
            }
            case 1: {
                title = context.getResources().getString(R.string.nav_menu_new_offer);
                return title;
            }
            case 2: {
                title = context.getResources().getString(R.string.nav_menu_my_favorites);
                return title;
            }
            case 3: {
                title = context.getResources().getString(R.string.nav_menu_my_profile);
                return title;
            }
            case 4: {
                title = context.getResources().getString(R.string.nav_menu_edit_profile);
                return title;
            }
            default:
                // Any other position gets the fixed label "UNDEFINED".
                return "UNDEFINED";
        }
    }


    @Override
    public Fragment getItem(final int position) {
        Fragment fragment;
        switch (position) {
            case 0: {
                fragment = this.homeFragment;
                return fragment;
            }
            case 1: {
                fragment = this.newOfferFragment;
                return fragment;
            }
            case 2: {
                fragment = this.favoritesFragment;
                return fragment;
            }
            case 3: {
                fragment = this.myProfileFragment;
                return fragment;
            }
            case 4: {
                fragment = this.editProfileFragment;
                return fragment;
            }
            // Any position past 4 falls back to the edit-profile fragment, so getItem never
            // returns null for an out-of-range index.
            default: {
                fragment = this.editProfileFragment;
                return fragment;
            }
        }
    }

    /**
     * Only replaces the field that later getItem(0) calls read. This method attaches no arguments
     * to the new fragment and does not notify the pager.
     */
    public final void setHomeFragment(final Fragment homeFragment) {
        this.homeFragment = homeFragment;
    }


}
