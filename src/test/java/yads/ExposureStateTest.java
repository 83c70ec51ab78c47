/*
 * Checks the text that ExposureState.describe builds from an exposed percentage and a visible
 * rectangle.
 */
package yads;

import static org.junit.Assert.assertEquals;

import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExposureStateTest {

    @Test
    public void describesTheVisibleRectangleOrNull() {
        // RectF takes left, top, right and bottom; describe turns (10, 20, 40, 70) into x 10, y
        // 20, width 40 - 10 = 30 and height 70 - 20 = 50.
        assertEquals("exposure:{exposedPercentage:40,visibleRectangle:{x:10.0,y:20.0,width:30.0,height:50.0},occlusionRectangles:[]}",
                new ExposureState(40, new RectF(10f, 20f, 40f, 70f)).describe());
        // A null rectangle prints as null; occlusionRectangles is empty in both cases.
        assertEquals("exposure:{exposedPercentage:0,visibleRectangle:null,occlusionRectangles:[]}",
                new ExposureState(0, null).describe());
    }
}
