/*
 * An exception that carries an IabResult; its message is the result's message, and the int/String
 * constructors first build the IabResult from a response code and message.
 */
package com.talmeza.android.billing;

public class IabException extends Exception
{
	private static final long serialVersionUID 	= 1L;
	IabResult mResult;

    public IabException(IabResult r) 
    {
        this(r, null);
    }

    public IabException(int response, String message) 
    {
        this(new IabResult(response, message));
    }

    public IabException(IabResult r, Exception cause) 
    {
        super(r.getMessage(), cause);
        mResult = r;
    }

    public IabException(int response, String message, Exception cause) 
    {
        this(new IabResult(response, message), cause);
    }

    /**
     * Returns the IabResult given at construction, so callers can read its response code.
     */
    public IabResult getResult() { return mResult; }
}
