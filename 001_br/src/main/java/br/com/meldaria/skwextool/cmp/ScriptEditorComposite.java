/*
 * Hosts the script editor: a toolbar above a stacked area that shows either a form for one script
 * or a grid of all scripts. setFace switches between the two views and enables only the buttons
 * that apply to each. The grid holds the loaded scripts in a map keyed by order number, and the
 * navigation, delete and reorder actions all find scripts through that map. Every database change
 * goes through the DBScriptDAO singleton, after which the grid is reloaded or its map is updated
 * in place. refresh connects, checks the repository once, loads the grid and starts a blank script
 * in the form.
 */
package br.com.meldaria.skwextool.cmp;

import br.com.meldaria.skwextool.ConfMgr;
import br.com.meldaria.skwextool.ImgMgr;
import br.com.meldaria.skwextool.Notificador;
import br.com.meldaria.skwextool.SkwExtensionToolApp;

import com.meldaria.util.StringUtils;

import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

public class ScriptEditorComposite extends Composite {

	/**
	 * Step added to a script's order to find its neighbour in reorderScript: FORWARD moves a
	 * script one place down the list and REWIND moves it one place up.
	 */
	private static final int FORWARD = 1;
	private static final int REWIND = -1;
	
	private ScriptForm scriptForm;
	private ScriptGrid scriptGrid;
	private Composite stackCmp;
	private StackLayout stack;
	
	private Composite topBar;
	private Button btnNew;
	private Button btnSalvar;
	private Button btnDelete;
	private Button btnChangeFace;
	private Button btnReorderUp;
	private Button btnReorderDown;
	private Button btnPrev;
	private Button btnNext;
	
	private SkwExtensionToolApp.ApplicationContext context;
	/**
	 * Set after the first checkRepository call in refresh that returns without an exception, so
	 * later refreshes skip the check for the life of this component.
	 */
	private boolean checkRepoExists;
	
	/**
	 * Selects which SQL editor addScriptTerminator appends to. It is public because ScriptForm
	 * takes it as a parameter.
	 */
	public static enum DataBase { Oracle, MSSQLServer }
	private static enum Face { Form, Grid }
	
