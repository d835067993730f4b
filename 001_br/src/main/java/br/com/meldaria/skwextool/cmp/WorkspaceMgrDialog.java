/*
 * Shows the extension build directories held by the WorkspaceManager singleton in a table sorted
 * by folder name, lets the user add one through a directory chooser or drop one from the list, and
 * records the one opened. Opening, by double-click or by the Abrir button, checks that the
 * selection is an existing directory, can store it as the manager's default, and closes the
 * dialog. Add and remove go through the manager and then rebuild the table with refreshInput().
 * Once the dialog closes, callers read getSelectedWorkspace() and can persist the manager's list
 * with save().
 */
package br.com.meldaria.skwextool.cmp;

import br.com.meldaria.skwextool.ImgMgr;
import br.com.meldaria.skwextool.WorkspaceManager;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

public class WorkspaceMgrDialog extends TitleAreaDialog{

	private WorkspaceManager wksMgr;
	private TableViewer tabWorkspace;
	private File selectedWorkspace;
	private Button btnRemoveWorkSpace;
	private Button btnAddWorkSpace;
	private Button ckUseAsDefault;
	
	/**
	 * Orders by last path segment only; two directories with the same name under different parents
	 * compare equal, and because Arrays.sort on objects is stable they keep the manager's order.
	 */
	private static final Comparator<File> FILE_COMPARATOR = new Comparator<File>() {
		@Override
		public int compare(File f1, File f2) {
			return f1.getName().compareTo(f2.getName());
		}
	};
	/**
	 * Create the dialog.
	 * @param parentShell
	 */
	public WorkspaceMgrDialog(Shell parentShell) {
		super(parentShell);
	}

