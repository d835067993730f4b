/*
 * Builds, checks, applies and deletes snapshots of a deployed system. Each snapshot has three
 * parts: a folder named after the EAR's version that holds a copy of the EAR, copies of the
 * data-dictionary tables made by a database-specific restorer, and an entry in the JSON registry
 * kept by RestorePointMgr. createFromServer builds all three parts and removes the folder and the
 * table copies if a step throws. verifyRestorePointHealthy checks all three and drops a snapshot
 * it finds broken, and applyRestorePoint runs that check before restoring. Each operation opens
 * its own connection and closes it in finally.
 */
package br.com.meldaria.skw.environment.restorepoint;

import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.SystemBinaryInfo;
import br.com.meldaria.skw.environment.servers.Server;
import br.com.meldaria.skw.environment.skwchange.SkwBranch;
import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.skw.environment.utils.FileUtil;
import br.com.meldaria.skw.environment.utils.SkwVersion;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;

// VARIÁVEL DE CONTROLE ==> GERPTORESTAURA
// QTD MAXIMA DE PONTOS DE RESTAURAÇÃO (HISTORICO MÁXIMO): 5
public class RestorePoint {
	/**
	 * Number of newest restore points that fitHistory keeps. For example, with 7 registered,
	 * entries 5 and 6 of the newest-first list are dropped.
	 */
	public static final int QTD_HISTORICO = 5;
	/**
	 * Read as a LOGICO field. Only "N", in any case, stops createFromServer, so a missing or other
	 * value lets creation go ahead.
	 */
	public static final String PARAM_GERA_PONTO_RESTAURACAO = "GERPTORESTAURA";

	/**
	 * Data-dictionary tables that a healthy restore point must have copies of.
	 * verifyRestorePointHealthy matches each one by prefix against the restorer's existing table
	 * names.
	 */
	public static final String[] DD_TABLES_PARENT_ORDER = new String[] { "TDDTAB", "TDDCAM", "TDDOPC", "TDDPCO",
			"TDDIAC", "TDDINS", "TDDLIG", "TDDLGC", "TRDCON", "TRDPCO", "TRDFCO", "TRDEVE", "TRDSCP", "TRDFIL",
			"TRDCAM", "TRDCFC", "TRDGRD", "TDDI18N", };

	private Server server;
	private MsgHandler msgHandler;

	public RestorePoint(Server server, MsgHandler msgHandler) {
		this.server = server;
		this.msgHandler = msgHandler;
	}

