/*
 * Adapts the service lifecycle to Apache Commons Daemon. init keeps the daemon's arguments and
 * prepares a thread to run AdaptiveMediaServices.start, which blocks, so start only launches that
 * thread. stop prepends "--stop" to the same arguments and calls AdaptiveMediaServices.stop, which
 * sets the flag that lets the blocked start return.
 */
package com.weldero.adaptivemedia.daemon;

import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonInitException;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Linux Daemon starter
 */
public class AdaptiveMediaServicessDaemonLinux implements Daemon {
    private static Log logger = LogFactory
            .getLog(AdaptiveMediaServices.class);
    private Thread servicesThread;
    private String[] startupArguments;

    @Override
    public void destroy() {
    }

    @Override
    public void init(DaemonContext daemonContext) throws DaemonInitException, Exception {
        logger.info("Initializing services");
        startupArguments = daemonContext.getArguments();
        logger.info("Initialized services");
        // The thread is created but not started here, so init must come before start.
        servicesThread = new Thread(new Runnable() {
            @Override
            public void run() {
                AdaptiveMediaServices.start(startupArguments);
            }
        });
    }

    @Override
    public void start() throws Exception {
        servicesThread.start();
    }

    @Override
    public void stop() throws Exception {
        AdaptiveMediaServices.stop((String[]) ArrayUtils.add(startupArguments, 0, "--stop"));
    }
}
