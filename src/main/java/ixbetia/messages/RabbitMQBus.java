/*
 * Holds one shared RabbitMQ connection and channel per process, built lazily by getChannel from
 * semicolon-separated configuration lists. registerConsumer also leaves a resubscribe listener for
 * each consumer. When the connection shuts down, the shutdown listener closes everything, clears
 * the factory and loops until a new connection exists and every listener has consumed again.
 * Publishing goes through send, one thread at a time.
 */
package ixbetia.messages;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.MessageProperties;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import ixbetia.Configuration;

/**
 * Basic of message passing system
 *
 */
public abstract class RabbitMQBus {
	/**
	 * Held around basicPublish so only one thread publishes on the shared channel at a time.
	 */
	private static final Object publishLock = new Object();
	
	static private ConnectionFactory factory;
	static private Connection conn;
	static private Channel ch;	
	/**
	 * Its monitor also serializes connection setup in getChannel.
	 */
	private static final Set<RabbitResubscribeListener> listeners = new HashSet<RabbitResubscribeListener>();
	
	/**
	 * Index into every semicolon-separated configuration list, advanced before each new connection
	 * so reconnects rotate through the entries.
	 */
	private static int confOffset = 0;

	public static void addResubscribeListener(RabbitResubscribeListener listener) {
		synchronized(listeners) {
			listeners.add(listener);
		}
	}
	
	public static Channel getChannel() throws MessageException {

		synchronized(listeners) {
			if(factory == null) {
				// Wraps to 0 at the end of the user-name list: with three entries the offsets go
				// 1, 2, 0, 1, so the first connection uses the second entry. The other lists are
				// read at the same offset and need at least as many entries.
				confOffset = (confOffset+1)>= Configuration.get().getRmqAmqpUserName().split(";").length?0:confOffset+1;
				factory = new ConnectionFactory();
				factory.setUsername(Configuration.get().getRmqAmqpUserName().split(";")[confOffset]);
				factory.setPassword(Configuration.get().getRmqAmqpPassword().split(";")[confOffset]);
				factory.setVirtualHost(Configuration.get().getRmqAmqpVHost().split(";")[confOffset]);
				factory.setHost(Configuration.get().getRmqAmqpHost().split(";")[confOffset]);
				
				int port = ConnectionFactory.DEFAULT_AMQP_PORT;
				
				try {
					port = Integer.parseInt(Configuration.get().getRmqAmqpPort().split(";")[confOffset]);
				} catch(NumberFormatException e) {
					// Cleared so the next call starts over rather than reusing a half-configured
					// factory.
					factory = null;
					throw new MessageException("Could not parse port to integer", e);
				}
				factory.setPort(port);
				
				try {
					conn = factory.newConnection();
					ch = conn.createChannel();
					// At most four unacknowledged deliveries are pushed to consumers on this
					// channel at once.
					ch.basicQos(4);
					
					conn.addShutdownListener(new ShutdownListener() {
						
						@Override
						public void shutdownCompleted(ShutdownSignalException cause) {
							try {
								ch.close();
							} catch(Exception e) {
								
							}
							
							try {
								conn.close();
							} catch(Exception e) {								
							}
							
							// With the factory cleared, the getChannel call below builds a new
							// connection instead of returning the closed channel.
							factory = null;
							
							// Exits only once getChannel has rebuilt the factory with an open
							// connection and every listener has resubscribed. A failed attempt
							// retries after one second.
							while(factory == null) {
								try {
									getChannel();
								} catch(Exception e) {
								}
								for(RabbitResubscribeListener listener : listeners) {
									try {
										listener.resubscribe();
										// A listener can succeed just before the new connection
										// drops; this check then restarts the whole round.
										if(!conn.isOpen()) {
											factory = null;
											break;
										}
									} catch(Exception e) {
										factory = null;
										break;
									}
								}
								if(factory == null) {
									try {
										Thread.sleep(1000);
									} catch(Exception e) {									
									}
								}
							}								
						}
					});
					
				} catch(IOException e) {
					// Kept so the error can still name host, port, vhost and user after the
					// factory is cleared.
					ConnectionFactory failed = factory;
					// Cleared so that the next getChannel tries a fresh connection.
					factory = null;
					throw new MessageException("Error creating connection to RabbitMQ. Host: " + failed.getHost() + " Port: " + failed.getPort() + " VHost: " + failed.getVirtualHost() + " Username: "+failed.getUsername(), e);
				}
			}
		}
		
		return ch;
		
	}
	
	public static void registerConsumer(String inputChannelName, String consumerName, DefaultConsumer msgReceiver) throws MessageException {
		// Deliveries must be acknowledged by the consumer itself.
		boolean autoAck = false;
		try {
			// Declared durable, non-exclusive and not auto-deleted before consuming.
			getChannel().queueDeclare(inputChannelName, true, false, false, null);
			getChannel().basicConsume(inputChannelName, autoAck, consumerName, msgReceiver);
		} catch(IOException e) {
			throw new MessageException("Error creating or consuming channel", e);
		}
		// The durable queue outlives a lost connection, so consuming again restores the consumer.
		addResubscribeListener(new RabbitResubscribeListener() {
			@Override
			public void resubscribe() throws MessageException {
				try {
					getChannel().basicConsume(inputChannelName, autoAck, consumerName, msgReceiver);
				} catch(IOException e) {
					throw new MessageException("Error consuming channel", e);
				}
			}
		});
	}
	
	public static void registerCallback() {
		
	}
	
	public static void send(String channel, Message message) throws MessageException {
		send(channel, "", message);
	}

	public static void send(String channel, String exchange, Message message) throws MessageException {
		try {
			synchronized(publishLock) {
				// The two-argument send passes an empty exchange, the default one, which routes by
				// queue name, so channel names the target queue. Messages are sent persistent.
				getChannel().basicPublish(exchange, channel, MessageProperties.PERSISTENT_TEXT_PLAIN , message.toJsonBytes());
			}
		} catch (IOException e) {
			throw new MessageException("Error sending message on" + channel + ", msg:" + message, e);
		}
	}
}
