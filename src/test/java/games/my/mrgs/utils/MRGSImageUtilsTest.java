/*
 * Checks the image helpers with Robolectric bitmaps: the scale factor, aspect-keeping scaling, and
 * reading a PNG's size from a path.
 */
package games.my.mrgs.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Rect;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MRGSImageUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void scaleFactorAndScaledSizeKeepTheAspect() {
        // Neither plain ratio equals 3 here (1000/300 is about 3.33, 800/300 about 2.67), so this
        // pins how the method rounds.
        assertEquals(3, MRGSImageUtils.getScaleFactor(1000, 800, 300, 300));
        // 400x200 into a 100x100 box: width limits, 100/400 = 0.25, so height becomes 200 x 0.25 =
        // 50.
        Bitmap scaled = MRGSImageUtils.scaleBitmap(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888), 100, 100);
        assertEquals(100, scaled.getWidth());
        assertEquals(50, scaled.getHeight());
    }

    @Test
    public void bitmapSizeOfAFileAndOfAMissingOne() throws Exception {
        File file = folder.newFile("image.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(new Rect(0, 0, 64, 32), MRGSImageUtils.getBitmapSize(file.getPath()));
        // A path with no file gives an empty Rect rather than null or an exception.
        assertEquals(new Rect(0, 0, 0, 0), MRGSImageUtils.getBitmapSize(new File(folder.getRoot(), "missing.png").getPath()));
    }
}
