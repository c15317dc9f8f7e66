/*
 * Unit tests fix rules of the shared library. Bounding boxes grow and merge without changing their
 * inputs, and map extents include their edges. Longitudes wrap, and JSON round trips keep DateTime
 * offsets. Volley errors map to failure reasons by kind and status, and numbers are formatted with
 * half-to-even rounding. Each test builds its inputs directly and calls static helpers, so no
 * state passes between tests.
 */
package com.solviren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.VolleyError;
import com.solviren.android.common.marshalling.GsonMarshaller;
import com.solviren.android.common.marshalling.GsonUnmarshaller;
import com.solviren.android.common.network.volley.VolleyErrorClassifier;
import com.solviren.android.common.network.volley.VolleyErrorClassifier.RequestFailureReason;
import com.solviren.android.common.tracking.FormatUtil;
import com.solviren.android.common.util.ExtendedStringUtils;
import com.solviren.android.commoncore.model.BoundingBox;
import com.solviren.android.commoncore.model.LatLng;
import com.solviren.android.commoncore.model.MapExtent;
import com.solviren.android.commoncore.util.GeoUtil;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;

/** Rules of the shared library: extents and geometry, marshalling, error classification, formatting. */
public class SolvirenRulesTest {

    @Test
    public void boundingBoxGrowsToTakeInPointsAndOtherBoxes() {
        // The first corner is the upper left. The point (12, -3) lies above it and to its left, so
        // growing moves that corner to exactly (12, -3), as the zero-tolerance asserts check.
        BoundingBox box = new BoundingBox(new LatLng(10f, 0f), new LatLng(0f, 10f));
        BoundingBox grown = BoundingBox.expandBoundingBoxToIncludePoint(box, new LatLng(12f, -3f));
        assertEquals(12f, grown.getUpperLeft().getLatitude(), 0f);
        assertEquals(-3f, grown.getUpperLeft().getLongitude(), 0f);
        assertEquals(10f, box.getUpperLeft().getLatitude(), 0f);  // the source box is left as it was
        assertTrue(grown.contains(box));
        // The grown box reaches past the original, so containment holds one way only.
        assertFalse(box.contains(grown));

        // This box lies wholly south and east of the first, so they share no area. Their union
        // must still cover the gap between them, such as the point (-5, 20).
        BoundingBox far = new BoundingBox(new LatLng(-20f, 30f), new LatLng(-30f, 40f));
        assertFalse(BoundingBox.intersect(box, far));
        BoundingBox both = BoundingBox.union(box, far);
        assertTrue(both.contains(box) && both.contains(far));
        assertTrue(both.contains(new LatLng(-5f, 20f)));
    }

    @Test
    public void mapExtentHoldsOnlyPointsInsideItsFourCorners() {
        MapExtent extent = new MapExtent.Builder()
                .topLeft(new LatLng(10f, 0f)).topRight(new LatLng(10f, 10f))
                .bottomLeft(new LatLng(0f, 0f)).bottomRight(new LatLng(0f, 10f)).build();
        assertTrue(extent.contains(new LatLng(5f, 5f)));
        assertTrue(extent.contains(new LatLng(10f, 10f)));  // edges are inclusive
        // Each refused point is out by one coordinate only: latitude 11 is past the top edge at
        // 10, and longitude -1 is past the left edge at 0.
        assertFalse(extent.contains(new LatLng(11f, 5f)));
        assertFalse(extent.contains(new LatLng(5f, -1f)));
    }

    @Test
    public void longitudesWrapAndDistancesFollowTheEarth() {
        // 190 is 10 degrees past the antimeridian, so it wraps to -170. Likewise -190 wraps to
        // 170, and a value already in range is returned unchanged.
        assertEquals(-170.0, GeoUtil.normalizeLng(190.0), 1e-9);
        assertEquals(170.0, GeoUtil.normalizeLng(-190.0), 1e-9);
        assertEquals(45.0, GeoUtil.normalizeLng(45.0), 1e-9);
        // one degree of latitude is about 111 km
        float meters = GeoUtil.distanceTo(new LatLng(0f, 0f), new LatLng(1f, 0f));
        assertEquals(111_000f, meters, 1_500f);
    }

