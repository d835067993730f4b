package com.meldaria.util;

import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Datas: leitura do texto gravado pelo sistema e início de períodos.
 */
public class TimeUtils {

	public enum TipoPeriodo {
		DIA, SEMANA, DEZENA, QUINZENA, MES, BIMESTRE, TRIMESTRE, QUADRIMESTRE, SEMESTRE, ANO
	}

	private static final String[] FORMATOS = { "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm", "dd/MM/yyyy" };

	/**
	 * Aceita dd/MM/yyyy HH:mm:ss, dd/MM/yyyy HH:mm e dd/MM/yyyy.
	 */
	public static Timestamp buildTimestamp(String text) {
		String s = text.trim();
		for (String formato : FORMATOS) {
			SimpleDateFormat df = new SimpleDateFormat(formato);
			df.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = df.parse(s, pos);
			if (d != null && pos.getIndex() == s.length()) {
				return new Timestamp(d.getTime());
			}
		}
		throw new IllegalArgumentException("Data inválida: '" + text + "'");
	}

	/**
	 * Duração legível, como "1h 05m 09s", "5m 09s" ou "9s".
	 */
	public static String formatMillis2ElapsedTime(long millis) {
		long segs = Math.max(millis, 0) / 1000;
		long h = segs / 3600, m = (segs / 60) % 60, s = segs % 60;
		if (h > 0) {
			return String.format("%dh %02dm %02ds", h, m, s);
		}
		return m > 0 ? String.format("%dm %02ds", m, s) : s + "s";
	}

	public static Timestamp buildData(int dia, int mes, int ano) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(ano, mes, dia);
		return new Timestamp(cal.getTimeInMillis());
	}

	/**
	 * Início (00:00:00.000) do período que contém a data: a semana começa no domingo, as dezenas
	 * nos dias 1, 11 e 21, as quinzenas nos dias 1 e 16, e os períodos de meses em janeiro.
	 */
	public static Timestamp getInicioPeriodo(Timestamp data, TipoPeriodo tipo) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(data);
		int dia = cal.get(Calendar.DAY_OF_MONTH);
		int mes = cal.get(Calendar.MONTH);
		int ano = cal.get(Calendar.YEAR);
		switch (tipo) {
		case DIA:
			break;
		case SEMANA:
			cal.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - cal.get(Calendar.DAY_OF_WEEK));
			return buildData(cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
		case DEZENA:
			dia = Math.min((dia - 1) / 10, 2) * 10 + 1;
			break;
		case QUINZENA:
			dia = dia < 16 ? 1 : 16;
			break;
		default:
			int meses = tipo == TipoPeriodo.MES ? 1 : tipo == TipoPeriodo.BIMESTRE ? 2 : tipo == TipoPeriodo.TRIMESTRE ? 3
					: tipo == TipoPeriodo.QUADRIMESTRE ? 4 : tipo == TipoPeriodo.SEMESTRE ? 6 : 12;
			dia = 1;
			mes = mes - mes % meses;
		}
		return buildData(dia, mes, ano);
	}
}
