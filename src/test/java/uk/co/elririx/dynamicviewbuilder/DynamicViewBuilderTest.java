/*
 * Exercises DynamicViewBuilder and its item views under Robolectric. It covers ordering and
 * visibility of items rendered into a container, drop-down defaults and hints,
 * SimpleSpinnerAdapter text binding, builder validation, a picker that survives recreation, and
 * the photo gallery's capture and delete flow. setUp makes a fresh Activity, container and builder
 * for each test. Each item is known by the integer id given to its Builder, and shown reads those
 * ids back from the rendered children's tags to check order.
 */
package uk.co.elririx.dynamicviewbuilder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrerix.widget.MultiSpinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import uk.co.controllpoint.dynamicviewmanager.R;
import uk.co.elririx.dynamicviewbuilder.adapters.SimpleSpinnerAdapter;
import uk.co.elririx.dynamicviewbuilder.helperviews.ExpandableHeightGridView;
import uk.co.elririx.dynamicviewbuilder.interfaces.OnSpinnerItemSelectedListener;
import uk.co.elririx.dynamicviewbuilder.views.DateTimePicker;
import uk.co.elririx.dynamicviewbuilder.views.DropDown;
import uk.co.elririx.dynamicviewbuilder.views.Input;
import uk.co.elririx.dynamicviewbuilder.views.MultipleChoiceDropDown;
import uk.co.elririx.dynamicviewbuilder.views.PhotoGallery;
import uk.co.elririx.dynamicviewbuilder.views.Separator;

@RunWith(RobolectricTestRunner.class)
public class DynamicViewBuilderTest {

