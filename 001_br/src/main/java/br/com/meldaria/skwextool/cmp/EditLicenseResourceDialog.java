/*
 * Modal dialog for entering or editing a LicenseResource made of an identifier and an optional
 * numeric module. A caller can prefill it with setLicenseResource before open, since
 * createDialogArea copies that resource into the fields while the dialog is being built. After the
 * dialog closes, getLicenseResource holds the resource built by Salvar, or null after Cancelar.
 * Errors appear in red in a read-only status text, which clicking either input clears.
 */
package br.com.meldaria.skwextool.cmp;

import br.com.meldaria.skw.environment.pkgextension.LicenseResource;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class EditLicenseResourceDialog extends Dialog {

	private Composite contentCmp;

	private Text txResourceId;

	private Text txModuelCode;

	private Button btnOk;

	private Text txStatus;

	/**
	 * Shared input and result: the prefill read by createDialogArea, replaced by the saved
	 * resource or set to null on cancel.
	 */
	private LicenseResource resource;

	public EditLicenseResourceDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		this.contentCmp = (Composite) super.createDialogArea(parent);
		contentCmp.setLayout(new GridLayout(2, false));

		Label lbNomeExt = new Label(contentCmp, SWT.NONE);
		lbNomeExt.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		lbNomeExt.setText("Identificador: ");

		txResourceId = new Text(contentCmp, SWT.BORDER);
		txResourceId.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		txResourceId.addListener(SWT.MouseUp, new TextFocusListener());

		Label lbModule = new Label(contentCmp, SWT.NONE);
		lbModule.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		lbModule.setText("Módulo: ");

		txModuelCode = new Text(contentCmp, SWT.BORDER);
		txModuelCode.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		txModuelCode.addListener(SWT.MouseUp, new TextFocusListener());
		ExtToolUtils.addNumberVerifiyListener(txModuelCode);

		txStatus = new Text(contentCmp, SWT.MULTI | SWT.READ_ONLY);
		txStatus.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, true, 2, 2));
		txStatus.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));

		if (resource != null) {
			txResourceId.setText(resource.getId());
			// A missing module leaves the field blank.
			if (resource.getModule() != null) {
				txModuelCode.setText(resource.getModule().toString());
			}
		}

		return contentCmp;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {

		btnOk = createButton(parent, IDialogConstants.OK_ID, "Salvar", true);

		createButton(parent, IDialogConstants.CANCEL_ID, "Cancelar", false);
	}

	@Override
	protected void buttonPressed(int buttonId) {

		// Caso seja o botao cancelar
		if (buttonId == IDialogConstants.CANCEL_ID) {
			resource = null;
			close();
		}

		// Caso seja o botao ok
		if (buttonId == IDialogConstants.OK_ID) {

			// An empty identifier keeps the dialog open with a message, and the status text is
			// packed so that its size fits the message.
			if (StringUtils.getEmptyAsNull(txResourceId.getText()) == null) {
				txStatus.setText("Por favor insira uma identificação válida para o controle");
				btnOk.setFocus();
				txStatus.pack();
				return;
			}

			// A fresh object is stored in the field only after the module parses, so a failed
			// attempt keeps the previous value. For example, module text "42" becomes BigDecimal
			// 42 and blank text leaves the module unset. Any exception, such as BigDecimal
			// rejecting the text, shows a generic error instead of closing.
			try {
				LicenseResource resource = new LicenseResource();
				resource.setId(txResourceId.getText().trim());
				if (StringUtils.getEmptyAsNull(txModuelCode.getText()) != null) {
					resource.setModule(new BigDecimal(txModuelCode.getText()));
				}

				this.resource = resource;
				close();

			} catch (Exception e) {
				txStatus.setText("Erro: verifique as informações");
			}

		}
	}

	@Override
	protected Point getInitialSize() {
		return new Point(450, 150);
	}

	/**
	 * Clears the status message when the user clicks into an input.
	 */
	private class TextFocusListener implements Listener {

		@Override
		public void handleEvent(Event event) {
			txStatus.setText("");
		}
	}

	public interface LicenseResourceDialogHndl {
		void save(LicenseResource resource);

		void fillForm(LicenseResource resource);
	}

	public LicenseResource getLicenseResource() {
		return resource;
	}

	public void setLicenseResource(LicenseResource resource) {
		this.resource = resource;
	}
}
