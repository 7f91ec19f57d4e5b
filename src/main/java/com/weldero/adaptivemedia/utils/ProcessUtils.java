/*
 * Runs a shell command as a task submitted through ThreadExecutor and reports its result in a
 * ProcessThreadOuput. execute wraps the command and working directory in a Callable that calls
 * runCommand. runCommand chooses /bin/sh or cmd.exe by platform, merges error output into standard
 * output, and reads that output to the end before waiting for exit.
 */
package com.weldero.adaptivemedia.utils;

import com.artesia.common.SystemProperty;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProcessUtils {

	 private static class ProcessThread  implements Callable<ProcessThreadOuput> {
		
		 
		 private String command;
		 private String workingDir;
		 private ProcessThread(String command, String workingDir)
		 {
			 this.command = command;
			 this.workingDir = workingDir;
		 }
		 
		 @Override
		 public ProcessThreadOuput call() throws Exception {
			 logger.debug(">>run");
			 return runCommand(this.command, this.workingDir);			 
		 }		 		 
	 }
	 
	 /**
	  * Status is false only when starting, reading or waiting throws. A nonzero exit still reports
	  * true but leaves the output contents null and logs the text as an error. Output lines are
	  * joined with no separator, so lines a and b become ab.
	  */
	 private static ProcessThreadOuput runCommand(String command, String workingDir)
	 {

		logger.debug(">>runCommand");
		ProcessBuilder processBuilder = new ProcessBuilder();
		Boolean commandSuccessFull = true;		 
		if (SystemProperty.isUnixEnv())
		{
			processBuilder.command("/bin/sh", "-c", command);
		}
		else
		{
			processBuilder.command("cmd.exe", "/C", command);
		}
		processBuilder.directory(new File(workingDir));
		processBuilder.redirectErrorStream(true);

        ProcessThreadOuput output = new ProcessThreadOuput();
        
        try {
            logger.debug("Running command "+command);
        	Process process = processBuilder.start();
            
            StringBuilder outputBuilder = new StringBuilder(1024);
            // Collect the combined output of the process before waiting for it to end.
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line;
            // Reading until end of stream before waitFor keeps a process with large output from
            // blocking on a full pipe.
            while ((line = reader.readLine()) != null) {
                outputBuilder.append(line);
            }

            int exitCode = process.waitFor();
            logger.debug("Process completed with status : "+exitCode);
            
            if ( exitCode == 0)
            {
                logger.debug(outputBuilder.toString());
                output.setStandardOutContents(outputBuilder.toString());

            }
            else
            {
            	 logger.error(outputBuilder.toString());
            }
        } catch (IOException | InterruptedException e) {
           logger.error(e.getMessage());
           commandSuccessFull = false;
        }
        logger.debug(">>runCommand");
        output.setStatus(commandSuccessFull);
	    return output;
	 }
	
	private static Log logger = LogFactory.getLog(ProcessUtils.class);
	
	/**
	 * The task is passed to ThreadExecutor.submitJob together with the tenant ID. The returned
	 * Future yields the ProcessThreadOuput once the command finishes.
	 */
	public static Future<ProcessThreadOuput> execute(Integer tenantId, String command, String workingDir, long timeOut) throws IOException
	{
		Callable<ProcessThreadOuput>  runnable = new ProcessThread(command, workingDir);	
		return  ThreadExecutor.submitJob(tenantId, runnable);
	}
}
