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
	public void failedEntriesAreRefusedAndTheNextEntryConnects() throws Exception {
		Example.configure();
		Configuration.get().setRmqAmqpUserName("guest;guest;guest");
		Configuration.get().setRmqAmqpPassword("guest;guest;guest");
		Configuration.get().setRmqAmqpVHost("/;/;/");
		Configuration.get().setRmqAmqpHost("localhost;localhost;localhost");
		// entries are taken in turn from the second one on: a port that is not a number, then one
		// where no broker listens
		Configuration.get().setRmqAmqpPort("5672;56x72;1");
		for (int i = 0; i < 2; i++) {
			try {
				RabbitMQBus.getChannel();
				fail("entry " + (i + 1) + " must be refused");
			} catch (MessageException e) {
			}
		}
		assertTrue(RabbitMQBus.getChannel().isOpen());
	}
}
