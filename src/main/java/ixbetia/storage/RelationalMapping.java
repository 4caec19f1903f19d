/*
 * Ordered list of column name and type entries, started with create and extended by chained add
 * calls.
 */
package ixbetia.storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RelationalMapping {
	public enum DATA_TYPE{
		TINYINT("TINYINT"),
		SMALLINT("SMALLINT"),
		INT("INT"),
		BIGINT("BIGINT"),
		BOOLEAN("BOOLEAN"),
		FLOAT("FLOAT"),
		DOUBLE("DOUBLE"),
		STRING("STRING");

		private final String value;

		DATA_TYPE(String value) {
			this.value = value;
		}

		/**
		 * Package-private, so only code in this package reads the type's text.
		 */
		String getValue(){
			return this.value;
		}
	};
	
	private List<Map.Entry<String, DATA_TYPE>> columns = new ArrayList<Map.Entry<String, DATA_TYPE>>();
	
	private RelationalMapping(){};
	
	/**
	 * Add a new relational mapping entry
	 */
	public RelationalMapping add(RelationalEntry entry){
		// Keeps insertion order and accepts duplicate column names; returning this allows
		// chaining.
		columns.add(entry);
		
		return this;
		
	}
	
	/**
	 * Creates a Relational mapping
	 */
	public static RelationalMapping create(){
		return new RelationalMapping();
	}
	
	public List<Map.Entry<String, DATA_TYPE>> getColumns(){
		// The live list is returned, so changes made by the caller alter this mapping.
		return this.columns;
	}
	
	
}
