/*
 * Contract for types that convert to and from JSON text or bytes.
 */
package ixbetia.utils.json;

public interface JSonSerializable<T> {
	String toJson();
	byte[] toJsonBytes();
	T fromJsonBytes( byte[] bytes );
	T fromJson( String json );
}
