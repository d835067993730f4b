package br.com.meldaria.skwextool;

/**
 * A UI mashup of the extension: a resource URL shown under a label in a screen of the system.
 * MashupCmp keeps them in mashups-cfg.xml and writes them into the package descriptor.
 */
public class Mashup {

	private String url;
	private String label;
	private InjectionCtx contexto;

	/**
	 * Screen a mashup is injected into; getValue() is the text written to the descriptor's
	 * injection-context attribute.
	 */
	public static enum InjectionCtx {
		Central_Nota("Central_Nota");

		private String value;

		private InjectionCtx(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setContexto(InjectionCtx contexto) {
		this.contexto = contexto;
	}
}
