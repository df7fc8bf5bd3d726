/*
 * Drives the findings list and the finding form on a Robolectric device: listing stored findings,
 * creating each type through search pickers, editing, saving, deleting, refining the location and
 * opening a map. Each test starts from a prepared device with jana signed in. Findings and items
 * are written straight to the database by store() and attach(), and seedCodelists() supplies the
 * taxa, characteristics and habitats that FindingValidationTest also uses. Work that ends later is
 * waited out by idling the main looper or by TestDevice.await on a condition, and GPS fixes are
 * injected through the shadow LocationManager.
 */
package sk.jaltara.kims.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import sk.jaltara.kims.TestDevice;
import sk.jaltara.kims.common.ApplicationConstants.FindingType;
import sk.jaltara.kims.common.SearchablePickerDialog;
import sk.jaltara.kims.data.Characteristic;
import sk.jaltara.kims.data.Finding;
import sk.jaltara.kims.data.FindingItem;
import sk.jaltara.kims.data.Habitat;
import sk.jaltara.kims.data.KimsDatabase;
import sk.jaltara.kims.data.KimsDatabaseApplication;
import sk.jaltara.kims.data.Taxon;
import sk.jaltara.kims.data.user.User;

/** The findings list and the finding form: list, new finding of each type, edit, save, delete. */
@RunWith(RobolectricTestRunner.class)
public class FindingsTest {

    /**
     * The signed-in user; finding() stamps its id and name on every finding it builds.
     */
    private User user;
    private KimsDatabase db;

    @Before
    public void setUp() {
        user = TestDevice.signIn(TestDevice.prepare(), "jana", "heslo");
        db = ((KimsDatabaseApplication) RuntimeEnvironment.getApplication()).getDatabase();
    }

    @Test
    public void listShowsOwnFindingsNewestFirstAndWarnsWithoutCodelists() throws Exception {
        store(finding("Vlk", 2, date(2024, 3, 1)));
        store(finding("Rys", 1, date(2024, 5, 2)));
        Finding other = finding("Cudzí", 1, date(2024, 6, 1));
        // A different user id, so the list must leave this finding out.
        other.setUserId(user.id + 1);
        store(other);

        FindingsActivity list = startList();
        // This test seeds no codelists, so the list warns about them.
        assertTrue(hasText(list, list.getString(R.string.you_dont_have_codelists_downloaded)));
        ListView lv = list.getListView();
        // Two own findings, newest first: Rys of 2 May comes before Vlk of 1 March, dated as
        // dd.MM.yyyy with the description finding() built.
        assertEquals(2, lv.getAdapter().getCount());
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("Rys", ((TextView) row.findViewById(R.id.finding_row_title)).getText().toString());
        assertEquals("02.05.2024", ((TextView) row.findViewById(R.id.finding_row_date)).getText().toString());
        assertEquals("popis Rys", ((TextView) row.findViewById(R.id.finding_row_description)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.finding_row_isprocessed).getVisibility());

        store(finding("Medveď", 1, date(2024, 7, 3)));
        // The new row appears only after the refresh item reloads the list, which finishes later,
        // hence the wait.
        shadowOf(list).clickMenuItem(R.id.action_findings_refresh);
        TestDevice.await(() -> lv.getAdapter().getCount() == 3);
    }

    @Test
    public void newAnimalFindingIsPickedAndSaved() throws Exception {
        seedCodelists(db);
        // The fix is injected before the form opens, so its latitude field already reads 48.5.
        simulateFix(48.5, 19.5, 12f);
        FindingsActivity list = startList();
        assertFalse(hasText(list, list.getString(R.string.you_dont_have_codelists_downloaded)));

        shadowOf(list).clickMenuItem(R.id.action_new_finding);
        // The first item of the type dialog opens the animal form, with the taxon fields shown and
        // the habitat fields gone.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        FindingActivity form = Robolectric.buildActivity(FindingActivity.class, started.intent).setup().get();
        assertEquals(View.VISIBLE, form.findViewById(R.id.finding_taxon_group).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.finding_habitats_group).getVisibility());
        assertEquals("48.5", text(form, R.id.finding_latitude));
        assertEquals("jana", text(form, R.id.finding_username));

        // Asking for a characteristic before a taxon only shows a message.
        form.findViewById(R.id.finding_taxon_characteristic_button).performClick();
        assertTrue(hasText(form, form.getString(R.string.najprv_vyberte_taxon)));

        pickBySearch(form, R.id.finding_taxon_button, "me", "medv", "Medveď hnedý");
        assertEquals("Medveď hnedý", text(form, R.id.finding_taxon));

