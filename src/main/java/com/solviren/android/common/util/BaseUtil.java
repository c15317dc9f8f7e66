package com.solviren.android.common.util;

/**
 * This class is not supposed to be used. There is no behavior at this level.
 * 
 */
public abstract class BaseUtil {
}