	/**
	 * Returns true only when the snapshot was built and registered. It returns false when creation
	 * is disabled, the EAR is a branch or development build, or a healthy snapshot already exists.
	 * It also returns false when a step threw, after reporting the error and removing partial
	 * work.
	 */
	public boolean createFromServer() throws Exception {
		File restorePointDir = null;
		RestorePointInfo restorePointInfo = null;
		Connection connection = null;
		DataDictionaryRestorerPoint ddRestorer = null;
		try {
			server.loadDataSource(msgHandler);
			DataSource ds = server.getDataSource();
			if (ds == null) {
				throw new IllegalStateException(
						"Não encontramos as configurações de conexão com o banco de dados (mge-ds.xml)!");
			}
			connection = ds.getConnection();

			String geraPontoRestauracao = EnvironmentUtil.getMGEParamField(connection,
					PARAM_GERA_PONTO_RESTAURACAO, EnvironmentUtil.TSIPARField.LOGICO);
			if ("N".equalsIgnoreCase(geraPontoRestauracao)) {
				msgHandler.showMsg(MsgHandler.MsgType.WARN,
						"IMPORTANTE: A criação de PONTOS DE RESTAURAÇÃO do sistema está DESABILITADA!");
				return false;
			}

			File ear = server.getSystemEar();
			if (ear == null) {
				throw new IllegalStateException(
						"Não encontramos o EAR na pasta de deployment do servidor de aplicações!");
			}

			// An EAR file name that matches the branch pattern marks a branch build, and this
			// method skips it.
			Matcher mBranch = SkwBranch.BRANCH_NAME_PATTERN.matcher(ear.getName());
			if (mBranch.find()) {
				msgHandler.showMsg(MsgHandler.MsgType.INFO,
						"NÃO CRIAMOS pontos de restauração para branches!");
				return false;
			}

			SkwVersion skwVersion = new SkwVersion(ear.getName());
			if (skwVersion.isDesenvolvimento()) {
				msgHandler.showMsg(MsgHandler.MsgType.INFO,
						"NÃO CRIAMOS pontos de restauração para versão desenvolvimento!");
				return false;
			}

			// The snapshot is keyed by the version string parsed from the EAR name, and the
			// constructor stamps the current time as its creation date.
			restorePointInfo = new RestorePointInfo(skwVersion.toString());
			// create dir in work dir
			RestorePointMgr restorePointMgr = RestorePointMgr.load(server);
			restorePointDir = new File(restorePointMgr.getWorkDir(), restorePointInfo.getVersion().toString());
			// An existing folder for this version is kept only if the full health check passes;
			// otherwise it is dropped and rebuilt. verifyRestorePointHealthy may already have
			// dropped a broken point before this second drop runs.
			if (restorePointDir.exists()) {
				if (verifyRestorePointHealthy(restorePointInfo)) {
					msgHandler.showMsg(MsgHandler.MsgType.WARN,
							"O ponto de restauração solicitado já existe!");
					return false;
				}

				msgHandler.showMsg(MsgHandler.MsgType.WARN,
						"O ponto de restauração solicitado já existe, mas está corrompido. Vamos refazê-lo...");
				dropRestorePoint(restorePointInfo);
			}

			restorePointDir.mkdirs();
			restorePointDir.setWritable(true);
			restorePointDir.setExecutable(true);
			// The restorer follows the database type: Oracle, or SQL Server for anything else.
			// Every operation below makes the same choice.
			if (ds.isOracleType()) {
				ddRestorer = new OracleDDRestorePoint(connection, restorePointInfo, msgHandler);
			} else {
				ddRestorer = new MsSqlServerDDRestorerPoint(connection, restorePointInfo, msgHandler);
			}
			// ddRestorer is assigned before create() runs, so the catch block can call delete()
			// even if create() fails halfway.
			ddRestorer.create();
			FileUtil.copy(ear, new File(restorePointDir, ear.getName()));

			// Binary info and the VERSAOSKWDD text parameter are captured here so that
			// applyRestorePoint can write them back later.
			SystemBinaryInfo binInfo = EnvironmentUtil.getSystemBinaryInfo(connection);
			restorePointInfo.setSystemBinaryInfo(binInfo);
			String skwDDParamValue = EnvironmentUtil.getMGEParamField(connection, "VERSAOSKWDD",
					EnvironmentUtil.TSIPARField.TEXTO);
			restorePointInfo.setSkwDDParamValue(skwDDParamValue);
			// The registry entry is written only after the folder, the table copies and the EAR
			// copy have all succeeded.
			restorePointMgr.register(restorePointInfo);
		} catch (Exception e) {
			msgHandler.showMsg(MsgHandler.MsgType.ERROR,
					"O processo de criação do ponto de restauração falhou!", e);
			// Cleanup deletes the folder first, then the table copies. Both a successful and a
			// failed table cleanup end with false; a failed one adds a second message.
			if (restorePointDir != null) {
				FileUtil.delete(restorePointDir);
			}
			try {
				if (ddRestorer != null) {
					ddRestorer.delete();
				}
				return false;
			} catch (Exception ne) {
				msgHandler.showMsg(MsgHandler.MsgType.ERROR,
						"Não conseguimos também desfazer o que já havia sido feito para criar o ponto de restauração!",
						ne);
				return false;
			}

		} finally {
			EnvironmentUtil.close(connection);
		}
		return true;
	}

	/**
	 * Removes the folder, then the table copies, then the registry entry. Any failure is reported
	 * through msgHandler and swallowed, the steps after it are skipped, and the caller gets no
	 * signal that removal stopped early.
	 */
	public void dropRestorePoint(RestorePointInfo restorePointInfo) throws Exception {
		Connection connection = null;
		try {
			RestorePointMgr restorePointMgr = RestorePointMgr.load(this.server);
			File restorePointDir = new File(restorePointMgr.getWorkDir(),
					restorePointInfo.getVersion().toString());
			if (restorePointDir.exists()) {
				FileUtil.delete(restorePointDir);
			}

			// Here the data source is not checked for null. A null result ends in the catch block
			// as a failed removal.
			server.loadDataSource(msgHandler);
			DataSource ds = server.getDataSource();
			connection = ds.getConnection();
			DataDictionaryRestorerPoint ddRestorer = null;
			if (ds.isOracleType()) {
				ddRestorer = new OracleDDRestorePoint(connection, restorePointInfo, this.msgHandler);
			} else {
				ddRestorer = new MsSqlServerDDRestorerPoint(connection, restorePointInfo,
						this.msgHandler);
			}
			ddRestorer.delete();
			restorePointMgr.unregister(restorePointInfo);
		} catch (Exception e) {
			this.msgHandler.showMsg(MsgHandler.MsgType.ERROR,
					new StringBuilder()
							.append("Ocorreu uma falha ao tentar remover o ponto de restauração da versão ")
							.append(restorePointInfo.getVersion()).toString(),
					e);
		} finally {
			EnvironmentUtil.close(connection);
		}
	}

