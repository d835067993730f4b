/*
 * Keeps one shared registry that maps "table:column" keys to the key column they refer to, and
 * marks which of those keys are foreign keys. The constructor preloads fixed entries for two
 * tables, and the add methods skip those same two tables, so the preloaded entries cannot be
 * overwritten.
 */
package br.com.meldaria.skw.environment.upd.dd;

import java.util.HashMap;
import java.util.Map;

class MetadataInfo {

	/**
	 * This field is initialised before the static maps below, so the constructor must not read
	 * ignoredTables or keyOwners, which are still null at that point.
	 */
	private static MetadataInfo metadataInfo = new MetadataInfo();

	private Map<String, String> pkNameByTable = new HashMap<String, String>();
	private Map<String, String> fkNameByTable = new HashMap<String, String>();
	private static Map<String, Object> ignoredTables = new HashMap<String, Object>();
    private static Map<String,String> keyOwners = new HashMap<String, String>();
    
    static {
    	ignoredTables.put("TDDLGC", null);
    	ignoredTables.put("TRDFCO", null);
    	
    	keyOwners.put("NUCAMPO", "TDDCAM");
    	keyOwners.put("NUCONTROLE", "TRDCON");
    	keyOwners.put("NUINSTANCIA", "TDDINS");
    }

	private MetadataInfo() {
		add("TDDLGC", "NUINSTORIG", "NUINSTANCIA", true);
		add("TDDLGC", "NUINSTDEST", "NUINSTANCIA", true);
		
		add("TDDLGC", "NUCAMPOORIG", "NUCAMPO", true);
		add("TDDLGC", "NUCAMPODEST", "NUCAMPO", true);
		
		
		add("TRDFCO", "NUCONTROLE", "NUCONTROLE", false);
		add("TRDFCO", "NUCONTROLEFILHO", "NUCONTROLE", false);
		
		
	}

	public boolean isKeyOwner(String keyName, String tableName) {
		String ownerTable = keyOwners.get(keyName);
		// Only the table name is compared ignoring case; the key name must match exactly.
		if(ownerTable!=null && ownerTable.toUpperCase().equals(tableName.toUpperCase())){
			return true;
		}
		
		return false;
	}
	
	
    public String getPKName(String tableName, String fkName) {
        // For example, ("TDDLGC", "NUCAMPOORIG") gives "NUCAMPO", and an unregistered column comes
        // back unchanged.
        String result = pkNameByTable.get(tableName +":"+fkName);
        return (result == null ? fkName : result);
    }

    public static MetadataInfo getSingleton() {
        return metadataInfo;
    }

    private void add(String tableName, String fkName, String pkName, boolean fk){
    	// A repeated key overwrites the earlier entry, and a later call with fk false does not
    	// clear an existing foreign-key mark.
    	pkNameByTable.put(tableName +":"+fkName, pkName);
    	
    	if(fk){
    		fkNameByTable.put(tableName +":" + fkName, pkName);
    	}
    	
    }

    public void addPkName(String tableName, String fkName, String pkName) {
        if (!ignoredTables.containsKey(tableName))
            add(tableName, fkName, pkName, false);
    }
    
    public void addFKName(String tableName, String fkName, String pkName) {
        if (!ignoredTables.containsKey(tableName))
            add(tableName, fkName, pkName, true);
    }

	public boolean isForeignKey(String tableName, String columnName) {
		return fkNameByTable.containsKey(tableName +":" + columnName);
	}
}
