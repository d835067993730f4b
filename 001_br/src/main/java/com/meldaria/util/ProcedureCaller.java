package com.meldaria.util;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Chama uma procedure: os parâmetros de entrada e saída vão na ordem em que foram adicionados;
 * os parâmetros "de banco" ficam em EXECPARAMS sob o ID desta execução, onde a SQL os lê.
 */
public class ProcedureCaller {

	private final String procName;
	private final String executionID = UIDGenerator.getNextID();
	// {valor} para entrada, {tipo SQL, nome} para saída
	private final List<Object[]> params = new ArrayList<Object[]>();
	private final Map<String, Object> results = new HashMap<String, Object>();

	public ProcedureCaller(String procName) {
		this.procName = procName;
	}

	public String getExecutionID() {
		return executionID;
	}

	/**
	 * Grava o valor em EXECPARAMS (TEXTO, NUMDEC ou DTA conforme o tipo S, F ou D).
	 */
	public void addDBInputParameter(Connection conn, String type, String name, Object value) throws Exception {
		String column = "F".equals(type) ? "NUMDEC" : "D".equals(type) ? "DTA" : "TEXTO";
		PreparedStatement ps = conn.prepareStatement("INSERT INTO EXECPARAMS (IDSESSAO, SEQUENCIA, NOME, TIPO, " + column + ") VALUES (?, 0, ?, ?, ?)");
		try {
			ps.setString(1, executionID);
			ps.setString(2, name);
			ps.setString(3, type);
			if ("F".equals(type)) {
				ps.setBigDecimal(4, (BigDecimal) value);
			} else if ("D".equals(type)) {
				ps.setTimestamp(4, (Timestamp) value);
			} else {
				ps.setString(4, value == null ? null : value.toString());
			}
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	public void addInputParameter(Object value) {
		params.add(new Object[] { value });
	}

	public void addOutputParameter(int sqlType, String name) {
		params.add(new Object[] { sqlType, name });
	}

	/**
	 * A chamada fica aberta, pois um cursor de saída vive enquanto ela viver.
	 */
	public void execute(Connection conn) throws Exception {
		StringBuilder sql = new StringBuilder("{call ").append(procName).append("(");
		for (int i = 0; i < params.size(); i++) {
			sql.append(i > 0 ? ", ?" : "?");
		}
		CallableStatement cstmt = conn.prepareCall(sql.append(")}").toString());
		boolean keepOpen = false;
		try {
			for (int i = 0; i < params.size(); i++) {
				Object[] p = params.get(i);
				if (p.length == 1) {
					cstmt.setObject(i + 1, p[0]);
				} else {
					cstmt.registerOutParameter(i + 1, (Integer) p[0]);
				}
			}
			cstmt.execute();
			for (int i = 0; i < params.size(); i++) {
				Object[] p = params.get(i);
				if (p.length == 2) {
					Object value = cstmt.getObject(i + 1);
					results.put((String) p[1], value);
					if (value instanceof ResultSet) {
						keepOpen = true;
					}
				}
			}
		} finally {
			if (!keepOpen) {
				cstmt.close();
			}
		}
	}

	public ResultSet resultAsResultSet(String name) {
		return (ResultSet) results.get(name);
	}
}
