package ixbetia.messages;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import ixbetia.Configuration;
import ixbetia.example.Example;

/**
 * Runs in a JVM of its own (see the Surefire settings), so no connection is open yet.
 */
public class RabbitMQBusTest {

	@Test
	public void badPortIsRefusedAndTheNextEntryConnects() throws Exception {
		Example.configure();
		Configuration.get().setRmqAmqpUserName("guest;guest");
		Configuration.get().setRmqAmqpPassword("guest;guest");
		Configuration.get().setRmqAmqpVHost("/;/");
		Configuration.get().setRmqAmqpHost("localhost;localhost");
		// entries are taken in turn from the second one on
		Configuration.get().setRmqAmqpPort("5672;56x72");
		try {
			RabbitMQBus.getChannel();
			fail("a port that is not a number must be refused");
		} catch (MessageException e) {
		}
		assertTrue(RabbitMQBus.getChannel().isOpen());
	}
}
