package com.adobe.air.validator;

import com.adobe.air.InvalidInputException;
import com.adobe.air.Message;

/** Placeholder until the descriptors issue lands. */
public class DescriptorValidationException extends InvalidInputException
{
    public DescriptorValidationException(Message message)
    {
        super(message.toString());
    }
}
