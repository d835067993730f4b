/*
 * Maps data dictionary entity names to their database table names through one static map, filled
 * once by the static initializer and read through table(), and keeps a fixed sequence of table
 * names in delOrder.
 */
package br.com.meldaria.skw.environment.upd.dd;

import java.util.HashMap;
import java.util.Map;

/**
 * Constantes relacionados a Dicionário de Dados
 */
public class MetadataConsts
{
	/**
	 * Keys are entity names matched with exact case; the map is public and mutable, so any later
	 * put changes what table() returns.
	 */
	public static Map<String, String> entityTable = new HashMap<String, String>();
	public static Map<String, String[]> tableDependences;
	
	static
	{
		entityTable.put("Tabela", "TDDTAB");
		entityTable.put("Campo", "TDDCAM");
		entityTable.put("OpcaoCampo", "TDDOPC");
		entityTable.put("Script", "TRDSCP");
		entityTable.put("Instancia", "TDDINS");
		entityTable.put("LigInstancia", "TDDLIG");
		entityTable.put("LigCampoInstancia", "TDDLGC");
		entityTable.put("Controle", "TRDCON");
		entityTable.put("PropriedadeControle", "TRDPCO");
		entityTable.put("ControleFilho", "TRDFCO");
		entityTable.put("ControleEvento", "TRDEVE");
		entityTable.put("PropriedadeCampo", "TDDPCO");
		entityTable.put("ItemAcesso", "TDDIAC");
		entityTable.put("ItemComumI18n", "TDDI18N");
		entityTable.put("CampoI18n", "TDDCAMI18N");
		entityTable.put("InstanciaI18n", "TDDINSI18N");
		entityTable.put("OpcaoCampoI18n", "TDDOPCI18N");
		entityTable.put("TabelaI18n", "TDDTABI18N");
		entityTable.put("ControleI18n", "TRDCONI18N");
		
	}
	
	/**
	 * Returns null for a name not in the map; for example table("Campo") gives "TDDCAM".
	 */
	public static String table(String entityName)
	{
		return entityTable.get(entityName);
	}
	
	/**
	 * Holds twelve of the mapped tables; TDDIAC and the I18N tables are not listed.
	 */
	public static final String[] delOrder = new String[] { "TDDOPC", "TDDLGC", "TRDPCO", "TDDPCO", "TDDCAM",
			"TDDTAB", "TRDFCO", "TRDEVE", "TDDLIG", "TDDINS", "TRDSCP", "TRDCON" };
	
}
