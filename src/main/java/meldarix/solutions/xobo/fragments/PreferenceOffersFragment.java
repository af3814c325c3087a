/*
 * Shows an offers filter screen where the user picks a date range, categories, a department and
 * its communes, then applies or resets the filter. Taps on layout rows open a date picker and
 * alert dialogs, and their listeners fill the fragment's lists and flag arrays and update the
 * summary labels. Selections move between screens through HelperTools.Companion: saveSelections
 * writes them on apply and on state save, and updateSummaryLabels reads them back on view creation
 * and on restore. The commune dialog exists only after a department OK. categoryNames must be
 * loaded in onViewCreated before any flag array is sized from it.
 */
package meldarix.solutions.xobo.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.anko.AnkoAsyncContext;
import org.jetbrains.anko.AsyncKt;

import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.listeners.ReadyStateProvider;
import meldarix.solutions.xobo.models.Commune;
import meldarix.solutions.xobo.models.Departement;
import meldarix.solutions.xobo.utils.HelperTools;
import meldarix.solutions.xobo.utils.ToastType;
import timber.log.Timber;
import com.applandeo.materialcalendarview.DatePicker;
import com.applandeo.materialcalendarview.listeners.OnSelectDateListener;
import com.applandeo.materialcalendarview.builders.DatePickerBuilder;

public final class PreferenceOffersFragment extends Fragment implements ReadyStateProvider {
   /**
    * View lookups keyed by resource id. They are filled lazily by findCachedViewById and
    * emptied in onDestroyView, so views from a destroyed layout are not returned.
    */
   private HashMap viewCache;

   /**
    * Picked days as yyyy-MM-dd strings, filled alongside dateLabels in onSelect so the same index
    * names the same day in both lists.
    */
   private ArrayList<String> selectedDates = new ArrayList<>();
   /**
    * Long-style, locale-formatted text for the same days, shown in the from and to labels.
    */
   private ArrayList<String> dateLabels = new ArrayList<>();
   /**
    * Positions into categoryNames of the checked categories; for example, flags [true, false,
    * true] give [0, 2].
    */
   private ArrayList<Integer> categoryIndices = new ArrayList<>();
   /**
    * Set in onViewCreated from the category string array and null before that; the reset handler
    * and clearCheckArrays throw while it is null.
    */
   private String[] categoryNames;
   private ConstraintLayout dateLayout;
   private ConstraintLayout categoryLayout;
   private ConstraintLayout departmentLayout;
   private ConstraintLayout communeLayout;
   private Button resetButton;
   private Button applyButton;
   /**
    * Departments parsed from the asset JSON by loadDepartments; departmentIndex indexes this list,
    * and the list stays empty if the asset cannot be opened.
    */
   private ArrayList<Departement> departments = new ArrayList<>();
   /**
    * Built only in showCommuneDialog, which runs after a department OK; until then it is null and
    * a tap on the commune row does nothing.
    */
   private AlertDialog.Builder cityDialog;
   private AlertDialog.Builder departmentDialog;
   /**
    * One flag per category, given to the category dialog as its initial checks and updated in
    * place by its multi-choice listener.
    */
   private boolean[] categoryChecked;
   /**
    * Flags for the current commune dialog; showCommuneDialog resizes them to the commune count of
    * the chosen department.
    */
   private boolean[] communeChecked;
   // -42 means that no department has been chosen yet
   private int departmentIndex = -42;
   /**
    * Names of the communes checked when the commune dialog's OK was pressed; emptied whenever the
    * department dialog or the commune dialog is built.
    */
   private ArrayList<String> selectedCommunes = new ArrayList<>();
   /**
    * Name of the department chosen at the last department OK; empty until then and after a reset.
    */
   private String departmentName = "";

