/*
 * Loads the restore-point registry from a JSON file in the server's work folder. It adds, removes
 * and looks up entries by version string, and rewrites the whole file after each change.
 * RestorePoint calls load each time it needs the registry, so each instance is a fresh read of the
 * file.
 */
package br.com.meldaria.skw.environment.restorepoint;

import br.com.meldaria.skw.environment.servers.Server;
import br.com.meldaria.skw.environment.utils.FileUtil;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Gerencia o cadastro, remoção e consulta de pontos de restauração do servidor
 * de aplicações, aqui também ocorre a escrita do controle real para o disco
 * (json), todos os métodos de escrita são Sincronizados!
 */
class RestorePointMgr {
	private final static String WORK_DIR_NAME = "sk-restore-points";
	private final static String RESTORE_POINTS_JSON_FILE_NAME = "restore-points-info.json";

	private List<RestorePointInfo> restorePoints = new ArrayList<RestorePointInfo>();
	/**
	 * transient keeps Gson from writing this field into the JSON, so load sets it after reading.
	 */
	private transient File workDir;

	private RestorePointMgr() {
	}

	public List<RestorePointInfo> getRestorePoints() {
		return restorePoints;
	}

	public File getWorkDir() {
		return workDir;
	}

	/**
	 * A missing folder is created and an empty registry returned. An existing folder without the
	 * JSON file also gives an empty registry.
	 */
	public static RestorePointMgr load(Server server) throws Exception {
		File workDir = server.getFile(WORK_DIR_NAME);
		RestorePointMgr rpMgr = null;
		if (!workDir.exists()) {
			workDir.mkdir();
		} else {
			File rpJson = new File(workDir, RESTORE_POINTS_JSON_FILE_NAME);
			if (rpJson.exists()) {
				String jsonData = FileUtil.readFile(rpJson);
				rpMgr = new Gson().fromJson(jsonData, RestorePointMgr.class);
			}
		}
		if (rpMgr == null) {
			rpMgr = new RestorePointMgr();
		}
		rpMgr.workDir = workDir;
		return rpMgr;
	}

	public void register(RestorePointInfo restorePointInfo) throws Exception {
		// Locking on the list only orders callers that share this instance, and each load builds a
		// new instance.
		synchronized (restorePoints) {
			restorePoints.add(restorePointInfo);
			saveFile();
		}
	}

	public boolean unregister(RestorePointInfo restorePointInfo) throws Exception {
		synchronized (restorePoints) {
			for (RestorePointInfo rpi : restorePoints) {
				if (rpi.getVersion().equals(restorePointInfo.getVersion())) {
					// Removing inside the for-each works only because the method returns right
					// after, before the iterator advances again. Only the first entry with a
					// matching version is removed.
					this.restorePoints.remove(rpi);
					saveFile();
					return true;
				}
			}
			return false;
		}
	}

	private void saveFile() throws Exception {
		String jsonData = new Gson().toJson(this);
		File rpJson = new File(workDir, RESTORE_POINTS_JSON_FILE_NAME);
		FileUtil.writeFile(jsonData, rpJson);
	}

	/**
	 * The match is by version string alone; creation date and the other fields are ignored.
	 */
	public boolean exists(RestorePointInfo restorePointInfo) {
		synchronized (restorePoints) {
			for (RestorePointInfo rpi : restorePoints) {
				if (rpi.getVersion().equals(restorePointInfo.getVersion())) {
					return true;
				}
			}
			return false;
		}
	}

	public static void main(String[] args) throws Exception {
	}

}
