package uk.co.elririx.cphelpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import uk.co.elririx.cphelpers.AboutScreenHelper.AboutElementsDataAdapter.AboutElement;

@RunWith(RobolectricTestRunner.class)
public class AboutScreenHelperTest {

    @Test
    public void aboutDialogListsTheRowsItIsGiven() {
        Activity activity = Robolectric.setupActivity(Activity.class);

        AboutScreenHelper.showAbout(activity, new AboutElement[]{
                new AboutElement("App Version", "1.3"),
                new AboutElement("Server", "https://www.app-server.example/")});
        ShadowLooper.idleMainLooper();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("About SmartPressure", shadowOf(dialog).getTitle().toString());
        ListView list = dialog.findViewById(R.id.about_elements);
        assertEquals(2, list.getAdapter().getCount());
        TextView value = list.getAdapter().getView(1, null, list).findViewById(R.id.about_element_value);
        assertEquals("https://www.app-server.example/", value.getText().toString());
    }
}
