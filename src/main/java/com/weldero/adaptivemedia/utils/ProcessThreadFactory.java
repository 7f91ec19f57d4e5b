package com.weldero.adaptivemedia.utils;

import java.util.concurrent.ThreadFactory;

/**
 * A Custom ThreadFactory; it creates no threads.
 */
public class ProcessThreadFactory implements ThreadFactory{

	/**
	 * Always returns null, so an executor using this factory cannot start any thread.
	 */
	@Override
	public Thread newThread(Runnable r) {
		return null;
	}
}
