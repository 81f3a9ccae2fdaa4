package com.weltevo.xml.ext;

/**
 * This class represents a custom action.
 * It returns random number from 0 to 99999.
 * 
 * @see com.weltevo.xml.sax.XMLHandlerImpl
 */

public class RandomGenerator implements CustomAction
{
  public String getValue()
  {
    // Math.random() is below 1.0, so the cast truncates to 0..99999 and 100000 itself is never
    // returned.
    return String.valueOf((int)(100000*Math.random()));
  }
}