   /**
    * Called from onCreateView with the freshly inflated root: looks up the clickable rows and the
    * two buttons and attaches click handlers. A layout without one of these ids leaves that item
    * without a handler.
    */
   private final void bindViews(View rootView) {
      this.dateLayout = (ConstraintLayout) rootView.findViewById(R.id.constraint_layout_1);
      this.categoryLayout = (ConstraintLayout) rootView.findViewById(R.id.constraint_layout_2);
      this.departmentLayout = (ConstraintLayout) rootView.findViewById(R.id.constraint_layout_4);
      this.communeLayout = (ConstraintLayout) rootView.findViewById(R.id.constraint_layout_5);
      this.applyButton = (Button) rootView.findViewById(R.id.pref_offers_btn_apply);
      this.resetButton = (Button) rootView.findViewById(R.id.pref_offers_btn_reset);
      if (this.dateLayout != null) {
         this.dateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
               PreferenceOffersFragment.this.showDatePicker();
            }
         });
      }

      if (this.categoryLayout != null) {
         this.categoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
               PreferenceOffersFragment.this.showCategoryDialog();
            }
         });
      }

      if (this.departmentLayout != null) {
         this.departmentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
               PreferenceOffersFragment.this.showDepartmentDialog();
            }
         });
      }

      if (this.communeLayout != null) {
         this.communeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
               // The row shows a dialog only after a department has been chosen; the builder comes
               // from showCommuneDialog, and each show() on it creates a new dialog that reuses
               // the same communeChecked array.
               if (PreferenceOffersFragment.this.departmentIndex != -42) {
                  AlertDialog.Builder dialog = PreferenceOffersFragment.this.cityDialog;
                  if (dialog != null) {
                     dialog.show();
                  }
               }
            }
         });
      }

      if (this.resetButton != null) {
         this.resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
               Activity activity = PreferenceOffersFragment.this.getActivity();
               if (activity != null) {
                  // Stored filters are cleared through HelperTools first; then the category flags
                  // in HelperTools.Companion and in this fragment are replaced with all-false
                  // arrays sized to categoryNames, and both lines throw if categoryNames is still
                  // null.
                  new HelperTools(activity).clearOffersFilters();
                  HelperTools.Companion companion = HelperTools.Companion;
                  String[] names = PreferenceOffersFragment.this.categoryNames;
                  companion.setCheckedCategories(new boolean[Objects.requireNonNull(names != null ? names.length : null)]);
                  names = PreferenceOffersFragment.this.categoryNames;
                  PreferenceOffersFragment.this.categoryChecked = new boolean[Objects.requireNonNull(names != null ? names.length : null)];
                  PreferenceOffersFragment.this.selectedDates.clear();
                  PreferenceOffersFragment.this.categoryIndices.clear();
                  PreferenceOffersFragment.this.dateLabels.clear();
                  PreferenceOffersFragment.this.categoryIndices.clear();
                  PreferenceOffersFragment.this.departmentName = "";
                  PreferenceOffersFragment.this.departmentIndex = -42;
                  PreferenceOffersFragment.this.selectedCommunes.clear();
                  // Resets the commune flags as well; the stored category flags already match the
                  // length of the names, so clearCheckArrays keeps the fresh all-false array.
                  PreferenceOffersFragment.this.clearCheckArrays();
                  TextView label = (TextView) PreferenceOffersFragment.this.findCachedViewById(R.id.pref_date_from);
                  label.setText(PreferenceOffersFragment.this.getResources().getString(R.string.value_not_set));
                  label = (TextView) PreferenceOffersFragment.this.findCachedViewById(R.id.pref_date_to);
                  label.setText(PreferenceOffersFragment.this.getResources().getString(R.string.value_not_set));
                  label = (TextView) PreferenceOffersFragment.this.findCachedViewById(R.id.pref_categories);
                  label.setText(PreferenceOffersFragment.this.getResources().getString(R.string.value_not_set));
                  // The caller gets RESULT_CANCELED; the cleared filters are already stored, so no
                  // data goes back in the Intent.
                  activity.setResult(Activity.RESULT_CANCELED, new Intent());
                  activity.finish();
               }
            }
         });
      }

      if (this.applyButton != null) {
         this.applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
               // Selections are stored before finishing.
               PreferenceOffersFragment.this.saveSelections();
               Intent intent = new Intent();
               Activity activity = PreferenceOffersFragment.this.getActivity();
               if (activity != null) {
                  activity.setResult(Activity.RESULT_OK, intent);
               }

               // getActivity is read again before finish, so a detached fragment skips each step
               // without throwing.
               activity = PreferenceOffersFragment.this.getActivity();
               if (activity != null) {
                  activity.finish();
               }
            }
         });
      }
   }

   /**
    * Replaces commune flags with all-false arrays, and category flags too unless the stored ones
    * match the category list. It runs on view creation and on every department OK, so commune
    * picks never carry over between departments. It throws if categoryNames is null.
    */
   private final void clearCheckArrays() {
      HelperTools.Companion companion = HelperTools.Companion;
      String[] names = this.categoryNames;
      // Example: stored flags of length 5 against 7 names are replaced by seven false flags;
      // stored flags of length 7 are kept with their checks.
      if (companion.getCheckedCategories().length != Objects.requireNonNull(names).length) {
         companion.setCheckedCategories(new boolean[names.length]);
      }
      // Sized by the department count here; showCommuneDialog resizes it to the commune count
      // before the commune list uses it.
      this.communeChecked = new boolean[this.departments.size()];
      HelperTools.Companion.setOffersCheckedCities(new boolean[this.departments.size()]);
   }

   /**
    * Writes every selection into HelperTools.Companion; it is called on apply and from
    * onSaveInstanceState, and updateSummaryLabels reads the same fields back. Throws if
    * categoryChecked is null.
    */
   private final void saveSelections() {
      HelperTools.Companion companion = HelperTools.Companion;
      companion.setFilteredDates(this.selectedDates);
      companion.setFilteredCategories(this.categoryIndices);
      companion.setFilteredDatesFull(this.dateLabels);
      companion.setCheckedCategories(Objects.requireNonNull(this.categoryChecked));
      companion.setOffersCurrentDept(this.departmentIndex);
      companion.setOffersFilteredCities(this.selectedCommunes);
      companion.setOffersCurrentSelectedDept(this.departmentName);
   }

   /**
    * Rebuilds the category, from and to labels from the values last stored in
    * HelperTools.Companion. It also adopts the stored flags and selections, so the dialog opens
    * with them and apply keeps them.
    */
   private final void updateSummaryLabels() {
      HelperTools.Companion companion = HelperTools.Companion;
      this.categoryChecked = companion.getCheckedCategories();
      // Each list is copied into a new ArrayList, so later edits in this fragment do not change
      // the lists the companion returned.
      this.selectedDates = new ArrayList<>(companion.getFilteredDates());
      this.categoryIndices = new ArrayList<>(companion.getFilteredCategories());
      this.dateLabels = new ArrayList<>(companion.getFilteredDatesFull());
      this.departmentIndex = companion.getOffersCurrentDept();
      this.selectedCommunes = new ArrayList<>(companion.getOffersFilteredCities());
      this.departmentName = companion.getOffersCurrentSelectedDept();
      String labels = "";
      // Example: stored indices [1, 3] with names A, B, C, D build "B, D, ", which is trimmed
      // below to "B, D"; an empty index list gives "".
      Iterator iterator = companion.getFilteredCategories().iterator();
      while (iterator.hasNext()) {
         int index = ((Number) iterator.next()).intValue();
         String[] names = this.categoryNames;
         labels = labels + Objects.requireNonNull(names != null ? names[index] : null) + ", ";
      }

      // Drops the trailing ", "
      final String categoriesLabel = labels.substring(0, Math.max(labels.length() - 2, 0));
      // The labels are set inside runOnUiThread, so this method can run on any thread; the stored
      // lists are read again there, and a label with no stored value keeps its current text.
      this.requireActivity().runOnUiThread(new Runnable() {
         @Override
         public final void run() {
            HelperTools.Companion companion = HelperTools.Companion;
            if (!companion.getFilteredCategories().isEmpty()) {
               TextView label = (TextView) PreferenceOffersFragment.this.findCachedViewById(R.id.pref_categories);
               label.setText(categoriesLabel);
            }

            if (!companion.getFilteredDates().isEmpty()) {
               TextView label = (TextView) PreferenceOffersFragment.this.findCachedViewById(R.id.pref_date_from);
               label.setText((CharSequence) companion.getFilteredDatesFull().get(0));
            }

            if (companion.getFilteredDates().size() >= 2) {
               TextView label = (TextView) PreferenceOffersFragment.this.findCachedViewById(R.id.pref_date_to);
               label.setText((CharSequence) companion.getFilteredDatesFull().get(companion.getFilteredDates().size() - 1));
            }
         }
      });
   }

   /**
    * Builds the dialog inside an Anko doAsync task and posts show() back to the UI thread.
    * OK clears categoryIndices and rebuilds it from the flags alone; Cancel keeps it.
    */
   private final void showCategoryDialog() {
      final AlertDialog.Builder builder = new AlertDialog.Builder(this.requireContext(), R.style.MyAlertDialogStyle);
      builder.setTitle(this.getString(R.string.choose_the_category_dialog));
      AsyncKt.doAsync(this, null, new Function1<AnkoAsyncContext<PreferenceOffersFragment>, Unit>() {
         @Override
         public Unit invoke(AnkoAsyncContext<PreferenceOffersFragment> asyncContext) {
            // The items come from the same string array as categoryNames, so categoryChecked must
            // have the same length; in onViewCreated, clearCheckArrays and then
            // updateSummaryLabels make sure it does.
            builder.setMultiChoiceItems(R.array.array_offer_categories, PreferenceOffersFragment.this.categoryChecked, new DialogInterface.OnMultiChoiceClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int idx, boolean isChecked) {
                  boolean[] checked = PreferenceOffersFragment.this.categoryChecked;
                  if (checked != null) {
                     checked[idx] = isChecked;
                  }
               }
            });
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  // Example: flags [true, false, true] with names A, B, C give indices [0, 2] and
                  // the label "A, C".
                  PreferenceOffersFragment.this.categoryIndices.clear();
                  boolean[] checked = Objects.requireNonNull(PreferenceOffersFragment.this.categoryChecked);
                  for (int i = 0; i < checked.length; i++) {
                     if (Objects.requireNonNull(PreferenceOffersFragment.this.categoryChecked)[i]) {
                        PreferenceOffersFragment.this.categoryIndices.add(Integer.valueOf(i));
                     }
                  }

                  boolean anyChecked = false;
                  for (boolean isChecked : Objects.requireNonNull(PreferenceOffersFragment.this.categoryChecked)) {
                     if (isChecked) {
                        anyChecked = true;
                        break;
                     }
                  }

                  if (anyChecked) {
                     // The set drops duplicate indices, and the list is refilled from it, so the
                     // order of the list follows the set's iteration.
                     HashSet<Integer> uniqueIndices = new HashSet<>(PreferenceOffersFragment.this.categoryIndices);
                     PreferenceOffersFragment.this.categoryIndices.clear();
                     PreferenceOffersFragment.this.categoryIndices.addAll(uniqueIndices);
                     String label = "";
                     for (int index : PreferenceOffersFragment.this.categoryIndices) {
                        String[] names = PreferenceOffersFragment.this.categoryNames;
                        label = label + Objects.requireNonNull(names != null ? names[index] : null) + ", ";
                     }

                     label = label.substring(0, Math.max(label.length() - 2, 0));
                     TextView categoriesView = (TextView) PreferenceOffersFragment.this.findCachedViewById(R.id.pref_categories);
                     categoriesView.setText(label);
                  } else {
                     TextView categoriesView = (TextView) PreferenceOffersFragment.this.findCachedViewById(R.id.pref_categories);
                     categoriesView.setText(PreferenceOffersFragment.this.getResources().getString(R.string.value_not_set));
                  }
               }
            });
            builder.setNegativeButton(PreferenceOffersFragment.this.getString(R.string.choose_category_btn_cancel), CategoryCancelListener.INSTANCE);
            PreferenceOffersFragment.this.requireActivity().runOnUiThread(new Runnable() {
               @Override
               public final void run() {
                  builder.show();
               }
            });
            return Unit.INSTANCE;
         }
      });
   }

   /**
    * Builds the commune dialog for the given department index but does not show it; a tap on the
    * commune row shows it later. With -42 it only shows a warning toast. It throws if that
    * department's commune list is null.
    */
   private final void showCommuneDialog(int departmentIndex) {
      if (departmentIndex != -42) {
         List<Commune> communes = this.departments.get(departmentIndex).getCommunes();
         final String[] communeNames = new String[Objects.requireNonNull(communes != null ? communes.size() : null)];
         communes = this.departments.get(departmentIndex).getCommunes();
         int count = Objects.requireNonNull(communes != null ? communes.size() : null);
         for (int i = 0; i < count; i++) {
            List<Commune> currentCommunes = this.departments.get(departmentIndex).getCommunes();
            Commune commune;
            String communeName;
            // A null commune entry gives a null name; the OK handler then throws if that entry is
            // checked.
            if (currentCommunes != null && (commune = currentCommunes.get(i)) != null) {
               communeName = commune.getLib_com();
            } else {
               communeName = null;
            }
            communeNames[i] = communeName;
         }

         // One flag per commune of this department.
         this.communeChecked = new boolean[communeNames.length];
         AlertDialog.Builder builder = new AlertDialog.Builder(this.requireContext(), R.style.MyAlertDialogStyle);
         this.cityDialog = builder;
         builder.setTitle(this.getString(R.string.city));
         // Commune picks from an earlier department are dropped as soon as a new dialog is built.
         this.selectedCommunes.clear();
         AlertDialog.Builder dialog = this.cityDialog;
         if (dialog != null) {
            dialog.setMultiChoiceItems(communeNames, this.communeChecked, new DialogInterface.OnMultiChoiceClickListener() {
               @Override
               public final void onClick(DialogInterface dialogInterface, int i, boolean isChecked) {
                  boolean[] checked = PreferenceOffersFragment.this.communeChecked;
                  if (checked != null) {
                     checked[i] = isChecked;
                  }
               }
            });
         }

         dialog = this.cityDialog;
         if (dialog != null) {
            dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface di, int which) {
                  // Example: three communes with flags [false, true, true] add the second and
                  // third names to selectedCommunes, in list order.
                  boolean[] checked = Objects.requireNonNull(PreferenceOffersFragment.this.communeChecked);
                  for (int i = 0; i < checked.length; i++) {
                     if (Objects.requireNonNull(PreferenceOffersFragment.this.communeChecked)[i]) {
                        PreferenceOffersFragment.this.selectedCommunes.add(Objects.requireNonNull(communeNames[i]));
                     }
                  }
               }
            });
         }

         dialog = this.cityDialog;
         if (dialog != null) {
            dialog.setNegativeButton(this.getString(R.string.choose_category_btn_cancel), CityCancelListener.INSTANCE);
         }
      } else {
         Context context = Objects.requireNonNull(this.getContext());
         HelperTools tools = new HelperTools(context);
         String message = this.getString(R.string.you_must_first_choose_a_department);
         tools.toastStatus(message, 0, ToastType.WARNING);
      }
   }

   private final void showDatePicker() {
      final OnSelectDateListener listener = new OnSelectDateListener() {
         @Override
         public final void onSelect(List<Calendar> list) {
            // The fixed English year-month-day pattern makes the stored dates independent of the
            // device locale; the labels below use the default locale instead.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            // A new selection replaces the previous one
            PreferenceOffersFragment.this.selectedDates.clear();
            PreferenceOffersFragment.this.dateLabels.clear();
            for (Calendar it : list) {
               String date = dateFormat.format(it.getTime());
               PreferenceOffersFragment.this.selectedDates.add(date);
               // Style 1 is DateFormat.LONG, so each label is the long-style date text for the
               // user's locale.
               String currentDateString = DateFormat.getDateInstance(1, Locale.getDefault()).format(it.getTime());
               PreferenceOffersFragment.this.dateLabels.add(currentDateString);
            }

            // One picked day sets only the from label; two or more also set the to label to the
            // last day in the list.
            if (!PreferenceOffersFragment.this.selectedDates.isEmpty()) {
               TextView dateFrom = (TextView) PreferenceOffersFragment.this.findCachedViewById(R.id.pref_date_from);
               dateFrom.setText(PreferenceOffersFragment.this.dateLabels.get(0));
            }

            if (PreferenceOffersFragment.this.selectedDates.size() >= 2) {
               TextView dateTo = (TextView) PreferenceOffersFragment.this.findCachedViewById(R.id.pref_date_to);
               dateTo.setText(PreferenceOffersFragment.this.dateLabels.get(PreferenceOffersFragment.this.selectedDates.size() - 1));
            }
         }
      };
      // The picker is built on Anko's background thread and shown on the UI thread through
      // DatePickerShowRunnable; the listener above runs later, when the user confirms.
      AsyncKt.doAsync(this, null, new Function1<AnkoAsyncContext<PreferenceOffersFragment>, Unit>() {
         @Override
         public Unit invoke(AnkoAsyncContext<PreferenceOffersFragment> asyncContext) {
            Context context = Objects.requireNonNull(PreferenceOffersFragment.this.getContext());
            DatePickerBuilder picker = new DatePickerBuilder(context, listener);
            picker.pickerType(3);
            picker.date(Calendar.getInstance());
            // Today is the latest day that can be selected, so no future date can be picked.
            picker.maximumDate(Calendar.getInstance());
            picker.headerColor(R.color.colorPrimary);
            picker.headerLabelColor(android.R.color.white);
            picker.abbreviationsBarColor(R.color.color100);
            picker.pagesColor(R.color.color100);
            picker.daysLabelsColor(android.R.color.black);
            picker.selectionColor(R.color.colorAccent);
            picker.dialogButtonsColor(R.color.colorPrimary);
            DatePicker datePicker = picker.build();
            PreferenceOffersFragment.this.requireActivity().runOnUiThread(new DatePickerShowRunnable(datePicker));
            return Unit.INSTANCE;
         }
      });
   }

   private final void showDepartmentDialog() {
      // Names are kept in list order, so a position in the dialog equals an index into
      // departments.
      String[] departmentNames = new String[this.departments.size()];
      int count = this.departments.size();
      for (int i = 0; i < count; i++) {
         departmentNames[i] = this.departments.get(i).getLib_dep();
      }

      (this.departmentDialog = new AlertDialog.Builder(this.requireContext(), R.style.MyAlertDialogStyle))
              .setTitle(this.getString(R.string.department));
      // Opening this dialog empties the commune picks, even if the dialog is then cancelled.
      this.selectedCommunes.clear();
      AlertDialog.Builder dialog = this.departmentDialog;
      if (dialog != null) {
         // The current departmentIndex pre-checks that row; the -42 marker is negative, so no row
         // starts checked.
         dialog.setSingleChoiceItems(departmentNames, this.departmentIndex, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int position) {
               // A tap only moves the check; OK stores index and name, so Cancel keeps the
               // previous values.
            }
         });
      }

      dialog = this.departmentDialog;
      if (dialog != null) {
         dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
               // Reads the checked row from the dialog's list; it is -1 when no row was ever
               // checked, and the previous department is then kept.
               int position = ((AlertDialog) dialogInterface).getListView().getCheckedItemPosition();
               if (position >= 0) {
                  PreferenceOffersFragment.this.departmentIndex = position;
                  PreferenceOffersFragment.this.departmentName = Objects.requireNonNull(PreferenceOffersFragment.this.departments.get(position).getLib_dep());
               }
               // Commune flags are reset and the commune dialog is rebuilt for the chosen
               // department; if departmentIndex is still -42, the warning toast is shown instead.
               PreferenceOffersFragment.this.clearCheckArrays();
               PreferenceOffersFragment.this.showCommuneDialog(PreferenceOffersFragment.this.departmentIndex);
            }
         });
      }

      dialog = this.departmentDialog;
      if (dialog != null) {
         dialog.setNegativeButton(this.getString(R.string.choose_category_btn_cancel), DepartmentCancelListener.INSTANCE);
      }

      dialog = this.departmentDialog;
      if (dialog != null) {
         dialog.show();
      }
   }

   /**
    * Parses the bundled location JSON with Gson into Departement objects and stores them in a
    * mutable list. Without an activity the list stays as it was; on IOException the error is
    * logged and the list is unchanged.
    */
   private final void loadDepartments() {
      try {
         Activity activity = this.getActivity();
         InputStream is = null;
         AssetManager assets;
         if (activity != null) {
            assets = activity.getAssets();
         } else {
            assets = null;
         }

         if (assets != null) {
            is = assets.open("locations/location_bj.json");
         }

         if (is != null) {
            Departement[] departmentArray = new Gson().fromJson(new InputStreamReader(is), Departement[].class);
            // Arrays.asList gives a fixed-size view, and copying it into an ArrayList makes the
            // stored list resizable.
            List<Departement> departments = Arrays.asList(departmentArray);
            this.departments = new ArrayList<>(departments);
         }
      } catch (IOException e) {
         e.printStackTrace();
         Timber.e(String.valueOf(Unit.INSTANCE));
      }
   }

   /**
    * Also writes the current picks, applied or not, to HelperTools.Companion, so
    * onViewStateRestored can show them again once the view is recreated.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      this.saveSelections();
   }

   /**
    * Order matters: categoryNames is loaded first because clearCheckArrays sizes flags from it,
    * and clearCheckArrays runs before updateSummaryLabels so that the stored flags adopted there
    * match the category count.
    */
   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      Context context = this.getContext();
      Objects.requireNonNull(context != null ? context.getResources().getIntArray(R.array.array_offer_categories_values) : null);
      context = this.getContext();
      String[] names = context != null ? context.getResources().getStringArray(R.array.array_offer_categories) : null;
      this.categoryNames = Objects.requireNonNull(names);
      TextView categoriesView = (TextView) this.findCachedViewById(R.id.pref_categories);
      context = this.getContext();
      // Starts from the not-set text; updateSummaryLabels replaces it only when stored categories
      // exist.
      categoriesView.setText(context != null ? context.getResources().getString(R.string.value_not_set) : null);
      this.clearCheckArrays();
      this.updateSummaryLabels();
   }

   public void clearViewCache() {
      if (this.viewCache != null) {
         this.viewCache.clear();
      }
   }

   /**
    * Returns the cached view for the id, or looks it up in the current root and caches it. Returns
    * null while getView() is null. A null lookup is stored too, but because null counts as a miss,
    * the id is searched for again on the next call.
    */
   public View findCachedViewById(int viewId) {
      if (this.viewCache == null) {
         this.viewCache = new HashMap();
      }

      View view = (View) this.viewCache.get(Integer.valueOf(viewId));
      if (view == null) {
         View rootView = this.getView();
         if (rootView == null) {
            return null;
         }

         view = rootView.findViewById(viewId);
         this.viewCache.put(Integer.valueOf(viewId), view);
      }

      return view;
   }

   @Override
   public boolean isReady() {
      return true;
   }

   // Restores the summary labels when a saved state exists
   @Override
   public void onViewStateRestored(Bundle savedInstanceState) {
      super.onViewStateRestored(savedInstanceState);
      if (savedInstanceState != null) {
         this.updateSummaryLabels();
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Inflated with attachToRoot set to false because the fragment returns the view instead of
      // attaching it to the container.
      View root = inflater.inflate(R.layout.fragment_preferences_offers, container, false);
      this.bindViews(root);
      // Departments load synchronously here, before any tap on the department row can use them.
      this.loadDepartments();
      return root;
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      this.clearViewCache();
   }
}
