package com.adobe.air;

/**
 * Packages AIR and AIRI files: the flow is ApplicationPackager's (AIR from -package and from -sign
 * of an AIRI, AIRI from -prepare).
 */
public class AIRPackager extends ApplicationPackager
{
}
