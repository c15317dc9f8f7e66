/*
 * Holds a token string and a status code, defaulting to null and 0.
 */
package com.talmeza.android.data;

public class RwTokenResult {
	
	public String token = null;
	
	public int status = 0;

}
