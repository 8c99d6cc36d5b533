package com.landicorp.com.testconfig;

import java.io.Serializable;

public class PersonRecord implements Serializable {
	/**
	 * Keep this value fixed: streams written with a different serialVersionUID fail to deserialize
	 * into this class.
	 */
	private static final long serialVersionUID = -7060210544600464481L;
	private String name;
	private int age;
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * @return the age
	 */
	public int getAge() {
		return age;
	}
	/**
	 * @param age the age to set
	 */
	public void setAge(int age) {
		this.age = age;
	}
	
}
