package com.adobe.air.validator;

import com.adobe.air.InvalidInputException;
import com.adobe.air.Message;

/**
 * A descriptor that fails validation; the message names the code and, where known, the file and line.
 */
public class DescriptorValidationException extends InvalidInputException
{
    /**
     * Only the message text is kept, not the Message object.
     */
    public DescriptorValidationException(Message message)
    {
        super(message.toString());
    }
}
