/*
 * Reports a screenshot's outcome: the captured Bitmap, or a failure with no cause attached.
 */
package io.bidmachine.rendering.internal.screenshot

import android.graphics.Bitmap

internal interface ScreenshotCallback {
    fun onSuccess(bitmap: Bitmap)
    fun onFailure()
}
