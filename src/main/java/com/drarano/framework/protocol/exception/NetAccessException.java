/*
 * Checked exception with an optional message; any method that throws it must declare it, and
 * callers must catch it or pass it on.
 */
package com.drarano.framework.protocol.exception;

public class NetAccessException extends Exception
{
    public static final long serialVersionUID = 1237092942660956918L;

    public NetAccessException()
    {
        super();
    }
    
    public NetAccessException(String message)
    {
        super(message);
    }

}