	/**
	 * Returns true only if the version is registered, its folder holds an EAR, and each dictionary
	 * table has a restore copy. A RestorePointCorruptException from these checks makes it drop the
	 * point and return false. Other errors return false without dropping.
	 */
	public boolean verifyRestorePointHealthy(RestorePointInfo restorePointInfo) throws Exception {
		Connection connection = null;

		try {
			RestorePointMgr rpm = RestorePointMgr.load(this.server);

			if (!(rpm.exists(restorePointInfo))) {
				throw new RestorePointCorruptException(new StringBuilder()
						.append("Não existe ponto de restauração para a versão ")
						.append(restorePointInfo.getVersion()).toString());
			}

			File rpDir = new File(rpm.getWorkDir(), restorePointInfo.getVersion().toString());
			File rpEar = EnvironmentUtil.getSystemEar(rpDir);
			if (rpEar == null) {
				throw new RestorePointCorruptException(
						"O ponto de restauração está corrompido, não há o arquivo de instalação do sistema (ear)!");
			}

			this.server.loadDataSource(this.msgHandler);
			DataSource ds = this.server.getDataSource();
			connection = ds.getConnection();

			DataDictionaryRestorerPoint ddRestorer = null;
			if (ds.isOracleType())
				ddRestorer = new OracleDDRestorePoint(connection, restorePointInfo, this.msgHandler);
			else {
				ddRestorer = new MsSqlServerDDRestorerPoint(connection, restorePointInfo,
						this.msgHandler);
			}

			List<String> rpExitsTables = ddRestorer.getRestorePointExistingTables();
			List<String> notFound = new ArrayList<String>();

			String[] ddTables;
			int length = (ddTables = DD_TABLES_PARENT_ORDER).length;
			for (int i = 0; i < length; i++) {
				String ddTab = ddTables[i];
				boolean exits = false;
				// A name counts if it begins with the dictionary table name. For example, TDDTAB
				// is satisfied by any existing name starting with TDDTAB.
				for (String rpTab : rpExitsTables) {
					if (rpTab.startsWith(ddTab)) {
						exits = true;
						break;
					}

				}

				if (!(exits)) {
					// The missing entry is recorded under the restorer's restore-table name, not
					// the dictionary name.
					notFound.add(ddRestorer.getRestoreTableName(ddTab));
				}

			}

			if (notFound.size() > 0) {
				StringBuilder errMsg = new StringBuilder();
				errMsg.append("o ponto de restauração da versão ");
				errMsg.append(restorePointInfo.getVersion());
				errMsg.append(" está corrompido, não encontramos todas as tabelas pertinentes!");
				// The exception is built before the table list is appended, so its message carries
				// only the summary, while the full list goes out as the LOG message.
				RestorePointCorruptException corruptException = new RestorePointCorruptException(
						errMsg.toString());
				errMsg.append("Lista de todas as tabelas que não foram encontradas:");
				for (String tab : notFound) {
					errMsg.append("\n");
					errMsg.append(tab);
				}

				this.msgHandler.showMsg(MsgHandler.MsgType.LOG, errMsg.toString());

				throw corruptException;
			}

			return true;
		} catch (RestorePointCorruptException corruptException) {
			this.msgHandler.showMsg(MsgHandler.MsgType.ERROR, corruptException.getLocalizedMessage());
			try {
				dropRestorePoint(restorePointInfo);
			} catch (Exception dropException) {
				StringBuilder errMsg = new StringBuilder();
				errMsg.append("AVISO: O ponto de restauração da versão ");
				errMsg.append(restorePointInfo.getVersion());
				errMsg.append("está corrompido, nós tentamos remove-lo e não foi possível!");
				this.msgHandler.showMsg(MsgHandler.MsgType.ERROR, errMsg.toString(), dropException);
				return false;
			}

			return false;

		} catch (Exception e) {
			this.msgHandler.showMsg(MsgHandler.MsgType.ERROR,
					new StringBuilder()
							.append("Ocorreu um erro ao tentar verificar a integridade do ponto de restauração da versão ")
							.append(restorePointInfo.getVersion()).toString(),
					e);
			return false;
		} finally {
			EnvironmentUtil.close(connection);
		}
	}

