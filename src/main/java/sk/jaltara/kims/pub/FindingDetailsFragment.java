/*
 * Builds and drives the form for entering one field finding. It inflates the layout, shows only
 * the selection controls that fit the finding type passed in the arguments, and fills the
 * coordinates from the device location. The user picks a taxon, characteristic, botanical taxon or
 * habitat through picker dialogs whose callbacks store the choice in the selected* fields, while
 * date and time live in the _year…_minute fields and are mirrored into text boxes. The host
 * registers FragmentHandling before the view is created, may call updateFindingUi to load an
 * existing finding, and calls validateFinding to copy the form into a Finding, which returns false
 * at the first missing or invalid value.
 */
package sk.jaltara.kims.pub;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.Nullable;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import sk.dorvabex.android.Task;
import sk.dorvabex.android.TaskListener;
import sk.dorvabex.android.TaskWorker;
import sk.jaltara.kims.common.ApplicationConstants;
import sk.jaltara.kims.common.IPickable;
import sk.jaltara.kims.common.LocationManagerWrapper;
import sk.jaltara.kims.common.SearchablePickerDialog;
import sk.jaltara.kims.common.SearchablePickerDialog2;
import sk.jaltara.kims.common.SearchablePickerDialog2Listener;
import sk.jaltara.kims.data.Characteristic;
import sk.jaltara.kims.data.Finding;
import sk.jaltara.kims.data.Habitat;
import sk.jaltara.kims.data.Taxon;
import sk.jaltara.kims.data.user.UserManager;

import timber.log.Timber;

public class FindingDetailsFragment extends Fragment {
    /**
     * Read from the "kfindingType" argument in onCreateView; 0, 1, 2 and 3 decide which input
     * groups are visible and which selection validateFinding requires, and any other value leaves
     * the layout's default visibility.
     */
    private int findingType;
    /**
     * Plain string, not a view: it holds the name of the most recently selected taxon, botanical
     * taxon or habitat, or the loaded finding's title, and becomes the finding's title in
     * validateFinding.
     */
    private String title;
    private EditText txtDescription;
    private EditText txtLatitude;
    private EditText txtLongitude;
    private EditText txtUserName;
    LinearLayout taxonGroup;
    LinearLayout taxonCharacteristicGroup;
    LinearLayout botanicalTaxonGroup;
    LinearLayout habitatsGroup;
    private EditText taxonEditText;
    private EditText taxonCharacteristicEditText;
    private EditText botanicalTaxonEditText;
    private EditText habitatEditText;
    private EditText taxonCountabilityEditText;
    /**
     * Only one kind of selection is kept at a time: each setter below clears the others, except
     * that picking a zoological taxon keeps the current characteristic.
     */
    private Taxon selectedTaxon;
    private Characteristic selectedCharacteristic;
    private Taxon selectedBotanicalTaxon;
    private Habitat selectedHabitat;

    /**
     * Date and time of the finding, set to now in onCreateView; _month is 1-based, so every
     * hand-off to Calendar or the date picker subtracts 1 and every value read from them adds 1.
     */
    private int _year;
    private int _month;
    private int _day;
    private int _hour;
    private int _minute;

    private EditText txtDate;
    private EditText txtTime;
    private FragmentHandling fragmentHandling;

    /**
     * Used only for display in txtDate and txtTime; the time format is 24-hour, matching the time
     * picker, which is opened in 24-hour mode.
     */
    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");
    private final SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm");
    /**
     * Shared by all three SearchablePickerDialog2 instances as their last constructor argument.
     */
    private final Integer searchPickerMinChars = 3;
    /**
     * Receives picks from the list-based SearchablePickerDialog used for characteristics; the
     * taxon and habitat picker methods declare local listeners with the same name, which shadow
     * this field inside them.
     */
    private DialogListener dialogListener = new DialogListener();


    /**
     * Bound in onViewCreated rather than onCreateView, so location results must not arrive before
     * that; the automatic location request is started there, after binding.
     */
    private TextView txtAccuracyInfo;

    public FindingDetailsFragment() {
    }

    /**
     * Asks the shared LocationManagerWrapper for a location asynchronously; the result goes
     * through onLocation to setLocationText, which also handles a null location.
     */
    private void getLocation(Context context) {
        LocationManagerWrapper.getInstance(context).getLocationAsync(this::onLocation);
    }

