/*
 * Checks HadoopAPI.jarRunner through the JARFILE worker. It looks at the payload keys a jar task
 * is sent with, and at how a success or failure reply reaches the listener.
 */
package ixbetia.hadoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import ixbetia.TestWorkers;
import ixbetia.WorkerMessage;
import ixbetia.storage.Identifier;

public class HadoopAPITest {

	@Before
	public void setUp() throws Exception {
		TestWorkers.start();
	}

	@Test
	public void jarRunnerSendsTheJobAndReportsCompletion() throws Exception {
		TestWorkers.Outcome<Identifier> outcome = new TestWorkers.Outcome<>();
		// The argument list turns into numbered keys, a1arguments0 and a1arguments1. The null
		// temporary folder arrives as the text "null".
		HadoopAPI.jarRunner("/jobs/count.jar", Arrays.asList("in", "out"), "/output", null, outcome);
		assertTrue(outcome.await().completed);

		// The task is looked up after completion and selected by its jar path.
		WorkerMessage task = TestWorkers.task("JARFILE", t -> "/jobs/count.jar".equals(t.getPayload().get("jarfile")));
		assertEquals("/output", task.getPayload().get("a1jobconf.hdfsoutput"));
		assertEquals("null", task.getPayload().get("a1jobconf.hdfstemp"));
		assertEquals("in", task.getPayload().get("a1arguments0"));
		assertEquals("out", task.getPayload().get("a1arguments1"));
	}

	@Test
	public void jarRunnerReportsAFailedReplyAsJson() throws Exception {
		TestWorkers.answer = t -> t.setStatus(500);
		TestWorkers.Outcome<Identifier> outcome = new TestWorkers.Outcome<>();
		HadoopAPI.jarRunner("/jobs/missing.jar", null, null, null, outcome);
		// When the status is 500, jobFailed receives the whole reply as JSON, with the original
		// payload still in it.
		WorkerMessage reply = (WorkerMessage) new WorkerMessage().fromJson(outcome.await().failure);
		assertEquals(500, reply.getStatus());
		assertEquals("/jobs/missing.jar", reply.getPayload().get("jarfile"));
	}
}