	/**
	 * Throws if the health check fails, and that check may already have dropped the point. This
	 * method does not call loadDataSource itself; it relies on the check having just loaded it.
	 * Exceptions after the check go to the caller, and only the connection is closed.
	 */
	public void applyRestorePoint(RestorePointInfo restorePointInfo) throws Exception {
		if (!(verifyRestorePointHealthy(restorePointInfo))) {
			throw new IllegalStateException("O ponto de restauração  selecionado está corrompido!");
		}

		Connection connection = null;
		try {
			DataSource ds = this.server.getDataSource();
			connection = ds.getConnection();

			DataDictionaryRestorerPoint ddRestorer = null;
			if (ds.isOracleType())
				ddRestorer = new OracleDDRestorePoint(connection, restorePointInfo, this.msgHandler);
			else {
				ddRestorer = new MsSqlServerDDRestorerPoint(connection, restorePointInfo,
						this.msgHandler);
			}
			ddRestorer.apply();

			// When nothing is deployed, getSystemEar returns null and only the copy of the saved
			// EAR runs.
			File earDeployed = server.getSystemEar();
			if (earDeployed != null) {
				FileUtil.delete(earDeployed);
			}

			RestorePointMgr rpm = RestorePointMgr.load(this.server);
			File rpDir = new File(rpm.getWorkDir(), restorePointInfo.getVersion().toString());
			EnvironmentUtil.setSkwBinaryInfo(connection, restorePointInfo.getSystemBinaryInfo());
			EnvironmentUtil.updateMGEParamField(connection, "VERSAOSKWDD",
					EnvironmentUtil.TSIPARField.TEXTO, restorePointInfo.getSkwDDParamValue());

			File rpEar = EnvironmentUtil.getSystemEar(rpDir);
			FileUtil.copy(rpEar, this.server.getDeploymentDir());
		} finally {
			EnvironmentUtil.close(connection);
		}
	}

	/**
	 * Returns a new list sorted newest first by creation date. Points with equal dates keep
	 * registry order, because Collections.sort is stable.
	 */
	public static List<RestorePointInfo> getRestorePointsInfoFirstYoungers(Server server)
			throws Exception {
		RestorePointMgr restorePointMgr = RestorePointMgr.load(server);
		List<RestorePointInfo> infos = new ArrayList<RestorePointInfo>(
				restorePointMgr.getRestorePoints());
		Collections.sort(infos, new Comparator<RestorePointInfo>() {
			@Override
			public int compare(RestorePointInfo info1, RestorePointInfo info2) {
				if (info1.getCreationDate().after(info2.getCreationDate())) {
					return -1;
				} else if (info1.getCreationDate().before(info2.getCreationDate())) {
					return 1;
				} else {
					return 0;
				}
			}
		});
		return infos;
	}

	public static void main(String[] args) throws Exception {
	}

	/**
	 * An inner, non-static class, so each instance needs an enclosing RestorePoint.
	 * verifyRestorePointHealthy uses it to tell a broken snapshot, which it drops, from other
	 * errors, which it only reports.
	 */
	public class RestorePointCorruptException extends Exception {
		private static final long serialVersionUID = 3454607038926570192L;

		public RestorePointCorruptException(String msg) {
			super(msg);
		}
	}

	/**
	 * Drops every point beyond the newest QTD_HISTORICO; with 5 or fewer registered, nothing
	 * happens. Indexes come from the list fetched at the start, so removals do not shift the loop.
	 * A failed drop is reported and the loop goes on.
	 */
	public static void fitHistory(Server server, MsgHandler msgHandler) throws Exception {
		List<RestorePointInfo> infos = getRestorePointsInfoFirstYoungers(server);
		if (infos.size() <= QTD_HISTORICO) {
			return;
		}
		RestorePoint rp = new RestorePoint(server,msgHandler);
		for (int i = QTD_HISTORICO; i < infos.size(); i++) {
			RestorePointInfo info = infos.get(i);
			try {
				rp.dropRestorePoint(info);
			} catch (Exception e) {
				msgHandler.showMsg(
						MsgHandler.MsgType.ERROR,
						new StringBuilder()
								.append("Erro ao limpar ponto de restauração da versão ")
								.append(info.getVersion()).toString(),
						e);
			}
		}
	}
}