    private void onLocation(Location location) {
        setLocationText(location);
    }

    /**
     * Writes the coordinates and grades the reported accuracy radius into a message and colour.
     * For example, accuracy 12.4 is below 15 and shows ±12 m in green, 39.6 is below 40 and rounds
     * to ±40 m in black, and 52 falls to the red weak-accuracy message. A null location clears
     * both coordinate boxes, which makes validateFinding fail until coordinates are entered.
     */
    private void setLocationText(Location location) {
        if (location != null) {
            txtLatitude.setText(String.valueOf(location.getLatitude()));
            txtLongitude.setText(String.valueOf(location.getLongitude()));

            float accuracy = location.getAccuracy();

            // Keď je accuracy nula, presnosť nie je známa
            if (accuracy == 0f) {
                txtAccuracyInfo.setText("Presnosť neznáma - odporúčam spresniť");
                txtAccuracyInfo.setTextColor(Color.GRAY);
            } else if (accuracy < 15) {
                // veľmi dobrá presnosť (zelená)
                txtAccuracyInfo.setText("Veľmi dobrá presnosť (±" + Math.round(accuracy) + " m)");
                txtAccuracyInfo.setTextColor(Color.parseColor("#2E7D32"));
            } else if (accuracy < 40) {
                // dobrá presnosť (čierna)
                txtAccuracyInfo.setText("Dobrá presnosť (±" + Math.round(accuracy) + " m)");
                txtAccuracyInfo.setTextColor(Color.BLACK);
            } else {
                // slabá presnosť (červená)
                txtAccuracyInfo.setText("Slabá presnosť (±" + Math.round(accuracy) + " m) - odporúčam spresniť");
                txtAccuracyInfo.setTextColor(Color.RED);
            }
        } else {
            txtAccuracyInfo.setText("Poloha nedostupná");
            txtAccuracyInfo.setTextColor(Color.RED);
            txtLatitude.setText(null);
            txtLongitude.setText(null);
        }
    }

    /**
     * Case-insensitive substring test used both to force the count to 0 while typing and to choose
     * the count rule in validateFinding; "Negatívny" lower-cases to text containing "negat" and
     * matches, while null never matches.
     */
    private boolean isNegatTest(String text) {
        if (text == null) return false;

        String lower = text.toLowerCase(Locale.getDefault());
        return lower.contains("negat");
    }

    /**
     * Registered through setFragmentHandling; onViewCreated is invoked at the end of onCreateView,
     * once all form fields are bound, so the host can call updateFindingUi from it.
     */
    public interface FragmentHandling {
        void onViewCreated();
    }

    /**
     * Clears the habitat and botanical selections but keeps the current characteristic. A null
     * taxon still clears those fields but leaves the text box and title unchanged.
     */
    private void setSelectedTaxon(Taxon taxon) {
        selectedHabitat = null;
        selectedBotanicalTaxon = null;
        selectedTaxon = taxon;
        if (taxon != null) {
            taxonEditText.setText(selectedTaxon.getName());
            title = selectedTaxon.getName();
        }
    }

    /**
     * Unlike the other setters, a null value here also empties the text box. Setting the text
     * fires the TextWatcher, so a characteristic whose text contains "negat" resets the count to
     * 0.
     */
    private void setSelectedCharacteristic(Characteristic characteristic) {
        selectedCharacteristic = characteristic;
        if (characteristic != null) {
            taxonCharacteristicEditText.setText(selectedCharacteristic.getText());
        } else {
            taxonCharacteristicEditText.setText("");
        }
    }

    /**
     * Clears every other selection, including the characteristic, because a botanical finding has
     * no characteristic.
     */
    private void setSelectedBotanicalTaxon(Taxon taxon) {
        selectedHabitat = null;
        selectedBotanicalTaxon = taxon;
        selectedTaxon = null;
        selectedCharacteristic = null;
        if (taxon != null) {
            botanicalTaxonEditText.setText(selectedBotanicalTaxon.getName());
            title = selectedBotanicalTaxon.getName();
        }
    }

