/*
 * Two text fields, URL and description, edit one mashup at a time for MashupCmp. novo clears them,
 * setCurrent fills them from an entry, validateForm rejects empty fields and asMashup builds a new
 * entry from the text.
 */
package br.com.meldaria.skwextool.cmp;

import br.com.meldaria.skwextool.Mashup;

import com.meldaria.util.StringUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class MashupFormCmp extends Composite {

	private Text txUrl;
	private Text txDescricao;
	
	MashupFormCmp(Composite parent) {
		super(parent, SWT.None);
		setLayout(new GridLayout(2, false));

		Label lbNome = new Label(this, SWT.None);
		lbNome.setText("URL do Marshup: ");
		lbNome.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		
		txUrl = new Text(this, SWT.BORDER);
		txUrl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		Label lbTabela = new Label(this, SWT.None);
		lbTabela.setText("Descrição do marshup: ");
		lbTabela.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		
		txDescricao = new Text(this, SWT.BORDER);
		txDescricao.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
	}
	
	public void novo() {
		txUrl.setText("");
		txDescricao.setText("");
	}
	
	public void setCurrent(Mashup mashup) {
		txUrl.setText(mashup.getUrl());
		txDescricao.setText(mashup.getLabel());
	}
	
	/**
	 * Returns a fresh object on each call, with the context fixed to Central_Nota; the text is
	 * taken exactly as getText returns it.
	 */
	public Mashup asMashup() {
		Mashup mashup = new Mashup();
		mashup.setContexto(Mashup.InjectionCtx.Central_Nota);
		mashup.setUrl(this.txUrl.getText());
		mashup.setLabel(this.txDescricao.getText());
		return mashup;
	}
	
	/**
	 * Throws IllegalArgumentException whose message is shown to the user. The URL field is checked
	 * first, so when both fields are empty only the URL message appears. Emptiness follows
	 * StringUtils.getEmptyAsNull.
	 */
	public void validateForm() {
		if (StringUtils.getEmptyAsNull(this.txUrl.getText()) == null) {
			throw new IllegalArgumentException("Preencha a 'Url do mashup'!");
		}

		if (StringUtils.getEmptyAsNull(this.txDescricao.getText()) == null) {
			throw new IllegalArgumentException("Preencha o campo 'Descrição do mashup'!");
		}		
	}
}
