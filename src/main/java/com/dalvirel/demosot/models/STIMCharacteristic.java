package com.dalvirel.demosot.models;

/**
 * Class that holds Remote Stim properties, used while parsing
 * to determine type of characteristic
 */

public class STIMCharacteristic<T> {
	//Type of characteristic
	private TypeCharacteristic typeCharacteristic;

	//Value according to property
	private T value;

	public STIMCharacteristic(TypeCharacteristic typeCharacteristic, T value) {
		this.typeCharacteristic = typeCharacteristic;
		this.value = value;
	}

	/**
	 * Leaves both type and value null until the setters run, so readers must cope with null before
	 * then.
	 */
	public STIMCharacteristic(){}

	public TypeCharacteristic getTypeCharacteristic() {
		return typeCharacteristic;
	}

	public void setTypeCharacteristic(TypeCharacteristic typeCharacteristic) {
		this.typeCharacteristic = typeCharacteristic;
	}

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}
}
