/*
 * Builds identifiers under the hdfs protocol with an empty prefix, each named by a random UUID.
 */
package ixbetia.storage.identifier;

import java.util.UUID;

import ixbetia.storage.Identifier;

public class HdfsIdentifier extends Identifier {
	private static String protocol = "hdfs";
	private static String prefix = "";
	
	public HdfsIdentifier() {
		this.setID( constructURI(protocol, prefix, UUID.randomUUID().toString()) );		
	}
	
	/**
	 * The random ID made by the constructor is overwritten by id.
	 */
	public static HdfsIdentifier fromString( String id ) {
		HdfsIdentifier hdfsid = new HdfsIdentifier();
		hdfsid.setID( id );
		return hdfsid;
	}
}
