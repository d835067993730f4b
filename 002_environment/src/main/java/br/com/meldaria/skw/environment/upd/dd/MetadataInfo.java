/*
 * Maps a table's column, keyed as "table:column", to the name of the key column it refers to, and
 * records which of those columns are foreign keys. One shared instance is seeded in its
 * constructor with fixed entries for three tables, and later additions for those tables are
 * dropped so the seeded entries stay.
 */
package br.com.meldaria.skw.environment.upd.dd;

import java.util.HashMap;
import java.util.Map;

class MetadataInfo {

	private static MetadataInfo metadataInfo = new MetadataInfo();
	private Map<String, String> pkNameByTable = new HashMap<String, String>();
	private Map<String, String> fkNameByTable = new HashMap<String, String>();

	/**
	 * Only membership matters here; every value is null, so lookups use containsKey.
	 */
	private static Map<String, Object> ignoredTables = new HashMap<String, Object>();
	static {
		ignoredTables.put("TDDLIG", null);
		ignoredTables.put("TDDLGC", null);
		ignoredTables.put("TRDFCO", null);
	}

	private static Map<String, String> keyOwners = new HashMap<String, String>();
	static {
		keyOwners.put("NUCAMPO", "TDDCAM");
		keyOwners.put("NUCONTROLE", "TRDCON");
		keyOwners.put("NUINSTANCIA", "TDDINS");
	}

	private MetadataInfo() {
		add("TDDLIG", "NUINSTORIG", "NUINSTANCIA", true);
		add("TDDLIG", "NUINSTDEST", "NUINSTANCIA", true);
		add("TDDLGC", "NUINSTORIG", "NUINSTANCIA", true);
		add("TDDLGC", "NUINSTDEST", "NUINSTANCIA", true);
		add("TDDLGC", "NUCAMPOORIG", "NUCAMPO", true);
		add("TDDLGC", "NUCAMPODEST", "NUCAMPO", true);
		add("TRDFCO", "NUCONTROLE", "NUCONTROLE", false);
		add("TRDFCO", "NUCONTROLEFILHO", "NUCONTROLE", false);
	}

	public boolean isKeyOwner(String keyName, String tableName) {
		String ownerTable = keyOwners.get(keyName);
		if (ownerTable != null) {
			// The key name lookup is case-sensitive, while the table comparison ignores case.
			if (ownerTable.toUpperCase().equals(tableName.toUpperCase())) {
				return true;
			}
		}
		return false;
	}

	public String getPKName(String tableName, String fkName) {
		String result = pkNameByTable.get(tableName + ":" + fkName);
		// Example: ("TDDLGC", "NUCAMPOORIG") gives "NUCAMPO", while an unmapped ("X", "COD") falls
		// back to "COD".
		return (result == null) ? fkName : result;
	}

	public static MetadataInfo getSingleton() {
		return metadataInfo;
	}

	/**
	 * A repeated table and column overwrites the referenced name, and a call with fk false never
	 * removes an earlier foreign-key entry.
	 */
	private void add(String tableName, String fkName, String pkName, boolean fk) {
		pkNameByTable.put(tableName + ":" + fkName, pkName);

		if (fk) {
			fkNameByTable.put(tableName + ":" + fkName, pkName);
		}
	}

	public void addPkName(String tableName, String fkName, String pkName) {
		if (!ignoredTables.containsKey(tableName)) {
			add(tableName, fkName, pkName, false);
		}
	}

	public void addFKName(String tableName, String fkName, String pkName) {
		if (!ignoredTables.containsKey(tableName)) {
			add(tableName, fkName, pkName, true);
		}
	}

	public boolean isForeignKey(String tableName, String columnName) {
		return fkNameByTable.containsKey(tableName + ":" + columnName);
	}

}