        form.findViewById(R.id.finding_taxon_characteristic_button).performClick();
        TestDevice.await(() -> ShadowDialog.getLatestDialog() instanceof SearchablePickerDialog);
        ListView chars = ShadowDialog.getLatestDialog().findViewById(R.id.dataList);
        assertEquals(2, chars.getAdapter().getCount()); // only taxonomy 1's characteristics
        // Row 1 is N, and picking it fills the count with 0, the only count FindingValidationTest
        // accepts for N.
        shadowOf(chars).performItemClick(1);
        assertEquals("N - Negatívny nález", text(form, R.id.finding_taxon_characteristic));
        assertEquals("0", text(form, R.id.finding_taxon_pocetnost));

        form.findViewById(R.id.finding_button_date_pick).performClick();
        DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 4 is May, shown below as 17.05.2024.
        dp.updateDate(2024, 4, 17);
        dp.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's callback reach the form before the time picker opens.
        shadowOf(Looper.getMainLooper()).idle();
        form.findViewById(R.id.finding_button_time_pick).performClick();
        TimePickerDialog tp = (TimePickerDialog) ShadowDialog.getLatestDialog();
        tp.updateTime(9, 5);
        tp.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("17.05.2024", text(form, R.id.finding_date));
        assertEquals("09:05", text(form, R.id.finding_time));

