/*
 * Implementers provide a title through getTitle; nothing else is required.
 */
package com.talmeza.android.arch;

public interface RwIActionBar {

    String getTitle();
}