	/**
	 * Cria a área de edição dos scripts.
	 * 
	 * @param parent Container pai
	 * @param context Contexto da aplicação
	 */
	public ScriptEditorComposite(Composite parent, SkwExtensionToolApp.ApplicationContext context) {
		super(parent, SWT.NONE);
		setLayout(new GridLayout(1, true));
		this.context = context;
		
		topBar = new Composite(this, SWT.NONE);
		// Ten columns, one for each toolbar child in order: up, down, separator, previous, next,
		// spacer, new, save, delete and toggle.
		topBar.setLayout(new GridLayout(10, false));
		topBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		
		btnReorderUp = new Button(topBar, SWT.NONE);
		btnReorderUp.setToolTipText("Trocar ordem (subir_");
		btnReorderUp.setImage(ImgMgr.getImage("arrow_up.png"));
		btnReorderUp.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		btnReorderUp.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				reorderScript(REWIND);
			}
		});

		btnReorderDown = new Button(topBar, SWT.NONE);
		btnReorderDown.setToolTipText("Trocar a ordem (descer)");
		btnReorderDown.setImage(ImgMgr.getImage("arrow_down.png"));
		btnReorderDown.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		btnReorderDown.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				reorderScript(FORWARD);
			}
		});
		
		Label lbSeparator = new Label(topBar, SWT.SEPARATOR);
		GridData gd = new GridData(SWT.CENTER | SWT.RIGHT);
		gd.heightHint = 1;
		gd.widthHint = 10;
		lbSeparator.setLayoutData(gd);
		
		btnPrev = new Button(topBar, SWT.NONE);
		btnPrev.setToolTipText("Script anterior");
		btnPrev.setImage(ImgMgr.getImage("arrow_left.png"));
		btnPrev.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		btnPrev.addListener(SWT.Selection, new Listener() {
	        @Override
	        public void handleEvent(Event event) {
		        turnScriptForm(false);
	        }
        });
		
		btnNext = new Button(topBar, SWT.NONE);
		btnNext.setToolTipText("Próximo script");
		btnNext.setImage(ImgMgr.getImage("arrow_right.png"));
		btnNext.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		btnNext.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				turnScriptForm(true);
			}
		});
		
		// The spacer takes all spare width, which pushes the new, save, delete and toggle buttons
		// to the right end of the bar.
		Label lbSpacer = new Label(topBar, SWT.NONE);
		lbSpacer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		btnNew = new Button(topBar, SWT.NONE);
		btnNew.setToolTipText("Novo Script");
		btnNew.setImage(ImgMgr.getImage("scriptAdd.png"));
		btnNew.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		btnNew.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// getCurrentSript copies context.getNumOs() into the script, so a zero OS number
				// is treated as not filled in and blocks creating a script.
				if(context.getNumOs() == 0) {
					MessageDialog.openWarning(getShell(), "Preencha o número de OS", "Você precisa preencher o campos 'Nro. da O.S' na seção 'Exportação'.");
					return;
				}
				// The form is shown before novo is called. novo asks the DAO for the next id,
				// which can throw when the database is unreachable.
				setFace(Face.Form);
				try {
					scriptForm.novo(scriptGrid.getNextOrdem());
				} catch(Exception e) {
					Notificador.open(getShell(), "Não foi possível instanciar um novo script!", "Ocorreu uma falha ao tentar instanciar um novo script, verifique a conexão com a base de dados de desenvolvimento", e);
				}
				
			}
		});
		
		btnSalvar = new Button(topBar, SWT.NONE);
		btnSalvar.setToolTipText("Salvar Script");
		btnSalvar.setImage(ImgMgr.getImage("scriptSave.png"));
		btnSalvar.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		btnSalvar.addListener(SWT.Selection, new Listener() {
	        @Override
	        public void handleEvent(Event event) {
	        	try {
					DBScriptDAO scriptDAO = DBScriptDAO.getInstance();
					// Validation runs before the form is read, so an empty field raises
					// IllegalArgumentException. That exception is caught below and shown as a
					// warning with the field's message, not as a database failure.
					scriptForm.validateForm();
					SkWExtDBScript script = scriptForm.getCurrentSript();
					// Appends any missing '/' or 'GO' terminator to the script and also to the
					// form's editors before the save.
					normalizeScripts(script);
					scriptDAO.save(script);
					// Reloads the grid map from the database. refresh then reloads it again and
					// resets the form to a blank script.
					scriptGrid.setScripts(scriptDAO.load());
					refresh();
				} catch(IllegalArgumentException iae) {
					iae.printStackTrace();
					MessageDialog.openWarning(getShell(), "Informações inválidas!", iae.getMessage());
				} catch(Exception e) {
					e.printStackTrace();
					Notificador.open(getShell(), "Não foi possível salvar as informações!", "Ocorreu uma falha ao gravar script, verifique a conexão com a base de dados de desenvolvimento", e);
				}
	        }
        });
		
		btnDelete = new Button(topBar, SWT.NONE);
		btnDelete.setToolTipText("Deletar Script");
		btnDelete.setImage(ImgMgr.getImage("scriptDelete.png"));
		btnDelete.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		btnDelete.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				DBScriptDAO dao = null;
				try {
					dao = DBScriptDAO.getInstance();
					Map<Integer, SkWExtDBScript> scripts = scriptGrid.getScripts();
					SkWExtDBScript current = null;
					
					// In form view, the script on screen is the one to delete. If its order is not
					// a key in the grid map, it was never saved, so the form is only reset to a
					// new blank script and the database is not touched.
					if(stack.topControl == scriptForm) {
						current = scriptForm.getCurrentSript();
						if(!scripts.containsKey(current.getOrdem())) {
							scriptForm.novo(scriptGrid.getNextOrdem());
							return;
						}
					} else {
						// In grid view, the selected row is the one to delete. With nothing
						// selected, a warning is shown only when the grid has rows.
						current = scriptGrid.getSelectedItem();
						if(current == null) {
							current = scriptGrid.getSelectedItem();
							if(scriptGrid.getScripts().size() > 0) {
								MessageDialog.openWarning(getShell(), "Selecione um registro!", "Selecione a linha a ser removida.");
							}
							return;
						}
					}
					
					// The delete and the renumbering run in one transaction, so a failure rolls
					// back both.
					dao.openTransaction();
					dao.delete(current);
					
					// Closes the gap left by the deleted script. For example, deleting order 2 of
					// 4 saves the scripts at orders 3 and 4 as 2 and 3. The map keys stay as they
					// were; refresh reloads the map afterwards.
					for(Integer ordem : scripts.keySet()) {
						if(ordem > current.getOrdem()) {
							SkWExtDBScript script = scripts.get(ordem);
							script.setOrdem(ordem - 1);
							dao.save(script);
						}
					}
					
					scriptForm.novo(scriptGrid.getNextOrdem());
					dao.commit();
					refresh();
				} catch(Exception e) {
					// dao is still null only when getInstance itself threw, in which case there is
					// no transaction to roll back.
					if(dao != null) {
						try {
							dao.rollback();
						} catch(Exception e1) {}
					}
					Notificador.open(getShell(), "Erro ao deletar script!", "Ocorreu um erro ao tentar remover um script, verifique a conexão com a base de dados de desenvolvimento.", e);
				}
			}
		});
		
		btnChangeFace = new Button(topBar, SWT.NONE);
		btnChangeFace.setImage(ImgMgr.getImage("form.gif"));
		btnChangeFace.setToolTipText("Alternar entre Grid/Formulário");
		btnChangeFace.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		btnChangeFace.addListener(SWT.Selection, new Listener() {			
			@Override
			public void handleEvent(Event event) {
				if(stack.topControl == scriptForm) {
					setFace(Face.Grid);	
				} else {
					setFace(Face.Form);
				}
			}
		});
		
		stackCmp = new Composite(this, SWT.NONE);
		stackCmp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		stack = new StackLayout();
		stackCmp.setLayout(stack);
		
		scriptForm = new ScriptForm(stackCmp, context);
		// The form is placed on top first. setFace(Face.Grid) at the end of the constructor then
		// shows the grid with matching button states.
		stack.topControl = scriptForm;

		scriptGrid = new ScriptGrid(stackCmp);
		TableViewer tabView = scriptGrid.getTableViewer();
		// Double-clicking a row opens that script in the form. With no selection, the view still
		// switches but the form keeps its current script.
		tabView.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				setFace(Face.Form);
				SkWExtDBScript script = scriptGrid.getSelectedItem();
				if(script != null) {
					scriptForm.setCurrentScript(scriptGrid.getSelectedItem());
				}
            }
		});
		
		setFace(Face.Grid);
	}

	/**
	 * Form view enables save and previous/next and disables reordering. Grid view does the
	 * reverse, because reordering acts on the grid selection and navigation acts on the form's
	 * script. stackCmp is laid out again so the new top control is actually displayed.
	 */
	private void setFace(Face face) {
		if(face == Face.Form) {
			btnSalvar.setEnabled(true);
			btnReorderDown.setEnabled(false);
			btnReorderUp.setEnabled(false);
			btnNext.setEnabled(true);
			btnPrev.setEnabled(true);
			topBar.layout();
			stack.topControl = scriptForm;
		} else {
			btnSalvar.setEnabled(false);
			btnReorderDown.setEnabled(true);
			btnReorderUp.setEnabled(true);
			btnNext.setEnabled(false);
			btnPrev.setEnabled(false);
			topBar.layout();
			stack.topControl = scriptGrid;
		}
		stackCmp.layout();
	}
	
	/**
	 * Loads the neighbouring script by order into the form: from order 3, next loads order 4 and
	 * previous loads order 2. If the grid map has no script at that order, for example past either
	 * end, the form keeps its script.
	 */
	private void turnScriptForm(boolean next) {
		SkWExtDBScript script = scriptForm.getCurrentSript();
		if(script == null) return;
		// os scripts do grid são indexados pela ordem
		int toOrdem = next ? (script.getOrdem() + 1) : (script.getOrdem() - 1);
		if(scriptGrid.getScripts().containsKey(toOrdem)) {
			scriptForm.setCurrentScript(scriptGrid.getScripts().get(toOrdem));
		}
	}
	
	/**
	 * Carrega os scripts da tabela e preenche os campos das guias.
	 */
	public void refresh() {
		// Without a configured development database nothing can be loaded, so the user is warned
		// and the grid and form keep their contents.
		if(ConfMgr.getInstance().getDsDevBase() == null) {
			StringBuilder msg = new StringBuilder();
			msg.append("Não há configurações válidas para a base de dados de desenvolvimento.\n");
			msg.append("Esta base de dados é a que você cria o dicionário de dados da sua extensão, ");
			msg.append("nela também, iremos criar a tabela 'SKWEXTSCRIPT' onde serão guardados os scripts da sua extensão.");
			MessageDialog.openWarning(getShell(), "Base de dados de desenvolvimento não configurada!", msg.toString());
			return;
		}
		try {
			DBScriptDAO dao = DBScriptDAO.getInstance();
			dao.setContext(context);
			// When connect returns false, nothing is loaded and no message is shown here.
			if(dao.connect()) {
				// The flag is set only after checkRepository returns without throwing, so a failed
				// check is tried again on the next refresh.
				if(!checkRepoExists) {
					dao.checkRepository();
					checkRepoExists = true;
				}
				scriptGrid.setScripts(dao.load());
				// After the load, the form starts a blank script at the order the grid reports as
				// next.
				scriptForm.novo(scriptGrid.getNextOrdem());
			}
		} catch(Exception e) {
			Notificador.open(getShell(), "Não foi possível carregar os scripts cadastrados!", 
					"Ocorreu uma falha ao tentar carregar os scripts, verifique o número de O.S. utilizado e a conexão com a base de dados de desenvolvimento", e);
		}
	}
	
	
	/**
	 * Swaps the selected grid script with its neighbour. With op FORWARD and the selection at
	 * order 2, the selection becomes order 3 and the old order 3 becomes 2. Orders are expected to
	 * run 1..n, so order 1 cannot move up and order n, the map size, cannot move down.
	 */
	private void reorderScript(int op) {
		SkWExtDBScript current = null;
		SkWExtDBScript toChange = null;
		DBScriptDAO dao = null;
		try {
			// The wait cursor is restored in finally on every exit, including the early returns
			// below.
			getShell().setCursor(getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
			dao = DBScriptDAO.getInstance();
			current = scriptGrid.getSelectedItem();

			if(current == null) {
				MessageDialog.openWarning(getShell(), "Selecione um script", "Por favor selecione a linha no grid a ser movimentada.");
				return;
			}
			if(current.getOrdem() == 1 && op == REWIND) {
				return;
			}
			if(current.getOrdem() == scriptGrid.getScripts().size() && op == FORWARD) {
				return;
			}
		
			toChange = scriptGrid.getScripts().get(current.getOrdem() + op); 
							
			// Both rows are deleted and then saved again with swapped orders inside one
			// transaction, so a failure leaves the original order in the database.
			dao.openTransaction();
			dao.delete(current);
			dao.delete(toChange);
			
			int currentOrdem = current.getOrdem();
			current.setOrdem(toChange.getOrdem());
			toChange.setOrdem(currentOrdem);

			dao.save(current);
			dao.save(toChange);
			
			// The map is updated under the new keys, so the grid shows the swap without a reload
			// from the database.
			scriptGrid.getScripts().put(current.getOrdem(), current);
			scriptGrid.getScripts().put(toChange.getOrdem(), toChange);
			dao.commit();
			scriptGrid.refresh();
		} catch (Exception e) {
			try {
				dao.rollback();
			} catch(Exception e1) { }
			Notificador.open(getShell(), "Não foi possível reordenar o script", "Ocorreu uma falha ao tentar executar a ordenação de scripts, verifique a conexão com a base de dados de desenvolvimento", e);
		} finally {
			getShell().setCursor(getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
		}
		
	}

	/**
	 * Função que efetua uma checagem nas SQL informadas para cada um dos dois bancos de dados.
	 * Se a linha com o delimitador de instrução (/ e GO) não for informada, eles são incluídos
	 * automaticamente no final da instrução.
	 * 
	 * @param skwExtScript Script a ser inspecionado.
	 */
	public void normalizeScripts(SkWExtDBScript skwExtScript) {
		// Only non-empty scripts get a terminator. For example, 'DROP X' becomes 'DROP X\n/'.
		// endsWith checks the exact last characters, so trailing whitespace after the terminator
		// counts as missing. The same text is appended to the form editor so the screen matches
		// what is saved.
		if(StringUtils.getEmptyAsNull(skwExtScript.getScriptOrcl()) != null &&
				!skwExtScript.getScriptOrcl().endsWith("/")) {
			skwExtScript.setScriptOrcl(skwExtScript.getScriptOrcl() + "\n/");
			scriptForm.addScriptTerminator(ScriptEditorComposite.DataBase.Oracle);
		}
		
		if(StringUtils.getEmptyAsNull(skwExtScript.getScriptMsSql()) != null && 
				!skwExtScript.getScriptMsSql().endsWith("GO")) {
			skwExtScript.setScriptMsSql(skwExtScript.getScriptMsSql() + "\nGO");
			scriptForm.addScriptTerminator(ScriptEditorComposite.DataBase.MSSQLServer);
		}
	}
	
}