    /**
     * Applies the same clearing as the botanical setter, leaving the habitat as the only
     * selection.
     */
    private void setSelectedHabitat(Habitat habitat) {
        selectedHabitat = habitat;
        selectedBotanicalTaxon = null;
        selectedTaxon = null;
        selectedCharacteristic = null;
        if (habitat != null) {
            habitatEditText.setText(selectedHabitat.getName());
            title = selectedHabitat.getName();
        }
    }

    /**
     * Opens a search dialog whose readItems is called with the typed text and queries taxa with
     * the two taxonomy type names given here. A positive click casts the dialog's selected entry
     * to Taxon and stores it as the botanical selection.
     */
    private void showBotanicalTaxonCodelistDialog() {
        SearchablePickerDialog2Listener dialogListener = new SearchablePickerDialog2Listener<Taxon>() {
            @Override
            public List<Taxon> readItems(String searchText) {
                return Taxon.Dao.Instance.readByTaxonomyTypeLike(getActivity(), ApplicationConstants.FindingType.TAXONOMY_TYPE_BOTANICAL, ApplicationConstants.FindingType.TAXONOMY_TYPE_BOTANICAL_EN, searchText);
            }

            @Override
            public void onDialogPositiveClick(Dialog dialog) {
                // The cast relies on the dialog being the SearchablePickerDialog2 created below;
                // the selected entry is passed on as it is, even when null.
                SearchablePickerDialog2 searchableDialog = (SearchablePickerDialog2) dialog;
                IPickable selectableEntry = searchableDialog.getSelectedEntry();
                setSelectedBotanicalTaxon((Taxon) selectableEntry);
            }
            @Override
            public void onDialogNegativeClick(Dialog dialog) {
            }
        };

        String dialogTitle = getActivity().getString(R.string.codelist_dialog_title_pick2);
        SearchablePickerDialog2 dialog = new SearchablePickerDialog2<>(getActivity(), dialogTitle, dialogListener, searchPickerMinChars);
        dialog.show();
    }

    /**
     * Follows the botanical picker's pattern, but readItems searches habitats by text and the pick
     * goes to setSelectedHabitat.
     */
    private void showHabitatCodelistDialog() {
        SearchablePickerDialog2Listener dialogListener = new SearchablePickerDialog2Listener<Habitat>(){
            @Override
            public List<Habitat> readItems(String searchText) {
                return Habitat.Dao.Instance.readLike(getActivity(), searchText);
            }
            @Override
            public void onDialogPositiveClick(Dialog dialog) {
                SearchablePickerDialog2 searchalbeDialog = (SearchablePickerDialog2) dialog;
                IPickable selectableEntry = searchalbeDialog.getSelectedEntry();
                setSelectedHabitat((Habitat) selectableEntry);
            }
            @Override
            public void onDialogNegativeClick(Dialog dialog) {

            }
        };

        String dialogTitle = getActivity().getString(R.string.codelist_dialog_title_pick2);
        SearchablePickerDialog2 dialog = new SearchablePickerDialog2<>(getActivity(), dialogTitle, dialogListener, searchPickerMinChars);
        dialog.show();
    }

    /**
     * Characteristics depend on the chosen taxon's taxonomy, so without a selected taxon only a
     * message is shown and nothing is loaded.
     */
    private void showTaxonCharacteristicCodelistDialog() {

        if(selectedTaxon == null) {
            Crouton.makeText(getActivity(), R.string.najprv_vyberte_taxon, Style.CONFIRM).show();
            return;
        }

        // The list is loaded through a Task running CharacteristicCodelistWorker. The listener's
        // done method receives the worker's list and opens a list picker, whose choice comes back
        // through the dialogListener field.
        Task<Integer, List<Characteristic>> task = new Task<>(getActivity(), new CharacteristicCodelistWorker(), new TaskListener<List<Characteristic>>() {
            @Override
            public void done(List<Characteristic> result) {
                // A null or empty result means that even the fallback list of all characteristics
                // had no entries.
                if (result == null || result.size() == 0) {
                    // no codelist
                    Crouton.makeText(getActivity(), "Nenájdená žiadna characteristika!", Style.ALERT).show();
                } else {
                    SearchablePickerDialog<Characteristic> dialogCharacteristics = new SearchablePickerDialog<>(getContext(), result, getContext().getString(R.string.codelist_dialog_title_pick), dialogListener);
                    dialogCharacteristics.show();
                }
            }
        });

        // The taxonomy id is the worker's input; a null id makes the worker return every
        // characteristic.
        task.execute(selectedTaxon.getTaxonomyId());
    }

