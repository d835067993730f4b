/*
 * Imports a data dictionary XML file into the database's metadata tables over one JDBC connection,
 * as a single transaction. run parses the XML with JDOM, walks each top-level group, turns every
 * element into a column map with parse and writes it through a MetadataEntity, with special
 * ordering and name-based matching for tables, instances, child controls and controls. Before rows
 * are written, the addPkUpdated methods record in the shared FkUpdated singleton where a number
 * from the XML differs from the one already stored under the same name. Afterwards obsolete rows
 * are deleted in MetadataConsts.delOrder, dictionary info is saved and the work is committed, or
 * rolled back on any exception. cancel may be called from another thread, and run checks the flag
 * between steps through verifyCancel.
 */
package br.com.meldaria.skw.environment.upd.dd;

import br.com.meldaria.skw.environment.DBType;
import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.exception.AbortException;
import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.skw.environment.upd.db.DBChecker;
import br.com.meldaria.skw.environment.utils.DefaultMsgHandler;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class MetadataProcessor implements Runnable {

	/**
	 * Static lock guarding the cancel flag, so a cancel from another thread is seen by the thread
	 * running run.
	 */
	private final static Object MONITOR_CANCEL = new Object();

	private File xmlMetadataFilePath;
	private DataSource dataSource;
	private Connection connection;
	private MetadataProcessorEventHandler mpeHndlr;
	private MsgHandler msgHndlr;
	/**
	 * Set only by cancel and read only by verifyCancel, both under MONITOR_CANCEL.
	 */
	private Boolean cancel;
	/**
	 * Kept after parsing because it is passed to EnvironmentUtil.setDataDictionaryInfo once all
	 * groups are imported.
	 */
	private Element ddXmlRootElement;

	/**
	 * Without an event handler, run installs a DefaultMetadataProcessorHandler when it starts.
	 */
	public MetadataProcessor(File xmlMetadataFilePath, Connection connection, DataSource dataSource, MsgHandler msgHandler) {
		this(xmlMetadataFilePath, connection, dataSource, msgHandler, null);
	}

	public MetadataProcessor(File xmlMetadataFilePath, Connection connection, DataSource dataSource, MsgHandler msgHndlr, MetadataProcessorEventHandler mpeHndlr) {
		this.xmlMetadataFilePath = xmlMetadataFilePath;
		this.dataSource = dataSource;
		this.connection = connection;
		this.msgHndlr = msgHndlr;
		this.mpeHndlr = mpeHndlr;
		// A new processor starts uncancelled; only a call to cancel changes this.
		this.cancel = false;
	}

	/**
	 * Only raises the flag; the import stops at its next verifyCancel call and rolls back the open
	 * transaction.
	 */
	public void cancel() {
		synchronized (MONITOR_CANCEL) {
			cancel = true;
		}
	}

	/**
	 * Called before each row and group, and inside the exists checkers, so a cancel takes effect
	 * within one row's work.
	 */
	private void verifyCancel() throws AbortException {
		synchronized (MONITOR_CANCEL) {
			if (cancel) {
				throw new AbortException("Processo de importação do Dicionário de Dados foi cancelado!");
			}
		}
	}

	@Override
	public void run() {

		// The default handler reports results through msgHndlr and turns errors into
		// IllegalStateException thrown out of run.
		if (mpeHndlr == null) {
			mpeHndlr = new DefaultMetadataProcessorHandler();
		}

		try {

			if (connection == null) {
				throw new IllegalStateException("Não foi possível obter informações sobre a base de dados: Conexão inválida!");
			}

			// Database users whose name starts with DESJAVA are skipped, and the method returns
			// without touching anything, unless the connection is Oracle XE.
			String dbUser = connection.getMetaData().getUserName().trim();
			if (dbUser.startsWith("DESJAVA") && !EnvironmentUtil.isOracleXE(connection)) {
				msgHndlr.showMsg(MsgHandler.MsgType.INFO, new StringBuilder("O processo de atualização do DICIONÁRIO DE DADOS está sendo DESCONSIDERADO " + " a base ").append(dbUser).append(" é uma base de DESENVOLVIMENTO").toString());
				return;
			}

			// Clears number mappings left by an earlier run before this run records new ones.
			FkUpdated.getSingleton().clear();
			// Runs before autocommit is turned off, so columns added to the tables are not part of
			// the import transaction.
			prepareTables();

			verifyCancel();

			// From here on every write stays uncommitted until the commit near the end, so a
			// failure or cancel undoes the whole import.
			connection.setAutoCommit(false);

			Map<String, MetadataEntity> metadataEntityMap = new HashMap<String, MetadataEntity>();
			ddXmlRootElement = findMetadataRootElement(xmlMetadataFilePath);
			List<Element> entityList = ddXmlRootElement.getChildren();
			for (Element entity : entityList) {

				verifyCancel();
				msgHndlr.showMsg(MsgHandler.MsgType.INFO, new StringBuilder("Importando ").append(entity.getName()).append("...").toString());
				// Empty groups are skipped, which also keeps entities.get(0) in the generic branch
				// from failing on an empty list.
				if (entity.getChildren().size() == 0) {
					continue;
				}

				if ("tabelas".equalsIgnoreCase(entity.getName())) {

					MetadataEntity tabelaMetadata = new MetadataEntity(MetadataConsts.table("Tabela"), connection, dataSource, msgHndlr);
					metadataEntityMap.put(tabelaMetadata.getTable(), tabelaMetadata);
					tabelaMetadata.resetControlColumn();

					MetadataEntity campoMetadata = new MetadataEntity(MetadataConsts.table("Campo"), connection, dataSource, msgHndlr);
					// Finds an existing field by table name and field name rather than by number,
					// returning a map holding only its stored NUCAMPO, or null when none matches.
					campoMetadata.setExistsChecker(new MetadataEntity.ExistsChecker() {
						@Override
						public Map<String, Object> findRow(Map<String, Object> values) throws Exception {
							PreparedStatement ps = null;
							Map<String, Object> result = null;
							verifyCancel();
							try {
								ps = connection.prepareStatement(new StringBuilder("SELECT NUCAMPO FROM TDDCAM WHERE NOMETAB = ? AND NOMECAMPO = ?").toString());
								String nomeTab = (String) values.get("NOMETAB");
								String nomeCampo = (String) values.get("NOMECAMPO");
								if (nomeTab == null || nomeCampo == null) {
									throw new IllegalArgumentException(new StringBuilder("Nome do campo ou tabela vazios: ").append(values.get("NUCAMPO")).toString());
								}
								ps.setString(1, nomeTab);
								ps.setString(2, nomeCampo);
								ResultSet rset = ps.executeQuery();
								if (rset.next()) {
									result = new HashMap<String, Object>();
									result.put("NUCAMPO", rset.getBigDecimal(1));
								}
								rset.close();
							} finally {
								EnvironmentUtil.close(ps);
							}
							return result;
						}
					});
					metadataEntityMap.put(campoMetadata.getTable(), campoMetadata);
					campoMetadata.resetControlColumn();

					List<Element> tabelas = entity.getChildren();
					for (Element tabela : tabelas) {
						verifyCancel();
						// A "tabelas" group holds table elements, each with a "campos" child
						// listing its fields; a table without that child fails with an exception
						// and rolls back.
						Map<String, Object> values = parse(tabela, tabelaMetadata);
						// NUCAMPONUMERACAO aponta para um campo da tabela: só é gravado depois dos campos
						BigDecimal nuCampoNumeracao = (BigDecimal) values.get("NUCAMPONUMERACAO");
						if (nuCampoNumeracao != null) {
							values.put("NUCAMPONUMERACAO", null);
						}
						tabelaMetadata.update(values);
						List<Element> campos = tabela.getChild("campos").getChildren();
						for (Element campo : campos) {
							verifyCancel();
							Map<String, Object> childValues = parse(campo, campoMetadata);
							// Must run before the field is written, so the mapping from the XML
							// number to the stored one exists when NUCAMPONUMERACAO is resolved
							// below.
							addPkUpdatedCampo(connection, childValues);
							campoMetadata.update(childValues);
						}
						if (nuCampoNumeracao != null) {
							// For example, if the XML gives the numbering field as 10 but the same
							// table and field name are stored as 57, addPkUpdatedCampo recorded
							// that pairing, and the stored number replaces the XML one here.
							Object replaceValue = FkUpdated.getSingleton().getByPKName("NUCAMPO", nuCampoNumeracao);
							if (replaceValue != null) {
								nuCampoNumeracao = (BigDecimal) replaceValue;
							}
							values.put("NUCAMPONUMERACAO", nuCampoNumeracao);
							// Writes the table a second time with only NUCAMPONUMERACAO restored;
							// tables without a numbering field are written once.
							tabelaMetadata.update(values);
						}
					}

					continue;

				} else if ("instancias".equalsIgnoreCase(entity.getName())) {

					MetadataEntity instanciaMetadata = new MetadataEntity(MetadataConsts.table("Instancia"), connection, dataSource, msgHndlr);
					// Matches an existing instance by table name and instance name, returning its
					// stored NUINSTANCIA or null.
					instanciaMetadata.setExistsChecker(new MetadataEntity.ExistsChecker() {
						@Override
						public Map<String, Object> findRow(Map<String, Object> values) throws Exception {
							PreparedStatement ps = null;
							Map<String, Object> result = null;
							verifyCancel();
							try {
								ps = connection.prepareStatement(new StringBuilder("SELECT NUINSTANCIA FROM TDDINS WHERE NOMETAB = ? AND NOMEINSTANCIA = ?").toString());
								String nomeTab = (String) values.get("NOMETAB");
								String nomeInstancia = (String) values.get("NOMEINSTANCIA");
								if (nomeTab == null || nomeInstancia == null) {
									throw new IllegalArgumentException(new StringBuilder("Nome da tabela ou nome da instância vazios: ").append(nomeTab).toString());
								}
								ps.setString(1, nomeTab);
								ps.setString(2, nomeInstancia);
								ResultSet rset = ps.executeQuery();
								if (rset.next()) {
									result = new HashMap<String, Object>();
									result.put("NUINSTANCIA", rset.getBigDecimal(1));
								}
								rset.close();
							} finally {
								EnvironmentUtil.close(ps);
							}
							return result;
						}
					});
					metadataEntityMap.put(instanciaMetadata.getTable(), instanciaMetadata);
					instanciaMetadata.resetControlColumn();

					verifyCancel();
					List<Element> instancias = entity.getChildren();

					// Instances are split so every row without NUINSTANCIAPAI is written before
					// any row that has one; rows within each list keep XML order.
					List<Map<String, Object>> parents = new ArrayList<Map<String, Object>>();
					List<Map<String, Object>> children = new ArrayList<Map<String, Object>>();
					for (Element instancia : instancias) {
						verifyCancel();
						Map<String, Object> values = parse(instancia, instanciaMetadata);
						if (values.get("NUINSTANCIAPAI") == null) {
							parents.add(values);
						} else {
							children.add(values);
						}
					}

					for (Map<String, Object> map : parents) {
						verifyCancel();
						addPkUpdatedInstancia(connection, map);
						instanciaMetadata.update(map);
					}

					for (Map<String, Object> map : children) {
						verifyCancel();
						addPkUpdatedInstancia(connection, map);
						instanciaMetadata.update(map);
					}

					continue;

				} else if ("controlesFilhos".equalsIgnoreCase(entity.getName())) {

					verifyCancel();

					MetadataEntity controleFilhoMetadata = new MetadataEntity(MetadataConsts.table("ControleFilho"), connection, dataSource, msgHndlr);
					metadataEntityMap.put(controleFilhoMetadata.getTable(), controleFilhoMetadata);
					controleFilhoMetadata.resetControlColumn();

					List<Element> controlesFilhos = entity.getChildren();
					for (Element controleFilho : controlesFilhos) {
						verifyCancel();
						Map<String, Object> values = parse(controleFilho, controleFilhoMetadata);
						// When the row already exists, its stored ATIVO replaces the parsed value,
						// so the update writes back the database's current setting.
						Map<String, Object> result = controleFilhoMetadata.selectByPK(values);
						if (result != null)
							values.put("ATIVO", result.get("ATIVO"));
						controleFilhoMetadata.update(values);
					}

					continue;

				} else {

					// Any other group is generic: the table comes from the name of the group's
					// first child element, and controls additionally get matched by NOME.
					boolean ehControle = "controles".equalsIgnoreCase(entity.getName());
					List<Element> entities = entity.getChildren();

					verifyCancel();
					MetadataEntity metadataEntity = new MetadataEntity(MetadataConsts.table(entities.get(0).getName()), connection, dataSource, msgHndlr);
					if (ehControle) {
						// Matches an existing control by NOME alone, returning its stored
						// NUCONTROLE or null.
						metadataEntity.setExistsChecker(new MetadataEntity.ExistsChecker() {
							@Override
							public Map<String, Object> findRow(Map<String, Object> values) throws Exception {
								PreparedStatement ps = null;
								Map<String, Object> result = null;
								verifyCancel();
								try {
									ps = connection.prepareStatement(new StringBuilder("SELECT NUCONTROLE FROM TRDCON WHERE NOME = ?").toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
									String nomeControle = (String) values.get("NOME");
									if (nomeControle == null) {
										throw new IllegalArgumentException(new StringBuilder("Nome do controle vazio: ").append(values.get("NUCONTROLE")).toString());
									}
									ps.setString(1, nomeControle);
									ResultSet rset = ps.executeQuery();
									if (rset.next()) {
										result = new HashMap<String, Object>();
										result.put("NUCONTROLE", rset.getBigDecimal(1));
									}
									rset.close();
								} finally {
									EnvironmentUtil.close(ps);
								}
								return result;
							}
						});
					}
					metadataEntityMap.put(metadataEntity.getTable(), metadataEntity);
					metadataEntity.resetControlColumn();

					MetadataEntity metadataChildEntity = null;
					String collectionName = null;
					boolean hasChild = false;
					// Whether the group has a child collection is decided from the first element
					// only, by a child carrying type="collection".
					Element firstElement = entities.get(0);
					List<Element> children = firstElement.getChildren();
					for (Element child : children) {
						verifyCancel();
						if ("collection".equals(XMLUtils.getAttributeAsString(child, "type"))) {
							hasChild = true;
							break;
						}
					}

					for (Element element : entities) {

						verifyCancel();
						Map<String, Object> values = parse(element, metadataEntity);

						if (ehControle) {
							addPkUpdatedControle(connection, values);
						}

						metadataEntity.update(values);

						// The child entity is created once, from the first collection element
						// found that has at least one child; its element name gives the child
						// table and its collection name is reused for every later parent element.
						if (hasChild && (metadataChildEntity == null)) {
							children = element.getChildren();
							for (Element child : children) {
								verifyCancel();
								if ("collection".equals(XMLUtils.getAttributeAsString(child, "type"))) {
									collectionName = child.getName();
									List<Element> childEtities = child.getChildren();
									for (Element childEntity : childEtities) {
										verifyCancel();
										metadataChildEntity = new MetadataEntity(MetadataConsts.table(childEntity.getName()), connection, dataSource, msgHndlr);
										metadataEntityMap.put(metadataChildEntity.getTable(), metadataChildEntity);
										metadataChildEntity.resetControlColumn();
										break;
									}
								}
								if (metadataChildEntity != null) {
									break;
								}
							}
						}

						if (metadataChildEntity != null) {
							// Child rows of each parent are written right after that parent's own
							// row.
							Element child = element.getChild(collectionName);
							List<Element> childrenList = child.getChildren();
							for (Element elementChild : childrenList) {
								verifyCancel();
								Map<String, Object> valuesChild = parse(elementChild, metadataChildEntity);
								metadataChildEntity.update(valuesChild);
							}
						}
					}
				}
			}

			// Deletes only in tables this run actually created an entity for, in the fixed order
			// given by MetadataConsts.delOrder.
			for (String table : MetadataConsts.delOrder) {
				verifyCancel();
				MetadataEntity metadataEntity = metadataEntityMap.get(table);
				if (metadataEntity != null) {
					msgHndlr.showMsg(MsgHandler.MsgType.INFO, new StringBuilder("Deletando registros obsoletos da ").append(table).append("...").toString());
					metadataEntity.deleteObsoleteRegistry();
				}
			}

			try {
				msgHndlr.showMsg(MsgHandler.MsgType.INFO, "Atualizando informações de atualização do Dicionário de Dados...");
				// A failure here is logged and rethrown, so the outer handler rolls back the whole
				// import.
				EnvironmentUtil.setDataDictionaryInfo(connection, ddXmlRootElement);
			} catch (Exception e) {
				msgHndlr.showMsg(MsgHandler.MsgType.LOG, "Não foi possível salvar informações do Dicionário de Dados", e);
				throw e;
			}

			// Commit happens only after every group, the deletions and the dictionary info have
			// succeeded; mpeHndlr.onFinnish is called only after it.
			connection.commit();
			mpeHndlr.onFinnish();
		} catch (AbortException e) {
			// Rollback errors are ignored so the event handler is still called with the original
			// exception.
			try {
				if (connection != null) {
					connection.rollback();
				}
			} catch (Exception e1) {
			}
			mpeHndlr.onAbort();
			mpeHndlr.onError(e);
		} catch (Exception e) {
			try {
				if (connection != null)
					connection.rollback();
			} catch (Exception e1) {
			}

			mpeHndlr.onError(e);
		}
	}

	/**
	 * Looks for a stored field with the same table and field name but a different NUCAMPO; if one
	 * exists, records the stored and XML numbers as a pair under "NUCAMPO" in FkUpdated, for later
	 * lookup by getByPKName.
	 */
	private void addPkUpdatedCampo(Connection conn, Map<String, Object> values) throws Exception {
		PreparedStatement ps = null;
		try {
			// Only the first matching row is used; when the stored number equals the XML one
			// nothing matches and nothing is recorded.
			ps = conn.prepareStatement(new StringBuilder("SELECT NUCAMPO FROM TDDCAM WHERE NOMETAB = ? AND NOMECAMPO = ? AND NUCAMPO <> ?").toString());
			String nomeTab = (String) values.get("NOMETAB");
			String nomeCampo = (String) values.get("NOMECAMPO");
			BigDecimal nuCampo = (BigDecimal) values.get("NUCAMPO");
			if (nomeTab == null || nomeCampo == null) {
				throw new IllegalArgumentException(new StringBuilder("Nome do campo ou tabela vazios: ").append(values.get("NUCAMPO")).toString());
			}
			ps.setString(1, nomeTab);
			ps.setString(2, nomeCampo);
			ps.setBigDecimal(3, nuCampo);
			ResultSet rset = ps.executeQuery();
			if (rset.next()) {
				FkUpdated.getSingleton().addPkValue("NUCAMPO", rset.getBigDecimal(1), nuCampo);
			}
		} finally {
			EnvironmentUtil.close(ps);
		}
	}

	/**
	 * Same as addPkUpdatedCampo but for controls, matching TRDCON on NOME and recording pairs
	 * under "NUCONTROLE".
	 */
	private void addPkUpdatedControle(Connection conn, Map<String, Object> values) throws Exception {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(new StringBuilder("SELECT NUCONTROLE FROM TRDCON WHERE NOME = ? AND NUCONTROLE <> ?").toString());
			String nomeControle = (String) values.get("NOME");
			BigDecimal nuControle = (BigDecimal) values.get("NUCONTROLE");
			if (nomeControle == null) {
				throw new IllegalArgumentException("Nome do controle vazio");
			}
			ps.setString(1, nomeControle);
			ps.setBigDecimal(2, nuControle);
			ResultSet rset = ps.executeQuery();
			if (rset.next()) {
				FkUpdated.getSingleton().addPkValue("NUCONTROLE", rset.getBigDecimal(1), nuControle);
			}
			rset.close();
		} finally {
			EnvironmentUtil.close(ps);
		}
	}

	/**
	 * Same as addPkUpdatedCampo but for instances, matching TDDINS on table and instance name and
	 * recording pairs under "NUINSTANCIA".
	 */
	private void addPkUpdatedInstancia(Connection conn, Map<String, Object> values) throws Exception {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(new StringBuilder("SELECT NUINSTANCIA FROM TDDINS WHERE NOMETAB = ? AND NOMEINSTANCIA = ? AND NUINSTANCIA <> ?").toString());
			String nomeTab = (String) values.get("NOMETAB");
			String nomeInstancia = (String) values.get("NOMEINSTANCIA");
			BigDecimal nuInstancia = (BigDecimal) values.get("NUINSTANCIA");
			if (nomeTab == null || nomeInstancia == null) {
				throw new IllegalArgumentException(new StringBuilder("Nome da tabela ou nome da instância vazios: ").append(nomeTab).toString());
			}
			ps.setString(1, nomeTab);
			ps.setString(2, nomeInstancia);
			ps.setBigDecimal(3, nuInstancia);
			ResultSet rset = ps.executeQuery();
			if (rset.next()) {
				FkUpdated.getSingleton().addPkValue("NUINSTANCIA", rset.getBigDecimal(1), nuInstancia);
			}
			rset.close();
		} finally {
			EnvironmentUtil.close(ps);
		}
	}

	private Element findMetadataRootElement(final File xmlFile) throws JDOMException, IOException {
		SAXBuilder saxBuilder = new SAXBuilder();
		Document document = saxBuilder.build(xmlFile);
		return document.getRootElement();
	}

	/**
	 * Builds an ordered column map for one element from its attributes, its "pk" children and one
	 * "field-value" child, using the column SQL types from the entity; attributes naming no known
	 * column are ignored and an unhandled SQL type throws IllegalArgumentException.
	 */
	private Map<String, Object> parse(Element element, MetadataEntity metadata) throws Exception {
		Map<String, Object> values = new LinkedHashMap<String, Object>();

		Map<String, Integer> columns = metadata.getColumns();

		// Colunas com "_" vêm no XML sem o sublinhado
		List<String> colNames = new ArrayList<String>();
		// For example, a column COL_A gains the alias COLA here, an XML attribute colA upper-cases
		// to COLA and matches it, and the loop near the end moves the value back under COL_A.
		for (String col : columns.keySet()) {
			if (col.contains("_")) {
				colNames.add(col);
			}
		}

		for (String colName : colNames) {
			columns.put(colName.replace("_", ""), columns.get(colName));
		}

		List<Attribute> attributes = element.getAttributes();
		for (Attribute attribute : attributes) {
			String name = attribute.getName().toUpperCase();
			if (!columns.containsKey(name)) {
				continue;
			}
			int type = columns.get(name);
			switch (type) {
				case Types.NUMERIC:
				case Types.DECIMAL:
				case Types.INTEGER:
				case Types.SMALLINT:
					// Numeric SQL types are read as BigDecimal, which is why the exists checkers
					// and addPkUpdated methods cast key values to BigDecimal.
					values.put(name, XMLUtils.getAttributeAsBigDecimal(element, attribute.getName()));
					break;
				case Types.VARCHAR:
				case Types.CHAR:
				case Types.LONGVARCHAR:
				case Types.CLOB:
					values.put(name, XMLUtils.getAttributeAsString(element, attribute.getName()));
					break;
				default:
					throw new IllegalArgumentException(new StringBuilder("Tipo de dado do atributo desconhecido: ").append(type).toString());
			}
		}
		Element pk = element.getChild("pk");
		if (pk != null) {
			List<Element> pkList = pk.getChildren();
			for (Element pkElement : pkList) {
				List<Attribute> attributesPK = pkElement.getAttributes();
				for (Attribute attribute : attributesPK) {
					String name = attribute.getName().toUpperCase();

					if (!columns.containsKey(name)) {
						continue;
					}
					int type = (columns.get(name));
					switch (type) {
						case Types.NUMERIC:
						case Types.DECIMAL:
						case Types.INTEGER:
						case Types.SMALLINT:
							// Key values from "pk" children accept only numeric, VARCHAR and CHAR
							// columns; a key column typed LONGVARCHAR or CLOB throws here.
							values.put(name, XMLUtils.getAttributeAsBigDecimal(pkElement, attribute.getName()));
							break;
						case Types.VARCHAR:
						case Types.CHAR:
							values.put(name, XMLUtils.getAttributeAsString(pkElement, attribute.getName()));
							break;
						default:
							throw new IllegalArgumentException(new StringBuilder("Tipo de dado do atributo desconhecido: ").append(type).toString());
					}
				}
			}
		}
		Element fieldValue = element.getChild("field-value");

		if (fieldValue != null) {
			// The "name" attribute of field-value is required, and the element's text becomes the
			// value of the column it names.
			String name = XMLUtils.getAttributeAsString(fieldValue, "name").toUpperCase();

			if (columns.containsKey(name)) {
				values.put(name, XMLUtils.getContentAsString(fieldValue));
			}
		}

		if (columns.containsKey("ADICIONAL")) {
			// Sobrescreve o campo com valor nulo.
			values.put("ADICIONAL", null);
		}

		if (columns.containsKey("CONTROLE")) {
			// Sobrescreve o campo.
			values.put("CONTROLE", "0");
		}

		String tempCol = null;

		// Every underscored column ends up in the map, holding null when the XML gave no value for
		// it.
		for (String column : columns.keySet()) {
			if (column.contains("_")) {
				tempCol = column.replace("_", "");
				values.put(column, values.get(tempCol));
				values.remove(tempCol);
			}
		}

		// Removes the aliases added above, so that later calls see the columns without them.
		for (String colName : colNames) {
			columns.remove(colName.replace("_", ""));
		}

		return values;
	}

	/**
	 * Adds a one-character CONTROLE column to every entity table lacking one, as VARCHAR(1) on
	 * Oracle and CHAR(1) otherwise.
	 */
	private void prepareTables() {
		Statement st = null;
		try {
			for (String tableName : MetadataConsts.entityTable.values()) {
				if (!DBChecker.columnExists("CONTROLE", tableName, connection)) {
					// Closes the statement from the previous table before a new one is created.
					EnvironmentUtil.close(st);
					st = connection.createStatement();
					StringBuffer sql = new StringBuffer();
					sql.append("ALTER TABLE ");
					sql.append(tableName);
					sql.append(" ADD CONTROLE ");
					if (dataSource.isOracleType()) {
						sql.append("VAR");
					}
					sql.append("CHAR(1)");
					st.executeUpdate(sql.toString());
				}
			}
		} catch (SQLException e) {
			// SQL errors are reported as messages but not rethrown, so run goes on with the
			// import.
			msgHndlr.showMsg(MsgHandler.MsgType.ERROR, "Erro ao verificar as tabelas do Banco de Dados", e);
		} finally {
			EnvironmentUtil.close(st);
		}
	}

	/**
	 * Default event handler: reports success and cancellation through the enclosing processor's
	 * msgHndlr and throws IllegalStateException on cancellation or error, so the failure reaches
	 * the caller of run.
	 */
	public class DefaultMetadataProcessorHandler implements MetadataProcessorEventHandler {

		/**
		 * Throws after showing the message, so control leaves the catch block in run here.
		 */
		@Override
		public void onAbort() {
			msgHndlr.showMsg(MsgHandler.MsgType.ERROR, new StringBuilder("Processo cancelado!").toString());
			throw new IllegalStateException("Processo cancelado pelo usuário");
		}

		/**
		 * Wraps the cause so the original exception stays available to the caller.
		 */
		@Override
		public void onError(Throwable e) {
			throw new IllegalStateException(new StringBuilder("Processo de atualização do Dicionário de dados falhou").toString(), e);
		}

		@Override
		public void onFinnish() {
			msgHndlr.showMsg(MsgHandler.MsgType.INFO, new StringBuilder("Atualização de Dicionário de Dados concluída com sucesso!").toString());
		}
	}

	/**
	 * Callbacks run invokes: onFinnish after a successful commit, onAbort and then onError after a
	 * cancel, and onError after any other failure once the rollback has been attempted.
	 */
	public interface MetadataProcessorEventHandler {
		void onAbort();

		void onError(Throwable e);

		void onFinnish();
	}

	/**
	 * Runs one import synchronously on the calling thread against an Oracle data source, and
	 * always closes the connection afterwards.
	 */
	public static void main(String[] args) throws Exception {
		Connection connection = null;
		DataSource ds = new DataSource();
		ds.setHost("db.example");
		ds.setDbType(DBType.ORACLE);
		ds.setSidInstance("java");
		ds.setUser("DB_USER");
		ds.setPass("DB_PASSWORD");
		try {
			connection = ds.getConnection();
			File xml = new File("/media/example/mgeDD_04-02-2019_20-30.xml");
			MetadataProcessor metadataProcessor = new MetadataProcessor(xml, connection, ds, new DefaultMsgHandler());
			metadataProcessor.run();
		} finally {
			EnvironmentUtil.close(connection);
		}
	}
}
