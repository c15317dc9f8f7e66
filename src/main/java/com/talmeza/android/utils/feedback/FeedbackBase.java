/*
 * Declares an empty abstract type with no fields or methods.
 */
package com.talmeza.android.utils.feedback;

public abstract class FeedbackBase {
}
