/*
 * Color and bitmap helpers: they scale or remap ARGB channels, map a 0–1 fraction to a hue, format
 * colors as #RRGGBB strings, convert RGB to HSV, parse user-typed hex colors with a fallback, and
 * tint a bitmap. Every method is static and keeps no state, so they can be called in any order.
 * Most of them unpack an int with Color.alpha/red/green/blue and rebuild it with Color.argb.
 */
package com.talmeza.android.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.talmeza.android.data.RwLog;

import java.util.ArrayList;
import java.util.List;

// Image Utils
public class RwImgUtils {
    private static final String TAG = "RwImgUtils";

    /**
     * Multiplies each RGB channel by lightness, then truncates and clamps it to 0–255, keeping
     * alpha; e.g. red 200 becomes 255 at 1.5 (300 clamped) and 100 at 0.5.
     */
    public static int adjustLightness(int colorCurrent, float lightness) {
        int a = Color.alpha(colorCurrent);
        int r = Color.red(colorCurrent);
        int g = Color.green(colorCurrent);
        int b = Color.blue(colorCurrent);

        return Color.argb(a,
                Math.min(255, Math.max((int)(r * lightness), 0)),
                Math.min(255, Math.max((int)(g * lightness), 0)),
                Math.min(255, Math.max((int)(b * lightness), 0)));
    }

    /**
     * Maps percent onto hue 220·(1−percent), clamped to 0–220 degrees, at fixed saturation 0.70
     * and value 0.85; percent 0 gives hue 220, 0.5 gives 110, and 1 gives 0.
     */
    public static int getColor(double percent) {
        double hueMax=220;
        double hueInverted = Double.parseDouble(String.valueOf(hueMax - (hueMax * percent)));
        float hue = Math.max(Math.min(Float.parseFloat(String.valueOf(hueInverted)), 220), 0);
        float sat = Float.parseFloat("0.70");
        float val = Float.parseFloat("0.85");

        return Color.HSVToColor(new float[]{hue, sat, val});
    }

    /**
     * Scales each RGB channel by 255/256 and truncates, keeping alpha; e.g. 200 becomes 199
     * (199.2), 255 becomes 254, and 0 stays 0.
     */
    public static int getColorAlt(int color){
        int a = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        return Color.argb(a,
                Math.min(255, Math.max((int)(r/256.0 * 255), 0)),
                Math.min(255, Math.max((int)(g/256.0 * 255), 0)),
                Math.min(255, Math.max((int)(b/256.0 * 255), 0)));
    }

    /**
     * Uses the same 255/256 scaling as getColorAlt but returns uppercase #RRGGBB with alpha
     * dropped; e.g. red 255 formats as FE.
     */
    public static String getColorAltHex(int color){
        String red = String.format("%02X", ((int)((Color.red(color)/256.0 * 255))));
        String green = String.format("%02X", ((int)(Color.green(color)/256.0 * 255)));
        String blue = String.format("%02X", ((int)(Color.blue(color)/256.0 * 255)));
        return "#" + red + green + blue;
    }

    /**
     * Formats the unscaled channels as two uppercase hex digits each and drops alpha; e.g.
     * 0xFF10A0FF gives #10A0FF.
     */
    public static String getColorHex(int color){
        String red = String.format("%02X", (Color.red(color)));
        String green = String.format("%02X", (Color.green(color)));
        String blue = String.format("%02X", (Color.blue(color)));
        return "#" + red + green + blue;
    }



    /** ColorPicker palette **/
    public static List<String> getColorPickerItems(){
        // Builds a new list on each call, so callers may change it; the 21 entries keep this fixed
        // order.
        List<String> items = new ArrayList<>();
        items.add("#ED2B2E");
        items.add("#E91E63");
        items.add("#DE0051");
        items.add("#8801A0");
        items.add("#5321A6");
        items.add("#303AA5");
        items.add("#1E81EE");
        items.add("#1497F0");
        items.add("#19ADC9");
        items.add("#118675");
        items.add("#40A23F");
        items.add("#7AB93B");
        items.add("#C1D62D");
        items.add("#FDE82F");
        items.add("#FCB40E");
        items.add("#FC8607");
        items.add("#FB3F1B");
        items.add("#654338");
        items.add("#8C8C8C");
        items.add("#4E6A79");
        items.add("#191919");
        return items;
    }

    /** get hsv from rgb **/
    public static float[] getHSV(int rgb){
        // Alpha is ignored; Color.RGBToHSV fills hue in degrees 0–360 and saturation and value in
        // 0–1.
        float hsv[] = new float[3];
        int r = Color.red(rgb);
        int g = Color.green(rgb);
        int b = Color.blue(rgb);
        Color.RGBToHSV(r, g, b, hsv);
        return hsv;
    }

    /** Validate User Color **/
    public static int parseBaseColor(String hexString, String baseDefaultHex){
        // Null, empty or unparsable input falls back to baseDefaultHex; the fallback in the catch
        // is not guarded, so baseDefaultHex must itself parse or the exception propagates.
        int res;
        try{
            // if null or empty, use the default color
            if((hexString == null) || (hexString.isEmpty())){
                res = Color.parseColor(baseDefaultHex);
            }
            else {
                // If they forgot the pound sign, add it
                if (!hexString.contains("#")){
                    hexString = "#" + hexString;
                }

                // if they left it short, expand it
                if (hexString.length() == 4){
                    // Three-digit shorthand doubles each digit, e.g. #1AF becomes #11AAFF; input
                    // given as 1AF first gains the pound sign and then expands.
                    char c0 = hexString.charAt(1);
                    char c1 = hexString.charAt(2);
                    char c2 = hexString.charAt(3);
                    hexString = "#" + c0 + c0 + c1 + c1 + c2 + c2;
                }

                res = Color.parseColor(hexString);
            }
        }
        catch(Exception ex){
            if (hexString == null) hexString = "null";
            RwLog.log("RwImageUtils.parseBaseColor", "unhandled hexString: " + hexString, ex, 0);
            res = Color.parseColor(baseDefaultHex);
        }
        return res;
    }


    public static Bitmap tintImage(Bitmap roundBm, int color) {
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        // Draws into a new ARGB_8888 bitmap of the same size, so roundBm is only read; MULTIPLY
        // scales each pixel by color, so white areas take the tint and black stays black.
        Bitmap bitmapResult = Bitmap.createBitmap(roundBm.getWidth(), roundBm.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasResult = new Canvas(bitmapResult);
        canvasResult.drawBitmap(roundBm, 0, 0, paint);
        return bitmapResult;
    }


}
