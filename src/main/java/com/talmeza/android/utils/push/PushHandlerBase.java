/*
 * Declares an empty abstract base type with no fields or methods.
 */
package com.talmeza.android.utils.push;

abstract public class PushHandlerBase {}
