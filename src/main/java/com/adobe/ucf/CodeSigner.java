package com.adobe.ucf;

/**
 * The package signature: an XML signature over a manifest of the signed entries' digests.
 */
public class CodeSigner
{
}
