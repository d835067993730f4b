/*
 * Single-method callback receiving a JDOM Element through inject.
 */
package br.com.meldaria.skwextool;

import org.jdom.Element;

public interface DescriptorElemInjector
{
	public void inject(Element descElem);
}