    @Test
    public void marshallingRoundTripKeepsValuesAndOffsets() {
        Sample sample = new Sample();
        sample.name = "Depot";
        // A +2 offset rather than UTC shows whether the zone survives. Joda DateTime equality
        // compares both the instant and the chronology, so a lost offset fails the second assert
        // as well as the third.
        sample.when = new DateTime(2025, 6, 10, 8, 30, DateTimeZone.forOffsetHours(2));
        String json = GsonMarshaller.getInstance().marshal(sample);
        Sample back = GsonUnmarshaller.create(Sample.class).unmarshal(json);
        assertEquals("Depot", back.name);
        assertEquals(sample.when, back.when);
        assertEquals(DateTimeZone.forOffsetHours(2), back.when.getZone());
    }

    /**
     * Fields are package-private and have no accessors, because Gson reads and writes fields by
     * reflection.
     */
    static class Sample {
        String name;
        DateTime when;
    }

    @Test
    public void volleyErrorsAreClassifiedByKindAndStatus() {
        // A no-connection error counts as offline unless its message names an SSL handshake
        // failure, which is classed as another error.
        assertEquals(RequestFailureReason.OFFLINE, VolleyErrorClassifier.classifyVolleyError(new NoConnectionError(new VolleyError("down"))));
        assertEquals(RequestFailureReason.OTHER_ERROR,
                VolleyErrorClassifier.classifyVolleyError(new NoConnectionError(new VolleyError("javax.net.ssl.SSLHandshakeException"))));
        assertEquals(RequestFailureReason.UNMARSHALLING_ERROR, VolleyErrorClassifier.classifyVolleyError(new ParseError()));
        // Status codes decide the rest: 407 is an authentication failure, 400 a bad request and
        // 503 a server error, and 404, which has no mapping, falls to OTHER_ERROR.
        assertEquals(RequestFailureReason.AUTHENTICATION_FAILURE, VolleyErrorClassifier.classifyVolleyError(withStatus(407)));
        assertEquals(RequestFailureReason.BAD_REQUEST, VolleyErrorClassifier.classifyVolleyError(withStatus(400)));
        assertEquals(RequestFailureReason.SERVER_ERROR, VolleyErrorClassifier.classifyVolleyError(withStatus(503)));
        assertEquals(RequestFailureReason.OTHER_ERROR, VolleyErrorClassifier.classifyVolleyError(withStatus(404)));
        // A ParseError that wraps a response still yields null, so the HTTP code is not taken from
        // every error that carries a response.
        assertEquals(null, VolleyErrorClassifier.getVolleyErrorHttpCode(new ParseError(new NetworkResponse(new byte[0]))));
    }

    /**
     * The error carries only a status, with an empty body, no headers and not-modified set to
     * false, so classification rests on the status alone.
     */
    private static VolleyError withStatus(int status) {
        return new VolleyError(new NetworkResponse(status, new byte[0], false, 0, java.util.Collections.emptyList()));
    }

    @Test
    public void numbersAndPartsAreFormattedAsDocumented() {
        // Rounding is half to even: 2.5 goes down to 2 and 3.5 goes up to 4.
        assertEquals("2", FormatUtil.toWholeNumberString(2.5));
        assertEquals("4", FormatUtil.toWholeNumberString(3.5));
        // The pattern pads to two decimals and adds no grouping, so 1234.5 becomes 1234.50.
        assertEquals("1234.50", FormatUtil.toStringWithFormat(1234.5, "0.00"));
        StringBuilder sb = new StringBuilder();
        ExtendedStringUtils.appendIfNotBlank(sb, ", ", "A");
        // A whitespace-only part is skipped together with its separator. The separator goes only
        // between kept parts, never first, which gives A, B.
        ExtendedStringUtils.appendIfNotBlank(sb, ", ", "  ");
        ExtendedStringUtils.appendIfNotBlank(sb, ", ", "B");
        assertEquals("A, B", sb.toString());
    }
}
