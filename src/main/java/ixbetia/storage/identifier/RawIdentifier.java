/*
 * Builds identifiers under the rawf protocol and rawfs prefix, with a table-style name taken from
 * a random UUID.
 */
package ixbetia.storage.identifier;

import java.util.UUID;

import ixbetia.storage.Identifier;

public class RawIdentifier extends Identifier {
	private static String protocol = "rawf";
	private static String prefix = "rawfs";
	
	public RawIdentifier() {
		String u = UUID.randomUUID().toString();
		String tableName =  "tabl".concat( u.replace( "-", "" ) );
		this.setID( constructURI( protocol, prefix, tableName ) );
	}
	
	/**
	 * A random ID is generated first, then replaced by the given id.
	 */
	public static RawIdentifier fromString( String id) {
		RawIdentifier identifier = new RawIdentifier();
		identifier.setID( id );
		return identifier;
	}
}
