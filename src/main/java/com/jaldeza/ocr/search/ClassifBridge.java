/*
 * Turns a Long field value into index text for Hibernate Search by passing it to
 * BaseSystemData.decodeItem, using the classification given by the bridge's "codeClassif"
 * parameter. A null value and a DbErrorException both give the literal "null".
 */
package com.jaldeza.ocr.search;

import com.jaldeza.system.BaseSystemData;
import com.jaldeza.system.exceptions.DbErrorException;

import java.util.Date;
import java.util.Map;

import org.hibernate.search.bridge.ParameterizedBridge;
import org.hibernate.search.bridge.StringBridge;

public class ClassifBridge implements StringBridge, ParameterizedBridge {

	private static BaseSystemData systemData = new BaseSystemData() {
		// anonymous implementation to provide access to 
		// BaseSystemData methods
	};
	 
	// parameter codeClassif defaults to zero
	private Long codeClassif = 0L; 

	@Override
    public String objectToString(Object object) {
        if(object==null) {return "null";}
        try {
        	// The value must be a Long, or the cast throws ClassCastException.
        	return systemData.decodeItem(codeClassif, (Long) object, 1L, new Date(), -1L);
        } catch (DbErrorException e) {
            e.printStackTrace();
            return "null";
        }
    }

	@Override
    public void setParameterValues(Map<String, String> parameters) {
        if(parameters!=null)
        	codeClassif = Long.valueOf(parameters.get("codeClassif"));
    }

}
