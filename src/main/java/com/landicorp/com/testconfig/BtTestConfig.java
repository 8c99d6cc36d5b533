/*
 * Holds six test settings as public Object fields, defaulting to boxed integers and one boxed
 * boolean.
 */
package com.landicorp.com.testconfig;

public class BtTestConfig {
	public Object openTime = 50; 
	public Object exchangeDataTime = 50; 
	public Object exchangeDataLength = 124; 
    public Object scanTime = 2; 		
    public Object exchangeDataTimeout = 5000; 		
    public Object isDisBond = false; 			
}
