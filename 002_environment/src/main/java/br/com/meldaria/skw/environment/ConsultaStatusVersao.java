/*
 * Asks a remote HTTP service whether a given system version has been closed. loadStatusVersao
 * sends a GET with the version appended to the query string and reads the whole JSON response.
 * Gson then maps the response onto StatusVersao. Any failure is rethrown wrapped in an Exception
 * carrying a Portuguese message, and the connection is disconnected in every case.
 */
package br.com.meldaria.skw.environment;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class ConsultaStatusVersao {
	private static final String URL_CONSULTA_STATUS_VERSAO_URL = "http://downloads.vendor.example/consulta-status-versao/?versao=";
	
	public static class StatusVersao {
		
		private String versao;
		private boolean encerrada;
		
		/**
		 * Instances come only from Gson, which fills versao and encerrada by reflection.
		 */
		private StatusVersao() {			
		}
		
		public String getVersao() {
			return this.versao;
		}
		
		public boolean isEncerrada() {
			return this.encerrada;
		}		
	}
	
	public static StatusVersao loadStatusVersao(final String versao) throws Exception {		
		HttpURLConnection connection = null;
		try {
			// The version text is appended unchanged; a null versao appends the word null.
			URL url = new URL(new StringBuilder(URL_CONSULTA_STATUS_VERSAO_URL).append(versao).toString());	
			connection = (HttpURLConnection)url.openConnection();
			connection.setDoInput(true);
			connection.setRequestMethod("GET");			
			connection.setRequestProperty("Accept", "application/json");					
			BufferedReader br1 = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			StringBuilder jsonStb = new StringBuilder();
			String line;
			while ((line = br1.readLine()) != null) {
				jsonStb.append(line).append("\n");
			}
			br1.close();
			return new Gson().fromJson(jsonStb.toString(), StatusVersao.class);
        } catch(Exception e) {
        	throw new Exception("Erro ao acessar webservice para consulta do status da versão do sistema.", e);
        } finally {
        	if (connection != null) {
        		connection.disconnect();
        	}
        }
	}
	
	public static void main(String[] args) throws Exception {
	}
	
}
