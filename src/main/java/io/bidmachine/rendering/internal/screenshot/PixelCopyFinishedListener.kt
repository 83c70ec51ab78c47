/*
 * Adapts a PixelCopy completion to ScreenshotCallback, delivering the bitmap supplied at
 * construction.
 */
package io.bidmachine.rendering.internal.screenshot

import android.graphics.Bitmap
import android.view.PixelCopy

internal class PixelCopyFinishedListener(
    private val callback: ScreenshotCallback,
    private val bitmap: Bitmap,
) : PixelCopy.OnPixelCopyFinishedListener {

    override fun onPixelCopyFinished(copyResult: Int) {
        // Every code other than SUCCESS is reported through onFailure, and the bitmap is not
        // passed on.
        if (copyResult == PixelCopy.SUCCESS) {
            callback.onSuccess(bitmap)
        } else {
            callback.onFailure()
        }
    }
}