    /**
     * Follows the same pattern for zoological taxa, using the zoological type names, and the pick
     * goes to setSelectedTaxon.
     */
    private void showTaxonCodelistDialog() {
        SearchablePickerDialog2Listener dialogListener = new SearchablePickerDialog2Listener<Taxon>(){
            @Override
            public List<Taxon> readItems(String searchText) {
                return Taxon.Dao.Instance.readByTaxonomyTypeLike(getActivity(), ApplicationConstants.FindingType.TAXONOMY_TYPE_ZOOLOGICAL, ApplicationConstants.FindingType.TAXONOMY_TYPE_ZOOLOGICAL_EN, searchText);
            }
            @Override
            public void onDialogPositiveClick(Dialog dialog) {
                SearchablePickerDialog2 searchalbeDialog = (SearchablePickerDialog2) dialog;
                IPickable selectableEntry = searchalbeDialog.getSelectedEntry();
                setSelectedTaxon((Taxon) selectableEntry);
            }
            @Override
            public void onDialogNegativeClick(Dialog dialog) {

            }
        };

        String dialogTitle = getActivity().getString(R.string.codelist_dialog_title_pick2);
        SearchablePickerDialog2 dialog = new SearchablePickerDialog2<>(getActivity(), dialogTitle, dialogListener, searchPickerMinChars);
        dialog.show();
    }


