/*
 * Lets the user build a real-estate search filter from three dialogs, then writes the result to
 * shared state in HelperTools.Companion. onCreateView wires the click listeners and loads the
 * departments from a bundled JSON asset, and onViewCreated loads the type names used for the
 * on-screen label. The type dialog fills selectedTypeIndices. The department dialog sets the
 * department index and name and then builds the city dialog, which the city row later shows to
 * fill selectedCommunes. Apply checks that types and a department were chosen, stores everything
 * and finishes the activity with RESULT_OK, while reset clears the same state and finishes it.
 */
package meldarix.solutions.xobo.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;
import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.listeners.ReadyStateProvider;
import meldarix.solutions.xobo.models.Commune;
import meldarix.solutions.xobo.models.Departement;
import meldarix.solutions.xobo.utils.HelperTools;
import meldarix.solutions.xobo.utils.ToastType;
import timber.log.Timber;

public final class PreferenceRealEstateOffersFragment extends Fragment implements ReadyStateProvider
{
    /**
     * Positions in R.array.array_new_real_estate_type of the types confirmed in the type dialog;
     * emptied each time that dialog opens and refilled when OK is pressed.
     */
    private ArrayList<Integer> selectedTypeIndices = new ArrayList<>();
    /**
     * Names of the cities confirmed with OK in the city dialog; emptied whenever the department or
     * city dialog is built, so names from an earlier department are not kept.
     */
    private ArrayList<String> selectedCommunes = new ArrayList<>();
    /**
     * Departments parsed by loadDepartments; a position in this list is what the department dialog
     * reports and what selectedDepartmentIndex holds.
     */
    private ArrayList<Departement> departments = new ArrayList<>();
    private ConstraintLayout typeLayout;
    private ConstraintLayout departmentLayout;
    private ConstraintLayout cityLayout;
    private Button resetButton;
    private Button applyButton;
    /**
     * Backing array of the type dialog, so ticks survive closing and reopening it; sized in
     * bindViews to the number of types.
     */
    private boolean[] typeChecked;
    /**
     * Tick state of the city dialog's rows; replaced by a fresh array whenever the department is
     * confirmed.
     */
    private boolean[] cityChecked;
    /**
     * Position in departments confirmed with OK in the department dialog.
     */
    private int selectedDepartmentIndex;
    private String selectedDepartmentName;
    /**
     * Display names of the types, read from the same array resource that sizes typeChecked, so
     * index i means the same type in both.
     */
    private String[] typeNames;
    private AlertDialog.Builder typeDialog;
    private AlertDialog.Builder departmentDialog;
    private AlertDialog.Builder cityDialog;
    /**
     * Lazily filled map from view id to the View found under getView(), used by
     * findCachedViewById.
     */
    private HashMap viewCache;

    public PreferenceRealEstateOffersFragment() {
        // -42 means that no department is selected
        this.selectedDepartmentIndex = -42;
        // Until a department is confirmed, apply refuses to continue and the city row does
        // nothing.
        this.selectedDepartmentName = "";
    }

    /**
     * Resets city ticks both here and in HelperTools.Companion; it runs after loading, on reset
     * and on every department OK, so ticks never carry over to another department.
     */
    private final void clearCitySelection() {
        this.cityChecked = new boolean[this.departments.size()];
        HelperTools.Companion.setCheckedCities(new boolean[this.departments.size()]);
    }

