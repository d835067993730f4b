/*
 * Modal dialog that shows a resource identifier as a fixed label and lets the user enter its
 * numeric optional value. open(resourceID, opcional) stores both values before the standard open
 * builds the dialog area, and that build copies them into the widgets. After closing, getOpcional
 * gives the value parsed by Salvar, or null after Cancelar. Validation messages appear in red in a
 * read-only status text, which clicking the label or the input clears.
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

public class EditOpcionalLicenseResourceDialog extends Dialog {

	private Composite contentCmp;

	private Label lbResourceId;

	private Text txOpcCode;

	private String resourceID;
	
	/**
	 * Holds both the prefill and the result, and is set to null on cancel.
	 */
	private BigDecimal opcional;

	private Button btnOk;

	private Text txStatus;

	public EditOpcionalLicenseResourceDialog(Shell parentShell) {
		super(parentShell);
	}

	public int open(String resourceID, BigDecimal opcional) {
		// Both values must be stored before super.open, because createDialogArea reads them while
		// building the widgets.
		this.resourceID = resourceID;
		this.opcional = opcional;
		return super.open();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		this.contentCmp = (Composite) super.createDialogArea(parent);
		contentCmp.setLayout(new GridLayout(2, false));

		Label lbNomeExt = new Label(contentCmp, SWT.NONE);
		lbNomeExt.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		lbNomeExt.setText("Identificador: ");

		lbResourceId = new Label(contentCmp, SWT.NONE);
		lbResourceId.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		lbResourceId.addListener(SWT.MouseUp, new TextFocusListener());

		Label lbModule = new Label(contentCmp, SWT.NONE);
		lbModule.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		lbModule.setText("Opcional: ");

		txOpcCode = new Text(contentCmp, SWT.BORDER);
		txOpcCode.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		txOpcCode.addListener(SWT.MouseUp, new TextFocusListener());
		ExtToolUtils.addNumberVerifiyListener(txOpcCode);

		txStatus = new Text(contentCmp, SWT.MULTI | SWT.READ_ONLY);
		txStatus.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, true, 2, 2));
		txStatus.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));

		if (resourceID != null) {
			lbResourceId.setText(resourceID);
		}
		
		// A null value leaves the input blank.
		if (opcional != null) {
			txOpcCode.setText(opcional.toString());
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
			opcional = null;
			close();
		}

		// Caso seja o botao ok
		if (buttonId == IDialogConstants.OK_ID) {
			// Blank text keeps the dialog open and asks for a value. Otherwise the text is parsed:
			// "15" becomes BigDecimal 15 and closes the dialog. If parsing throws, opcional keeps
			// its earlier value, the dialog stays open and a generic error is shown.
			try {
				if (StringUtils.getEmptyAsNull(txOpcCode.getText()) != null) {
					opcional = new BigDecimal(txOpcCode.getText());
					close();
				} else {
					txStatus.setText("Insira um opcional válido!");
				}

			} catch (Exception e) {
				txStatus.setText("Erro: verifique as informações");
			}

		}
	}

	@Override
	protected Point getInitialSize() {
		return new Point(450, 150);
	}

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

	public BigDecimal getOpcional() {
		return opcional;
	}

}