    /**
     * Binds every view and wires the buttons and text boxes to the pickers, location and map
     * actions. It then sets the date and time to now and shows the groups that belong to
     * findingType. The host callback runs last, after every field it may touch is bound.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Bundle.getInt returns 0 for a missing key, so without this argument the form behaves as
        // a type 0 (zoological) finding.
        findingType = getArguments().getInt(ApplicationConstants.KEY_FINDING_TYPE);

        final View rootView = inflater.inflate(R.layout.finding_detail, container, false);

        txtDescription = rootView.findViewById(R.id.finding_description);
        txtLatitude = rootView.findViewById(R.id.finding_latitude);
        txtLongitude = rootView.findViewById(R.id.finding_longitude);
        txtUserName = rootView.findViewById(R.id.finding_username);

        taxonGroup = rootView.findViewById(R.id.finding_taxon_group);
        taxonCharacteristicGroup = rootView.findViewById(R.id.finding_taxon_characteristic_group);
        botanicalTaxonGroup = rootView.findViewById(R.id.finding_botanicaltaxon_group);
        habitatsGroup = rootView.findViewById(R.id.finding_habitats_group);

        taxonCountabilityEditText = rootView.findViewById(R.id.finding_taxon_pocetnost);
        botanicalTaxonEditText = rootView.findViewById(R.id.finding_botanicaltaxon);
        habitatEditText = rootView.findViewById(R.id.finding_habitats);
        taxonEditText = rootView.findViewById(R.id.finding_taxon);
        taxonCharacteristicEditText = rootView.findViewById(R.id.finding_taxon_characteristic);

        // Keeps the count in line with validateFinding, which accepts only 0 for a characteristic
        // containing "negat"; the count is not restored when the text changes back.
        taxonCharacteristicEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                if(isNegatTest(text)) {
                    taxonCountabilityEditText.setText("0");
                }
            }
        });
        ImageButton habitatsButton = rootView.findViewById(R.id.finding_habitats_button);
        habitatsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHabitatCodelistDialog();
            }
        });

        ImageButton botanicaltaxonButton = rootView.findViewById(R.id.finding_botanicaltaxon_button);
        botanicaltaxonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBotanicalTaxonCodelistDialog();
            }
        });

        ImageButton taxonButton = rootView.findViewById(R.id.finding_taxon_button);
        taxonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTaxonCodelistDialog();
            }
        });

        ImageButton taxonCharacteristicButton = rootView.findViewById(R.id.finding_taxon_characteristic_button);
        taxonCharacteristicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTaxonCharacteristicCodelistDialog();
            }
        });

        // When location services are off, a dialog offers the system location settings; otherwise
        // a precise fix is requested without saving afterwards.
        ImageButton locationButton = rootView.findViewById(R.id.finding_button_current_location);
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context context = getContext();
                boolean locationEnabled = LocationManagerWrapper.getInstance(context).isLocationEnabled();
                if (!locationEnabled) {
                    new AlertDialog.Builder(context).setTitle("Prístup k polohe nie je povolený").setMessage("Ak chcete používať túto funkciu, povoľte služby určovania polohy.").setPositiveButton("Nastavenia", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // The asynchronous request starts just before the settings screen
                            // opens, so its result fills the form whenever it arrives.
                            FindingDetailsFragment.this.getLocation(context);
                            context.startActivity(intent);
                        }
                    }).setNegativeButton("Zrušiť", null).show();
                } else {
                    getPreciseLocation(false);
                }
            }
        });

        ImageButton mapButton = rootView.findViewById(R.id.btn_show_on_map);
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the text boxes rather than a stored location, so the map shows hand-edited
                // coordinates as typed.
                String lat = txtLatitude.getText().toString();
                String lng = txtLongitude.getText().toString();
                if (lat.isEmpty() || lng.isEmpty()) {
                    Toast.makeText(getContext(), "Súradnice nie sú vyplnené", Toast.LENGTH_SHORT).show();
                    return;
                }

                // For example, lat "48.1" and lng "17.1" give "geo:48.1,17.1?q=48.1,17.1(Nález)",
                // which centres on the point and labels it with a marker.
                String uriString = "geo:" + lat + "," + lng + "?q=" + lat + "," + lng + "(Nález)";
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
                // Restricting the intent to one maps package lets resolveActivity tell whether
                // that app is installed; if it is not, the same point opens as a web search URL.
                mapIntent.setPackage("com.google.android.apps.maps");
                if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(mapIntent);
                } else {
                    // Fallback - otvor v prehliadači
                    String webUri = "https://www.google.com/maps/search/?api=1&query=" + lat + "," + lng;
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUri));
                    browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(browserIntent);
                }
            }
        });

        // Starts the date and time at the current moment; Calendar.MONTH is 0-based, so March (2)
        // is stored as _month 3.
        Calendar calendar = Calendar.getInstance();
        _year = calendar.get(Calendar.YEAR);
        _month = calendar.get(Calendar.MONTH) + 1;
        _day = calendar.get(Calendar.DAY_OF_MONTH);
        _hour = calendar.get(Calendar.HOUR_OF_DAY);
        _minute = calendar.get(Calendar.MINUTE);

        // Built once with the starting values; each click calls updateDate with the current fields
        // first, so the dialog also reflects a date loaded later by updateFindingUi.
        final DatePickerDialog datePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                _year = year;
                _month = monthOfYear + 1;
                _day = dayOfMonth;
                updateDateUi();
            }
        }, _year, _month - 1, _day);

        txtDate = rootView.findViewById(R.id.finding_date);
        updateDateUi();
        ImageButton datePickButton = rootView.findViewById(R.id.finding_button_date_pick);
        datePickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePicker.updateDate(_year, _month - 1, _day);
                datePicker.show();
            }
        });
        txtDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePicker.updateDate(_year, _month - 1, _day);
                datePicker.show();
            }
        });

        // Arranged like the date picker, in 24-hour mode; calling updateTime before show keeps the
        // dialog in step with _hour and _minute.
        final TimePickerDialog timePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                _hour = hour;
                _minute = minute;
                updateTimeUi();
            }
        }, _hour, _minute, true);

        txtTime = rootView.findViewById(R.id.finding_time);
        updateTimeUi();
        ImageButton timePickButton = rootView.findViewById(R.id.finding_button_time_pick);
        timePickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timePicker.updateTime(_hour, _minute);
                timePicker.show();
            }
        });
        txtTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timePicker.updateTime(_hour, _minute);
                timePicker.show();
            }
        });

        // Select-all on focus lets a newly typed count replace the old one. The DONE action only
        // clears focus and consumes the event, and other actions fall through to default handling.
        taxonCountabilityEditText.setSelectAllOnFocus(true);
        taxonCountabilityEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    taxonCountabilityEditText.clearFocus();
                    return true; // consume the event
                }
                return false;
            }
        });

        // Tapping a text box opens the same picker as its button, so the box serves as a trigger
        // for the selection.
        taxonEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTaxonCodelistDialog();
            }
        });
        taxonCharacteristicEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTaxonCharacteristicCodelistDialog();
            }
        });
        botanicalTaxonEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBotanicalTaxonCodelistDialog();
            }
        });
        habitatEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHabitatCodelistDialog();
            }
        });

        // Each type shows its own input group and moves focus to that group's button; types 1 and
        // 3 produce the same botanical layout.
        if (findingType == ApplicationConstants.FindingType.TAXON) {
            taxonGroup.setVisibility(View.VISIBLE);
            taxonCharacteristicGroup.setVisibility(View.VISIBLE);
            taxonCountabilityEditText.setVisibility(View.VISIBLE);

            botanicalTaxonGroup.setVisibility(View.GONE);
            habitatsGroup.setVisibility(View.GONE);
            taxonButton.requestFocus();
        }

        if (findingType == ApplicationConstants.FindingType.BOTANICALTAXON) {
            taxonGroup.setVisibility(View.GONE);
            taxonCharacteristicGroup.setVisibility(View.GONE);
            taxonCountabilityEditText.setVisibility(View.GONE);
            botanicalTaxonGroup.setVisibility(View.VISIBLE);
            habitatsGroup.setVisibility(View.GONE);
            botanicaltaxonButton.requestFocus();
        }

        if (findingType == ApplicationConstants.FindingType.HABITAT) {
            taxonGroup.setVisibility(View.GONE);
            taxonCharacteristicGroup.setVisibility(View.GONE);
            taxonCountabilityEditText.setVisibility(View.GONE);
            botanicalTaxonGroup.setVisibility(View.GONE);
            habitatsGroup.setVisibility(View.VISIBLE);
            habitatsButton.requestFocus();
        }

        if (findingType == ApplicationConstants.FindingType.INVASIVE) {
            taxonGroup.setVisibility(View.GONE);
            taxonCharacteristicGroup.setVisibility(View.GONE);
            taxonCountabilityEditText.setVisibility(View.GONE);
            botanicalTaxonGroup.setVisibility(View.VISIBLE);
            habitatsGroup.setVisibility(View.GONE);
            botanicaltaxonButton.requestFocus();
        }

        // Runs before the fragment's onViewCreated, so when the host is called txtAccuracyInfo is
        // not yet bound and the automatic location request has not started.
        if(this.fragmentHandling != null) {
            fragmentHandling.onViewCreated();
        }

        return rootView;
    }


    /**
     * Shows a progress dialog the user cannot cancel and asks the wrapper for a precise fix. The
     * result is handled on the UI thread through runOnUiThread, because the callback is not
     * assumed to arrive there. With updateAfterFix true and a FindingActivity host, saving follows
     * the fix, so the save uses the fresh coordinates.
     */
    public void getPreciseLocation(boolean updateAfterFix) {
        final Context context = getContext();
        final Dialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        ((ProgressDialog) dialog).setMessage("Spresňujem polohu objektu...");
        dialog.show();
        LocationManagerWrapper.getInstance(context).getPreciseLocation(10, location -> {
            Activity activity = getActivity();
            activity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    // The isShowing check avoids dismissing a dialog that is already gone.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    FindingDetailsFragment.this.setLocationText(location);

                    if(updateAfterFix && activity instanceof FindingActivity) {
                        ((FindingActivity) activity).saveAfterLocationFix();
                    }
                }
            });
        });
    }

    /**
     * Binds the accuracy label and, for a new finding (no coordinates loaded yet), starts the
     * automatic location lookup if location services are enabled. Otherwise both coordinate boxes
     * are emptied and the user must fetch or type the coordinates. A loaded finding keeps its own.
     */
    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Context context = getContext();
        txtAccuracyInfo = view.findViewById(R.id.txt_accuracy_info);
        if (context != null && txtLatitude.length() == 0) {
            if (LocationManagerWrapper.getInstance(context).isLocationEnabled()) {
                this.getLocation(context);
            } else {
                txtLatitude.setText("");
                txtLongitude.setText("");
            }
        }
    }

    public void setFragmentHandling(FragmentHandling fragmentHandling) {
        this.fragmentHandling = fragmentHandling;
    }

    /**
     * Loads an existing finding into the form; for a new finding it only prefills the user name
     * with accountName when one is given. Selections are read back by id through the DAOs and go
     * through the same setters as user picks, so the same clearing rules apply.
     */
    public void updateFindingUi(Finding finding, String accountName) {
        if (finding != null) {
            title = finding.getTitle();
            txtDescription.setText(finding.getDescription());
            txtLatitude.setText(Double.toString(finding.getLatitude()));
            txtLongitude.setText(Double.toString(finding.getLongitude()));
            txtUserName.setText(finding.getUserName());

            if (findingType == ApplicationConstants.FindingType.TAXON) {
                // The taxon is restored first, so the characteristic picker, which requires
                // selectedTaxon, also works on a loaded finding.
                this.setSelectedTaxon(Taxon.Dao.Instance.readById(getActivity(), finding.getTaxonId()));

                if(finding.getTaxonCharacteristicId() != null) {
                    this.setSelectedCharacteristic(Characteristic.Dao.Instance.readByCharacteristicId(getActivity(), finding.getLocalCharacteristicId()));
                }
                // A missing count is shown as 0.
                Integer count = finding.getCount();
                taxonCountabilityEditText.setText(count == null ? "0" : count.toString());
            }

            if (findingType == ApplicationConstants.FindingType.BOTANICALTAXON) {
                this.setSelectedBotanicalTaxon(Taxon.Dao.Instance.readById(getActivity(), finding.getTaxonId()));
            }

            if (findingType == ApplicationConstants.FindingType.HABITAT) {
                this.setSelectedHabitat(Habitat.Dao.Instance.readById(getActivity(), finding.getHabitatId()));
            }

            // The stored date is split into the separate fields, with the month made 1-based, and
            // both text boxes are refreshed.
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(finding.getDate());
            _year = calendar.get(Calendar.YEAR);
            _month = calendar.get(Calendar.MONTH) + 1;
            _day = calendar.get(Calendar.DAY_OF_MONTH);
            updateDateUi();
            _hour = calendar.get(Calendar.HOUR_OF_DAY);
            _minute = calendar.get(Calendar.MINUTE);
            updateTimeUi();

        } else if (accountName != null) {
            txtUserName.setText(accountName);
        }
    }

    /**
     * Overwrites only the coordinate boxes; the accuracy label keeps its previous message.
     */
    public void updatePositionUi(double lat, double lng) {
        txtLatitude.setText(Double.toString(lat));
        txtLongitude.setText(Double.toString(lng));
    }

    /**
     * Copies the form into the given finding and returns true only when both coordinates parse as
     * numbers and the selection required by findingType exists. It stops at the first failure and
     * returns false, and any fields already copied stay set on the finding.
     */
    public boolean validateFinding(Finding finding) {
        finding.setFindingType(findingType);
        finding.setTitle(title);
        finding.setDescription(txtDescription.getText().toString());

        String latStr = txtLatitude.getText().toString();
        // Empty and unparsable coordinates both fail; Double.parseDouble accepts a dot decimal
        // such as "48.15" but rejects a comma decimal such as "48,15".
        if(latStr.isEmpty()) {
            return false;
        }
        try {
            finding.setLatitude(Double.parseDouble(latStr));
        } catch (NumberFormatException e) {
            Timber.e("Wrong latitude input.");
            return false;
        }

        String lngStr = txtLongitude.getText().toString();
        if(lngStr.isEmpty()) {
            return false;
        }
        try {
            finding.setLongitude(Double.parseDouble(lngStr));
        } catch (NumberFormatException e) {
            Timber.e("Wrong longitude input.");
            return false;
        }
        finding.setUserName(txtUserName.getText().toString());

        // A zoological finding needs a taxon, a characteristic and a count that is consistent with
        // the characteristic.
        if (findingType == ApplicationConstants.FindingType.TAXON) {
            if(selectedTaxon == null) {
                return false;
            } else {
                finding.setTaxonId(selectedTaxon.getId());
            }

            if(selectedCharacteristic == null) {
                return false;
            }

            String text = selectedCharacteristic.getText();
            boolean negat = this.isNegatTest(text);
            finding.setLocalCharacteristicId(selectedCharacteristic.getId());
            finding.setTaxonCharacteristicId(selectedCharacteristic.getCharacteristicId());

            String s = taxonCountabilityEditText.getText().toString();
            int count = 0;
            try {
                // Any parse failure, including an empty box, fails validation.
                count = Integer.parseInt(s);
            } catch (Throwable t) {
                Timber.e("Invalid countability: %s", s);
                return false;
            }

            // For example, a characteristic whose text contains "negat" requires count 0, so "0"
            // passes and "3" fails; any other characteristic needs a count of at least 1, so "0"
            // and "-2" fail.
            if(negat && (count != 0)) {
                Timber.w("validateFinding count=%d while negat=true", count);
                return false;
            } else if(!negat && (count <= 0)) {
                Timber.w("validateFinding count=%d while negat=false", count);
                return false;
            }

            finding.setCount(count);
        } else {
            // For every type other than 0, the characteristic id and count are set to null.
            finding.setTaxonCharacteristicId(null);
            finding.setCount(null);
        }

        if (findingType == ApplicationConstants.FindingType.BOTANICALTAXON) {
            if(selectedBotanicalTaxon == null) {
                return false;
            } else {
                finding.setTaxonId(selectedBotanicalTaxon.getId());
            }
        }

        if (findingType == ApplicationConstants.FindingType.HABITAT) {
            if(selectedHabitat == null) {
                return false;
            } else {
                finding.setHabitatId(selectedHabitat.getId());
            }
        }

        // Rebuilds the date from the separate fields. Seconds and milliseconds come from the
        // current clock, because the five-argument Calendar.set leaves them as they were.
        final Calendar calendar = Calendar.getInstance();
        calendar.set(_year, _month - 1, _day, _hour, _minute);
        finding.setDate(calendar.getTime());
        // The user id is taken from the current user, and the finding is marked unprocessed each
        // time it validates.
        UserManager userManager = new UserManager(getActivity());
        finding.setUserId(userManager.getCurrentUser().id);
        finding.setProcessed(false);
        return true;
    }

    /**
     * Returns without effect until txtDate is bound. A full calendar is built so the formatter
     * gets a real Date; day 5 of month 3 shows as "05.03." followed by the four-digit year.
     */
    private void updateDateUi() {
        if(txtDate == null) return;
        final Calendar calendar = Calendar.getInstance();
        calendar.set(_year, _month - 1, _day, _hour, _minute);
        txtDate.setText(simpleDateFormat.format(calendar.getTime()));
    }

    /**
     * Has the same guard for txtTime; hour 9 and minute 5 show as "09:05".
     */
    private void updateTimeUi() {
        if(txtTime == null) return;
        final Calendar calendar = Calendar.getInstance();
        calendar.set(_year, _month - 1, _day, _hour, _minute);
        txtTime.setText(simpleTimeFormat.format(calendar.getTime()));
    }

    /**
     * Receives results from the characteristic picker and ignores entries of any other type.
     */
    public class DialogListener implements SearchablePickerDialog.NoticeDialogListener {
        @Override
        public void onDialogPositiveClick(SearchablePickerDialog dialog) {
            if(dialog != null) {
                IPickable selectableEntry = dialog.getSelectedEntry();
                if (selectableEntry instanceof Characteristic) {
                    setSelectedCharacteristic((Characteristic) selectableEntry);
                }
            }
        }

        @Override
        public void onDialogNegativeClick(SearchablePickerDialog dialog) {
        }
    }

    /**
     * Takes a taxonomy id as input. If the id is non-null and has at least one characteristic,
     * only those characteristics are returned; otherwise the whole characteristic list is returned
     * as a fallback.
     */
    public static class CharacteristicCodelistWorker extends TaskWorker<Integer, List<Characteristic>> {
        @Override
        public List<Characteristic> doWork(Integer taxonomyId) {
            // Counting first means the picker never gets an empty taxonomy-specific list while
            // other characteristics exist.
            boolean characteristicForTaxonomyExists = taxonomyId != null && Characteristic.Dao.Instance.countByTaxonomyId(this.getContext(), taxonomyId) != 0;
            if (characteristicForTaxonomyExists) {
                return Characteristic.Dao.Instance.readByTaxonomyId(this.getContext(), taxonomyId);
            } else {
                return Characteristic.Dao.Instance.readAll(this.getContext());
            }
        }
    }

}
