package br.com.meldaria.skw.environment.upd.dd;

import java.util.HashMap;
import java.util.Map;

/**
 * Classe responsável por manter registro de que determinado ID foi substituído, mapeando o ID substituto. Todas as
 * classes que 'conhecem' o processo de substituição podem analisar os substitutos através desta classe.
 */
public class FkUpdated
{
	// /////////////////////
	// ATRIBUTOS ESTÁTICOS
	// /////////////////////
	
	/**
	 * Objeto mantenedor da lista de IDs alterados
	 */
	private static FkUpdated fkUpdated = new FkUpdated();
	
	// /////////////////////
	// ATRIBUTOS
	// /////////////////////
	
	/**
	 * Lista de substitutos. Chave: nome da PK da coluna com valor substituto Inner MAP: Old Value, New Value
	 */
	private Map<String, Map<Object, Object>> valueByPkName = new HashMap<String, Map<Object, Object>>();
	
	/**
	 * Recupera a instância mantenedora de chaves estrangeiras alteradas
	 */
	public static FkUpdated getSingleton()
	{
		// Returns the single shared instance; replacements recorded here stay visible to every
		// caller until clear() is called.
		return fkUpdated;
	}
	
	/**
	 * Recupera o valor alterado que referenciava o valor original, utilizando o nome da PK como parâmetro de chave
	 * @param pkTableName
	 * @param originalValue
	 * @return
	 */
	public Object getByPKName(String pkTableName, Object originalValue)
	{
		// Null means no replacement, whether the PK name has no map yet or the value was never
		// replaced; callers then keep the original value.
		Map<Object, Object> pkValues = valueByPkName.get(pkTableName);
		if (pkValues != null)
		{
			return pkValues.get(originalValue);
		}
		return null;
	}
	
	/**
	 * Arquiva o novo valor da coluna possivelmente estrangeira e em mapeamento com a informante como mantenedora.
	 * @param pkName
	 * @param valueToUse
	 * @param valueToSearch
	 */
	public void addPkValue(String pkName, Object valueToUse, Object valueToSearch)
	{
		Map<Object, Object> pkValues = valueByPkName.get(pkName);
		if (pkValues == null)
		{
			pkValues = new HashMap<Object, Object>();
			valueByPkName.put(pkName, pkValues);
		}
		
		// A value may be replaced only once per PK name; a second registration throws even if it
		// carries the same replacement.
		if (pkValues.containsKey(valueToSearch))
		{
			Object valueToUseMap = pkValues.get(valueToSearch);
			throw new IllegalArgumentException("Tentativa de inserir valor substituto para a mesma chave: " + pkName
					+ ", valueToUse=" + valueToUse + ", valueToSearch=" + valueToSearch + "valueToUseMap="
					+ valueToUseMap);
		}
		
		// The parameters arrive as (new, old) but are stored as old -> new.
		pkValues.put(valueToSearch, valueToUse);
		
	}

	public void clear() {
		
		// Drops the replacements for all PK names at once.
		valueByPkName.clear();
		
	}
	
}
