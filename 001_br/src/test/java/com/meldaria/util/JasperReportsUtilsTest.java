/*
 * Builds a minimal JasperReports design in code, with one String parameter and a title band
 * holding a single text field. It compiles the design through JasperReportsUtils.compileReport,
 * fills it with the standard JasperFillManager, and reads the rendered text back.
 */
package com.meldaria.util;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;

import org.junit.Test;

public class JasperReportsUtilsTest {

	@Test
	public void compilaEPreencheUmRelatorio() throws Exception {
		JasperDesign design = new JasperDesign();
		design.setName("saudacao");
		JRDesignParameter nome = new JRDesignParameter();
		nome.setName("NOME");
		nome.setValueClass(String.class);
		design.addParameter(nome);
		JRDesignTextField campo = new JRDesignTextField();
		campo.setWidth(200);
		campo.setHeight(20);
		// The expression is Java source evaluated at fill time, so it runs only if compilation
		// succeeds.
		campo.setExpression(new JRDesignExpression("\"Olá, \" + $P{NOME}.toUpperCase()"));
		JRDesignBand titulo = new JRDesignBand();
		titulo.setHeight(20);
		titulo.addElement(campo);
		design.setTitle(titulo);

		JasperReport report = JasperReportsUtils.compileReport(design);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("NOME", "Ana");
		// JREmptyDataSource supplies one empty record, which is enough for the title band to print
		// once.
		JasperPrint print = JasperFillManager.fillReport(report, params, new JREmptyDataSource());
		// The only element on the first page is the title's text field; the NOME value Ana is
		// upper-cased into the greeting.
		assertEquals("Olá, ANA", ((JRPrintText) print.getPages().get(0).getElements().get(0)).getFullText());
	}
}
