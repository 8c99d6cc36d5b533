/*
 * Gathers reader and card fields in one map across callbacks through putAll and put; copyAll
 * returns a separate HashMap snapshot for the payment step.
 */
package com.galriren.ry.pay.mobilepos.dc;

import java.util.HashMap;
import java.util.Map;

public class SwiperCardDataStore {
	
	private HashMap<String, String> cardData = null;
	public SwiperCardDataStore(){
		this.cardData = new HashMap<String, String>();
	}
	public void putAll(Map<String,String> data ){
		this.cardData.putAll(data);
	}
	
	public void put(String key , String value){
		this.cardData.put(key, value);
	}
	
	public Map<String,String> copyAll(){
		return new HashMap<String,String>(this.cardData);
	}

}
