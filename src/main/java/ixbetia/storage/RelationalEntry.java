/*
 * Mutable entry pairing a column name with its data type, built through init and collected by
 * RelationalMapping.
 */
package ixbetia.storage;

import java.util.Map;

import ixbetia.storage.RelationalMapping.DATA_TYPE;

/**
 * Defines a relational entry to the storage resources that
 * point to a hive table
 */
public class RelationalEntry implements Map.Entry<String, DATA_TYPE> {
	private String key;
	private DATA_TYPE datatype;
	private RelationalEntry(String key, DATA_TYPE type){
		this.key = key;
		this.datatype = type;
	}
	
	public static RelationalEntry init(String key, DATA_TYPE type){
		return new RelationalEntry(key, type);
	}

	@Override
	public String getKey() {
		return this.key;
	}

	@Override
	public DATA_TYPE getValue() {
		return this.datatype;
	}

	@Override
	public DATA_TYPE setValue(DATA_TYPE value) {
		// Returns the previous type, as Map.Entry.setValue requires.
		DATA_TYPE old = this.datatype;
		this.datatype = value;
		return old;
	}
}
