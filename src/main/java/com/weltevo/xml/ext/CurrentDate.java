package com.weltevo.xml.ext;

import java.sql.Timestamp;
import java.util.Date;

/**
 * This class represents a custom action.
 * It returns current date and time in SQL timestamp format.
 * 
 * @see com.weltevo.xml.sax.XMLHandlerImpl
 */
public class CurrentDate implements CustomAction {
    public String getValue() {
        // The value comes from the clock at the moment of each call, so two uses of this action in
        // one document usually differ.
        return new Timestamp(new Date().getTime()).toString();
    }
}
