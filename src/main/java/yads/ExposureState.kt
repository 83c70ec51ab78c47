/*
 * Holds an exposure percentage and an optional visible rectangle, and renders both as text with an
 * occlusion list that is always empty.
 */
package yads

import android.graphics.RectF

class ExposureState(
    val exposedPercentage: Int,
    val visibleRectangle: RectF?,
): Describable {

    override fun describe(): String {
        // A null rectangle gives null here, which %s prints as "null".
        val visibleRectDescription = visibleRectangle?.let {
            "{x:%s,y:%s,width:%s,height:%s}".format(it.left, it.top, it.width(), it.height())
        }

        return "exposure:{exposedPercentage:%s,visibleRectangle:%s,occlusionRectangles:[]}"
            .format(exposedPercentage, visibleRectDescription)
    }
}
