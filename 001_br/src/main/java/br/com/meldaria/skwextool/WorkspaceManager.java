/*
 * Keeps the set of workspace directories and an optional default, persisted in an XML file with a
 * `workspaces` root whose `workspace` children hold absolute paths, with the default marked
 * `default="true"`. It is a single shared instance, and `setWorkspaceXml` must be called before
 * loading or saving. `setDefaultWorkspace`, `removeDefault` and `addWorkspace` rewrite the file at
 * once, while `removeWorkspace` changes memory only.
 */
package br.com.meldaria.skwextool;

import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import com.meldaria.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class WorkspaceManager {

	private File workspaceXml;
	private File defaultWorkspace;
	
	private Set<File> workspaces  = new HashSet<>();
	
	/**
	 * Created lazily on the first `getInstance` call.
	 */
	private static WorkspaceManager instance;
	/**
	 * Serialises this class's reads and writes of the XML file.
	 */
	private static final Object MONITOR = new Object();
	
	public static WorkspaceManager getInstance() {
		if(instance==null){
			instance = new WorkspaceManager();
		}
		return instance;
	}
	
	private WorkspaceManager() {}
	
	/**
	 * Changes file used to load/save workspace configs
	 * @param workspaceXml
	 */
	public void setWorkspaceXml(File workspaceXml) {
		this.workspaceXml = workspaceXml;
	}
	
	
	
	/**
	 * Save workspaces to the workspace XML file
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public void saveWorkspaces() throws Exception {
		// The document is rebuilt from the in-memory set on every save. For example, directories
		// `/a` and `/b` with default `/b` write two `workspace` elements, and only the `/b`
		// element gets `default="true"`.
		Element root = new Element("workspaces");
		Element wksElem = null;
		
		for(File f : workspaces){
			wksElem = new Element("workspace");
			wksElem.setText(f.getAbsolutePath());
			
			// The default is matched with `File.equals`; a default that is not in the set is not
			// written.
			if(defaultWorkspace != null && defaultWorkspace.equals(f)){
				wksElem.setAttribute("default", "true");
			}
			
			root.addContent(wksElem);
		}
		
		XMLOutputter xout = new XMLOutputter(Format.getPrettyFormat());
		
		OutputStream out = null;
		synchronized (MONITOR) {
			
			try {
				out = new FileOutputStream(workspaceXml);
				xout.output(root, out);
				
			}finally {
				EnvironmentUtil.close(out);
			}
		}
		
	}
	
	
	
	/**
	 * Load workspaces from the workspace XML file
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public void loadWorskpaces() throws Exception {
		
		// A missing file returns early, leaving the current state as it is: an empty set and a
		// null default on first run.
		if(!workspaceXml.exists()){
			return;
		}
		
		SAXBuilder sax = new SAXBuilder();
		// Do not resolve external entities
		sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Element root = null;
		
		synchronized (MONITOR) {
			root = sax.build(workspaceXml).getRootElement();
		}
		
		workspaces = new HashSet<>();
		
		Iterator<Element> wIte = root.getChildren("workspace").iterator();
		Element wksElem = null;
		String path = null;
		File wsDir = null;		
		while(wIte.hasNext()){
			wksElem = wIte.next();
			path = wksElem.getText();
			// Blank or empty entries are skipped.
			if(StringUtils.getEmptyAsNull(path) == null){
				continue;
			} else {
				wsDir = new File(path);
				
				// Only existing directories join the set, but the default flag is applied even to
				// a path that fails this check, so `getDefault` can return a directory missing
				// from `getWorkspaces`. If several entries are flagged, the last one wins.
				if(wsDir.exists() && wsDir.isDirectory()){
					workspaces.add(wsDir);
				}
				
				if("true".equals(wksElem.getAttributeValue("default"))){
					defaultWorkspace = wsDir;
				}
			}
		}
	}
	
	public File getDefault() {
		return defaultWorkspace;
	}
	
	public Set<File> getWorkspaces() {
		return workspaces;
	}
	
	public void setDefaultWorkspace(File defaultWorkspace) throws Exception {
		this.defaultWorkspace = defaultWorkspace;
		saveWorkspaces();
	}
	
	public void removeDefault() throws Exception{
		this.defaultWorkspace = null;
		saveWorkspaces();
	}
	
	/**
	 * Returns false without saving for null, missing or non-directory input; adding a duplicate
	 * leaves the set unchanged but still rewrites the file.
	 */
	public boolean addWorkspace(File workspace) throws Exception{
		if(workspace == null || !workspace.exists() || !workspace.isDirectory()){
			return false;
		} else {
			workspaces.add(workspace);
			saveWorkspaces();
			return true;
		}
	}
	
	
	/**
	 * Changes memory only; the file reflects this removal at the next save.
	 */
	public void removeWorkspace(File workspace){
		if(workspaces.contains(workspace)){
			workspaces.remove(workspace);
		}
	}
}
