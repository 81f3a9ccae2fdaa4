package com.weltevo.xml.ext;

/**
 * This class represents a custom action.
 * It returns sequence values from 1 to n, where n - number of calls.
 * Each instance of this class has it's own sequence.
 * 
 * @see com.weltevo.xml.sax.XMLHandlerImpl
 */

public class SequenceGenerator implements CustomAction
{
  /**
   * Per instance, not static: the handler keeps one instance per action name, so each name counts
   * on its own.
   */
  private int sequence = 0;

  public String getValue()
  {
    // Pre-increment makes the first call return "1"; a count past Integer.MAX_VALUE wraps to
    // negative.
    return String.valueOf(++sequence);
  } 
}