    /**
     * Builds, but does not show, the city dialog for the given department; the city row's click
     * listener shows it later. With -42 nothing is built.
     */
    private final void showCityDialog(final int selectedDepartmentIndex) {
        if (selectedDepartmentIndex != -42) {
            final List<Commune> communes = this.departments.get(selectedDepartmentIndex).getCommunes();
            final String[] cities = new String[communes.size()];
            for (int i = 0; i < cities.length; ++i) {
                final Commune commune = communes.get(i);
                // A null commune gives a null row label.
                cities[i] = commune != null ? commune.getLib_com() : null;
            }
            // One tick per city of this department.
            this.cityChecked = new boolean[cities.length];
            this.cityDialog = new AlertDialog.Builder(this.requireContext(), R.style.MyAlertDialogStyle);
            if (this.cityDialog != null) {
                this.cityDialog.setTitle(this.getString(R.string.city));
            }
            this.selectedCommunes.clear();
            if (this.cityDialog != null) {
                // The dialog ticks rows in cityChecked, and this listener writes the same value
                // back, so the OK handler reads the current choices from that array.
                this.cityDialog.setMultiChoiceItems((CharSequence[])cities, this.cityChecked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n, final boolean b) {
                        final boolean[] checked = PreferenceRealEstateOffersFragment.this.cityChecked;
                        if (checked != null) {
                            checked[n] = b;
                        }
                    }
                });
            }
            if (this.cityDialog != null) {
                final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        // The dialog can be confirmed several times; start from an empty list each time
                        PreferenceRealEstateOffersFragment.this.selectedCommunes.clear();
                        final boolean[] checked = PreferenceRealEstateOffersFragment.this.cityChecked;
                        // Walks every index of cityChecked; e.g. cities [A, B, C] with ticks
                        // [false, true, true] leaves selectedCommunes as [B, C].
                        final IntRange indices = (checked != null) ? ArraysKt.getIndices(checked) : null;
                        int i = indices.getFirst();
                        final int last = indices.getLast();
                        if (i <= last) {
                            while (true) {
                                if (PreferenceRealEstateOffersFragment.this.cityChecked[i]) {
                                    PreferenceRealEstateOffersFragment.this.selectedCommunes.add(cities[i]);
                                }
                                // Leaving the listener after the last index ends the walk, like a
                                // break.
                                if (i == last) {
                                    return;
                                }
                                ++i;
                            }
                        }
                    }
                };
                this.cityDialog.setPositiveButton("OK", onClickListener);
            }
            if (this.cityDialog != null) {
                this.cityDialog.setNegativeButton(this.getString(R.string.choose_category_btn_cancel), CityCancelListener.INSTANCE);
            }
        }
    }

    /**
     * Looks up the rows and buttons in the inflated view, sizes typeChecked to the type count with
     * every entry false, and attaches the click handlers.
     */
    private final void bindViews(View viewById) {
        this.typeLayout = (ConstraintLayout)viewById.findViewById(R.id.constraint_layout_1);
        this.departmentLayout = (ConstraintLayout)viewById.findViewById(R.id.constraint_layout_4);
        this.cityLayout = (ConstraintLayout)viewById.findViewById(R.id.constraint_layout_5);
        this.resetButton = (Button)viewById.findViewById(R.id.pref_real_estate_offers_btn_reset);
        this.applyButton = (Button)viewById.findViewById(R.id.pref_real_estate_offers_btn_apply);
        final int length = this.getResources().getStringArray(R.array.array_new_real_estate_type).length;
        final boolean[] checked = new boolean[length];
        for (int i = 0; i < length; ++i) {
            checked[i] = false;
        }
        this.typeChecked = checked;
        if (this.typeLayout != null) {
            this.typeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    PreferenceRealEstateOffersFragment.this.showTypeDialog();
                }
            });
        }
        if (this.departmentLayout != null) {
            this.departmentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    PreferenceRealEstateOffersFragment.this.showDepartmentDialog();
                }
            });
        }
        if (this.cityLayout != null) {
            this.cityLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    // The city row opens only after a department was confirmed, because the city
                    // dialog is built during that department OK.
                    if (PreferenceRealEstateOffersFragment.this.selectedDepartmentIndex != -42) {
                        if (PreferenceRealEstateOffersFragment.this.cityDialog != null) {
                            PreferenceRealEstateOffersFragment.this.cityDialog.show();
                        }
                    }
                }
            });
        }
        if (this.resetButton != null) {
            this.resetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    final FragmentActivity activity = PreferenceRealEstateOffersFragment.this.getActivity();
                    if (activity != null) {
                        // Stored filters are cleared through HelperTools first, then the shared
                        // in-memory lists and department.
                        new HelperTools(activity).clearRealEstateFilters();
                    }
                    final HelperTools.Companion companion = HelperTools.Companion;
                    companion.getFilteredCities().clear();
                    companion.getFilteredTypeOfGoods().clear();
                    companion.setCurrentDept(-42);
                    PreferenceRealEstateOffersFragment.this.clearCitySelection();
                    // 2 is the same transaction code that apply stores when neither radio button
                    // is checked.
                    companion.setDefaultTypeOfTransaction(2);
                    final Intent intent = new Intent();
                    if (activity != null) {
                        activity.setResult(Activity.RESULT_CANCELED, intent);
                        activity.finish();
                    }
                }
            });
        }
        if (this.applyButton != null) {
            this.applyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    // Validation runs types first, then department; e.g. with types chosen but the
                    // index still -42, the department message is shown and the activity stays
                    // open.
                    if (!PreferenceRealEstateOffersFragment.this.selectedTypeIndices.isEmpty()) {
                        if (PreferenceRealEstateOffersFragment.this.selectedDepartmentIndex == -42) {
                            final Context context = PreferenceRealEstateOffersFragment.this.getContext();
                            final String string = PreferenceRealEstateOffersFragment.this.getString(R.string.your_must_filter_depart);
                            new HelperTools(context).toastStatus(string, 0, ToastType.FAILURE);
                            return;
                        }
                    }
                    else {
                        final Context context = PreferenceRealEstateOffersFragment.this.getContext();
                        final String string = PreferenceRealEstateOffersFragment.this.getString(R.string.your_must_filter_type_of_good);
                        new HelperTools(context).toastStatus(string, 0, ToastType.FAILURE);
                        return;
                    }
                    // Maps the radio buttons to a transaction code: rent gives 1, sell gives 0,
                    // neither gives 2.
                    final AppCompatRadioButton rentButton = (AppCompatRadioButton)PreferenceRealEstateOffersFragment.this.findCachedViewById(R.id.radio_rent);
                    int defaultTypeOfTransaction;
                    if (rentButton.isChecked()) {
                        defaultTypeOfTransaction = 1;
                    }
                    else {
                        final AppCompatRadioButton sellButton = (AppCompatRadioButton)PreferenceRealEstateOffersFragment.this.findCachedViewById(R.id.radio_sell);
                        if (sellButton.isChecked()) {
                            defaultTypeOfTransaction = 0;
                        }
                        else {
                            defaultTypeOfTransaction = 2;
                        }
                    }
                    HelperTools.Companion.setDefaultTypeOfTransaction(defaultTypeOfTransaction);
                    HelperTools.Companion.setFilteredTypeOfGoods(PreferenceRealEstateOffersFragment.this.selectedTypeIndices);
                    HelperTools.Companion.setCurrentDept(PreferenceRealEstateOffersFragment.this.selectedDepartmentIndex);
                    // Cities are optional: an empty selectedCommunes is stored as it is.
                    HelperTools.Companion.setFilteredCities(PreferenceRealEstateOffersFragment.this.selectedCommunes);
                    HelperTools.Companion.setCurrentSelectedDept(PreferenceRealEstateOffersFragment.this.selectedDepartmentName);
                    final Intent intent = new Intent();
                    final Activity activity = PreferenceRealEstateOffersFragment.this.getActivity();
                    if (activity != null) {
                        // RESULT_OK tells the caller that filters were applied; reset uses RESULT_CANCELED.
                        activity.setResult(Activity.RESULT_OK, intent);
                        activity.finish();
                    }
                }
            });
        }
    }

    /**
     * Lists department names in the order of departments, so a row position is directly an index
     * into that list, and shows a single-choice dialog.
     */
    private final void showDepartmentDialog() {
        final String[] departmentNames = new String[this.departments.size()];
        for (int size = this.departments.size(), i = 0; i < size; ++i) {
            departmentNames[i] = this.departments.get(i).getLib_dep();
        }
        this.departmentDialog = new AlertDialog.Builder(this.requireContext(), R.style.MyAlertDialogStyle);
        if (this.departmentDialog != null) {
            this.departmentDialog.setTitle(this.getString(R.string.department));
        }
        // Confirmed cities are dropped on opening, since the department may change.
        this.selectedCommunes.clear();
        if (this.departmentDialog != null) {
            // The initial check comes from selectedDepartmentIndex, so reopening marks the last
            // confirmed department.
            this.departmentDialog.setSingleChoiceItems((CharSequence[])departmentNames, this.selectedDepartmentIndex, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialogInterface, final int selectedDepartmentIndex) {
                    // A tap only moves the check; OK takes the department, so Cancel keeps the
                    // previous one.
                }
            });
        }
        if (this.departmentDialog != null) {
            this.departmentDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialogInterface, final int n) {
                    // Reads the checked row from the dialog's list; a negative position means
                    // nothing is checked, and the previous department is kept.
                    final int selectedDepartmentIndex = ((AlertDialog) dialogInterface).getListView().getCheckedItemPosition();
                    if (selectedDepartmentIndex >= 0) {
                        PreferenceRealEstateOffersFragment.this.selectedDepartmentIndex = selectedDepartmentIndex;
                        final String lib_dep = PreferenceRealEstateOffersFragment.this.departments.get(selectedDepartmentIndex).getLib_dep();
                        PreferenceRealEstateOffersFragment.this.selectedDepartmentName = lib_dep;
                    }
                    // City ticks are reset and the city dialog rebuilt even when the same
                    // department is confirmed again, so confirming it twice clears the chosen
                    // cities.
                    PreferenceRealEstateOffersFragment.this.clearCitySelection();
                    PreferenceRealEstateOffersFragment.this.showCityDialog(PreferenceRealEstateOffersFragment.this.selectedDepartmentIndex);
                }
            });
        }
        if (this.departmentDialog != null) {
            this.departmentDialog.setNegativeButton(this.getString(R.string.choose_category_btn_cancel), DepartmentCancelListener.INSTANCE);
        }
        if (this.departmentDialog != null) {
            this.departmentDialog.show();
        }
    }

    /**
     * Shows a multi-choice dialog of the type array; OK collects the ticked indices and writes
     * their names, joined by commas, into the type label.
     */
    private final void showTypeDialog() {
        this.typeDialog = new AlertDialog.Builder(this.requireContext(), R.style.MyAlertDialogStyle);
        if (this.typeDialog != null) {
            this.typeDialog.setTitle(this.getString(R.string.choose_the_category_dialog));
        }
        // OK appends to this list, so it is emptied on each opening to hold only the ticks
        // confirmed this time.
        this.selectedTypeIndices.clear();
        if (this.typeDialog != null) {
            this.typeDialog.setMultiChoiceItems(R.array.array_new_real_estate_type, this.typeChecked, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public final void onClick(final DialogInterface dialogInterface, final int n, final boolean b) {
                    final boolean[] checked = PreferenceRealEstateOffersFragment.this.typeChecked;
                    if (checked != null) {
                        checked[n] = b;
                    }
                }
            });
        }
        if (this.typeDialog != null) {
            this.typeDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialogInterface, final int n) {
                    final boolean[] checked = PreferenceRealEstateOffersFragment.this.typeChecked;
                    final IntRange indices = (checked != null) ? ArraysKt.getIndices(checked) : null;
                    // Adds every ticked index; e.g. typeChecked [true, false, true] adds 0 and 2.
                    int first = indices.getFirst();
                    final int second = indices.getLast();
                    if (first <= second) {
                        while (true) {
                            if (PreferenceRealEstateOffersFragment.this.typeChecked[first]) {
                                PreferenceRealEstateOffersFragment.this.selectedTypeIndices.add(first);
                            }
                            if (first == second) {
                                break;
                            }
                            ++first;
                        }
                    }
                    // True when at least one type is ticked.
                    if (ArraysKt.contains(PreferenceRealEstateOffersFragment.this.typeChecked, true)) {
                        // Drop duplicate indices before building the label
                        final HashSet<Integer> set = new HashSet<>(PreferenceRealEstateOffersFragment.this.selectedTypeIndices);
                        PreferenceRealEstateOffersFragment.this.selectedTypeIndices.clear();
                        PreferenceRealEstateOffersFragment.this.selectedTypeIndices.addAll(set);
                        final Iterator<Integer> iterator = PreferenceRealEstateOffersFragment.this.selectedTypeIndices.iterator();
                        String s = "";
                        while (iterator.hasNext()) {
                            final int intValue = iterator.next();
                            final StringBuilder sb = new StringBuilder();
                            sb.append(s);
                            final String[] names = PreferenceRealEstateOffersFragment.this.typeNames;
                            String name = null;
                            if (names != null) {
                                name = names[intValue];
                            }
                            // Each name is followed by ", ", e.g. types 0 and 2 named A and C give
                            // "A, C, ".
                            s = sb.append(name).toString() + ", ";
                        }
                        // Removing the last two characters drops the trailing separator, so "A, C,
                        // " becomes "A, C".
                        final String label = StringsKt.dropLast(s, 2);
                        final TextView textView = (TextView)PreferenceRealEstateOffersFragment.this.findCachedViewById(R.id.pref_type_of_goods);
                        textView.setText(label);
                    }
                    else {
                        final TextView textView = (TextView)PreferenceRealEstateOffersFragment.this.findCachedViewById(R.id.pref_type_of_goods);
                        // With no tick the label falls back to the value_not_set text.
                        textView.setText(PreferenceRealEstateOffersFragment.this.getResources().getString(R.string.value_not_set));
                    }
                }
            });
        }
        if (this.typeDialog != null) {
            this.typeDialog.setNegativeButton(this.getString(R.string.choose_category_btn_cancel), TypeCancelListener.INSTANCE);
        }
        if (this.typeDialog != null) {
            this.typeDialog.show();
        }
    }

    /**
     * Reads the bundled department JSON through the activity's assets, parses it with Gson and
     * replaces departments, then resizes the city ticks to match.
     */
    private final void loadDepartments() {
        try {
            final Activity activity = this.getActivity();
            InputStream stream = null;
            AssetManager assets;
            if (activity != null) {
                assets = activity.getAssets();
            }
            else {
                assets = null;
            }
            if (assets != null) {
                stream = assets.open("locations/location_bj.json");
            }
            // Gson maps the top-level JSON array to Departement objects; their order fixes the
            // indices used everywhere else.
            final Departement[] parsed = new Gson().fromJson(new InputStreamReader(stream), Departement[].class);
            final List<Departement> departmentList = ArraysKt.toList(parsed);
            this.departments = new ArrayList<Departement>(departmentList);
            this.clearCitySelection();
        }
        catch (final IOException ex) {
            // On an IOException departments keeps its previous contents, which is the empty list
            // when called from onCreateView.
            ex.printStackTrace();
            Timber.e(String.valueOf(Unit.INSTANCE));
        }
    }

    public void clearViewCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }

    /**
     * Returns the cached view for an id, otherwise looks it up under getView() and caches it;
     * returns null without caching when no view hierarchy exists yet.
     */
    public View findCachedViewById(final int i) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View)this.viewCache.get(i);
        if (view == null) {
            final View root = this.getView();
            if (root == null) {
                return null;
            }
            view = root.findViewById(i);
            this.viewCache.put(i, view);
        }
        return view;
    }

    @Override
    public boolean isReady() {
        // Ready without waiting, since the departments are loaded synchronously in onCreateView.
        return true;
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        final View inflate = layoutInflater.inflate(R.layout.fragment_preference_real_estate_offers, viewGroup, false);
        this.bindViews(inflate);
        // Departments are loaded after the listeners are attached but before the view is returned,
        // so they exist before any row can be tapped.
        this.loadDepartments();
        return inflate;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cache holds views of the destroyed hierarchy; clearing it makes later lookups search
        // the new one.
        this.clearViewCache();
    }

    @Override
    public void onViewCreated(final View view, final Bundle bundle) {
        super.onViewCreated(view, bundle);
        final Context context = this.getContext();
        String[] stringArray = null;
        Resources resources;
        if (context != null) {
            resources = context.getResources();
        }
        else {
            resources = null;
        }
        if (resources != null) {
            stringArray = resources.getStringArray(R.array.array_new_real_estate_type);
        }
        // typeNames stays null when the fragment has no context at this point.
        this.typeNames = stringArray;
    }
}
