/*
 * Checks the rules the finding details tab applies before a save by building a FindingActivity for
 * a finding type, filling its fields and calling validateFinding on an empty Finding. form()
 * builds the activity and either loads a prepared finding, as an edit does, or types only
 * coordinates. valid() and coordinates() then overwrite field texts in that activity and return
 * the verdict. setUp signs in and seeds the codelists that the animal, plant and habitat cases
 * read, while the position box and the characteristic worker are checked directly.
 */
package sk.jaltara.kims.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sk.jaltara.kims.TestDevice;
import sk.jaltara.kims.common.ApplicationConstants.FindingType;
import sk.jaltara.kims.data.Characteristic;
import sk.jaltara.kims.data.Finding;
import sk.jaltara.kims.data.KimsDatabase;
import sk.jaltara.kims.data.KimsDatabaseApplication;

/** The rules a finding is saved by: FindingDetailsFragment.validateFinding and Finding.Validation. */
@RunWith(RobolectricTestRunner.class)
public class FindingValidationTest {

    private KimsDatabase db;
    /**
     * Set by each form() call; valid() and coordinates() look up their fields in it, so they must
     * be given the form that was built last.
     */
    private FindingActivity activity;

    @Before
    public void setUp() throws Exception {
        TestDevice.signIn(TestDevice.prepare(), "jana", "heslo");
        db = ((KimsDatabaseApplication) RuntimeEnvironment.getApplication()).getDatabase();
        // Supplies characteristics P and N of taxonomy 1, taxon 201 and habitat 2, which the tests
        // below refer to by code or id.
        FindingsTest.seedCodelists(db);
    }

    @Test
    public void countMustFitTheCharacteristic() throws Exception {
        // With P, a count of 2 passes while 0 and an empty field fail; with N the rule flips, so 0
        // passes and 3 fails.
        FindingDetailsFragment form = form(FindingType.TAXON, animal("P"));
        assertTrue(valid(form, "2"));
        assertFalse(valid(form, "0"));
        assertFalse(valid(form, ""));

        form = form(FindingType.TAXON, animal("N"));
        assertTrue(valid(form, "0"));
        assertFalse(valid(form, "3"));
    }

    @Test
    public void eachTypeNeedsItsPick() throws Exception {
        // A form opened without a finding gets coordinates only, so with nothing picked each type
        // fails.
        assertFalse(form(FindingType.TAXON, null).validateFinding(new Finding()));
        Finding noCharacteristic = animal("P");
        // The local characteristic id stays set, yet clearing the codelist id alone makes a valid
        // count of 2 fail.
        noCharacteristic.setTaxonCharacteristicId(null);
        assertFalse(valid(form(FindingType.TAXON, noCharacteristic), "2"));

        assertFalse(form(FindingType.BOTANICALTAXON, null).validateFinding(new Finding()));
        Finding plant = shown();
        plant.setTaxonId(201);
        Finding checked = new Finding();
        // Validation copies the pick into the finding it is given: the taxon id, and as title the
        // taxon's codelist name rather than the shown title x.
        assertTrue(form(FindingType.BOTANICALTAXON, plant).validateFinding(checked));
        assertEquals(Integer.valueOf(201), checked.getTaxonId());
        assertEquals("Cesnak medvedí", checked.getTitle());

        assertFalse(form(FindingType.HABITAT, null).validateFinding(new Finding()));
        Finding habitat = shown();
        habitat.setHabitatId(2);
        checked = new Finding();
        assertTrue(form(FindingType.HABITAT, habitat).validateFinding(checked));
        assertEquals(Integer.valueOf(2), checked.getHabitatId());
        // A habitat finding carries no count.
        assertNull(checked.getCount());
    }

    @Test
    public void coordinatesMustBeDotDecimalNumbers() throws Exception {
        Finding habitat = shown();
        habitat.setHabitatId(2);
        FindingDetailsFragment form = form(FindingType.HABITAT, habitat);
        // Only the coordinate texts vary here: a comma decimal, an empty field or text that is no
        // number in either one is refused.
        assertTrue(coordinates(form, "48.15", "17.1"));
        assertFalse(coordinates(form, "", "17.1"));
        assertFalse(coordinates(form, "48,15", "17.1"));
        assertFalse(coordinates(form, "48.15", ""));
        assertFalse(coordinates(form, "48.15", "x"));
    }

