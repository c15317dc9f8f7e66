package com.talmeza.android.data;

/**
 * Directions for a route. RwRoute keeps one in _dirs and only ever clears it, so no data is held
 * here.
 */
public class RwGeoDirsRoute {
}
