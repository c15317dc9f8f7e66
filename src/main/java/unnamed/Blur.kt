/*
 * Blurs a bitmap with the RenderScript intrinsic blur. The source is brought to ARGB_8888, then
 * wrapped in an allocation next to a new bitmap of the same size. The script runs over both, and
 * the result is copied back into that new bitmap.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur

/**
 * Returns a blurred copy of this bitmap; the receiver is left as it is. The platform blur takes a
 * radius in (0, 25], so the radius is held to that range.
 */
@Suppress("DEPRECATION")
fun Bitmap.blur(context: Context, radius: Float): Bitmap {
    // The script's U8_4 element is four bytes per pixel, so other configs are copied first; an
    // ARGB_8888 bitmap is read directly.
    val input = if (config == Bitmap.Config.ARGB_8888) this else copy(Bitmap.Config.ARGB_8888, false)
    val output = Bitmap.createBitmap(input.width, input.height, Bitmap.Config.ARGB_8888)
    val renderScript = RenderScript.create(context)
    try {
        val inAllocation = Allocation.createFromBitmap(renderScript, input)
        val outAllocation = Allocation.createFromBitmap(renderScript, output)
        val script = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript))
        // For example, a radius of 40 runs as 25 and a radius of 0 as 0.1.
        script.setRadius(radius.coerceIn(0.1f, 25f))
        script.setInput(inAllocation)
        script.forEach(outAllocation)
        outAllocation.copyTo(output)
    } finally {
        // Destroying the context in finally frees it even when an allocation or the script throws.
        renderScript.destroy()
    }
    return output
}
