/*
 * Checks that PixelCopyFinishedListener turns a PixelCopy result code into one ScreenshotCallback
 * call: success passes on the constructor's bitmap, and any other code reports failure.
 */
package io.bidmachine.rendering.internal.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.view.PixelCopy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PixelCopyFinishedListenerTest {

    /**
     * Records each callback in order: the bitmap for onSuccess, the string "failure" for
     * onFailure.
     */
    private final List<Object> calls = new ArrayList<>();
    private final ScreenshotCallback callback = new ScreenshotCallback() {
        @Override
        public void onSuccess(Bitmap bitmap) {
            calls.add(bitmap);
        }

        @Override
        public void onFailure() {
            calls.add("failure");
        }
    };

    @Test
    public void successHandsOnTheBitmapAndAnyOtherCodeFails() {
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        PixelCopyFinishedListener listener = new PixelCopyFinishedListener(callback, bitmap);

        listener.onPixelCopyFinished(PixelCopy.SUCCESS);
        // The same listener is called a second time, with a non-success code, and still reports.
        listener.onPixelCopyFinished(PixelCopy.ERROR_SOURCE_INVALID);

        assertEquals(2, calls.size());
        // assertSame: the very instance given to the constructor is handed on.
        assertSame(bitmap, calls.get(0));
        assertEquals("failure", calls.get(1));
    }
}
