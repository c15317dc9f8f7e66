/*
 * Wraps one map pin that can stand for a route stop, a saved site, a route start, a history entry,
 * a schedule or a cluster of other pins. The constructors copy display state from the linked stop
 * or site, mostly through createFrom. getImgHash turns that state into a key, and getBmp draws a
 * bitmap, caches it under the key in the image cache on RwApp.current and reuses it for every pin
 * with the same key. getMarkerOptions wraps the bitmap and a stacking order into a map marker. The
 * action methods pass the linked stop, site or route to RwCommands, RwRoute or the edit screens,
 * and several read RwApp.model.activeRoute at call time.
 */
package com.talmeza.android.model;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.solviren.android.commoncore.util.ParamUtil;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.RwCommands;
import com.talmeza.android.RwConstants;
import com.talmeza.android.arch.RwOnCompleted;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.ui.RwHome;
import com.talmeza.android.ui.RwSiteEdit;
import com.talmeza.android.ui.RwStopEdit;
import com.talmeza.android.utils.RwImgUtils;
import com.talmeza.android.utils.RwNavUtils;
import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.RwTextUtils;
import com.talmeza.android.utils.geo.RwGeoUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Fields are public and mutable, but _pinKey, _coordKey, seqCached and _distCached are computed on
 * first use and never cleared. Changing stop, site, coord or stopSeq after those getters have run
 * does not change what they return.
 */
@Instrumented
public class RwPin implements Parcelable {
    public static String TAG = "RwPin";

    /**
     * For Stop and Site pins this builds a new pin from the linked object, so all derived state is
     * recomputed and local edits such as a cleared isVio are not carried over. It returns null
     * when that linked object is missing. Every other pin type returns this same instance.
     */
    @Override
    public RwPin clone() {
        RwPin pin;

        if (isStop()) {
            pin = stop != null ? new RwPin(stop) : null;

        } else if (isSite()) {
            pin = site != null ? new RwPin(site) : null;

        } else {
            pin = this;
        }
        return pin;
    }

