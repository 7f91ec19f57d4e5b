/*
 * Wires the audit pipeline at startup and tears it down at exit. start creates one queue and gives
 * it to both the producer singleton and the consumer singleton. It then attaches the pooled data
 * source to the consumer and submits the consumer to a single-thread executor. stop is run by a
 * JVM shutdown hook: it interrupts that executor so the consumer flushes what it holds, then waits
 * briefly.
 */
package com.weldero.adaptivemedia.audit;

import com.weldero.adaptivemedia.common.exception.DeliveryServiceException;
import com.weldero.adaptivemedia.interfaces.RenditionRequestDetails;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AuditServiceInitializer {
    private static Log logger = LogFactory.getLog(AuditServiceInitializer.class);
    private static RenditionRequestDataSource dataSource;

    private static ProcessRenditionRequestQueue consumer = ProcessRenditionRequestQueue.getInstance();

    /**
     * The consumer is a Thread but is submitted as a task, so its run method executes on this
     * executor's one worker thread, which is the thread shutdownNow interrupts.
     */
    private static ExecutorService executorService = Executors.newSingleThreadScheduledExecutor();

    /**
     * This is a non-static inner class, which is why start builds an instance of the outer class
     * just to create it.
     */
    private class RuntimeShutdownHook implements Runnable {
        @Override
        public void run() {
            stop();
        }
    }

    public static void start(String[] dsProps) throws DeliveryServiceException {
        logger.trace("Initiate audit services.");
        BlockingQueue<RenditionRequestDetails> queue = new LinkedBlockingQueue<RenditionRequestDetails>();
        try {
            AuditServiceInitializer request = new AuditServiceInitializer();
            Runtime.getRuntime().addShutdownHook(new Thread(request.new RuntimeShutdownHook()));
            AddRenditionRequestToQueue producer = AddRenditionRequestToQueue.getInstance();
            producer.setQueue(queue);
            consumer.setQueue(queue);
            // Touching RenditionRequestDataSource here builds its connection pool if the class is
            // not loaded yet.
            consumer.setDataSource(RenditionRequestDataSource.getInstance().getDataSource());
            executorService.submit(consumer);
            logger.trace("Initiated audit services.");
        } catch (Throwable t) {
            logger.error("Error occured while initiating audit services.");
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            logger.error(sw.toString());
            throw new DeliveryServiceException("Error occured while initiating audit services.");
        }
    }

    public static void stop() {
        logger.info("Shutting down audit service as the amd service shutdown is triggered.");
        // Interrupts the consumer blocked in take and gives its final flush time to write.
        executorService.shutdownNow();
        try {
            // Waits at most five seconds, and the result is not checked, so shutdown continues
            // even if the consumer is still writing.
            executorService.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.error("Interrupted while waiting for the audit consumer to end.");
        }
        if(dataSource != null) {
            dataSource.close();
        }
    }
}
