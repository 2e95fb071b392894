package com.jaldeza.ocr.quartz;

import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Starts Quartz from quartz.properties; its job file schedules the OCR job.
 */
public class OCRScheduler {

	public static void main(String[] args) throws SchedulerException {
		// Quartz's worker threads are non-daemon by default, so the process keeps running after
		// main returns.
		StdSchedulerFactory.getDefaultScheduler().start();
	}
}
