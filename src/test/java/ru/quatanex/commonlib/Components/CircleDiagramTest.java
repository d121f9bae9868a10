/*
 * Checks how CircleDiagram turns arc values into sweep angles: proportional shares with a gap, a
 * full ring for a single arc, and nothing when there is nothing to share.
 */
package ru.quatanex.commonlib.Components;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CircleDiagramTest {

    @Test
    public void arcsShareTheRingInProportionToTheirValues() {
        CircleDiagram diagram = new CircleDiagram(RuntimeEnvironment.getApplication());

        // 1:3 of 360 degrees, each less the 2 degree gap that follows it.
        diagram.setArcDescriptions(new CircleDiagram.ArcDescription[]{
                new CircleDiagram.ArcDescription(Color.RED, 1), new CircleDiagram.ArcDescription(Color.BLUE, 3)});
        // A total of 4 gives 360·1/4 = 90 − 2 = 88 and 360·3/4 = 270 − 2 = 268.
        assertArrayEquals(new float[]{88, 268}, diagram.getSweepAngles(), 0.001f);

        // One team closes the ring; nothing to share draws nothing.
        diagram.setArcDescriptions(new CircleDiagram.ArcDescription[]{new CircleDiagram.ArcDescription(Color.RED, 0.5f)});
        // With one arc, no gap is taken, so the ring is a full 360 whatever the value.
        assertArrayEquals(new float[]{360}, diagram.getSweepAngles(), 0.001f);
        diagram.setArcDescriptions(new CircleDiagram.ArcDescription[]{new CircleDiagram.ArcDescription(Color.RED, 0)});
        // A zero total must give 0, not the NaN that 0/0 would produce.
        assertArrayEquals(new float[]{0}, diagram.getSweepAngles(), 0.001f);
    }
}