    Activity activity;
    LayoutInflater inflater;
    LinearLayout container;
    DynamicViewBuilder builder;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        inflater = LayoutInflater.from(activity);
        container = new LinearLayout(activity);
        // 9 is the request code whose results the photo test feeds to onActivityResult.
        builder = new DynamicViewBuilder(activity, 9, false);
    }

    /**
     * Returns the ids of the rendered items in container order, taken from each child view's tag.
     */
    List<Integer> shown() {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++)
            ids.add((Integer) container.getChildAt(i).getTag());
        return ids;
    }

    /**
     * Builds adapter rows whose ids are their positions, 0 for the first name.
     */
    static List<HashMap<String, Object>> options(String... names) {
        List<HashMap<String, Object>> options = new ArrayList<>();
        for (int i = 0; i < names.length; i++)
            options.add(SimpleSpinnerAdapter.createMap(i, names[i]));
        return options;
    }

    @Test
    public void viewsOfEachKindAreAddedInsertedMovedShownHiddenAndDeleted() {
        Input input = new Input.Builder(activity, 1, inflater.inflate(uk.co.elririx.smartforms.R.layout.layout_smartform_input, null))
                .setTitle("Reference").create();
        DropDown dropDown = new DropDown.Builder(activity, 2, inflater.inflate(uk.co.elririx.smartforms.R.layout.layout_smartform_dropdown, null))
                .setTitle("Site").setSpinnerAdapter(new SimpleSpinnerAdapter.Builder(activity, options("Yard", "Depot")).create())
                .setDefaultItem(1).create();
        DateTimePicker date = new DateTimePicker.Builder(activity, 3, null).setTitle("Day").create();
        Separator separator = new Separator.Builder(activity, 4, new View(activity)).create();

        // Hand-built layout holding only the title and spinner ids that MultipleChoiceDropDown
        // looks up.
        LinearLayout choices = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setId(R.id.title);
        MultiSpinner spinner = new MultiSpinner(activity);
        spinner.setId(R.id.spinner);
        choices.addView(title);
        choices.addView(spinner);
        // One-element array so the anonymous listener can hand its selection back to the test.
        boolean[][] chosen = new boolean[1][];
        MultipleChoiceDropDown multiple = new MultipleChoiceDropDown.Builder(activity, 5, choices).setTitle("Checks")
                .setSpinnerAdapter(new SimpleSpinnerAdapter.Builder(activity, options("Gas", "Water", "Air")).create())
                .setDefaultItems(Arrays.asList(0, 2))
                .setItemSelectedListener(new OnSpinnerItemSelectedListener() {
                    @Override
                    public void onItemSelected(int id, boolean[] selection) {
                        chosen[0] = selection;
                    }
                }).create();
        // The default items 0 and 2 are already reported through the listener during create.
        assertArrayEquals(new boolean[]{true, false, true}, chosen[0]);

        // Order after each step: [1], [1,2], date before 1 gives [3,1,2], separator after input
        // gives [3,1,4,2], multiple at 0 gives [5,3,1,4,2], and moving date after 2 gives
        // [5,1,4,2,3].
        builder.addItem(input);
        builder.addItem(dropDown);
        builder.addItemBefore(1, date);
        builder.addItemAfter(input, separator);
        // Inserted at the front and hidden from the start.
        builder.addItemAt(multiple, 0, View.GONE);
        builder.moveItemAfter(2, date);
        builder.renderView(container);

        assertEquals(Arrays.asList(5, 1, 4, 2, 3), shown());
        assertEquals(View.GONE, multiple.getContainerView().getVisibility());
        assertEquals(1, dropDown.getSelectedItem());
        // Being added hidden clears the multiple choice, so the listener reports nothing selected.
        assertArrayEquals("hiding it clears the choice", new boolean[]{false, false, false}, chosen[0]);

        builder.setVisibility(5, View.VISIBLE);
        assertEquals(View.VISIBLE, multiple.getContainerView().getVisibility());

        input.setText("JOB-1");
        // Deleting an item also clears its input text.
        builder.deleteItem(1);
        assertEquals(Arrays.asList(5, 4, 2, 3), shown());
        assertEquals("", input.getText());
        assertNull(builder.getItem(1));
        builder.deleteAllItems();
        assertTrue(builder.isEmpty());
        assertEquals(0, container.getChildCount());
        // 99 matches no item, yet the separator is still added, as the lookup by its id shows.
        builder.addItemAfter(99, separator);
        assertNotNull(builder.getItem(4));
    }

    @Test
    public void aDropDownTellsItsHintFromItsLastItemAndHidingFallsBackToTheHint() {
        // The last row is marked as the hint, so the default item 1 is a real choice and index 2
        // is the hint.
        DropDown dropDown = new DropDown.Builder(activity, 2, inflater.inflate(uk.co.elririx.smartforms.R.layout.layout_smartform_dropdown, null))
                .setTitle("Site").setSpinnerAdapter(new SimpleSpinnerAdapter.Builder(activity, options("Yard", "Depot", "Choose a site"))
                        .setLastItemIsHintItem(true).create())
                .setDefaultItem(1).create();
        assertEquals(1, dropDown.getSelectedItem());

        builder.addItem(dropDown);
        // Hiding the drop-down moves its selection to the hint at index 2.
        builder.setVisibility(2, View.GONE);
        assertEquals(2, dropDown.getSelectedItem());
    }

    @Test
    public void aSpinnerAdapterShowsItsTextWithACustomKeyOrLayout() {
        HashMap<String, Object> row = new HashMap<>();
        // A row keyed by the adapter's default id key plus a Name column, which setDisplayTextKey
        // picks as the shown text.
        row.put(SimpleSpinnerAdapter.mIdKeyDefault, 0);
        row.put("Name", "Yard");
        List<HashMap<String, Object>> rows = Arrays.asList(row);

        // Without a layout of its own, the adapter puts the text into android.R.id.text1.
        View plain = new SimpleSpinnerAdapter.Builder(activity, rows).setDisplayTextKey("Name").create().getView(0, null, container);
        // With a layout, setFrom and setTo map the Name column onto R.id.title.
        View custom = new SimpleSpinnerAdapter.Builder(activity, rows).setDisplayTextKey("Name")
                .setResource(uk.co.elririx.smartforms.R.layout.layout_smartform_input)
                .setFrom(new String[]{"Name"}).setTo(new int[]{R.id.title}).create().getView(0, null, container);

        assertEquals("Yard", ((TextView) plain.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Yard", ((TextView) custom.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void aMultipleChoiceDropDownWithoutItsSpinnerIsRefusedAndAPickerSurvivesRecreation() {
        LinearLayout choices = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setId(R.id.title);
        choices.addView(title);
        // The layout has a title but no R.id.spinner, so create must refuse it with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new MultipleChoiceDropDown.Builder(activity, 5, choices)
                .setTitle("Checks").setSpinnerAdapter(new SimpleSpinnerAdapter.Builder(activity, options("Gas")).create()).create());

        // Built through a controller so the activity can be recreated later.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        DateTimePicker date = new DateTimePicker.Builder(controller.get(), 3, null).setTitle("Day").create();
        // Opens the picker; after recreation the fragment manager must still hold a fragment
        // tagged DateTimePicker.
        date.getContainerView().findViewById(R.id.dateTimeTriggerButton).performClick();
        controller.recreate();
        assertNotNull(controller.get().getFragmentManager().findFragmentByTag("DateTimePicker"));
    }

    @Test
    public void aPhotoIsTakenListedAndDeletedAfterAskingByALongPress() throws Exception {
        // Gallery layout with the title, grid, empty placeholder and capture button that
        // PhotoGallery finds by id.
        LinearLayout gallery = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setId(R.id.title);
        ExpandableHeightGridView grid = new ExpandableHeightGridView(activity);
        grid.setId(R.id.gallery);
        LinearLayout empty = new LinearLayout(activity);
        empty.setId(R.id.gallery_empty);
        ImageButton capture = new ImageButton(activity);
        capture.setId(R.id.capture_photo);
        for (View view : new View[]{title, grid, empty, capture})
            gallery.addView(view);
        File photo = new File(activity.getFilesDir(), "photo.jpg");
        List<UUID> deleted = new ArrayList<>();
        List<UUID> captured = new ArrayList<>();
        PhotoGallery photos = new PhotoGallery.Builder(activity, 6, gallery).setTitle("Photos")
                .setPhotos(new ArrayList<>())
                .setImageProvider(() -> new PhotoGallery.ImageData(UUID.randomUUID(), Uri.fromFile(photo), photo.getPath()))
                .setDeletePhotoListener((id, uuid) -> deleted.add(uuid))
                .setPhotoCapturedListener((id, image) -> captured.add(image.getUuid()))
                .create();
        builder.addItem(photos);
        builder.renderView(container);

        // Before any capture, a result for request code 9 is not handled and gives false.
        assertFalse(builder.onActivityResult(9, Activity.RESULT_OK, null));
        capture.performClick();
        // The capture button must start the camera with ACTION_IMAGE_CAPTURE.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // Only the first code-9 result after the capture adds a photo; the code-3 result and the
        // repeated code-9 one add none, leaving a count of 1.
        builder.onActivityResult(9, Activity.RESULT_OK, null);
        builder.onActivityResult(3, Activity.RESULT_OK, null);
        builder.onActivityResult(9, Activity.RESULT_OK, null);
        assertEquals(1, photos.getGalleryPhotoAdapter().getCount());

        // Long-pressing the photo asks for confirmation before anything is deleted.
        photos.getGalleryPhotoAdapter().getView(0, null, grid).findViewById(R.id.grid_photo_image).performLongClick();
        assertEquals("Are you sure you want to delete this photo?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the confirmation posted on the main looper, so the removal is done before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, photos.getGalleryPhotoAdapter().getCount());
        // The UUID passed to the delete listener must be the one the capture listener received.
        assertEquals(captured, deleted);
    }
}
