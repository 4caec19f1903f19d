/*
 * Builds identifiers under the hive protocol and hive/warehouse/ prefix, naming each one as a
 * table from a random UUID.
 */
package ixbetia.storage.identifier;

import java.util.UUID;

import ixbetia.storage.Identifier;

public class HiveIdentifier extends Identifier {
	private static String protocol = "hive";
	private static String prefix = "hive/warehouse/";
	
	public HiveIdentifier() {
		String u = UUID.randomUUID().toString();
		// Removing the four hyphens leaves "tabl" followed by 32 hex digits.
		String tableName =  "tabl".concat( u.replace( "-", "" ) );
		this.setID( constructURI( protocol, prefix, tableName ) );
	}
	
	public String getFullHiveTable() { return this.getID(); }
	
	public static HiveIdentifier fromString( String id) {
		HiveIdentifier hid = new HiveIdentifier();
		hid.setID( id );
		return hid;
	}
}
