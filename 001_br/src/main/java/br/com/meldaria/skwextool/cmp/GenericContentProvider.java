package br.com.meldaria.skwextool.cmp;

import org.eclipse.jface.viewers.IStructuredContentProvider;

/**
 * The viewer's input is already the Object[] of its elements.
 */
public class GenericContentProvider implements IStructuredContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		return (Object[]) inputElement;
	}
}
