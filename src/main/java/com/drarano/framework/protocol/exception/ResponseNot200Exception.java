/*
 * Checked exception with an optional message; any method that throws it must declare it, and
 * callers must catch it or pass it on.
 */
package com.drarano.framework.protocol.exception;

public class ResponseNot200Exception extends Exception
{
    public static final long serialVersionUID = 2994593072399200659L;
    
    public ResponseNot200Exception()
    {
        super();
    }
    
    public ResponseNot200Exception(String message)
    {
        super(message);
    }
}
