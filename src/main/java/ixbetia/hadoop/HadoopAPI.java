/*
 * Packs a jar-run request into a WorkerMessage and submits it on the JARFILE channel through
 * WorkerMessenger. The asynchronous finish callback becomes a jobCompleted or jobFailed call on
 * the given listener, and messaging errors surface as HadoopException.
 */
package ixbetia.hadoop;

import java.util.List;

import ixbetia.WorkFinishedCallback;
import ixbetia.WorkerMessage;
import ixbetia.WorkerMessenger;
import ixbetia.messages.MessageChannelEnum;
import ixbetia.messages.MessageException;

public class HadoopAPI {
	
	public static void jarRunner(String jarFile, List<String> arguments, 
			String hdfsOutput, String hdfsTemp, HadoopInterfaceListener callback) throws HadoopException {
		WorkerMessage msg = new WorkerMessage();
		
		msg.setContext("jarrunner");
		msg.setProgress(0.0F);
		msg.setStatus(0);
		msg.addPayload("jarfile", jarFile);
		// Null HDFS paths are sent as the literal text "null", so both keys are always present.
		msg.addPayload("a1jobconf.hdfsoutput", hdfsOutput==null?"null":hdfsOutput);
		msg.addPayload("a1jobconf.hdfstemp", hdfsTemp==null?"null":hdfsTemp);
		msg.setMessageClass("jarrunner");
		
		// Arguments become numbered keys in list order: ["-x","y"] gives a1arguments0=-x and
		// a1arguments1=y.
		int arg = 0;
		if(arguments != null) {
			for(String argument : arguments) {
				msg.addPayload("a1arguments" + arg, argument);
				arg++;
			}
		}
		
		try {
			WorkerMessenger.submitJob(MessageChannelEnum.JARFILE_CHANNEL.getName(), msg, new WorkFinishedCallback() {
				@Override
				public void taskFinished(WorkerMessage msg) {
					if(msg.isSuccessfulMessage()) {
						callback.jobCompleted();
					} else {
						callback.jobFailed(msg.toJson());
					}
				}
			}, null, 0L);
		}  catch (MessageException e) {
			throw new HadoopException(e);
		}
	}

}
