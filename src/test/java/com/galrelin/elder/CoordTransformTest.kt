/*
 * Checks WGS-84 to GCJ-02 conversion to within 1e-9 degrees for a point in China, and that a Paris
 * point comes back unchanged as an equal LatLng.
 */
package com.galrelin.elder

import com.galrelin.elder.data.CoordTransform
import org.junit.Assert.assertEquals
import org.junit.Test

class CoordTransformTest {
    @Test fun shiftsPointsInChinaAndLeavesOthers() {
        // A published reference pair of the WGS-84 -> GCJ-02 transform (Shanghai).
        val shanghai = CoordTransform.wgs2gcj(31.1774276, 121.5272106)
        assertEquals(31.17530398364597, shanghai.lat, 1e-9)
        assertEquals(121.531541859215, shanghai.lng, 1e-9)
        assertEquals(CoordTransform.LatLng(48.8566, 2.3522), CoordTransform.wgs2gcj(48.8566, 2.3522))
    }
}
