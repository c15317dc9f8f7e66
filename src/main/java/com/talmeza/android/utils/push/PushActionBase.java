/*
 * Declares an empty abstract base type with no fields or methods.
 */
package com.talmeza.android.utils.push;

public abstract class PushActionBase {}
