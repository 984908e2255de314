/*
 * Checks that both BitmapHelper classes, this package's and the one in dynamicviewbuilder.helpers,
 * refuse a file holding text instead of image data without throwing.
 */
package uk.co.elririx.cphelpers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

/**
 * Native graphics mode runs Android's real bitmap decoding, so the text is actually decoded and
 * rejected.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapHelperTest {

    @Test
    public void aFileThatIsNotAnImageIsRefusedQuietlyByBothScalers() throws Exception {
        File notAnImage = File.createTempFile("photo", ".jpg");
        Files.write(notAnImage.toPath(), "not an image".getBytes());

        // This scaler reports failure as false.
        assertFalse(BitmapHelper.createScaledBitmapProportional(notAnImage.getPath(),
                new File(notAnImage.getParent(), "scaled.jpg").getPath(), 100, 100, Bitmap.CompressFormat.JPEG, 80));
        // This one reports failure as null.
        assertNull(uk.co.elririx.dynamicviewbuilder.helpers.BitmapHelper.createScaledBitmapProportional(
                notAnImage.getPath(), 100, 100, true));
    }
}
