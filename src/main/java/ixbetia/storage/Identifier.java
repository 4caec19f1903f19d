package ixbetia.storage;

import ixbetia.Configuration;
import ixbetia.storage.identifier.HdfsIdentifier;
import ixbetia.storage.identifier.HiveIdentifier;
import ixbetia.storage.identifier.RawIdentifier;

/**
 *  A common ID interface
 */
abstract public class Identifier{
	/**
	 * Empty until setID: isRelational is false and getID throws.
	 */
	private String uri = "";
	
	public boolean isRelational(){
		return (this.uri.indexOf("hive") == 0);
	}
	
	@Override
	public String toString(){	return this.uri; };
	
	/**
	 * Sets this new resource identifier
	 */
	public Identifier setID(String uri){
		this.uri = uri;
		return this;
	};
	
	/**
	 * Creates the identifier matching the scheme of the given uri
	 */
	public static Identifier fromString(String uri){
		// Matched by prefix only. A null uri throws NullPointerException.
		if(uri.indexOf("hive") == 0){
			return new HiveIdentifier().setID(uri);
		}else if(uri.indexOf("rawf") == 0){
			return new RawIdentifier().setID(uri);
		}else if(uri.indexOf("hdfs") == 0){
			return new HdfsIdentifier().setID(uri);
		}else{
			throw new IllegalArgumentException("Unknown format: " + uri.substring(0, Math.min(4, uri.length())));
		}
	};
	
	/**
	 * Return the ID of the stored resource
	 */
	public String getID(){
		// Needs a trailing '/'. For ".../<36-char id>/" it returns the id. A uri under 37
		// characters throws.
		return this.uri.substring(this.uri.length()-37, this.uri.length()-1); //Last 36 chars before the trailing '/'
	};
	
	/**
	 * Return the HDFS folder of this resource (only for HDFS or RAW)
	 */
	public String getHDFSFolder(){
		return this.uri.substring(5+1);
	};
	
	public String constructURI(String schemePrefix, String partitionPrefix, String ID){
		StringBuilder sb = new StringBuilder();
		
		sb.append(schemePrefix).append(":/");
		String baseFolder = Configuration.get().getHdfsBaseFolder();
		
		// The base folder must not be empty.
		if(baseFolder.charAt(0)!='/'){
			sb.append('/');
		}
		sb.append(baseFolder);
		
		//Add the user name
		String username = Configuration.get().getHdfsUser();
		sb.append('/').append(username);
		
		//Add the partition
		if(partitionPrefix != null && !partitionPrefix.isEmpty()){
			if(sb.charAt(sb.length()-1)!='/' && partitionPrefix.charAt(0)!='/'){
				sb.append('/');
			}
			//In an extreme case remove a '/'
			if(sb.charAt(sb.length()-1)=='/' && partitionPrefix.charAt(0)=='/'){
				sb.setLength(sb.length()-1);
			}
			sb.append(partitionPrefix);
			
			//Append last '/' only
			if(partitionPrefix.charAt(partitionPrefix.length()-1)!='/' && ID.charAt(0)!='/'){
				sb.append('/');
			}
			//In an extreme case remove a '/'
			if(partitionPrefix.charAt(partitionPrefix.length()-1)=='/' && ID.charAt(0)=='/'){
				sb.setLength(sb.length()-1);
			}
		}else{
			sb.append('/');
		}
		// ID must not be empty.
		sb.append(ID);
		
		//Append end '/'
		if(ID.charAt(ID.length()-1)!='/'){
			sb.append('/');
		}
		
		return sb.toString();
	}
}