    @Test
    public void validationKeepsPositionsInsideSlovakiasBox() {
        // The first two points pass. Each of the next four moves one coordinate a small step past
        // theirs (47.7166 below, 49.6334 above, 16.8166 west, 22.5834 east) and fails, as does
        // null.
        assertTrue(Finding.Validation.Instance.isValid(at(47.716667, 16.816667)));
        assertTrue(Finding.Validation.Instance.isValid(at(49.633333, 22.583333)));
        assertFalse(Finding.Validation.Instance.isValid(at(47.7166, 19.0)));
        assertFalse(Finding.Validation.Instance.isValid(at(49.6334, 19.0)));
        assertFalse(Finding.Validation.Instance.isValid(at(48.5, 16.8166)));
        assertFalse(Finding.Validation.Instance.isValid(at(48.5, 22.5834)));
        assertFalse(Finding.Validation.Instance.isValid(null));
    }

    @Test
    public void characteristicsComeFromTheTaxonomyOrAll() {
        // Built only so that the worker has an activity as its context.
        form(FindingType.TAXON, null);
        FindingDetailsFragment.CharacteristicCodelistWorker worker = new FindingDetailsFragment.CharacteristicCodelistWorker();
        worker.setContext(activity);
        // Taxonomy 1 yields its two characteristics; taxonomy 7, which has none seeded, and null
        // both yield all three.
        assertEquals(2, worker.doWork(1).size());
        assertEquals(3, worker.doWork(7).size());
        assertEquals(3, worker.doWork(null).size());
    }

    // ------------------------------------------------------------------ helpers

    /** The details tab of a new finding of the type, filled from a finding as an edit fills it. */
    private FindingDetailsFragment form(int type, Finding shown) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FindingActivity.class);
        intent.putExtra("kfindingType", type);
        activity = Robolectric.buildActivity(FindingActivity.class, intent).setup().get();
        FindingDetailsFragment form = FindingActivity.getDetailsFragment(activity);
        if (shown != null) {
            // The tab is filled as an edit fills it; without a finding only the coordinates are
            // typed and their verdict is ignored.
            form.updateFindingUi(shown, null);
        } else {
            coordinates(form, "48.5", "19.5");
        }
        return form;
    }

    private Finding animal(String characteristicCode) throws Exception {
        // get(0) fails if no row has the code, so the codelists must be seeded first; the finding
        // takes both the row's own id and its codelist characteristic id.
        Characteristic c = db.getCharacteristicDao().queryForEq("code", characteristicCode).get(0);
        Finding f = shown();
        f.setTaxonId(101);
        f.setLocalCharacteristicId(c.getId());
        f.setTaxonCharacteristicId(c.getCharacteristicId());
        return f;
    }

    private static Finding shown() {
        // Position, title, user and date are filled, so only the field under test decides the
        // verdict.
        Finding f = at(48.5, 19.5);
        f.setTitle("x");
        f.setUserName("jana");
        f.setDate(new Date());
        return f;
    }

    private static Finding at(double lat, double lng) {
        Finding f = new Finding();
        f.setLatitude(lat);
        f.setLongitude(lng);
        return f;
    }

    /**
     * A new Finding each time, so only the form's field texts carry over between calls.
     */
    private boolean valid(FindingDetailsFragment form, String count) {
        ((EditText) activity.findViewById(R.id.finding_taxon_pocetnost)).setText(count);
        return form.validateFinding(new Finding());
    }

    private boolean coordinates(FindingDetailsFragment form, String lat, String lng) {
        ((EditText) activity.findViewById(R.id.finding_latitude)).setText(lat);
        ((EditText) activity.findViewById(R.id.finding_longitude)).setText(lng);
        return form.validateFinding(new Finding());
    }
}
