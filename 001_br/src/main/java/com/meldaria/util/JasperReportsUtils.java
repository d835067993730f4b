/*
 * Compiles JasperReports designs through one JRJdtCompiler built when the class loads, logging
 * before and after each compilation.
 */
package com.meldaria.util;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRJdtCompiler;
import net.sf.jasperreports.engine.design.JasperDesign;

import org.apache.log4j.Logger;

public class JasperReportsUtils {
	
	private static final Logger logger = Logger.getLogger(JasperReportsUtils.class);
	private static final JRJdtCompiler comp = getJRJdtCompiler();
	
	public static JRJdtCompiler getJRJdtCompiler() {
		JRJdtCompiler comp = null;
		Thread currentThread = Thread.currentThread();
		ClassLoader currentClassLoader = currentThread.getContextClassLoader();
		try {
			// The compiler is constructed with its own class loader as the thread's context
			// loader, and the finally block restores the caller's loader even if construction
			// throws.
			currentThread.setContextClassLoader(JRJdtCompiler.class.getClassLoader());
			comp = new JRJdtCompiler();
		} finally {
			currentThread.setContextClassLoader(currentClassLoader);
		}
		return comp;
	}
	
	public static JasperReport compileReport(JasperDesign design) throws JRException {
		logger.info("compilando relatório: " + design.getName() + "...");
		JasperReport jasperReport = comp.compileReport(design);
		logger.info("OK");
		return jasperReport;
	}

}
