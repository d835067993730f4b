/*
 * Builds a panel with a checkable list of package names and two option checkboxes, all read from
 * the ConfMgr singleton. Ticking a checkbox changes the flag in ConfMgr right away, but only the
 * "Atualizar" button calls save to persist it. refresh reloads the list and checkbox states, and
 * the constructor calls it once at the end.
 */
package br.com.meldaria.skwextool.cmp;

import br.com.meldaria.skwextool.ConfMgr;
import br.com.meldaria.skwextool.Notificador;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;

public class BinaryCmp extends Composite {

	private List list;
	private Button ckRecriaDefault;
	private Button ckCleanJboss;

	/**
	 * Create the composite.
	 * @param parent
	 */
	public BinaryCmp(Composite parent) {
		super(parent, SWT.NONE);
		setLayout(new GridLayout(3, false));
		
		// Each entry gets its own checkbox (SWT.CHECK). The GridData below spans all three grid
		// columns and grabs spare space, so the list sits alone on the top row above the two
		// checkboxes and the button.
		this.list = new List(this, SWT.BORDER | SWT.CHECK | SWT.SINGLE);
		this.list.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		
		// Kept final so the listeners below capture this same instance.
		final ConfMgr confMgr = ConfMgr.getInstance();
		
		this.ckRecriaDefault = new Button(this, SWT.CHECK);
		this.ckRecriaDefault.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false, false));
		this.ckRecriaDefault.setText("Recriar pasta Default");
		this.ckRecriaDefault.setSelection(confMgr.isRecriaDefault());
		
		this.ckCleanJboss = new Button(this, SWT.CHECK);
		this.ckCleanJboss.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, true, false));
		this.ckCleanJboss.setText("Deletar 'tmp' e 'work'");
		this.ckCleanJboss.setSelection(confMgr.isCleanJboss());
		
		Button btnUpd = new Button(this, SWT.NONE);
		btnUpd.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, true, false));
		btnUpd.setText("Atualizar");

		// Only changes the in-memory flag; nothing is written until save runs from the button.
		this.ckRecriaDefault.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				confMgr.setRecriaDefault(BinaryCmp.this.ckRecriaDefault.getSelection());
			}
		});

		this.ckCleanJboss.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				confMgr.setCleanJboss(BinaryCmp.this.ckCleanJboss.getSelection());
			}
		});

		btnUpd.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				// Any exception from save is caught and shown in a Notificador dialog, so the
				// panel stays usable.
				try {
					confMgr.save();
				} catch (Exception e) {
					Notificador.open(BinaryCmp.this.getShell(), "O processo de atualização dos binários falhou!",
							"Falha ao tentar efetuar a atualização dos binários.", e);

				}
			}
		});

		this.refresh();
	}

	public void refresh() {
		// Clearing first keeps repeated refresh calls from duplicating entries.
		this.list.removeAll();
		for (String pkg : ConfMgr.loadPkgs()) {
			this.list.add(pkg);
		}
		
		ConfMgr conf = ConfMgr.getInstance();
		// Setting a selection from code does not fire SWT Selection events, so these lines do not
		// call back into the listeners above.
		this.ckCleanJboss.setSelection(conf.isCleanJboss());
		this.ckRecriaDefault.setSelection(conf.isRecriaDefault());
	}
}
