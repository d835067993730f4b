/*
 * Receives ConfMgr's name-keyed data-source map on registration and each load.
 */
package br.com.meldaria.skwextool;

import br.com.meldaria.skw.environment.DataSource;

import java.util.Map;

public interface DataSourceModifyListner
{
	public void onModify(Map<String, DataSource> datasSources);
}
