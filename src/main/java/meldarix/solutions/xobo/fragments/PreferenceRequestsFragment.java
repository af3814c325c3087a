/*
 * Lets the user pick request filters (a date selection, categories, a department and its communes)
 * and stores them in HelperTools.Companion. onCreateView binds the clickable rows and buttons and
 * loads departments from a bundled JSON asset. onViewCreated then loads category names, sizes the
 * tick arrays and fills the labels from values already held in HelperTools.Companion. Each row
 * opens a dialog or picker that writes into this fragment's fields. Apply copies those fields out
 * with saveFilters and finishes with RESULT_OK, while Reset clears everything and finishes with
 * RESULT_CANCELED. The category and date dialogs are configured inside Anko's doAsync and shown on
 * the UI thread.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.ViewIds;
import meldarix.solutions.xobo.listeners.ReadyStateProvider;
import meldarix.solutions.xobo.models.Commune;
import meldarix.solutions.xobo.models.Departement;
import meldarix.solutions.xobo.utils.HelperTools;
import meldarix.solutions.xobo.utils.ToastType;
import timber.log.Timber;
import com.applandeo.materialcalendarview.DatePicker;
import com.applandeo.materialcalendarview.listeners.OnSelectDateListener;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;
import kotlin.ranges.IntRange;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Lambda;
import org.jetbrains.anko.AnkoAsyncContext;
import kotlin.Unit;
import org.jetbrains.anko.AsyncKt;
import kotlin.jvm.functions.Function1;
import java.util.Arrays;

public final class PreferenceRequestsFragment extends Fragment implements ReadyStateProvider {
   /**
    * Category labels from the array_offer_categories_requests resource, set in onViewCreated; a
    * position here is the same position in categoryChecked and the same value stored in
    * selectedCategoryIndices.
    */
   private String[] categoryNames;
   /**
    * One flag per category, handed to the category dialog as its initial ticks; the dialog's
    * listener writes every toggle back into this array.
    */
   private boolean[] categoryChecked;
   /**
    * One flag per commune of the chosen department once showCityDialog has run; initCheckedStates
    * sizes it by the department count instead.
    */
   private boolean[] cityChecked;
   /**
    * Chosen days as year-month-day strings, always cleared and refilled together with
    * selectedDateLabels, so both lists have the same order and length.
    */
   private final ArrayList<String> selectedDates = new ArrayList();
   private ArrayList<Integer> selectedCategoryIndices = new ArrayList();
   /**
    * Long-style, device-locale labels of the same days, used for the from and to fields.
    */
   private ArrayList<String> selectedDateLabels = new ArrayList();
   /**
    * Names of the communes ticked when the city dialog's OK is pressed; emptied whenever the city
    * or department dialog is built.
    */
   private ArrayList<String> selectedCommunes = new ArrayList();
   /**
    * Departments parsed from the JSON asset, each carrying its communes; stays empty if loading
    * throws IOException.
    */
   private ArrayList<Departement> departments = new ArrayList();
   // -42 means that no department has been chosen yet
   private int selectedDepartment = -42;
   /**
    * Name of the department at selectedDepartment, or "" while none is chosen.
    */
   private String selectedDepartmentName = "";
   private ConstraintLayout dateLayout;
   private ConstraintLayout categoryLayout;
   private ConstraintLayout departmentLayout;
   private ConstraintLayout cityLayout;
   private Button applyButton;
   private Button resetButton;
   private AlertDialog.Builder departmentDialog;
   /**
    * Built by showCityDialog but shown only from the city row's click handler.
    */
   private AlertDialog.Builder cityDialog;
   /**
    * Maps a view id to the View found under getView(); see findCachedView.
    */
   private HashMap viewCache;

   /**
    * Redraws the category and date labels from the values stored in HelperTools.Companion, so a
    * restored screen shows what was saved. The joined category text is built on the calling thread
    * and set on the UI thread. With stored indices 0 and 2 and names A, B, C, the loop yields "A,
    * C, " and dropLast(…, 2) trims it to "A, C"; with no indices the text stays "" and the label
    * is left as it was.
    */
   private final void updateFilterLabels() {
      HelperTools.Companion companion = HelperTools.Companion;
      // The stored flags become the initial ticks of the next category dialog.
      this.categoryChecked = companion.getCheckedCategories2();
      // labels.element collects the joined text so the Runnable below can read it after the loop.
      final Ref.ObjectRef labels = new Ref.ObjectRef();
      labels.element = "";
      Iterator<Integer> iterator = companion.getFilteredCategories2().iterator();

      while(iterator.hasNext()) {
         int index = ((Number)iterator.next()).intValue();
         StringBuilder builder = (new StringBuilder()).append((String)labels.element);
         String[] names = this.categoryNames;
         String name;
         if (names != null) {
            name = names[index];
         } else {
            name = null;
         }

         // Throws NullPointerException if categoryNames has not been loaded, so onViewCreated must
         // set it before this runs.
         Objects.requireNonNull(name);
         labels.element = (String)(labels.element = builder.append(name).toString()) + ", ";
      }

      labels.element = StringsKt.dropLast((String)labels.element, 2);
      this.requireActivity().runOnUiThread(new Runnable() {
         @Override
         public final void run() {
            HelperTools.Companion companion = HelperTools.Companion;
            TextView textView;
            if (!companion.getFilteredCategories2().isEmpty()) {
               textView = (TextView)PreferenceRequestsFragment.this.findCachedView(ViewIds.pref_categories);
               textView.setText((String)labels.element);
            }

            if (!companion.getFilteredDates2().isEmpty()) {
               textView = (TextView)PreferenceRequestsFragment.this.findCachedView(ViewIds.pref_date_from);
               textView.setText((CharSequence)companion.getFilteredDatesFull2().get(0));
            }

            // The to field needs at least two dates; with exactly one date only the from field is
            // filled.
            if (companion.getFilteredDates2().size() >= 2) {
               textView = (TextView)PreferenceRequestsFragment.this.findCachedView(ViewIds.pref_date_to);
               textView.setText((CharSequence)companion.getFilteredDatesFull2().get(companion.getFilteredDates2().size() - 1));
            }

         }
      });
   }

   /**
    * Resets every tick array to all false. The stored category flags get one slot per category
    * name, while cityChecked and the stored offers-city flags get one slot per department.
    * categoryNames and departments must already be loaded; onCreateView and onViewCreated run in
    * an order that guarantees this. this.categoryChecked is not touched here.
    */
   private final void initCheckedStates() {
      HelperTools.Companion companion = HelperTools.Companion;
      String[] names = this.categoryNames;
      Integer categoryCount = names != null ? names.length : null;
      Objects.requireNonNull(categoryCount);
      int count = categoryCount;
      boolean[] categories = new boolean[count];

      for(int i = 0; i < count; i++) {
         categories[i] = false;
      }

      companion.setCheckedCategories2(categories);
      int size = this.departments.size();
      boolean[] cities = new boolean[size];

      for(int i = 0; i < size; i++) {
         cities[i] = false;
      }

      this.cityChecked = cities;
      HelperTools.Companion offersCompanion = HelperTools.Companion;
      int offersSize = this.departments.size();
      boolean[] offersCities = new boolean[offersSize];

      for(int i = 0; i < offersSize; i++) {
         offersCities[i] = false;
      }

      offersCompanion.setOffersCheckedCities2(offersCities);
   }

   /**
    * Copies the fragment's current choices into HelperTools.Companion. Both Apply and
    * onSaveInstanceState call it, so choices are stored even when the user has not pressed Apply.
    * It throws if categoryChecked is still null, that is, before onViewCreated has filled it.
    */
   private final void saveFilters() {
      HelperTools.Companion companion = HelperTools.Companion;
      companion.setFilteredDates2(this.selectedDates);
      companion.setFilteredCategories2(this.selectedCategoryIndices);
      companion.setFilteredDatesFull2(this.selectedDateLabels);
      boolean[] checked = this.categoryChecked;
      Objects.requireNonNull(checked);
      companion.setCheckedCategories2(checked);
      companion.setOffersCurrentDept2(this.selectedDepartment);
      companion.setOffersFilteredCities2(this.selectedCommunes);
      companion.setOffersCurrentSelectedDept2(this.selectedDepartmentName);
   }

   /**
    * Builds the chosen department's commune dialog without showing it; the city row's click shows
    * it later. Each call discards earlier commune ticks and empties selectedCommunes. With -42 it
    * only shows a warning toast.
    */
   private final void showCityDialog(int selectedDepartment) {
      if (selectedDepartment != -42) {
         // selectedDepartment is only ever set from a checked row of the department dialog, whose
         // rows match departments one to one, so it is a valid position here.
         List<Commune> communes = this.departments.get(selectedDepartment).getCommunes();
         Integer communeCount = communes != null ? communes.size() : null;
         // Throws when the department has no commune list.
         Objects.requireNonNull(communeCount);
         int index = 0;
         final String[] communeNames = new String[communeCount];

         List<Commune> currentCommunes;
         int count;
         // Each slot gets lib_com of the commune at that position, or null when that entry is
         // null.
         for(count = communeCount; index < count; ++index) {
            currentCommunes = this.departments.get(selectedDepartment).getCommunes();
            Commune commune;
            String name = currentCommunes != null && (commune = currentCommunes.get(index)) != null ? commune.getLib_com() : null;
            communeNames[index] = name;
         }

         // One tick per commune of this department.
         this.cityChecked = new boolean[communeNames.length];
         this.cityDialog = new AlertDialog.Builder(this.requireContext(), R.style.MyAlertDialogStyle);
         AlertDialog.Builder dialog = this.cityDialog;
         if (dialog != null) {
            dialog.setTitle(this.getString(R.string.city));
         }

         this.selectedCommunes.clear();
         dialog = this.cityDialog;
         if (dialog != null) {
            // The dialog shares the cityChecked array, so ticks toggled here are exactly what the
            // OK handler below reads.
            dialog.setMultiChoiceItems(communeNames, this.cityChecked, new DialogInterface.OnMultiChoiceClickListener() {
               @Override
               public final void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                  boolean[] checked = PreferenceRequestsFragment.this.cityChecked;
                  if (checked != null) {
                     checked[which] = isChecked;
                  }

               }
            });
         }

         dialog = this.cityDialog;
         if (dialog != null) {
            // OK appends, without clearing first, the name of every ticked commune;
            // selectedCommunes is emptied only when this dialog or the department dialog is
            // rebuilt.
            dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialogInterface, int which) {
                  boolean[] checked = PreferenceRequestsFragment.this.cityChecked;
                  IntRange indices;
                  if (checked != null) {
                     indices = ArraysKt.getIndices(checked);
                  } else {
                     indices = null;
                  }

                  Objects.requireNonNull(indices);
                  // Walks from indices.getFirst() to indices.getLast() inclusive and adds the name of each
                  // checked commune, in array order.
                  int position = indices.getFirst();
                  int last = indices.getLast();
                  if (position <= last) {
                     while(true) {
                        checked = PreferenceRequestsFragment.this.cityChecked;
                        Objects.requireNonNull(checked);
                        if (checked[position]) {
                           ArrayList communesList = PreferenceRequestsFragment.this.selectedCommunes;
                           String communeName = communeNames[position];
                           // Throws if a ticked commune has no name.
                           Objects.requireNonNull(communeName);
                           communesList.add(communeName);
                        }

                        if (position == last) {
                           break;
                        }

                        ++position;
                     }
                  }

               }
            });
         }

         dialog = this.cityDialog;
         if (dialog != null) {
            dialog.setNegativeButton(this.getString(R.string.choose_category_btn_cancel), CityDialogCancelListener.INSTANCE);
         }
      } else {
         Context context = this.getContext();
         Objects.requireNonNull(context);
         HelperTools tools = new HelperTools(context);
         String message = this.getString(R.string.you_must_first_choose_a_department);
         tools.toastStatus(message, 0, ToastType.WARNING);
      }

   }

   /**
    * Finds the four clickable rows and two buttons in the freshly inflated view. It runs from
    * onCreateView, before getView() returns that view, which is why it uses the passed view and
    * not findCachedView.
    */
   private final void bindViews(View view) {
      this.dateLayout = (ConstraintLayout)view.findViewById(R.id.constraint_layout_1);
      this.categoryLayout = (ConstraintLayout)view.findViewById(R.id.constraint_layout_2);
      this.departmentLayout = (ConstraintLayout)view.findViewById(R.id.constraint_layout_4);
      this.cityLayout = (ConstraintLayout)view.findViewById(R.id.constraint_layout_5);
      this.applyButton = (Button)view.findViewById(R.id.pref_offers_btn_apply);
      this.resetButton = (Button)view.findViewById(R.id.pref_offers_btn_reset);
      ViewGroup layout = this.dateLayout;
      if (layout != null) {
         layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
               PreferenceRequestsFragment.this.showDatePicker();
            }
         });
      }

      layout = this.categoryLayout;
      if (layout != null) {
         layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
               PreferenceRequestsFragment.this.showCategoryDialog();
            }
         });
      }

      layout = this.departmentLayout;
      if (layout != null) {
         layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
               PreferenceRequestsFragment.this.showDepartmentDialog();
            }
         });
      }

      layout = this.cityLayout;
      if (layout != null) {
         layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
               // The city dialog only exists once a department has been confirmed with OK, so
               // until then, and again after Reset, this click does nothing.
               if (PreferenceRequestsFragment.this.selectedDepartment != -42) {
                  AlertDialog.Builder dialog = PreferenceRequestsFragment.this.cityDialog;
                  if (dialog != null) {
                     dialog.show();
                  }
               }

            }
         });
      }

      Button button;
      // Reset clears the stored request filters and the local date, category and department state,
      // sets the labels back to value_not_set, and closes with result 0 (Activity.RESULT_CANCELED).
      if ((button = this.resetButton) != null) {
         button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
               Activity activity = PreferenceRequestsFragment.this.getActivity();
               if (activity != null) {
                  (new HelperTools(activity)).clearRequestsFilters();
               }

               HelperTools.Companion companion = HelperTools.Companion;
               String[] names = PreferenceRequestsFragment.this.categoryNames;
               Integer namesCount = names != null ? names.length : null;
               Objects.requireNonNull(namesCount);
               int count = namesCount;
               boolean[] categories = new boolean[count];
               int index = 0;

               while(index < count) {
                  categories[index] = false;
                  ++index;
               }

               // Both the stored flags and categoryChecked get a fresh all-false array with one
               // slot per category name.
               companion.setCheckedCategories2(categories);
               String[] namesAgain = PreferenceRequestsFragment.this.categoryNames;
               Integer namesAgainCount = namesAgain != null ? namesAgain.length : null;
               Objects.requireNonNull(namesAgainCount);
               int countAgain = namesAgainCount;
               boolean[] checked = new boolean[countAgain];
               int position = 0;

               while(position < countAgain) {
                  checked[position] = false;
                  ++position;
               }

               PreferenceRequestsFragment.this.categoryChecked = checked;
               PreferenceRequestsFragment.this.selectedDates.clear();
               PreferenceRequestsFragment.this.selectedCategoryIndices.clear();
               PreferenceRequestsFragment.this.selectedDateLabels.clear();
               PreferenceRequestsFragment.this.selectedDepartment = -42;
               PreferenceRequestsFragment.this.selectedDepartmentName = "";
               PreferenceRequestsFragment.this.selectedCommunes.clear();
               // Runs after selectedDepartment is back to -42, so the city arrays are sized by the
               // department count again.
               PreferenceRequestsFragment.this.initCheckedStates();
               // findCachedView returns null when getView() has no view, so these setText calls need the
               // view to exist.
               TextView textView = (TextView)PreferenceRequestsFragment.this.findCachedView(ViewIds.pref_date_from);
               textView.setText(PreferenceRequestsFragment.this.getResources().getString(R.string.value_not_set));
               textView = (TextView)PreferenceRequestsFragment.this.findCachedView(ViewIds.pref_date_to);
               textView.setText(PreferenceRequestsFragment.this.getResources().getString(R.string.value_not_set));
               textView = (TextView)PreferenceRequestsFragment.this.findCachedView(ViewIds.pref_categories);
               textView.setText(PreferenceRequestsFragment.this.getResources().getString(R.string.value_not_set));
               Intent resultIntent = new Intent();
               Activity hostActivity = PreferenceRequestsFragment.this.getActivity();
               if (hostActivity != null) {
                  hostActivity.setResult(0, resultIntent);
               }

               hostActivity = PreferenceRequestsFragment.this.getActivity();
               if (hostActivity != null) {
                  hostActivity.finish();
               }

            }
         });
      }

      if ((button = this.applyButton) != null) {
         button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
               // saveFilters runs before finish so the choices are stored before the activity
               // closes; -1 is Activity.RESULT_OK and the result Intent has no extras.
               PreferenceRequestsFragment.this.saveFilters();
               Intent resultIntent = new Intent();
               Activity activity = PreferenceRequestsFragment.this.getActivity();
               if (activity != null) {
                  activity.setResult(-1, resultIntent);
               }

               activity = PreferenceRequestsFragment.this.getActivity();
               if (activity != null) {
                  activity.finish();
               }

            }
         });
      }

   }

   /**
    * Builds and shows the category multi-choice dialog. OK clears the previous indices and
    * rebuilds them from categoryChecked; Cancel keeps them.
    */
   private final void showCategoryDialog() {
      final AlertDialog.Builder dialog = new AlertDialog.Builder(this.requireContext(), R.style.MyAlertDialogStyle);
      dialog.setTitle(this.getString(R.string.choose_the_category_dialog));
      // Invoked by doAsync. It configures the builder inside the async block and then posts show()
      // to the UI thread.
      final class CategoryDialogBuilder extends Lambda implements Function1 {
         CategoryDialogBuilder() {
            super(1);
         }

         @Override
         public Object invoke(Object receiver) {
            this.configure((AnkoAsyncContext)receiver);
            return Unit.INSTANCE;
         }

         public final void configure(AnkoAsyncContext<PreferenceRequestsFragment> receiver) {
            // Ticks start from categoryChecked and each toggle writes back into it, so after
            // Cancel the toggled ticks remain in categoryChecked while selectedCategoryIndices
            // keeps its old contents.
            dialog.setMultiChoiceItems(R.array.array_offer_categories, PreferenceRequestsFragment.this.categoryChecked, new DialogInterface.OnMultiChoiceClickListener() {
               @Override
               public final void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                  boolean[] checked = PreferenceRequestsFragment.this.categoryChecked;
                  if (checked != null) {
                     checked[which] = isChecked;
                  }

               }
            });
            dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialogInterface, int which) {
                  PreferenceRequestsFragment.this.selectedCategoryIndices.clear();
                  boolean[] checked = PreferenceRequestsFragment.this.categoryChecked;
                  IntRange indices;
                  if (checked != null) {
                     indices = ArraysKt.getIndices(checked);
                  } else {
                     indices = null;
                  }

                  Objects.requireNonNull(indices);
                  // Adds every checked position from indices.getFirst() to indices.getLast() inclusive.
                  int position = indices.getFirst();
                  int last = indices.getLast();
                  if (position <= last) {
                     while(true) {
                        checked = PreferenceRequestsFragment.this.categoryChecked;
                        Objects.requireNonNull(checked);
                        if (checked[position]) {
                           ArrayList indicesList = PreferenceRequestsFragment.this.selectedCategoryIndices;
                           indicesList.add(Integer.valueOf(position));
                        }

                        if (position == last) {
                           break;
                        }

                        ++position;
                     }
                  }

                  // When nothing is ticked, selectedCategoryIndices stays empty and the label goes
                  // back to value_not_set.
                  checked = PreferenceRequestsFragment.this.categoryChecked;
                  Objects.requireNonNull(checked);
                  if (ArraysKt.contains(checked, true)) {
                     // drop duplicate indices before building the label
                     HashSet uniqueIndices = new HashSet(PreferenceRequestsFragment.this.selectedCategoryIndices);
                     PreferenceRequestsFragment.this.selectedCategoryIndices.clear();
                     PreferenceRequestsFragment.this.selectedCategoryIndices.addAll(uniqueIndices);
                     // After the HashSet round trip, the order follows the set's iteration, not
                     // the order of the ticks.
                     Iterator iterator = PreferenceRequestsFragment.this.selectedCategoryIndices.iterator();
                     String labels = "";

                     while(iterator.hasNext()) {
                        int index = ((Number)iterator.next()).intValue();
                        StringBuilder builder = (new StringBuilder()).append(labels);
                        String[] names = PreferenceRequestsFragment.this.categoryNames;
                        String name;
                        if (names != null) {
                           name = names[index];
                        } else {
                           name = null;
                        }

                        Objects.requireNonNull(name);
                        labels = builder.append(name).toString() + ", ";
                     }

                     // For ticked positions 1 and 3 the loop builds "B, D, " and dropping the last
                     // two characters leaves "B, D".
                     String label = StringsKt.dropLast(labels, 2);
                     // findCachedView returns null without a view, so this needs the fragment's
                     // view to still exist.
                     TextView textView = (TextView)PreferenceRequestsFragment.this.findCachedView(ViewIds.pref_categories);
                     textView.setText(label);
                  } else {
                     TextView textView = (TextView)PreferenceRequestsFragment.this.findCachedView(ViewIds.pref_categories);
                     textView.setText(PreferenceRequestsFragment.this.getResources().getString(R.string.value_not_set));
                  }

               }
            });
            dialog.setNegativeButton(PreferenceRequestsFragment.this.getString(R.string.choose_category_btn_cancel), CategoryDialogCancelListener.INSTANCE);
            PreferenceRequestsFragment.this.requireActivity().runOnUiThread(new Runnable() {
               @Override
               public final void run() {
                  dialog.show();
               }
            });
         }
      }

      AsyncKt.doAsync(this, null, new CategoryDialogBuilder());
   }

   /**
    * Opens the calendar picker. Each confirmed selection replaces selectedDates and
    * selectedDateLabels and updates the from and to fields. The picker is built inside doAsync and
    * shown on the UI thread through DatePickerShowRunnable.
    */
   private final void showDatePicker() {
      final OnSelectDateListener dateListener = new OnSelectDateListener() {
         @Override
         public final void onSelect(List<Calendar> list) {
            // Stored form used by saveFilters: year-month-day, with English formatting so digits
            // do not depend on the device locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            Iterator<Calendar> iterator = list.iterator();
            // A new selection replaces the previous one; the two lists grow in step.
            PreferenceRequestsFragment.this.selectedDates.clear();
            PreferenceRequestsFragment.this.selectedDateLabels.clear();

            while(iterator.hasNext()) {
               Calendar calendar = iterator.next();
               String date = dateFormat.format(calendar.getTime());
               PreferenceRequestsFragment.this.selectedDates.add(date);
               // 1 is DateFormat.LONG, so labels use the device locale's long date style.
               String label = DateFormat.getDateInstance(1, Locale.getDefault()).format(calendar.getTime());
               PreferenceRequestsFragment.this.selectedDateLabels.add(label);
            }

            TextView textView;
            // Only the first and last picked days are shown; for three days, from gets element 0,
            // to gets element 2, and the middle day appears in no field.
            if (!PreferenceRequestsFragment.this.selectedDates.isEmpty()) {
               textView = (TextView)PreferenceRequestsFragment.this.findCachedView(ViewIds.pref_date_from);
               textView.setText((CharSequence)PreferenceRequestsFragment.this.selectedDateLabels.get(0));
            }

            if (PreferenceRequestsFragment.this.selectedDates.size() >= 2) {
               textView = (TextView)PreferenceRequestsFragment.this.findCachedView(ViewIds.pref_date_to);
               textView.setText((CharSequence)PreferenceRequestsFragment.this.selectedDateLabels.get(PreferenceRequestsFragment.this.selectedDates.size() - 1));
            }

         }
      };
      final class DatePickerBuilder extends Lambda implements Function1 {
         DatePickerBuilder() {
            super(1);
         }

         @Override
         public Object invoke(Object receiver) {
            this.configure((AnkoAsyncContext)receiver);
            return Unit.INSTANCE;
         }

         public final void configure(AnkoAsyncContext<PreferenceRequestsFragment> receiver) {
            Context context = PreferenceRequestsFragment.this.getContext();
            Objects.requireNonNull(context);
            OnSelectDateListener listener = dateListener;
            com.applandeo.materialcalendarview.builders.DatePickerBuilder pickerBuilder = new com.applandeo.materialcalendarview.builders.DatePickerBuilder(context, listener);
            pickerBuilder.pickerType(3);
            // The picker opens on today, and maximumDate(today) stops later days from being
            // picked.
            pickerBuilder.date(Calendar.getInstance());
            pickerBuilder.maximumDate(Calendar.getInstance());
            pickerBuilder.headerColor(R.color.colorPrimary);
            pickerBuilder.headerLabelColor(android.R.color.white);
            pickerBuilder.abbreviationsBarColor(R.color.color100);
            pickerBuilder.pagesColor(R.color.color100);
            pickerBuilder.daysLabelsColor(android.R.color.black);
            pickerBuilder.selectionColor(R.color.colorAccent);
            pickerBuilder.dialogButtonsColor(R.color.colorPrimary);
            DatePicker picker = pickerBuilder.build();
            PreferenceRequestsFragment.this.requireActivity().runOnUiThread(new DatePickerShowRunnable(picker));
         }
      }

      AsyncKt.doAsync(this, null, new DatePickerBuilder());
   }

   /**
    * Lists department names in a single-choice dialog with selectedDepartment pre-checked. OK
    * stores the checked row and goes straight on to building the city dialog. Building this dialog
    * already empties selectedCommunes, even if the user then cancels.
    */
   private final void showDepartmentDialog() {
      String[] departmentNames = new String[this.departments.size()];
      int count = this.departments.size();

      for(int index = 0; index < count; ++index) {
         departmentNames[index] = this.departments.get(index).getLib_dep();
      }

      (this.departmentDialog = new AlertDialog.Builder(this.requireContext(), R.style.MyAlertDialogStyle)).setTitle(this.getString(R.string.department));
      this.selectedCommunes.clear();
      AlertDialog.Builder dialog = this.departmentDialog;
      if (dialog != null) {
         dialog.setSingleChoiceItems(departmentNames, this.selectedDepartment, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
               // A tap only moves the check; OK stores the choice, so Cancel keeps the previous one.
            }
         });
      }

      dialog = this.departmentDialog;
      if (dialog != null) {
         dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
               // The incoming which is the button id, so the checked row is read from the dialog's
               // ListView. It is -1 (ListView.INVALID_POSITION) when no row is checked, which
               // keeps the previous department.
               which = ((AlertDialog) dialogInterface).getListView().getCheckedItemPosition();
               if (which >= 0) {
                  PreferenceRequestsFragment.this.selectedDepartment = which;
                  PreferenceRequestsFragment fragment = PreferenceRequestsFragment.this;
                  String departmentName = ((Departement)fragment.departments.get(which)).getLib_dep();
                  Objects.requireNonNull(departmentName);
                  fragment.selectedDepartmentName = departmentName;
               }
               // City ticks are reset first; showCityDialog then replaces cityChecked with one
               // slot per commune, or only shows the warning while no department was ever chosen.
               PreferenceRequestsFragment.this.initCheckedStates();
               PreferenceRequestsFragment fragment = PreferenceRequestsFragment.this;
               fragment.showCityDialog(fragment.selectedDepartment);
            }
         });
      }

      dialog = this.departmentDialog;
      if (dialog != null) {
         dialog.setNegativeButton(this.getString(R.string.choose_category_btn_cancel), DepartmentDialogCancelListener.INSTANCE);
      }

      dialog = this.departmentDialog;
      if (dialog != null) {
         dialog.show();
      }

   }

   /**
    * Parses the department list, each with its communes, from the assets JSON with Gson. On
    * IOException the previous list, empty at first, stays in place.
    */
   private final void loadDepartments() {
      try {
         Activity activity = this.getActivity();
         InputStream noStream = null;
         AssetManager assets;
         if (activity != null) {
            assets = activity.getAssets();
         } else {
            assets = null;
         }

         InputStream stream = assets != null ? assets.open("locations/location_bj.json") : noStream;
         InputStreamReader reader = new InputStreamReader(stream);
         Object parsed = (new Gson()).fromJson(reader, Departement[].class);
         reader.close();
         List list = Arrays.asList((Object[])parsed);
         // Copying into a new ArrayList gives the fragment its own growable list instead of the
         // fixed-size view from Arrays.asList.
         this.departments = new ArrayList(list);
      } catch (IOException exception) {
         exception.printStackTrace();
         Timber.e(String.valueOf(Unit.INSTANCE));
      }

   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      this.saveFilters();
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      Context context = this.getContext();
      String notSetText = null;
      Resources resources;
      int[] categoryValues;
      if (context != null && (resources = context.getResources()) != null) {
         categoryValues = resources.getIntArray(R.array.array_offer_categories_requests_values);
      } else {
         categoryValues = null;
      }

      Objects.requireNonNull(categoryValues);
      context = this.getContext();
      String[] names;
      if (context != null && (resources = context.getResources()) != null) {
         names = resources.getStringArray(R.array.array_offer_categories_requests);
      } else {
         names = null;
      }

      Objects.requireNonNull(names);
      this.categoryNames = names;
      TextView categoriesView = (TextView)this.findCachedView(ViewIds.pref_categories);
      context = this.getContext();
      if (context != null) {
         Resources contextResources = context.getResources();
         if (contextResources != null) {
            notSetText = contextResources.getString(R.string.value_not_set);
         }
      }

      // The category label starts as value_not_set; updateFilterLabels replaces it only when
      // stored category indices exist.
      categoriesView.setText(notSetText);
      // initCheckedStates runs first, so updateFilterLabels copies the freshly cleared stored
      // flags into categoryChecked.
      this.initCheckedStates();
      this.updateFilterLabels();
   }

   /**
    * Empties the cache so the next findCachedView looks views up again under the current view.
    */
   public void clearViewCache() {
      if (this.viewCache != null) {
         this.viewCache.clear();
      }

   }

   /**
    * Looks up views under getView() once and reuses them. A null result is cached but counts as a miss
    * on the next call. Returns null when getView() is null.
    */
   public View findCachedView(int viewId) {
      // Created lazily on the first lookup.
      if (this.viewCache == null) {
         this.viewCache = new HashMap();
      }

      View view = (View)this.viewCache.get(viewId);
      if (view == null) {
         View root = this.getView();
         if (root == null) {
            return null;
         }

         view = root.findViewById(viewId);
         // The int id is boxed to an Integer key; a null from findViewById is stored too, but it
         // is looked up again on the next call.
         this.viewCache.put(viewId, view);
      }

      return view;
   }

   @Override
   public boolean isReady() {
      return true;
   }

   @Override
   public void onViewStateRestored(Bundle savedInstanceState) {
      super.onViewStateRestored(savedInstanceState);
      // Only a restored instance redraws the labels here; a fresh one has already done so in
      // onViewCreated.
      if (savedInstanceState != null) {
         this.updateFilterLabels();
      }

   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // bindViews and loadDepartments run here, before onViewCreated, which needs the department
      // list to size the city arrays.
      View rootView = inflater.inflate(R.layout.fragment_preferences_offers, container, false);
      this.bindViews(rootView);
      this.loadDepartments();
      return rootView;
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      // After this, lookups go to getView() again instead of returning views cached earlier.
      this.clearViewCache();
   }
}
