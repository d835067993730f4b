/*
 * Checks TimeUtils.getInicioPeriodo for each TipoPeriodo, comparing the start it returns with a
 * date built by TimeUtils.buildData. Every test starts from Friday 13 April 2012 at 13:57. Some
 * tests move the day or month of the calendar to reach other blocks of the same period.
 */
package com.meldaria.util;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class GetInicioPeriodoTest {
	private Calendar calendar;
	private Timestamp dataBase;
	
	/**
	 * Runs before each test, so a calendar changed by one test does not carry into the next.
	 */
	@Before
	public void setUp(){
		calendar = Calendar.getInstance(new Locale("pt","BR"));
		calendar.set(2012, Calendar.APRIL, 13, 13, 57);
		dataBase = new Timestamp(calendar.getTimeInMillis());
	}
	
	@Test
	public void testDia(){
		Timestamp periodo = TimeUtils.getInicioPeriodo(dataBase, TimeUtils.TipoPeriodo.DIA);
		Assert.assertEquals(TimeUtils.buildData(13, Calendar.APRIL, 2012), periodo);
	}
	
	@Test
	public void testSemana(){
		Timestamp periodo = TimeUtils.getInicioPeriodo(dataBase, TimeUtils.TipoPeriodo.SEMANA);
		// 13 April 2012 is a Friday and the expected start is Sunday 8 April, so the week is taken
		// to begin on Sunday.
		Assert.assertEquals(TimeUtils.buildData(8, Calendar.APRIL, 2012), periodo);
	}
	
	@Test
	public void testDezena(){
		// Days fall in blocks starting on the 1st, 11th and 21st: day 13 maps to 11, day 6 to 1
		// and day 27 to 21. The calendar changes add up inside this test, and the month stays
		// April 2012.
		Timestamp periodo = TimeUtils.getInicioPeriodo(dataBase, TimeUtils.TipoPeriodo.DEZENA);
		Assert.assertEquals(TimeUtils.buildData(11, Calendar.APRIL, 2012), periodo);
		
		calendar.set(Calendar.DAY_OF_MONTH, 6);
		dataBase = new Timestamp(calendar.getTimeInMillis());
		periodo = TimeUtils.getInicioPeriodo(dataBase, TimeUtils.TipoPeriodo.DEZENA);
		Assert.assertEquals(TimeUtils.buildData(1, Calendar.APRIL, 2012), periodo);
		
		calendar.set(Calendar.DAY_OF_MONTH, 27);
		dataBase = new Timestamp(calendar.getTimeInMillis());
		periodo = TimeUtils.getInicioPeriodo(dataBase, TimeUtils.TipoPeriodo.DEZENA);
		Assert.assertEquals(TimeUtils.buildData(21, Calendar.APRIL, 2012), periodo);
	}
	
	@Test
	public void testQuinzena(){
		// Halves of the month start on the 1st and the 16th: day 13 maps to 1 and day 20 maps to
		// 16.
		Timestamp periodo = TimeUtils.getInicioPeriodo(dataBase, TimeUtils.TipoPeriodo.QUINZENA);
		Assert.assertEquals(TimeUtils.buildData(1, Calendar.APRIL, 2012), periodo);
		
		calendar.set(Calendar.DAY_OF_MONTH, 20);
		dataBase = new Timestamp(calendar.getTimeInMillis());
		periodo = TimeUtils.getInicioPeriodo(dataBase, TimeUtils.TipoPeriodo.QUINZENA);
		Assert.assertEquals(TimeUtils.buildData(16, Calendar.APRIL, 2012), periodo);
	}
	
	@Test
	public void testMes(){
		Timestamp periodo = TimeUtils.getInicioPeriodo(dataBase, TimeUtils.TipoPeriodo.MES);
		Assert.assertEquals(TimeUtils.buildData(1, Calendar.APRIL, 2012), periodo);
	}
	
	@Test
	public void testBimestre(){
		// Two-month blocks start in January, March, May and so on: April maps to March and October
		// maps to September.
		Timestamp periodo = TimeUtils.getInicioPeriodo(dataBase, TimeUtils.TipoPeriodo.BIMESTRE);
		Assert.assertEquals(TimeUtils.buildData(1, Calendar.MARCH, 2012), periodo);
		
		calendar.set(Calendar.MONTH, Calendar.OCTOBER);
		dataBase = new Timestamp(calendar.getTimeInMillis());
		periodo = TimeUtils.getInicioPeriodo(dataBase, TimeUtils.TipoPeriodo.BIMESTRE);
		Assert.assertEquals(TimeUtils.buildData(1, Calendar.SEPTEMBER, 2012), periodo);
	}
	
	@Test
	public void testTrimestre(){
		Timestamp periodo = TimeUtils.getInicioPeriodo(dataBase, TimeUtils.TipoPeriodo.TRIMESTRE);
		Assert.assertEquals(TimeUtils.buildData(1, Calendar.APRIL, 2012), periodo);
	}
	
	@Test
	public void testQuadrimestre(){
		// April is the fourth month, so it still belongs to the block starting in January.
		Timestamp periodo = TimeUtils.getInicioPeriodo(dataBase, TimeUtils.TipoPeriodo.QUADRIMESTRE);
		Assert.assertEquals(TimeUtils.buildData(1, Calendar.JANUARY, 2012), periodo);
	}
	
	@Test
	public void testSemestre(){
		// October falls in the second half of the year, which starts in July.
		calendar.set(Calendar.MONTH, Calendar.OCTOBER);
		dataBase = new Timestamp(calendar.getTimeInMillis());
		Timestamp periodo = TimeUtils.getInicioPeriodo(dataBase, TimeUtils.TipoPeriodo.SEMESTRE);
		Assert.assertEquals(TimeUtils.buildData(1, Calendar.JULY, 2012), periodo);
	}
	
	@Test
	public void testAno(){
		Timestamp periodo = TimeUtils.getInicioPeriodo(dataBase, TimeUtils.TipoPeriodo.ANO);
		Assert.assertEquals(TimeUtils.buildData(1, Calendar.JANUARY, 2012), periodo);
	}
	
}
