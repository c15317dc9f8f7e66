/*
 * Declares an empty abstract base type with no members.
 */
package com.talmeza.android.ui;

public abstract class UiBase {

}
