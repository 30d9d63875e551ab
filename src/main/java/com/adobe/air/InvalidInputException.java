package com.adobe.air;

/**
 * An input file or descriptor that cannot be packaged.
 */
public class InvalidInputException extends ADTException
{
    /**
     * Every instance carries the same error code, whatever the message.
     */
    public InvalidInputException(String msg)
    {
        super(msg, ADT.ERROR_INVALID_INPUT);
    }
}