        shadowOf(form).clickMenuItem(R.id.finding_save);
        assertTrue(form.isFinishing());
        // Hands the form's result code back to the list, which then reloads and shows the saved
        // message.
        shadowOf(list).receiveResult(started.intent, shadowOf(form).getResultCode(), null);
        TestDevice.await(() -> list.getListView().getAdapter().getCount() == 1);
        assertTrue(hasText(list, list.getString(R.string.saved)));
        Finding saved = db.getFindingsDao().queryForAll().get(0);
        assertEquals("Medveď hnedý", saved.getTitle());
        assertEquals(Integer.valueOf(101), saved.getTaxonId());
        assertEquals(Integer.valueOf(0), saved.getCount());
        // minutes() drops any seconds and milliseconds of the stored date before the comparison.
        assertEquals(date(2024, 5, 17, 9, 5), minutes(saved.getDate()));
    }

    @Test
    public void pickerMadeWithContextAloneShowsAnEmptyList() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Built with a context only, the picker has no rows to search, so a query gives an adapter
        // with zero rows.
        SearchablePickerDialog<Characteristic> picker = new SearchablePickerDialog<>(host);
        picker.show();
        ((EditText) picker.findViewById(R.id.searchText)).setText("vlk");
        assertEquals(0, ((ListView) picker.findViewById(R.id.dataList)).getAdapter().getCount());
    }

    @Test
    public void plantAndHabitatFindingsTakeTheirPicks() throws Exception {
        seedCodelists(db);
        simulateFix(48.5, 19.5, 12f);
        // openNew skips the list and its type dialog; the plant form hides the taxon group.
        FindingActivity plant = openNew(FindingType.BOTANICALTAXON);
        assertEquals(View.GONE, plant.findViewById(R.id.finding_taxon_group).getVisibility());
        pickBySearch(plant, R.id.finding_botanicaltaxon_button, "ce", "cesn", "Cesnak medvedí");
        shadowOf(plant).clickMenuItem(R.id.finding_save);
        assertTrue(plant.isFinishing());

        FindingActivity habitat = openNew(FindingType.HABITAT);
        pickBySearch(habitat, R.id.finding_habitats_button, "le", "lesy", "Bukové lesy");
        shadowOf(habitat).clickMenuItem(R.id.finding_save);
        assertTrue(habitat.isFinishing());

        List<Finding> all = db.getFindingsDao().queryForAll();
        // The assertions expect rows in the order they were saved: the plant first, then the
        // habitat.
        assertEquals(Integer.valueOf(201), all.get(0).getTaxonId());
        assertEquals(Integer.valueOf(2), all.get(1).getHabitatId());
    }

    @Test
    public void saveRefusesMissingFieldsAndOutsidePositions() throws Exception {
        seedCodelists(db);
        // 50.5 lies north of the latitudes FindingValidationTest accepts. The first save fails on
        // the missing pick; once the pick is made, the position is refused instead, and neither
        // attempt stores a row.
        simulateFix(50.5, 19.5, 12f);
        FindingActivity form = openNew(FindingType.HABITAT);
        shadowOf(form).clickMenuItem(R.id.finding_save);
        assertTrue(hasText(form, form.getString(R.string.please_fill_all_required_fields_)));
        assertFalse(form.isFinishing());

        pickBySearch(form, R.id.finding_habitats_button, "le", "lesy", "Bukové lesy");
        shadowOf(form).clickMenuItem(R.id.finding_save);
        assertTrue(hasText(form, form.getString(R.string.latlon_out_of_scope)));
        assertFalse(form.isFinishing());
        assertEquals(0, db.getFindingsDao().countOf());
    }

    @Test
    public void locationButtonRefinesAndMapButtonOpensMapsOrWeb() {
        // A coarse 50 m fix comes first. After the button, three 8 m fixes arrive about 1.1 s
        // apart, and then 16 s more are idled away.
        simulateFix(48.0, 19.0, 50f);
        FindingActivity form = openNew(FindingType.TAXON);
        form.findViewById(R.id.finding_button_current_location).performClick();
        double[][] samples = {{48.20, 19.20}, {48.10, 19.30}, {48.30, 19.10}};
        for (double[] s : samples) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            simulateFix(s[0], s[1], 8f);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        // 48.2, 19.2 is both the first sample and the mean of the three.
        assertEquals("48.2", text(form, R.id.finding_latitude));
        assertEquals("19.2", text(form, R.id.finding_longitude));

        form.findViewById(R.id.btn_show_on_map).performClick();
        // With nothing installed to handle geo links, the map button opens a web address.
        assertTrue(shadowOf(form).getNextStartedActivity().getDataString().startsWith("https://www.google.com/maps/"));

        // Registering an activity with a VIEW filter for the geo scheme makes the button send a
        // geo URI with the position as query and a label.
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "Maps");
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addDataScheme("geo");
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(form.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(form.getPackageManager()).addIntentFilterForActivity(maps, geo);
        form.findViewById(R.id.btn_show_on_map).performClick();
        assertEquals("geo:48.2,19.2?q=48.2,19.2(Nález)", shadowOf(form).getNextStartedActivity().getDataString());
    }

    @Test
    public void tappedFindingOpensFilledAndSaveUpdatesIt() throws Exception {
        seedCodelists(db);
        Finding f = finding("Medveď hnedý", 3, date(2024, 5, 17, 9, 5));
        f.setTaxonId(101);
        Characteristic seen = db.getCharacteristicDao().queryForEq("code", "P").get(0);
        f.setLocalCharacteristicId(seen.getId());
        f.setTaxonCharacteristicId(seen.getCharacteristicId());
        // Stored with characteristic P, a count of 3 and one image item.
        attach(store(f));
        // The fix differs from the stored 48.5, 19.5; the form still shows 48.5, so an opened
        // finding keeps its own position.
        simulateFix(48.7, 19.9, 12f);
        FindingsActivity list = startList();

        shadowOf(list.getListView()).performItemClick(0);
        IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        // Turned: the restored fragments are filled again, not added twice.
        FindingActivity form = Robolectric.buildActivity(FindingActivity.class, started.intent).setup().recreate().get();
        assertEquals("48.5", text(form, R.id.finding_latitude));
        // The one attached image is listed once.
        assertEquals(1, FindingActivity.getItemsFragment(form).getListAdapter().getCount());
        assertEquals("Medveď hnedý", text(form, R.id.finding_taxon));
        assertEquals("P - Pozorovanie jedinca", text(form, R.id.finding_taxon_characteristic));
        assertEquals("3", text(form, R.id.finding_taxon_pocetnost));
        assertEquals("17.05.2024", text(form, R.id.finding_date));
        assertEquals("09:05", text(form, R.id.finding_time));

        ((EditText) form.findViewById(R.id.finding_taxon_pocetnost)).setText("5");
        shadowOf(form).clickMenuItem(R.id.finding_save);
        assertTrue(form.isFinishing());
        List<Finding> all = db.getFindingsDao().queryForAll();
        assertEquals(1, all.size());
        assertEquals(Integer.valueOf(5), all.get(0).getCount());
        assertEquals(1, db.getFindingItemsDao().countOf());
        assertEquals(f.getId(), db.getFindingItemsDao().queryForAll().get(0).getFinding().getId());
    }

    @Test
    public void formWithoutFindingOrTypeCloses() {
        // With no finding and no type in the intent, the form closes at once.
        assertTrue(Robolectric.buildActivity(FindingActivity.class).setup().get().isFinishing());
    }

    @Test
    public void longPressSelectsAndDeleteRemovesFindingsWithItems() throws Exception {
        attach(store(finding("Vlk", 1, date(2024, 3, 1))));
        store(finding("Rys", 1, date(2024, 4, 1)));
        FindingsActivity list = startList();

        ListView lv = list.getListView();
        // The long press turns on selection, and the click then checks row 1, which is Vlk, the
        // older finding with the image item.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 0);
        shadowOf(lv).performItemClick(1);
        assertTrue(lv.isItemChecked(1));
        // The delete action is found by its shown text.
        View delete = TestDevice.findText(list, "Vymazať");
        assertNotNull(delete);
        delete.performClick();

        // Only Rys is left, and Vlk's item was removed with it.
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Rys", db.getFindingsDao().queryForAll().get(0).getTitle());
        assertEquals(0, db.getFindingItemsDao().countOf());
    }

    // ------------------------------------------------------------------ helpers

    private FindingsActivity startList() {
        FindingsActivity list = Robolectric.buildActivity(FindingsActivity.class).setup().get();
        // The adapter is set only once the first load ends, which happens later.
        TestDevice.await(() -> list.getListView().getAdapter() != null);
        return list;
    }

    private FindingActivity openNew(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FindingActivity.class);
        // This extra picks which kind of finding the form is for.
        intent.putExtra("kfindingType", type);
        return Robolectric.buildActivity(FindingActivity.class, intent).setup().get();
    }

    /** Opens a search picker, types too little, then enough, and taps the row with the name. */
    private void pickBySearch(Activity form, int button, String tooShort, String query, String name) {
        form.findViewById(button).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        EditText search = picker.findViewById(R.id.searchText);
        ListView rows = picker.findViewById(R.id.dataList);
        // Two letters leave the list without an adapter, while the longer query fills it. Every
        // row whose text equals the name is tapped, and that closes the picker.
        search.setText(tooShort);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(rows.getAdapter());
        search.setText(query);
        TestDevice.await(() -> rows.getAdapter() != null);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (rows.getAdapter().getItem(i).toString().equals(name)) {
                shadowOf(rows).performItemClick(i);
            }
        }
        assertFalse(picker.isShowing());
    }

    /** A few codelist rows, stored as a codelist import leaves them. */
    static void seedCodelists(KimsDatabase db) throws Exception {
        db.getTaxonDao().create(taxon(101, "Medveď hnedý", 1, "zoologia"));
        db.getTaxonDao().create(taxon(102, "Mlok škvrnitý", 2, "zoologia"));
        db.getTaxonDao().create(taxon(201, "Cesnak medvedí", 5, "botanika"));
        db.getCharacteristicDao().create(characteristic(1, "P", "Pozorovanie jedinca", 1));
        db.getCharacteristicDao().create(characteristic(2, "N", "Negatívny nález", 1));
        db.getCharacteristicDao().create(characteristic(3, "S", "Stopy", 2));
        db.getHabitatDao().create(habitat(1, "Nížinné lúky"));
        db.getHabitatDao().create(habitat(2, "Bukové lesy"));
    }

    private static Taxon taxon(int id, String name, int taxonomyId, String type) {
        Taxon t = new Taxon();
        t.setId(id);
        t.setName(name);
        t.setTaxonomyId(taxonomyId);
        t.setTaxonomyType(type);
        return t;
    }

    private static Characteristic characteristic(int id, String code, String name, int taxonomyId) {
        Characteristic c = new Characteristic();
        c.setCharacteristicId(id);
        c.setCode(code);
        c.setName(name);
        c.setActive(true);
        c.setTaxonomyId(taxonomyId);
        return c;
    }

    private static Habitat habitat(int id, String name) {
        Habitat h = new Habitat();
        h.setId(id);
        h.setName(name);
        return h;
    }

    private Finding finding(String title, int count, Date date) {
        Finding f = new Finding();
        f.setTitle(title);
        // The description, popis followed by the title, is what a list row shows.
        f.setDescription("popis " + title);
        f.setCount(count);
        f.setLatitude(48.5);
        f.setLongitude(19.5);
        f.setDate(date);
        f.setUserName(user.userName);
        f.setUserId(user.id);
        return f;
    }

    /**
     * Returns the same object, whose id the later assertions read after create.
     */
    private Finding store(Finding f) throws Exception {
        db.getFindingsDao().create(f);
        return f;
    }

    private void attach(Finding f) throws Exception {
        FindingItem item = new FindingItem();
        item.setItemType(FindingItem.ITEM_TYPE_IMAGE);
        item.setPathTo("/tmp/a.jpg");
        item.setFinding(f);
        db.getFindingItemsDao().create(item);
    }

    private static Date date(int y, int m, int d) {
        // Noon of the given day.
        return date(y, m, d, 12, 0);
    }

    private static Date date(int y, int m, int d, int h, int min) {
        // clear() zeroes the seconds and milliseconds, and the month is given counting from 1, so
        // date(2024, 5, 17) is 17 May.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m - 1, d, h, min);
        return c.getTime();
    }

    private static Date minutes(Date d) {
        // Integer division drops the part below a minute: 9:05:42.310 becomes 9:05:00.000.
        return new Date(d.getTime() / 60000 * 60000);
    }

    private static void simulateFix(double lat, double lng, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(accuracy);
        // The timestamps are set to now so the fix counts as current; idling then delivers it to
        // the listeners.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A shown Crouton is a TextView in the activity's window; earlier ones are waited out. */
    private static boolean hasText(Activity a, String text) {
        // Tries up to 20 rounds of 500 ms, about 10 s of looper time, before giving up.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (TestDevice.shows(a, text)) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        return false;
    }
}
