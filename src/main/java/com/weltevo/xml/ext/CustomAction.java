package com.weltevo.xml.ext;

/**
 * This interface defines methods that all custom actions should implement.
 * XMLHandlerImpl supports custom actions defined in XML file during processing.
 * To get action value XMLHandlerImpl calls getValue() method.
 * 
 * @see com.weltevo.xml.sax.XMLHandlerImpl
 */

public interface CustomAction
{
  /**
   * Custom actions implement this method. XMLHandlerImpl calls this method
   * to get a value of custom action during XML file processing. 
   */  
  public String getValue();
}
