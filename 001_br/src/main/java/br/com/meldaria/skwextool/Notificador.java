/*
 * Modal JFace error dialog that shows a title (default "Erro"), a message and the exception's
 * message. A button copies the title, the message and the full stack trace to the clipboard. It is
 * built only through the static open, since the constructor is private. createDialogArea,
 * createButtonsForButtonBar and buttonPressed are JFace callbacks that Dialog runs.
 */
package br.com.meldaria.skwextool;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class Notificador extends Dialog
{

	/**
	 * Id of the copy button; createButton tags the button with it, and buttonPressed compares
	 * against it.
	 */
	private final int ID_TOCLIPBOARD_BUTTON = 777;
	private Throwable throwable;
	private String titulo;
	private String msg;

	private Notificador(Shell parentShell, String title, String msg, Throwable throwable)
	{
		super(parentShell);
		this.titulo = title == null ? "Erro" : title;
		this.msg = msg;
		this.throwable = throwable;
	}

	/**
	 * Create contents of the dialog.
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite container = (Composite) super.createDialogArea(parent);
		getShell().setText(titulo);

		Text caixaMensagem = new Text(container, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
		GridData gd_caixaMensagem = new GridData(SWT.FILL, SWT.FILL, true, true);
		caixaMensagem.setLayoutData(gd_caixaMensagem);

		// The box shows only messages; the stack trace goes only into the clipboard copy.
		StringBuilder m = new StringBuilder();
		if (msg != null)
			m.append(msg);

		// The "Causa" line is added only when the exception has a non-null message.
		if (throwable != null && throwable.getMessage() != null)
			m.append("\nCausa: ").append(throwable.getMessage());

		caixaMensagem.setText(m.toString());

		return container;
	}

	/**
	 * Create contents of the button bar.
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		createButton(parent, ID_TOCLIPBOARD_BUTTON, "Copiar log (Clipboard)", false);
		createButton(parent, IDialogConstants.CLOSE_ID, "Fechar", true);
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize()
	{
		return new Point(500, 250);
	}

	public static void main(String[] args)
	{

	}

	@Override
	protected void buttonPressed(int buttonId)
	{
		if (buttonId == IDialogConstants.CLOSE_ID)
		{
			close();
			// Returns so that the close id never reaches super.buttonPressed.
			return;
		}
		else if (buttonId == ID_TOCLIPBOARD_BUTTON)
		{
			StringBuilder text2ClipBoard = new StringBuilder();
			text2ClipBoard.append(titulo);
			text2ClipBoard.append("\n");
			if (msg != null)
			{
				text2ClipBoard.append(msg);
			}
			text2ClipBoard.append("\n");

			if (throwable != null)
			{
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				throwable.printStackTrace(pw);
				pw.close();
				text2ClipBoard.append("\n");
				text2ClipBoard.append(sw);
			}

			// The clipboard is an OS resource, so it is disposed once its contents are set.
			Clipboard cb = new Clipboard(getShell().getDisplay());
			TextTransfer textTransfer = TextTransfer.getInstance();
			cb.setContents(new Object[] { text2ClipBoard.toString() }, new Transfer[] { textTransfer });
			cb.dispose();

		}
		// Dialog's default handling acts only on the OK and Cancel ids, so the dialog stays open
		// after copying.
		super.buttonPressed(buttonId);
	}

	public static void open(Shell parentShell, String title, String msg, Throwable throwable)
	{
		// Dialog blocks on open by default, so this returns after the user closes it.
		new Notificador(parentShell, title, msg, throwable).open();
	}
}
