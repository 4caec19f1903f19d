/*
 * Re-registers a consumer after reconnect; throwing makes the reconnect loop retry.
 */
package ixbetia.messages;

public interface RabbitResubscribeListener {
	public void resubscribe() throws MessageException;
}
