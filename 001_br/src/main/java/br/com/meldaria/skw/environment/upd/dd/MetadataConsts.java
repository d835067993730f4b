/*
 * Maps the data dictionary's logical entity names to their database table codes in a static map
 * filled when the class loads, and fixes one ordering of those table codes.
 */
package br.com.meldaria.skw.environment.upd.dd;

import java.util.HashMap;
import java.util.Map;

public class MetadataConsts {

    /**
     * Public and mutable, so any caller can add or replace entries, and table() will see the
     * change.
     */
    public static Map<String, String> entityTable = new HashMap<String, String>();
    
    static {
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
	entityTable.put("Filtro", "TRDFIL");
	entityTable.put("Tela", "TRDTEL");
	entityTable.put("ControleCampo", "TRDCAM");
	entityTable.put("ControleEvento", "TRDEVE");
	entityTable.put("ControleGrid", "TRDGRD");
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
     * Plain map lookup: an unknown or null name returns null. For example, table("Campo") returns
     * "TDDCAM".
     */
    public static String table(String entityName) {
	return entityTable.get(entityName);
    }

    public static Map<String, String[]> tableDependences;

    /**
     * Holds each of the 17 non-I18n codes from entityTable exactly once and none of the I18n
     * codes. Field-level tables such as TRDCAM, TDDOPC and TDDLGC come before TDDCAM and TDDTAB,
     * and TDDIAC comes last.
     */
    public static final String[] delOrder = new String[] { "TRDCAM",
	    "TDDOPC", "TDDLGC", "TRDPCO", "TDDPCO", "TDDCAM", "TDDTAB", "TRDFCO",
	    "TRDEVE", "TRDGRD", "TRDTEL", "TRDFIL", "TDDLIG", "TDDINS",
	    "TRDSCP", "TRDCON", "TDDIAC" };
}
