/*
 * Holds a network reply's JSON text and HTTP status, which defaults to 500.
 */
package com.talmeza.android.data;

public class RwNetResponse {

	public String jsonText = null;

	public int status = 500;
}