    public static final Parcelable.Creator<RwPin> CREATOR = new Parcelable.Creator<RwPin>() {
        public RwPin createFromParcel(Parcel in) {
            return new RwPin(in);
        }
        public RwPin[] newArray(int size) {
            return new RwPin[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them, so any change to one method
     * must be mirrored in the other. Fields that are not written keep their constructor defaults:
     * isStop, isSched, isComplete, stopSeq, route, sched, clusteredPins and the anchors.
     * baseColorId is reset to 0, so getBaseColor resolves the color again.
     */
    public RwPin(Parcel in) {
        this();
        baseColor = in.readString();
        baseColorId = 0;
        baseImgId = in.readInt();
        isVio = in.readInt() == 1;
        isFinal = in.readInt() == 1;
        isAvail = in.readInt() == 1;
        priority = in.readDouble();
        // pinType travels as its enum ordinal, so reordering or inserting RwPinTypes constants
        // changes which type a parcel decodes to.
        pinType = RwPinTypes.values()[in.readInt()];
        title = in.readString();
        snippet = in.readString();
        coord = in.readParcelable(Location.class.getClassLoader());
        site = in.readParcelable(RwSite.class.getClassLoader());
        stop = in.readParcelable(RwStop.class.getClassLoader());
        hist = in.readParcelable(RwHistory.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Requires a non-null pinType, because its ordinal is written. Each linked object is written
     * as a nested Parcelable with flags 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(baseColor);
        dest.writeInt(baseImgId);
        dest.writeInt(isVio ? 1 : 0);
        dest.writeInt(isFinal ? 1 : 0);
        dest.writeInt(isAvail ? 1 : 0);
        dest.writeDouble(priority);
        dest.writeInt(pinType.ordinal());
        dest.writeString(title);
        dest.writeString(snippet);
        dest.writeParcelable(coord, 0);
        dest.writeParcelable(site, 0);
        dest.writeParcelable(stop, 0);
        dest.writeParcelable(hist, 0);
    }

    /**
     * The constant order is part of the parcel format through ordinal().
     */
    public enum RwPinTypes {
        NONE,
        Site,
        Stop,
        StartPoint,
        Activity,
        QuickStop,
        Schedule,
        Cluster,
        EndPoint,
        Target
    }

    // Basics
    public String title = null;
    public String snippet = null;
    /**
     * getDistMeters, getMarkerOptions, getCoordKey and isEquivalent read coord without a null
     * check. Only getGSpot tolerates a missing position.
     */
    public Location coord = null;
    /**
     * Stays null after the no-argument constructor until a caller sets it. getBaseColor, getPinKey
     * and getMarkerOptions switch on it and need it set.
     */
    public RwPinTypes pinType = null;
    public int baseImgId;
    public String baseColor;
    /**
     * 0 means not resolved yet. getBaseColor fills it together with baseColor on first call.
     */
    int baseColorId;
    public float uAnchor, vAnchor;

    // Linked objects
    public RwSite site = null;
    public RwStop stop = null;
    public RwHistory hist = null;

    // State
    public boolean isStop, isVio, isSched, isAvail, isCluster, isLoc, isFirst, isFinal;
    public boolean isActive, isComplete, hasDrop, isDynamic;     // stops only
    public DateTime lastCheck;
    public UUID stopSiteId;          // stops only
    /**
     * Only createClusterPin creates this list. getPinKey and getPinText iterate it without a null
     * check, so it is required whenever isCluster or a Cluster type is set.
     */
    public List<RwPin> clusteredPins;
    public RwRoute route = null;
    /**
     * Copied from the stop's score. getImgHash encodes it as an integer hundredth, and getBmpStop
     * uses it for the schedule ring color.
     */
    public double priority;
    public Marker Marker = null;
    public String drops;
    /**
     * Raw violation code from the stop. 0 means none, 1 and 8 are handled separately in drawing
     * and in the cache key, and every other non-zero value is treated alike.
     */
    public int vios = 0;
    /**
     * Together with lastDist, memoizes getDistMeters for the most recent query location.
     */
    Location lastLoc;
    public float zIndex;

    // schedule
    public RwSchedule sched = null;

    // Used for ordering list
    public int stopSeq; // stops only

    // Cached keys, distance and sequence
    String _pinKey, _coordKey;
    /**
     * 0 doubles as "not computed", so a pin that sits exactly at the route start is measured again
     * on every call.
     */
    long _distCached;
    /**
     * -1 marks "not computed" for getSeqCached.
     */
    int seqCached;
    float lastDist;

    /**
     * Sets the shared defaults that every other constructor builds on. pinType stays null,
     * isActive starts true, and the anchor defaults to the horizontal center and bottom edge of
     * the image.
     */
    public RwPin() {
        uAnchor = 0.5f;
        vAnchor = 1.0f;
        baseColorId = 0;
        lastDist = 0;
        seqCached = -1;
        _distCached = 0;
        _pinKey = _coordKey = null;
        route = null;
        isCluster = false;
        title = snippet = null;
        coord = null;
        pinType = null;
        site = null;
        stop = null;
        hist = null;
        route = null;
        Marker = null;
        sched = null;
        isFirst = isFinal = false;
        vios = 0;
        isActive = true;
        isComplete = false;
    }

    /**
     * Sets only a type, text and position, with no linked stop, site, route or schedule.
     */
    public RwPin(RwPinTypes type, String title, String snippet, Location coord) {
        this();
        pinType = type;
        this.title = title;
        this.snippet = snippet;
        this.coord = coord;
        site = null;
        stop = null;
        route = null;
        Marker = null;
        sched = null;
        hist = null;
    }

    /**
     * Takes the drawable from the history entry but sets no title or position.
     */
    public RwPin(RwHistory newHist) {
        this();
        pinType = RwPinTypes.Activity;
        baseImgId = newHist.getImageId();
        hist = newHist;
    }

    /**
     * The title is the schedule name and the snippet its time range.
     */
    public RwPin(RwSchedule newSched) {
        this();
        pinType = RwPinTypes.Schedule;
        sched = newSched;
        title = sched._name;
        snippet = sched.toStringTimeRange();
    }

    /**
     * Returns a cluster with an empty member list. Callers add the member pins, and the cluster's
     * key, text and image are derived from them on demand.
     */
    public static RwPin createClusterPin(Location loc) {
        RwPin pin = new RwPin();
        pin.isCluster = true;
        pin.pinType = RwPinTypes.Cluster;
        pin.coord = loc;
        pin.clusteredPins = new ArrayList<RwPin>();
        return pin;
    }

    /**
     * Links the route and uses its name as the title. No position is set here.
     */
    public RwPin(RwRoute route) {
        this();
        pinType = RwPinTypes.StartPoint;
        this.route = route;
        title = route._name;
    }

    public RwPin(RwSite site) {
        this();
        createFrom(null, site);
    }

    /**
     * Looks up the stop's site through RwSite.findSite using stop._siteId. When no site is found,
     * createFrom falls back to the stop's own coordinates and name.
     */
    public RwPin(RwStop stop) {
        this();
        createFrom(stop, RwSite.findSite(stop._siteId));
    }

    public RwPin(RwStop stop, RwSite site) {
        this();
        createFrom(stop, site);
    }

    public RwPin(RwSite site, RwStop stop) {
        this();
        createFrom(stop, site);
    }

    /**
     * The type follows only from whether a stop was given, so a stop always makes a Stop pin. A
     * Site pin needs a non-null site, because the site branch reads it without a check.
     */
    private void createFrom(RwStop chosenStop, RwSite chosenSite) {
        stop = chosenStop;
        site = chosenSite;
        pinType = stop == null ? RwPinTypes.Site : RwPinTypes.Stop;

        if (pinType == RwPinTypes.Stop) {
            double rwScore = stop.getPriority();

            // Conversions
            boolean isCheckedIn = stop.getIsComplete();
            isComplete = isCheckedIn;
            stopSiteId = stop._siteId;
            lastCheck = stop.getLastCheckIn();
            baseColor = stop._baseColor;
            isFirst = stop.getIsFirst();
            isFinal = stop.getIsFinal();
            hasDrop = stop.hasDrops();

            // Properties
            boolean isAvailable = stop.getIsAvailable();
            // The violation code is computed once and reused for the image, the active flag and
            // vios, so all three agree.
            int violation = stop.getViolations(isAvailable);
            isAvail = isAvailable;

            // Chooses the drawable getBmpStop falls back to when the stop is inactive and not
            // complete.
            baseImgId = getBaseImageId(pinType, isAvailable, isCheckedIn, violation);
            isActive = stop.getIsActivePin(isAvailable, isCheckedIn, violation);
            // Writes the computed active state back onto the linked stop, so creating a pin also
            // updates the stop.
            stop._isActive = isActive;
            isSched = stop.isScheduled();
            isStop = true;
            isVio = violation != 0;
            vios = violation;
            priority = rwScore;
            // Records whether the stop has a linked site object. getImgHash encodes this as the
            // isLoc digit.
            isLoc = stop.site != null;
            stopSeq = stop._sequence;
        } else {
            isAvail = site.getIsAvailable();
            baseImgId = R.drawable.pin_base;
            baseColor = site.getBaseColorHex();
            isLoc = true;
            isStop = false;
        }

        // Assign the properties
        if (site != null) {
            coord = site.getCoords();
            lastCheck = site._lastCheck;
            title = site._name;
            snippet = site._address;
        } else if (stop != null) {
            Location ctrLoc = stop.getCoordRoof();
            coord = ctrLoc;
            title = stop._name;
            snippet = RwTextUtils.formatCoords(ctrLoc.getLatitude(), ctrLoc.getLongitude());
        }
    }

    /**
     * Checks run in this order: checked in gives the complete pin, otherwise unavailable gives the
     * unavailable pin, otherwise the violation check below, and any other stop keeps drop_pin. For
     * example, a stop that is checked in and also unavailable gets the complete pin. Clusters
     * always get drop_pin.
     */
    static int getBaseImageId(RwPinTypes pinType, boolean isAvail, boolean isCheckedIn, int violation) {
        int baseImgId = R.drawable.drop_pin;
        if (pinType != RwPinTypes.Cluster) {
            if (isCheckedIn) {
                baseImgId = R.drawable.icc_pin_complete;
            } else if (!isAvail) {
                baseImgId = R.drawable.icc_pin_dne;
            } else {
                // Violation code 8 marks an infeasible stop
                if (violation == 8) {
                    baseImgId = R.drawable.icc_pin_infeasible;
                }
            }
        }
        return baseImgId;
    }

    /**
     * Decodes the cluster drawable and takes a mutable ARGB copy so text can be drawn on it. When
     * every member is complete, the complete cluster image is used, and getPinText returns an
     * empty string, so no number is drawn.
     */
    private Bitmap getBmpCluster() {
        int baseImageId = R.drawable.drop_pin_cluster;
        boolean isCheckedIn = isFullyCheckedIn();
        if (isCheckedIn) {
            baseImageId = R.drawable.icc_pin_complete_cluster;
        }

        Bitmap bmpBase = BitmapFactoryInstrumentation
                .decodeResource(RwApp.current.getResources(), baseImageId)
                .copy(Bitmap.Config.ARGB_8888, true);

        Canvas tempCanvas = new Canvas(bmpBase);
        drawText(bmpBase, tempCanvas, getPinText(), Color.WHITE);

        return bmpBase;
    }

    /**
     * Draws the pin onto a canvas twice its size over a solid background. With a 40 by 60 px pin
     * at density 2, the canvas is 80 by 120 and the pin sits at x = 40 × 0.75 = 30 and y = 60 ×
     * 0.5 − 13 = 17.
     */
    public Bitmap getBmp(int bgColor) {
        // Get the pin
        Bitmap bmpPin = getBmp();

        // Size the temp layer
        Bitmap bmpPinBadge = Bitmap.createBitmap(
                bmpPin.getWidth() * 2,
                bmpPin.getHeight() * 2,
                bmpPin.getConfig());
        Canvas canvas = new Canvas(bmpPinBadge);

        float scaleFactor = RwApp.getDensity();
        int origWidth = (int) ((bmpPinBadge.getWidth() - bmpPin.getWidth()) * 0.75);
        int origHeight = (int) ((bmpPinBadge.getHeight() - bmpPin.getHeight()) * 0.5 - scaleFactor * 6.5);

        // Fill the background
        canvas.drawColor(bgColor);

        // Put the pin on top of any colored fill
        canvas.drawBitmap(bmpPin, origWidth, origHeight, null);

        return bmpPinBadge;
    }

    /**
     * Returns true only when every compared field matches. This covers the flags, sequence,
     * titles, drops, base color, some site fields and the exact coordinates. Both pins need a
     * non-null coord.
     */
    public boolean isEquivalent(RwPin compare) {
        if (isComplete != compare.isComplete) return false;
        if (baseImgId != compare.baseImgId) return false;
        if (priority != compare.priority) return false;
        if (isVio != compare.isVio) return false;
        if (isSched != compare.isSched) return false;
        if (isAvail != compare.isAvail) return false;
        if (lastCheck != compare.lastCheck) return false;
        if (hasDrop != compare.hasDrop) return false;
        if (stopSeq != compare.stopSeq) return false;
        if (isFirst != compare.isFirst) return false;
        if (isFinal != compare.isFinal) return false;
        if (stopSiteId != compare.stopSiteId) return false;
        if (!isEqual(title, compare.title)) return false;
        if (!isEqual(snippet, compare.snippet)) return false;
        if (!isEqual(drops, compare.drops)) return false;

        // Fill base color if needed
        if (baseColor == null) {
            getBaseColor();
        }
        if (compare.baseColor == null) {
            compare.getBaseColor();
        }
        // Don't bother checking if one of the two doesn't have a base color
        if (baseColor != null && compare.baseColor != null) {
            if (!isEqual(baseColor, compare.baseColor)) {
                return false;
            }
        }

        // Site name id, address and port type are compared only when both pins link a site. A pin
        // with a site and one without can still match.
        if (site != null && compare.site != null) {
            if (site._nameId != compare.site._nameId) return false;
            if (!isEqual(site._address, compare.site._address)) return false;
            if (site._portType != compare.site._portType) return false;
        }
        return coord.getLatitude() == compare.coord.getLatitude() &&
                coord.getLongitude() == compare.coord.getLongitude();
    }

    /**
     * Case-insensitive comparison; two nulls are equal, a single null is not
     */
    private boolean isEqual(String s1, String s2) {
        // The reference check covers two nulls and the same instance. For example, "abc" and "ABC"
        // match, while null and "a" do not.
        boolean isEqual = s1 == s2;
        return isEqual ?
                true :
                s1 != null && s2 != null ? s1.equalsIgnoreCase(s2) : false;
    }

    public Bitmap getBmp() {
        return getBmp(false);
    }

    /**
     * Looks up the cached bitmap under the key from getImgHash and draws one only on a miss. Pin
     * types with no drawing branch, such as Activity or Schedule, return null. When the key is
     * null, the image is drawn on every call and never stored.
     */
    public Bitmap getBmp(boolean isSelected) {
        Bitmap bmpCustom = null;

        // Load the image if it doesn't exist in the cache
        String imgIdCache = getImgHash(isSelected);
        Bitmap bmpCached = getBmpFromCache(imgIdCache);

        if (bmpCached == null) {
            if (isCluster) {
                bmpCustom = getBmpCluster();
            } else if (isStop()) {
                bmpCustom = getBmpStop(isSelected);
            } else if (isSite()) {
                bmpCustom = getBmpSite(getBaseColor(), isAvail, isSelected);
            } else if (isStartPoint() || isEndPoint()) {
                bmpCustom = getBmpStart();
            }

            // Only cache when there is a key and an image
            if (imgIdCache != null && bmpCustom != null) {
                addBmpToCache(imgIdCache, bmpCustom);
            }
        }

        // On a cache hit bmpCustom stays null, so the cached bitmap is returned.
        return bmpCustom == null ? bmpCached : bmpCustom;
    }

    /**
     * The first bitmap stored under a key is kept, and later ones with the same key are not
     * stored.
     */
    private static void addBmpToCache(String imgIdCache, Bitmap custom) {
        if (getBmpFromCache(imgIdCache) == null) {
            RwApp.current._imgCache.put(imgIdCache, custom);
        }
    }

    /**
     * A null key is logged and counts as a miss.
     */
    private static Bitmap getBmpFromCache(String imgIdCache) {
        Bitmap bmpCached = null;
        if (imgIdCache != null) {
            bmpCached = RwApp.current._imgCache.get(imgIdCache);
        } else {
            RwLog.log("RwPin.getBmpFromCache", "key == null", 0);
        }
        return bmpCached;
    }

    /**
     * The caller supplies the cache key, so callers decide which color and event-type combinations
     * share a bitmap. Text and Phone events share one glyph, and every type other than Nav, Text
     * and Phone gets the check mark.
     */
    public static Bitmap getBmpHist(String imgIdCache, int basicColor, RwHistory.HistTypes eventType) {
        Bitmap bmpCached = RwPin.getBmpFromCache(imgIdCache);
        if (bmpCached == null) {
            Bitmap bmpBase = BitmapFactoryInstrumentation.decodeResource(RwApp.current.getResources(), R.drawable.base_pin);
            Bitmap bmpDisplay = bmpBase.copy(Bitmap.Config.ARGB_8888, true);

            // Apply fill font color to base
            Canvas tmpCanvas = new Canvas(bmpDisplay);
            int stopTypeColor = RwImgUtils.adjustLightness(basicColor, 1.2f);
            // The filter multiplies each channel of the base image by the tint's channel over 255
            // and adds 1, so white parts of the base take on the tint.
            LightingColorFilter filter = new LightingColorFilter(stopTypeColor, 1);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColorFilter(filter);
            tmpCanvas.drawBitmap(bmpBase, 0, 0, paint);

            // Add the event type indicator
            String displayIcon;
            switch (eventType) {
                case Nav:
                    displayIcon = "➤";
                    break;
                case Text:
                case Phone:
                    displayIcon = "℡";
                    break;
                default:
                    displayIcon = "✓";
                    break;
            }
            drawText(bmpDisplay, tmpCanvas, displayIcon, Color.WHITE);

            if (imgIdCache != null && bmpDisplay != null) {
                RwPin.addBmpToCache(imgIdCache, bmpDisplay);
            }
            return bmpDisplay;
        }
        return bmpCached;
    }

    /**
     * Resolves the linked stop or site color once and returns it as a color int. baseColor is kept
     * as its hex string. While the id is 0, each call tries again and, as a fallback, leaves
     * baseColor at a fixed default hex. Pin types other than Stop and Site never resolve, so they
     * return 0.
     */
    public int getBaseColor() {
        if (baseColorId == 0) {
            if (baseColor == null) {
                baseColor = "#E91E63";
            }
            switch (pinType) {
                case Stop:
                    if (stop != null) {
                        baseColorId = stop.getBaseColor();
                    }
                    break;
                case Site:
                    if (site != null) {
                        baseColorId = site.getBaseColor();
                    }
            }
            if (baseColorId != 0) {
                baseColor = RwImgUtils.getColorHex(baseColorId);
            }
        }
        return baseColorId;
    }

    /**
     * Active or completed stops are drawn by hand: a tinted base, an inner disc and ring, the
     * sequence text and an optional schedule ring. Any other stop uses the drawable chosen in
     * createFrom, without text.
     */
    private Bitmap getBmpStop(boolean isSelected) {
        if (isActive || isComplete) {
            float scaleFactor = RwApp.getDensity();

            // Load base pin (do we need to copy?)
            Bitmap bmpBase = BitmapFactoryInstrumentation.decodeResource(RwApp.current.getResources(), R.drawable.base_pin);
            Bitmap bmpDisplay = bmpBase.copy(Bitmap.Config.ARGB_8888, true);

            // Apply fill font color to base
            Canvas tmpCanvas = new Canvas(bmpDisplay);
            int colorAccent = RwApp.current.getResources().getColor(R.color.colorAccent);
            int stopTypeColor;
            RwStop stop = this.stop;
            // Completed stops are gray. A stop with its own color gets that color lightened by
            // 20%, and otherwise the user's stop color preference lightened by 10%. Pins without a
            // stop use the accent color.
            if (stop != null) {
                if (stop._isComplete) {
                    stopTypeColor = RwApp.current.getResources().getColor(R.color.grayC);
                } else if (stop._baseColor != null) {
                    stopTypeColor = RwImgUtils.adjustLightness(stop.getBaseColor(), 1.2f);
                } else {
                    stopTypeColor = RwImgUtils.adjustLightness(Color.parseColor(RwPrefUtils.getColorPrefStop()), 1.1f);
                }
            } else {
                stopTypeColor = colorAccent;
            }
            LightingColorFilter filter1 = new LightingColorFilter(stopTypeColor, 1);
            Paint paint1 = new Paint();
            paint1.setAntiAlias(true);
            paint1.setColorFilter(filter1);
            tmpCanvas.drawBitmap(bmpBase, 0, 0, paint1);

            // Add the inner color (new begin/end colors)
            int accent = RwApp.current.getResources().getColor(R.color.black);
            if (isSelected) {
                accent = RwApp.current.getResources().getColor(R.color.colorAccent);
            } else if (!isComplete) {
                if (isFirst) {
                    accent = RwApp.current.getResources().getColor(R.color.darkGreen);
                } else if (isFinal) {
                    accent = RwApp.current.getResources().getColor(R.color.darkRed);
                }
            }
            Paint pcc = new Paint();
            pcc.setAntiAlias(true);
            pcc.setStyle(Paint.Style.FILL);
            pcc.setColor(accent);
            // The disc center is nudged 0.1 dp right and sits 7.8 dp above half the bitmap width,
            // in the pin head. At density 2 with a 60 px wide base, the center is (30.2, 14.4) and
            // the disc radius is 23 px.
            float tx = tmpCanvas.getWidth() / 2f + 0.1f * scaleFactor;
            float ty = tmpCanvas.getWidth() / 2f - 7.8f * scaleFactor;
            tmpCanvas.drawCircle(tx, ty, 11.5f * scaleFactor, pcc);

            // The outline is the accent darkened by 10%, but a black accent stays black.
            int outerColor = accent != Color.BLACK ? RwImgUtils.adjustLightness(accent, 0.9f) : Color.BLACK;
            pcc.setStyle(Paint.Style.STROKE);
            pcc.setColor(outerColor);
            pcc.setStrokeWidth(1f * scaleFactor);
            tmpCanvas.drawCircle(tx, ty, 12f * scaleFactor, pcc);

            int stopTextColor = Color.WHITE;
            // Violation code 1 draws light blue text, and any other violation draws light red.
            // Completed stops always keep white text.
            if (isVio && !isComplete) {
                stopTextColor = vios == 1 ? RwApp.current.getResources().getColor(R.color.lightBlue) : RwApp.current.getResources().getColor(R.color.lightRed);
            }
            drawText(bmpDisplay, tmpCanvas, getPinText(), stopTextColor);

            // The schedule ring at 13 dp takes its color from priority. A thin black ring at 14.5
            // dp lies outside it, and both sit beyond the 12 dp outline.
            if (isSched && !isComplete) {
                // Add priority level border
                Paint mCirclePaint1 = new Paint();
                mCirclePaint1.setAntiAlias(true);
                mCirclePaint1.setStyle(Paint.Style.STROKE);
                mCirclePaint1.setColor(RwImgUtils.getColor(priority));
                mCirclePaint1.setStrokeWidth(3f * scaleFactor);
                tmpCanvas.drawCircle(tx, ty, 13 * scaleFactor, mCirclePaint1);

                // Add border around drop
                mCirclePaint1.setColor(Color.BLACK);
                mCirclePaint1.setStrokeWidth(0.5f * scaleFactor);
                tmpCanvas.drawCircle(tx, ty, 14.5f * scaleFactor, mCirclePaint1);
            }

            return bmpDisplay;
        } else {
            return BitmapFactoryInstrumentation.decodeResource(RwApp.current.getResources(), baseImgId);
        }
    }

    /**
     * Builds a square of 24 dp. At density 2 this is 48 px, so height = min(48, 24) = 24 and the
     * circle radius is 24 − 8 = 16 px, centered at (24, 24). The 8 is subtracted in pixels, not
     * dp.
     */
    public static Bitmap getBmpSite(int basicColor, boolean isAvailable, boolean isSelected) {
        // Create the background
        float scaleFactor = RwApp.getDensity();
        int imgSize = (int) (24 * scaleFactor);
        Bitmap bmpDisplay = Bitmap.createBitmap(imgSize, imgSize, Bitmap.Config.ARGB_8888);
        bmpDisplay = bmpDisplay.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bmpDisplay);

        // Add colored fill
        Paint pcc = new Paint();
        pcc.setStyle(Paint.Style.FILL);
        pcc.setColor(basicColor);
        pcc.setAntiAlias(true);
        int height = Math.min(canvas.getWidth(), canvas.getHeight() / 2);
        float tx = canvas.getWidth() / 2;
        float ty = canvas.getHeight() / 2;
        float r = height - 8;
        canvas.drawCircle(tx, ty, r, pcc);

        // Add inner border
        pcc.setStyle(Paint.Style.STROKE);
        int strokeColor = RwImgUtils.adjustLightness(basicColor, 1.25f);
        pcc.setColor(strokeColor);
        pcc.setStrokeWidth(1.5f * scaleFactor);
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, r, pcc);

        // Add the icon
        Bitmap iconBmp;
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        int iconColor = RwApp.current.getResources().getColor(R.color.white);
        // The selected star is drawn without a tint. The normal star is tinted white, or black
        // when the site is unavailable.
        if (isSelected) {
            iconBmp = BitmapFactoryInstrumentation.decodeResource(RwApp.current.getResources(), R.drawable.star_selected);
        } else {
            iconBmp = BitmapFactoryInstrumentation.decodeResource(RwApp.current.getResources(), R.drawable.star_site);
            iconColor = !isAvailable ? RwApp.current.getResources().getColor(R.color.black) : iconColor;
            paint.setColorFilter(new LightingColorFilter(iconColor, 1));
        }
        canvas.drawBitmap(iconBmp, (float) ((canvas.getWidth() - iconBmp.getWidth()) * 0.5), (float) ((canvas.getHeight() - iconBmp.getHeight()) * 0.5), paint);
        return bmpDisplay;
    }

    /**
     * Reads the active route, so it needs RwApp.model.activeRoute to be set.
     */
    public static Bitmap getBmpStart() {
        RwRoute route = RwApp.model.activeRoute;
        boolean isDyn = route._isDynPoint;
        boolean isRt = route._isRoundTrip;
        return getBmpStart(isDyn, isRt);
    }

    public static Bitmap getBmpStart(boolean isDynamic, boolean isRoundTrip) {
        // The dynamic start ring takes precedence over the round-trip flag.
        int imgId = isDynamic ? R.drawable.start_ring : isRoundTrip ? R.drawable.icc_pin_flag_rt : R.drawable.icc_pin_flag_green;
        return BitmapFactoryInstrumentation.decodeResource(RwApp.current.getResources(), imgId);
    }

    /**
     * Starts at 14 dp and, while the measured width is not under 22 dp, shrinks the size by 1 dp
     * and switches to bold. At density 3 a label measuring 70 px at 42 px size is retried at 39 px
     * bold. An empty text measures 0 wide and is placed on the first pass.
     */
    static void drawText(Bitmap bmpBase, Canvas tempCanvas, String text, int color) {
        // new antialiased Paint
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        // text size in pixels
        int fontSizeDp = 14;
        int textSize = (int) (fontSizeDp * RwApp.getDensity());
        paint.setTextSize(textSize);

        Rect bounds = new Rect();
        // ensure text will fit on the pin
        int startText = 0;
        int startHeight = 0;
        float maxWidth = 22 * RwApp.getDensity();
        boolean isDone = false;
        while (!isDone) {
            // measure text width
            paint.getTextBounds(text, 0, text.length(), bounds);
            // Make sure the text fits within the pin
            if (bounds.width() < maxWidth) {
                startText = (bmpBase.getWidth() - bounds.width()) / 2;
                // Centers the text horizontally and puts the baseline half the text height below
                // the middle, raised by 8.5 dp into the pin head.
                startHeight = (bmpBase.getHeight() + bounds.height()) / 2 - (int) (8.5 * RwApp.getDensity());
                isDone = true;
            } else {
                // Shrink the text and make it bold until it fits
                fontSizeDp--;
                paint.setTextSize((int) (fontSizeDp * RwApp.getDensity()));
                paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            }
        }
        startText -= (int) (0.8 * RwApp.getDensity());
        // draw text to the Canvas center
        tempCanvas.drawText(text, startText, startHeight, paint);
    }

    /**
     * Returns meters from location to this pin, or 0 when location is null. The last result is
     * reused while RwGeoUtils.mismo reports the query location as matching the previous one. Needs
     * coord set.
     */
    public float getDistMeters(Location location) {
        float dist;

        if (location == null) {
            dist = 0;
        } else if (lastLoc == null || !RwGeoUtils.mismo(lastLoc, location)) {
            dist = location.distanceTo(coord);
            lastLoc = location;
            lastDist = dist;
        } else {
            dist = lastDist;
        }

        return dist;
    }

    /**
     * Builds a cache key from every input that changes the drawn image, so pins with equal keys
     * share one bitmap. All completed stops share two keys and all unavailable stops share one.
     * Types with no branch get null, which disables caching.
     */
    public String getImgHash(boolean isSelected) {
        String imgId = null;
        if (isCluster) {
            boolean isChecked = isFullyCheckedIn();
            String chkdIn = isChecked ? "C:1" : "C:0";
            imgId = getPinText() + chkdIn;

        } else if (isStop()) {
            if (isComplete) {
                imgId = isSelected ? "S:✓✓" : "S:✓X";
            } else if (!isAvail) {
                imgId = "S:NA";
            } else {
                String txt = getPinText();
                boolean isLoc = this.isLoc;
                int rwIdx = (int) (priority * 100);
                Boolean isViosBool = isVio;
                Boolean isSchedBool = isSched;
                Boolean isFirstBool = isFirst;
                Boolean isFinalBool = isFinal;
                String stopCode = baseColor;
                RwStop stop = this.stop;
                if (stop != null) {
                    stopCode = stop.getBaseColorHex();
                }
                // For example, a selected stop with a site link, violation code 1, a schedule, not
                // first, final, priority 0.37, color hex C and text "5" gives "S:✓1110137" + C +
                // "5". The digits run together without separators.
                imgId = "S:"
                        + (isSelected ? "✓" : "X")
                        + (isLoc ? "1" : "0")
                        + (isViosBool ? (vios == 1 ? "1" : vios == 8 ? "8" : "2") : "0")
                        + (isSchedBool ? "1" : "0")
                        + (isFirstBool ? "1" : "0")
                        + (isFinalBool ? "1" : "0")
                        + String.valueOf(rwIdx)
                        + stopCode + txt;
            }

        } else if (isSite()) {
            Boolean isStopBool = isStop;
            Boolean isViosBool = isVio;
            Boolean isAvailBool = isAvail;
            String siteColor = baseColor;
            if (site != null) {
                siteColor = site.getBaseColorHex();
            }
            // Sites always have isStop false, so their keys begin with "B:0".
            imgId = (isStopBool ? "B:1" : "B:0")
                    + (isSelected ? "✓" : "X")
                    + (isLoc ? "1" : "0")
                    + (isViosBool ? "1" : "0")
                    + (isAvailBool ? "1" : "0")
                    + siteColor;

        } else if (isStartPoint()) {
            // Reads this pin's own route field, so start and end pins need route set.
            imgId = route._isDynPoint ? "Start:⛳" : "Start:∞";
            imgId += route._isRoundTrip ? "↦" : "∞";

        } else if (isEndPoint()) {
            imgId = route._isDynPoint ? "Finish:⛳" : "Finish:∞";
            imgId += route._isRoundTrip ? "↦" : "∞";
        }
        return imgId;
    }

    /**
     * The stop's number takes precedence over the site's.
     */
    public String getPhoneNumber() {
        return getPhoneNumber(stop, site);
    }

    /**
     * Builds the key from the stop id, the active route id for start and end points, the joined
     * member keys for clusters, or the site id for sites and every other type. For example,
     * members A at sequence 3 and B at sequence 4 give "A:3:B:4". An empty result is not cached,
     * so the key is retried on the next call.
     */
    public String getPinKey() {
        if (_pinKey == null) {
            String key = "";
            switch (pinType) {
                case Stop:
                    key = stop._stopId.toString();
                    break;
                case StartPoint:
                case EndPoint:
                    RwRoute activeRoute = RwApp.model.activeRoute;
                    if (activeRoute != null && activeRoute._routeId != null) {
                        key = activeRoute._routeId.toString();
                    }
                    break;
                case Cluster:
                    for (RwPin clusteredPin : clusteredPins) {
                        if (key.isEmpty()) {
                            key = clusteredPin.getPinKey() + ":" + clusteredPin.stopSeq;
                        } else {
                            key += ":" + clusteredPin.getPinKey() + ":" + clusteredPin.stopSeq;
                        }
                    }
                    break;
                case Site:
                default:
                    key = site._siteId.toString();
                    break;
            }
            if (key != null && !key.isEmpty()) {
                _pinKey = key;
            }
        }
        return _pinKey;
    }

    /**
     * A cluster shows its smallest member sequence in the range 1 to 200 followed by "+". For
     * example, sequences 7, 3 and 250 give "3+". A fully checked-in cluster, or one with no
     * sequence in range, shows nothing. Completed pins show a check, stops with drops add a marker
     * after the sequence, and sequences outside 1 to 200 show nothing.
     */
    public String getPinText() {
        String text = "";
        if (isCluster) {
            if (!isFullyCheckedIn()) {
                int minSeq = -1;
                int maxSeq = -1;
                for (RwPin clusteredPin : clusteredPins) {
                    if (clusteredPin.stopSeq > 0 && clusteredPin.stopSeq <= 200) {
                        minSeq = minSeq == -1 ? clusteredPin.stopSeq : minSeq;
                        maxSeq = maxSeq == -1 ? clusteredPin.stopSeq : maxSeq;
                        minSeq = clusteredPin.stopSeq < minSeq ? clusteredPin.stopSeq : minSeq;
                        maxSeq = clusteredPin.stopSeq > maxSeq ? clusteredPin.stopSeq : maxSeq;
                    }
                }
                if (minSeq > 0 && minSeq <= 200) {
                    text = String.valueOf(minSeq) + "+";
                }
            }
        } else if (isComplete) {
            text = "✓";
        } else if (isStop && hasDrop) {
            text = String.valueOf(stopSeq) + "‣";
        } else if (stopSeq > 0 && stopSeq <= 200) {
            text = String.valueOf(stopSeq);
        }
        return text;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Every type other than Site sorts with the stops.
     */
    public RwPinTypes getSortCategory() {
        return pinType == RwPinTypes.Site ? RwPinTypes.Site : RwPinTypes.Stop;
    }

    /**
     * Gives a sort key that puts active, available stops first, by sequence, with unsequenced ones
     * at 1000. Other stops follow, keyed by check-in time in epoch seconds or by sequence plus
     * 10000. For example, active sequence 4 gives 4, sequence 0 gives 1000, and inactive sequence
     * 4 with no check-in gives 10004. The value is computed once.
     */
    public int getSeqCached() {
        if (seqCached == -1) {
            seqCached = stopSeq;

            if (isActive && isAvail) {
                if (stopSeq == 0) {
                    seqCached = 1000;
                }
            } else {
                if (lastCheck != null) {
                    seqCached = (int) (lastCheck.getMillis() / 1000);
                } else {
                    seqCached += 10000;
                }
            }
        }
        return seqCached;
    }

    public boolean isStop() {
        return (pinType != null) && (pinType == RwPinTypes.Stop);
    }

    public boolean isSite() {
        return pinType == RwPinTypes.Site;
    }

    public boolean isStartPoint() {
        return pinType == RwPinTypes.StartPoint;
    }

    public boolean isEndPoint() {
        return pinType == RwPinTypes.EndPoint;
    }

    /**
     * Appends one line per drop stop that has a name. Names shorter than 12 characters are kept
     * whole, and longer ones are cut to 12 and given an ellipsis, all in parentheses. For example,
     * "Riverside Warehouse" becomes "(Riverside Wa…)". A name of exactly 12 characters keeps all
     * its letters but still gets the ellipsis.
     */
    public String getDropText() {
        String drops = RwApp.current.getString(R.string.stopDropRemove);

        if (stop != null) {
            List<RwStop> drops1 = stop.getDrops();
            if (drops1 != null && drops1.size() > 0) {
                for (RwStop aStop : drops1) {
                    if (aStop._name != null) {
                        String siteNameDisplay = aStop._name.length() < 12 ? aStop._name : aStop._name.substring(0, 12) + "…";
                        siteNameDisplay = "(" + siteNameDisplay + ")";
                        drops += "\n" + siteNameDisplay;
                    }
                }
            }
        }
        return drops;
    }

    public LatLng getGSpot() {
        return coord != null ? new LatLng(coord.getLatitude(), coord.getLongitude()) : null;
    }

    /**
     * Needs coord set. Stops stack with lower sequences on top: sequence 1 gets 239 and sequence
     * 200 gets 40. Completed or inactive stops get 1, unsequenced ones 3, clusters 3 and start
     * points 2. Sites get 0 and an anchor at 60% of the image height instead of the default bottom
     * edge.
     */
    public MarkerOptions getMarkerOptions(boolean isSelected) {
        MarkerOptions markerOptions = new MarkerOptions()
                .position(new LatLng(coord.getLatitude(), coord.getLongitude()))
                .title(title)
                .icon(BitmapDescriptorFactory.fromBitmap(getBmp(isSelected)));

        int zIdx = 0;
        switch (pinType) {
            case Stop:
                if (isComplete || !isActive) {
                    zIdx = 1;
                } else if (stopSeq > 0 && stopSeq <= 200) {
                    zIdx = 240 - stopSeq;
                } else {
                    zIdx = 3;
                }
                break;
            case Site:
                zIdx = 0;
                markerOptions.anchor(0.5f, 0.6f);
                break;
            case Cluster:
                zIdx = 3;
                break;
            case StartPoint:
                zIdx = 2;
                break;
            default:
                zIdx = 0;
        }
        markerOptions.zIndex(zIdx);
        return markerOptions;
    }

    /**
     * Orders pins by ascending stopSeq.
     */
    public static Comparator<RwPin> compareSequence = new Comparator<RwPin>() {
        @Override
        public int compare(RwPin rwPin1, RwPin rwPin2) {
            return rwPin1.stopSeq - rwPin2.stopSeq;
        }
    };

    /**
     * Requires the context to be an RwHome whenever a site is linked, because of the cast.
     */
    public void zoomToLocation(Context context) {
        if (site != null) {
            ((RwHome) context).showLocation(site);
        }
    }

    public void deleteSite(Activity context, RwOnCompleted onCompleted) {
        RwCommands.deleteSite(context, site, onCompleted);
    }

    public void openSite(Activity context) {
        if (site != null) {
            RwSiteEdit.show(context, site);
        }
    }

    public void openStop(Activity context) {
        if (stop != null) {
            RwStopEdit.show(context, stop);
        }
    }

    public void sendGlympse(Activity context) {
        String t = RwApp.current.getString(R.string.txtEnRoute);
        RwCommands.sendGlympse(context, title, getPhoneNumber(), coord, t);
    }

    /**
     * A linked stop takes precedence. A pin with neither a stop nor a site does nothing.
     */
    public void navigate(Activity context) {
        if (stop == null && site != null) {
            RwNavUtils.navigateTo(context, site, null);

        } else if (stop != null) {
            RwNavUtils.navigateTo(context, stop, null);
        }
    }

    /**
     * Validates the route, then forwards only for Stop pins, so other pin types are a no-op.
     * markBasic and markFinal follow the same pattern.
     */
    public void markFirst(@NonNull RwRoute route) {
        ParamUtil.validateParamNotNull(route);

        if (isStop()) {
            route.markFirst(stop);
        }
    }

    public void markBasic(@NonNull RwRoute route) {
        ParamUtil.validateParamNotNull(route);

        if (isStop()) {
            route.markBasic(stop);
        }
    }

    public void markFinal(@NonNull RwRoute route) {
        ParamUtil.validateParamNotNull(route);

        if (isStop()) {
            route.markFinal(stop);
        }
    }

    public void unMarkFirst(RwRoute route) {
        if (isStop()) {
            route.unMarkFirst(stop);
        }
    }

    public void unMarkFinal(RwRoute route) {
        if (isStop()) {
            route.unMarkFinal(stop);
        }
    }

    /**
     * Only Stop pins act. A null route is logged and nothing changes.
     */
    public void removeDropStop(RwRoute route) {
        if (isStop()) {
            if (route != null) {
                route.removeDropStop(stop);
            } else {
                RwLog.log(TAG, "Bad state: Route is null, remove drop stop", 0);
            }
        }
    }

    /**
     * The local violation flags are cleared only when the command reports success. This also
     * changes the next cache key and drawing.
     */
    public void removeSchedule() {
        if (isStop() && RwCommands.removeSchedule(stop)) {
            isVio = false;
            vios = 0;
        }
    }

    public void checkIn(Activity context) {
        RwCommands.checkInStop(context, stop);
    }

    public void sendText(Activity context) {
        RwCommands.sendText(context, site, getPhoneNumber());
    }

    /**
     * Captures the active route when the call is made and reuses it inside the confirmation
     * callback. Without delete access an information dialog is shown instead, and cancelling the
     * confirmation does nothing.
     */
    public void removeStop(final Activity context) {
        final RwRoute route = RwApp.model.activeRoute;

        if (stop != null) {
            if (RwApp.current.hasDeleteAccess(RwConstants.RwEditTypes.Stop)) {
                // Confirm stop removal if needed
                if (RwPrefUtils.getConfirmStopDelete()) {
                    RwApp.current.confirmDelete(context,
                            RwApp.current.getString(R.string.txtConfirmDelete),
                            RwApp.current.getString(R.string.locDeleteSelectStop),
                            new RwOnCompleted() {
                                @Override
                                public void onPositive() {
                                    unTarget(route);
                                }

                                @Override
                                public void onNegative() {
                                }
                            });
                } else {
                    unTarget(route);
                }
            } else {
                // Let the users know they're not authorized to do this
                AlertDialog.Builder alertDialog = RwApp.getSimpleDialogBuilder(context, RwApp.current.getString(R.string.txtAccessDenied), RwApp.current.getString(R.string.txtContactDispatcher));
                alertDialog.setNeutralButton(R.string.txtGotIt, null);
                alertDialog.create();
                alertDialog.show();
            }
        }
    }

    public void markRestore() {
        if (isStop()) {
            RwCommands.markIncomplete(stop);
        }
    }

    /**
     * A stop pin removes its own stop. A site pin removes the route's stop for that site, if the
     * route has one. The method returns false when there is nothing to remove.
     */
    public boolean unTarget(RwRoute route) {
        boolean isReverted;

        if (stop != null) {
            isReverted = RwCommands.removeStop(route, stop);

        } else {
            RwStop deltaStop;
            if (route != null && site != null &&
                    (deltaStop = route.getStopForSite(site)) != null) {
                isReverted = deltaStop != null && RwCommands.removeStop(route, deltaStop);

            } else {
                isReverted = false;
            }
        }
        return isReverted;
    }

    public void callPhone(Activity context) {
        RwCommands.callPhone(context, site, getPhoneNumber());
    }

    public RwStop target(Context context, RwRoute route) {
        return RwCommands.target(context, route, site);
    }

    /**
     * Only checks for a non-empty phone string on the stop or the site. A whitespace-only number
     * still counts.
     */
    public static boolean isCallable(RwSite site, RwStop stop) {
        boolean isStopCallable = stop != null && !TextUtils.isEmpty(stop._phone);
        boolean isSiteCallable = site != null && !TextUtils.isEmpty(site._phone);
        return isStopCallable || isSiteCallable;
    }

    /**
     * The stop's number wins over the site's, and the chosen number is trimmed. A number made only
     * of spaces becomes an empty string, not null.
     */
    public static String getPhoneNumber(RwStop stop, RwSite site) {
        String phone = null;

        if (stop != null && !TextUtils.isEmpty(stop._phone)) {
            phone = stop._phone.trim();

        } else if (site != null && !TextUtils.isEmpty(site._phone)) {
            phone = site._phone.trim();
        }
        return phone;
    }

    public boolean isCallable() {
        return isCallable(site, stop);
    }

    /**
     * Measures from the active route's start to the stop, or else to the site, truncating to whole
     * meters. Without an active route it returns 0 and tries again on the next call.
     */
    public long distFromStart() {
        if (_distCached == 0) {
            RwRoute route = RwApp.model.activeRoute;
            if (route != null) {
                Location startCoord = route.getCoordinates();
                if (stop != null) {
                    _distCached = (int) stop.getDistMeters(startCoord);
                } else if (site != null) {
                    _distCached = (int) site.getDistMeters(startCoord);
                }
            }
        }
        return _distCached;
    }

    /**
     * A null or empty member list counts as not checked in.
     */
    private boolean isFullyCheckedIn() {
        boolean isChecked = false;
        if (clusteredPins != null && clusteredPins.size() > 0) {
            isChecked = true;
            for (RwPin clusteredPin : clusteredPins) {
                if (!clusteredPin.isComplete) {
                    isChecked = false;
                    break;
                }
            }
        }
        return isChecked;
    }

    /**
     * Starts with the normal-priority label and adds the stop's schedule text on a new line when a
     * stop is linked.
     */
    public String getScheduleText() {
        String schedText = RwApp.current.getString(R.string.markPriorityNormal);
        if (stop != null) {
            schedText += "\n" + stop.getScheduledText();
        }

        return schedText;
    }

    /**
     * US locale keeps the decimal point regardless of the device language. For example, 47.60621,
     * -122.33207 gives "47.6062,-122.3321". The key is computed once and needs coord set.
     */
    public String getCoordKey() {
        if (_coordKey == null) {
            // Round to four decimal places
            Locale lcl = Locale.US;
            _coordKey = String.format(lcl, "%.4f,%.4f", coord.getLatitude(), coord.getLongitude());
        }

        return _coordKey;
    }

    @Override
    public String toString() {
        return "title: " + title
                + "\nbaseImgId: " + baseImgId
                + "\nisVio: " + isVio
                + "\nisSched: " + isSched
                + "\nisAvail: " + isAvail
                + "\nisVio: " + isVio
                + "\nbaseColor: " + baseColor
                + "\ntitle: " + title
                + "\ncoord: " + coord;
    }
}
