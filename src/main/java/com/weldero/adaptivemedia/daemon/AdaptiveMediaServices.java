/*
 * Starts and stops the media delivery process. main takes "start" or "stop" followed by properties
 * for Jetty's start Main. start loads settings and tenants, starts Jetty and then the audit
 * services, and then blocks, polling a shared stop flag. stop shuts down the audit services,
 * waits, stops Jetty by passing "--stop" with the same properties, and sets that flag so the
 * blocked start returns. If any start step throws, start runs stop itself and exits the JVM.
 */
package com.weldero.adaptivemedia.daemon;

import com.weldero.adaptivemedia.audit.AuditServiceInitializer;
import com.weldero.adaptivemedia.audit.events.RenditionEventDispatcher;
import com.weldero.adaptivemedia.common.DeliveryServiceSettings;
import com.weldero.adaptivemedia.common.exception.DeliveryServiceException;
import com.weldero.adaptivemedia.utils.TenantSystemInitializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.start.Main;

/**
 * Class for starting/stopping the services
 *
 */
public class AdaptiveMediaServices {
    private static Log logger = LogFactory
            .getLog(AdaptiveMediaServices.class);
    private static final String ADAPTIVE_MEDIA_HOME = System.getProperty("ADAPTIVE_MEDIA_HOME");

    /**
     * Shared between the thread blocked in start and whichever thread calls stop; being atomic,
     * the poll sees the write without further locking.
     */
    private static AtomicBoolean serviceStopRequested = new AtomicBoolean(
            false);


    /**
     * @param args start/stop followed by jetty properties
     */
    public static void main(String args[]) {
        // Drops the command word: for {"start", "a=1", "b=2"} the size is 2 and startupParameters
        // becomes {"a=1", "b=2"}.
        int initialArgSize = args != null ? args.length - 1 : 0;

        String[] startupParameters = new String[initialArgSize];

        for (int tempIndex = 1; tempIndex < initialArgSize + 1; tempIndex++) {
            startupParameters[tempIndex - 1] = args[tempIndex];
        }

        if (args != null && "start".equalsIgnoreCase(args[0])) {
            logger.info("Starting services ");
            // start blocks in its poll loop until stop is requested, so the log lines below run
            // only after shutdown.
            start(startupParameters);
            logger.info("Started services ");
            logger.info("stopping services ");
        }

        // Unlike the start branch, this check has no null guard on args. Jetty's start Main gets
        // "--stop" before the properties, as in the daemon's stop.
        if ("stop".equalsIgnoreCase(args[0])) {
            stop((String[]) ArrayUtils.add(startupParameters, 0, "--stop"));
            System.out.println("Stopped Services");
        }
    }


    /**
     * Starting raw service
     */
    public static void start(String[] args) {
        boolean startupSuccessful = false;

        // Runs before the try, so a failure here leaves start without going through the shutdown
        // path below.
        DeliveryServiceSettings.initialize();

        logger.info(System.getProperties());

        try {
            // Loads the tenant cache and sets up each tenant's services.
            TenantSystemInitializer.initialize();
            // Tenants are initialized before Jetty, and audit services start last; a throw from
            // any step skips the rest and leaves startupSuccessful false.
            startJetty(args);
            startAuditService(args);

            startupSuccessful = true;

            // Wakes every 2000 ms, so start returns up to about two seconds after stop sets the
            // flag.
            while (!serviceStopRequested.get()) {
                Thread.sleep(2000);
            }

        } catch (Exception ex) {
            logger.error("Error starting services " + getStackTrace(ex));
        } catch (Throwable th) {
            logger.error("Error stopping services " + getStackTrace(th));
        } finally {
            // if the startup did not succeed (either an exception was thrown
            // or we exited early) run the shutdown logic
            if (!startupSuccessful) {
                // Rebuilds Jetty's stop command from the start arguments: {"a=1", "b=2"} becomes
                // {"--stop", "a=1", "b=2"}.
                String[] stopArgs = new String[args.length + 1];
                // --stop specified to jetty start
                stopArgs[0] = "--stop";
                int currentStopArgPosition = 1;
                // pass the same configuration properties to jetty start stop
                // i.e. --stop {configuration properties}
                for (String argument : args) {
                    stopArgs[currentStopArgPosition++] = argument;
                }
                stop(stopArgs);
                // Ends the JVM with a nonzero status after the cleanup attempt.
                System.exit(-1);
            }
        }
    }

    /**
     * Stopping raw service
     */
    public static void stop(String[] args) {
        try {
            stopAuditService(args);
            // Audit services stop first, and a fixed three-second pause comes before Jetty is
            // stopped; the stop flag is set only if both steps return without throwing.
            Thread.sleep(3000);
            stopJetty(args);

            // Sets the flag that the start loop polls.
            serviceStopRequested.set(true);
        } catch (Exception ex) {
            logger.error("Error stopping services " + getStackTrace(ex));
        } catch (Throwable th) {
            logger.error("Error stopping services " + getStackTrace(th));
        }
    }

    /**
     * start audit service
     */
    private static void startAuditService(String[] args) throws DeliveryServiceException {
        logger.info("Starting audit services.");
        AuditServiceInitializer.start(args);
        RenditionEventDispatcher.getInstance().start();
        logger.info("Started audit services.");
    }

    private static void stopAuditService(String[] args) {
        logger.info("Stopping audit services.");
        AuditServiceInitializer.stop();
        logger.info("Stopped audit services.");
    }

    /**
     * Starting Jetty
     */
    private static void startJetty(String[] args) {

        logger.info("Starting Jetty");
        // The same Jetty start entry point serves both start and stop; only the leading "--stop"
        // argument that callers add makes it a stop request.
        Main.main(args);
        logger.info("Started Jetty");
    }

    /**
     * Stopping Jetty
     */
    private static void stopJetty(String[] args) {

        logger.info("Stopping Jetty");
        Main.main(args);
        logger.info("Stopped Jetty");
    }

    /**
     * Get Stack Trace
     */
    private static String getStackTrace(final Throwable throwable) {
        // Renders the full trace into a string so it can be appended to a single log message.
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * load properties file
     */
    private static Properties loadProperties(final String propertiesFile)
            throws IOException {
        final File propertiesFileRef = new File(propertiesFile);
        FileInputStream fis = null;
        final Properties props = new Properties();
        // Reads key/value pairs from the file at the given path; open or load failures propagate
        // as IOException, while a failure to close is only logged.
        try {
            fis = new FileInputStream(propertiesFileRef);
            props.load(fis);
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (final IOException ex) {
                logger.error("Exception while closing stream " + ex);
            }
        }
        return props;
    }


}
