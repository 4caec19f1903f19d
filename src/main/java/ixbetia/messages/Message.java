/*
 * Base message that serializes itself to and from JSON with Gson. It carries a class tag and its
 * creation time in milliseconds, and both fields are written out, so a round trip keeps them.
 */
package ixbetia.messages;

import com.google.gson.Gson;

import ixbetia.utils.json.JSonSerializable;

public class Message implements JSonSerializable<Message> {
	
	private String MessageType = "Message";
	private long created = System.currentTimeMillis();
	
	public Message() {
	}
	
	public long getCreated(){
		return this.created;
	}
	
	public Message(String messageClass) {
		setMessageClass(messageClass);
	}
	
	/**
	 * Returns the message as json encoded bytes
	 */
	@Override
	public byte[] toJsonBytes() {
		return new Gson().toJson(this).getBytes();
	}
	
	@Override
	public Message fromJsonBytes(byte[] bytes) {
		// Parses into the runtime class of this instance, so a subclass gets its own fields back,
		// and the receiver itself stays unchanged.
		return new Gson().fromJson(new String(bytes), this.getClass());
	}
	
	public String getMessageClass() {
		return MessageType;
	}

	public void setMessageClass(String messageClass) {
		this.MessageType = messageClass;
	}
	
	/**
	 * Returns the message as string in json format
	 */
	@Override
	public String toJson() {
		return new Gson().toJson(this);
	}

	@Override
	public Message fromJson(String json) {
		return new Gson().fromJson(json, this.getClass());
	}
	
}
