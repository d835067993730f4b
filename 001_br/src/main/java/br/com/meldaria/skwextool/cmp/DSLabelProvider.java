package br.com.meldaria.skwextool.cmp;

import br.com.meldaria.skw.environment.DataSource;

import java.util.Map;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * Shows a data source list entry (name to DataSource) by its name.
 */
public class DSLabelProvider extends LabelProvider {

	@Override
	@SuppressWarnings("unchecked")
	public String getText(Object element) {
		return ((Map.Entry<String, DataSource>) element).getKey();
	}
}