	/**
	 * Create contents of the dialog.
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		setTitle("Selecione o Diretório da Extensão");
		StringBuilder msg = new StringBuilder();

		msg.append("Diretório de build da extensão (individual).\n");
		
		setMessage(msg.toString());
		
		// Two columns: the remove button grabs the spare width and pushes both buttons to the
		// right, while the table and checkbox span both columns.
		container.setLayout(new GridLayout(2, false));
		
		btnRemoveWorkSpace = new Button(container, SWT.NONE);
		btnRemoveWorkSpace.setToolTipText("Remover da lista o Workspace selecionado (não deleta o diretório)");
		btnRemoveWorkSpace.setLayoutData(new GridData(SWT.RIGHT,SWT.BOTTOM,true,false));
		btnRemoveWorkSpace.setImage(ImgMgr.getImage("remove.gif"));
		btnRemoveWorkSpace.addListener(SWT.Selection,new Listener() {
			public void handleEvent(Event event) {
				deleteSelection();
			}
		});
		
		btnAddWorkSpace = new Button(container,SWT.NONE);
		btnAddWorkSpace.setToolTipText("Adicionar um diretório à lista de Workspaces");
		btnAddWorkSpace.setLayoutData(new GridData(SWT.RIGHT,SWT.BOTTOM,false,false));
		btnAddWorkSpace.setImage(ImgMgr.getImage("add.gif"));
		btnAddWorkSpace.addListener(SWT.Selection,new Listener() {
			@Override
			public void handleEvent(Event event) {
				launchWorkspaceChooser();
			}
		});
		
		tabWorkspace = new TableViewer(container,SWT.SINGLE|SWT.FULL_SELECTION);
		tabWorkspace.getTable().setHeaderVisible(true);
		tabWorkspace.getTable().setLinesVisible(true);
		
		tabWorkspace.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				//Obtem o workspace selecionado:
				IStructuredSelection selection = (IStructuredSelection) tabWorkspace.getSelection();
				File selected = (File) selection.getFirstElement();
				// The remove button follows the selection and is disabled whenever the table has
				// none.
				if (selected == null) {
					btnRemoveWorkSpace.setEnabled(false);
				}else {
					btnRemoveWorkSpace.setEnabled(true);
				}
			}
		});
		
		tabWorkspace.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				openSelectedWorkspace();
			}
		});
		
		TableViewerColumn tabVCol = new TableViewerColumn(tabWorkspace, SWT.NONE);
		tabVCol.getColumn().setText("Extensão");
		tabVCol.getColumn().setWidth(380);
		tabVCol.getColumn().setResizable(true);
		tabVCol.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return ((File)element).getName();
			}
		});
		
		Table table = tabWorkspace.getTable();
		table.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,2,1));
		
		ckUseAsDefault = new Button(container,SWT.CHECK);
		ckUseAsDefault.setLayoutData(new GridData(SWT.LEFT,SWT.BOTTOM,true,false,2,1));
		ckUseAsDefault.setText("Ao incializar selecionar esta extensão.");
		
		wksMgr = WorkspaceManager.getInstance();
		try {
			// A load failure is shown in the title area and printed, but the dialog still opens
			// with whatever list the manager holds.
			wksMgr.loadWorskpaces();
		} catch (Exception e) {
			setErrorMessage("Erro ao carregar lista de Extensões (Workspaces).");
			e.printStackTrace();
		}
		
		tabWorkspace.setContentProvider(ArrayContentProvider.getInstance());
		
		refreshInput();
		
		return area;
	}

	private void refreshInput() {
		File[] input = new File[0];
		// toArray returns a new array, so sorting it leaves the order of the manager's own
		// collection untouched.
		input = wksMgr.getWorkspaces().toArray(input);
		Arrays.sort(input, FILE_COMPARATOR);
		tabWorkspace.setInput(input);
		tabWorkspace.refresh();
	}
	
	/**
	 * Create contents of the button bar.
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The OK button is labelled Abrir and gets focus; buttonPressed decides what it does.
		createButton(parent, IDialogConstants.OK_ID, "Abrir", true).setFocus();
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL,false);
	}
	
	public void save() throws Exception{
		wksMgr.saveWorkspaces();
	}
	
	public File getSelectedWorkspace() {
		// A stored default wins over the row the user opened, and is returned even after Cancel
		// has cleared selectedWorkspace.
		if (wksMgr.getDefault() != null) {
			return wksMgr.getDefault();
		}
		return selectedWorkspace;
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {
		return new Point(400, 400);
	}

	private void deleteSelection(){
		IStructuredSelection selection = (IStructuredSelection) tabWorkspace.getSelection();
		File selected = (File) selection.getFirstElement();
		wksMgr.removeWorkspace(selected);
		// The table is rebuilt from the manager's list rather than by removing the row directly.
		refreshInput();
		
	}
	
	private void launchWorkspaceChooser(){
		DirectoryDialog d = new DirectoryDialog(getShell());
		d.setMessage("message");
		d.setText("text");
		// open() returns null when the user cancels the chooser, and then nothing changes.
		String path = d.open();
		if (path !=null) {
			try{
				// addWorkspace reports whether the list changed, and the table is rebuilt only
				// then; a thrown exception is printed and shown as an error dialog.
				if (wksMgr.addWorkspace(new File(path))) {
					refreshInput();
				}
			}catch (Exception e) {
				e.printStackTrace();
				MessageDialog.openError(getParentShell(), "Erro", "Não foi possível adicionar o diretório de extensão selecionado");
			}
		}
	}

	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			// OK does not call the inherited okPressed; openSelectedWorkspace closes the dialog
			// itself, and only when the selection passes its checks.
			openSelectedWorkspace();
		}else if (buttonId == IDialogConstants.CANCEL_ID) {
			// Cancel clears the opened choice, so getSelectedWorkspace falls back to the manager's
			// default.
			selectedWorkspace = null;
			super.cancelPressed();
		}
	}
	
	private void openSelectedWorkspace(){
		//Obtem o workspace selecionado:
		IStructuredSelection selection = (IStructuredSelection) tabWorkspace.getSelection();
		selectedWorkspace = (File) selection.getFirstElement();
		// With no selection the dialog stays open and shows an error, so the user can still pick a
		// row.
		if( selectedWorkspace == null){
			setErrorMessage("O Workspace informado não corresponde a um endereço válido!");
			return;
		}
		
		if (!(selectedWorkspace != null && selectedWorkspace.exists() && selectedWorkspace.isDirectory())) {
			setErrorMessage("O Workspace selecionado não existe ou não é um diretório válido!");
			// A path that is missing or is not a directory is cleared, so it is never reported as
			// the choice.
			selectedWorkspace = null;
			return;
		}
		
		//Sempre o usa como padrao caso o usuario tenha especificado que deve ser.
		if(ckUseAsDefault.getSelection()){
			
			//Guarda como Default:
			try {
				wksMgr.setDefaultWorkspace(selectedWorkspace);
				MessageDialog.openInformation(getShell(), "Importante", "Não iremos perguntar mais sobre qual diretório de extensão você deseja usar, sempre iremos escolher este.\nQuando você quiser utilizar outra extensão (diretório de extensão) vá na seção 'Configurações' e DESMARQUE o checkbox 'Padrão'");
			} catch (Exception ignored) {
				ignored.printStackTrace();
				MessageDialog.openError(getShell(), "Erro", "Não foi possível salvar este diretório de extensão como padrão.");
			}
		
		}
		
		// Reached even when storing the default failed; the chosen directory stays in
		// selectedWorkspace either way.
		close();
	}
	
	/**
	 * Runs the dialog on its own for manual use, with a parent shell that is never opened; JFace
	 * blocks in open() by default, so the display is disposed only after the dialog closes.
	 */
	public static void main(String[] args) {
		Display display = new Display();
		Shell shell = new Shell(display);
		shell.setText("Shell");
		shell.setSize(1024, 768);
		WorkspaceMgrDialog d = new WorkspaceMgrDialog(shell);
		d.open();
		shell.close();
		display.dispose();
	}

}
