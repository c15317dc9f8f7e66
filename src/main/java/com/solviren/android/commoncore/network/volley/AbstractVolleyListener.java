/*
 * An abstract class whose body declares nothing: no state, no behavior.
 */
package com.solviren.android.commoncore.network.volley;

public abstract class AbstractVolleyListener {
}
