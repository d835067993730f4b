/*
 * Reads, inserts and clears translated descriptions kept in five tables keyed by table, field,
 * field option, instance and control names. The constructor prepares a select, a delete and an
 * insert statement per table on the given connection, and every later method reuses those fields,
 * so close must be called once the instance is no longer needed. Each get method returns a
 * locale-to-text map, each save method writes one row per non-PT_BR entry, and
 * removeAllDescriptions empties all five tables.
 */
package br.com.meldaria.skw.environment.builder.dd;

import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.TreeMap;

public class I18nQueryManager {

  /**
   * Save methods compare map keys against these with equals, so only the exact string PT_BR is
   * skipped; a key spelled pt_BR would still be inserted.
   */
  public static final String PT_BR = "PT_BR";
  public static final String EN_US = "EN_US";
  public static final String ES_ES = "ES_ES";
  
  /**
   * Created once in the constructor and rebound on every call, so calls on one instance must not
   * overlap.
   */
  private PreparedStatement psGetControl;
  private PreparedStatement psGetField;
  private PreparedStatement psGetFieldOption;
  private PreparedStatement psGetInstance;
  private PreparedStatement psGetTable;

  private PreparedStatement psDeleteControl;
  private PreparedStatement psDeleteField;
  private PreparedStatement psDeleteFieldOption;
  private PreparedStatement psDeleteInstance;
  private PreparedStatement psDeleteTable;

  private PreparedStatement psInsertControl;
  private PreparedStatement psInsertField;
  private PreparedStatement psInsertFieldOption;
  private PreparedStatement psInsertInstance;
  private PreparedStatement psInsertTable;
  
  public I18nQueryManager(Connection connection) throws Exception {
    // One builder is reused for every statement; setLength(0) before each new text keeps the
    // previous SQL from being prepended.
    StringBuilder sql = new StringBuilder();
    
    sql.append("SELECT ");
    sql.append("	LOCALE, ");
    sql.append("	TEXTO ");
    sql.append("FROM ");
    sql.append("	TDDTABI18N ");
    sql.append("WHERE ");
    sql.append("	NOMETAB = ?");
    psGetTable = connection.prepareStatement(sql.toString());
    
    // No WHERE clause, so executing this removes every row of the table.
    psDeleteTable = connection.prepareStatement("DELETE TDDTABI18N");
    
    sql.setLength(0);
    sql.append("INSERT ");
    sql.append("	INTO ");
    sql.append("TDDTABI18N ");
    sql.append("	(NOMETAB, LOCALE, TEXTO) ");
    sql.append("VALUES");
    sql.append("	( ? , ?, ?) ");
    psInsertTable = connection.prepareStatement(sql.toString());

    sql.setLength(0);
    sql.append("SELECT ");
    sql.append("	LOCALE, ");
    sql.append("	TEXTO ");
    sql.append("FROM ");
    sql.append("	TDDCAMI18N ");
    sql.append("WHERE ");
    sql.append("	NOMETAB = ? ");
    sql.append("	AND NOMECAMPO =  ? ");
    psGetField = connection.prepareStatement(sql.toString());
    
    psDeleteField = connection.prepareStatement("DELETE TDDCAMI18N");
    
    sql.setLength(0);
    sql.append("INSERT ");
    sql.append("	INTO ");
    sql.append("TDDCAMI18N ");
    sql.append("	(NOMETAB, NOMECAMPO, LOCALE, TEXTO)");
    sql.append("VALUES ");
    sql.append("	( ? , ?, ?, ?)");
    psInsertField = connection.prepareStatement(sql.toString());


    sql.setLength(0);
    sql.append("SELECT ");
    sql.append("	LOCALE, ");
    sql.append("	TEXTO ");
    sql.append("FROM ");
    sql.append("	TDDOPCI18N ");
    sql.append("WHERE ");
    sql.append("	NOMETAB = ? ");
    sql.append("	AND NOMECAMPO =  ? ");
    sql.append("	AND VALOR =  ? ");
    psGetFieldOption = connection.prepareStatement(sql.toString());
    
    psDeleteFieldOption = connection.prepareStatement("DELETE TDDOPCI18N");
    
    sql.setLength(0);
    sql.append("INSERT ");
    sql.append("	INTO ");
    sql.append("TDDOPCI18N ");
    sql.append("	(NOMETAB, NOMECAMPO, VALOR, LOCALE, TEXTO) ");
    sql.append("VALUES ");
    sql.append("	( ? , ?, ?, ?, ?)");
    psInsertFieldOption = connection.prepareStatement(sql.toString());
    
    sql.setLength(0);
    sql.append("SELECT ");
    sql.append("	LOCALE, ");
    sql.append("	TEXTO ");
    sql.append("FROM ");
    sql.append("	TDDINSI18N ");
    sql.append("WHERE");
    sql.append("	NOMEINSTANCIA = ? ");
    psGetInstance = connection.prepareStatement(sql.toString());
    
    psDeleteInstance = connection.prepareStatement("DELETE TDDINSI18N");
    
    sql.setLength(0);
    sql.append("INSERT ");
    sql.append("	INTO ");
    sql.append("TDDINSI18N");
    sql.append("	(NOMEINSTANCIA, LOCALE, TEXTO)");
    sql.append("VALUES ");
    sql.append("	( ? , ?, ?)");
    psInsertInstance = connection.prepareStatement(sql.toString());
    
    sql.setLength(0);
    sql.append("SELECT ");
    sql.append("	LOCALE, ");
    sql.append("	TEXTO ");
    sql.append("FROM ");
    sql.append("	TRDCONI18N ");
    sql.append("WHERE");
    sql.append("	NOMECONTROLE = ? ");
    psGetControl = connection.prepareStatement(sql.toString());
    
    psDeleteControl = connection.prepareStatement("DELETE TRDCONI18N");
    
    sql.setLength(0);
    sql.append("INSERT ");
    sql.append("	INTO ");
    sql.append("TRDCONI18N");
    sql.append("	(NOMECONTROLE, LOCALE, TEXTO)");
    sql.append("VALUES ");
    sql.append("	( ? , ?, ?)");
    psInsertControl = connection.prepareStatement(sql.toString());
  }
  
  /**
   * Closes all fifteen prepared statements in three groups; the connection passed to the
   * constructor is not closed here.
   */
  public void close() {
    EnvironmentUtil.close(psGetControl, psGetField, psGetFieldOption, psGetInstance, psGetTable);
    EnvironmentUtil.close(psDeleteControl, psDeleteField, psDeleteFieldOption, psDeleteInstance, psDeleteTable);
    EnvironmentUtil.close(psInsertControl, psInsertField, psInsertFieldOption, psInsertInstance, psInsertTable);
  }
  
  /**
   * Binds the table name, runs the select and collects each row as LOCALE to TEXTO in a TreeMap,
   * so keys come back sorted; no rows yield an empty map, and a repeated locale keeps the text of
   * the last row read.
   */
  public Map<String, String> getTableDescriptions(String nomeTab) throws Exception {
    Map<String, String> descriptions = new TreeMap<>();
    this.psGetTable.setString(1, nomeTab);
    ResultSet rs = this.psGetTable.executeQuery();
    while (rs.next()) {
      descriptions.put(rs.getString("LOCALE"), rs.getString("TEXTO"));
    }
    EnvironmentUtil.close(rs);
    return descriptions;
  }

  /**
   * Same select-into-TreeMap pattern, filtered by table and field name bound to the two
   * placeholders in that order.
   */
  public Map<String, String> getFieldsDescriptions(String nomeTab, String nomeCampo) throws Exception {
    Map<String, String> descriptions = new TreeMap<>();
    this.psGetField.setString(1, nomeTab);
    this.psGetField.setString(2, nomeCampo);
    ResultSet rs = this.psGetField.executeQuery();
    while (rs.next()) {
      descriptions.put(rs.getString("LOCALE"), rs.getString("TEXTO"));
    }
    EnvironmentUtil.close(rs);
    return descriptions;
  }

  /**
   * Looks up the translations of one option value of a field; the three arguments bind NOMETAB,
   * NOMECAMPO and VALOR in that order.
   */
  public Map<String, String> getFieldOptionsDescriptions(String nomeTab, String nomeCampo, String valor) throws Exception {
    Map<String, String> descriptions = new TreeMap<>();
    this.psGetFieldOption.setString(1, nomeTab);
    this.psGetFieldOption.setString(2, nomeCampo);
    this.psGetFieldOption.setString(3, valor);
    ResultSet rs = this.psGetFieldOption.executeQuery();
    while (rs.next()) {
      descriptions.put(rs.getString("LOCALE"), rs.getString("TEXTO"));
    }
    EnvironmentUtil.close(rs);
    return descriptions;
  }

  /**
   * Same select-into-TreeMap pattern, keyed only by instance name.
   */
  public Map<String, String> getInstanceDescriptions(String nomeInstancia) throws Exception {
    Map<String, String> descriptions = new TreeMap<>();
    this.psGetInstance.setString(1, nomeInstancia);
    ResultSet rs = this.psGetInstance.executeQuery();
    while (rs.next()) {
      descriptions.put(rs.getString("LOCALE"), rs.getString("TEXTO"));
    }

    EnvironmentUtil.close(rs);
    return descriptions;
  }

  /**
   * Same pattern, keyed by control name against TRDCONI18N.
   */
  public Map<String, String> getControlDescriptions(String nomeControle) throws Exception {
    Map<String, String> descriptions = new TreeMap<>();
    this.psGetControl.setString(1, nomeControle);
    ResultSet rs = this.psGetControl.executeQuery();
    while (rs.next()) {
      descriptions.put(rs.getString("LOCALE"), rs.getString("TEXTO"));
    }
    EnvironmentUtil.close(rs);
    return descriptions;
  }

  /**
   * Inserts one TDDTABI18N row per entry except PT_BR, rebinding all three parameters each time;
   * for {EN_US=Name, PT_BR=Nome} only the EN_US row is written, and an empty map writes nothing.
   */
  public void saveTableDescriptions(String nomeTable, Map<String, String> descriptions) throws Exception {
    for (Map.Entry<String, String> entry : descriptions.entrySet()) {
      if (I18nQueryManager.PT_BR.equals(entry.getKey())) {
        continue;
      }
      this.psInsertTable.clearParameters();
      this.psInsertTable.setString(1, nomeTable);
      this.psInsertTable.setString(2, entry.getKey());
      this.psInsertTable.setString(3, entry.getValue());
      this.psInsertTable.execute();
    }
  }

  /**
   * Table and field names are bound once before the loop; JDBC keeps bound parameters across
   * executions, so only locale and text are rebound for each entry.
   */
  public void saveFieldDescriptions(String nomeTable, String nomeCampo, Map<String, String> descriptions) throws Exception {
    this.psInsertField.setString(1, nomeTable);
    this.psInsertField.setString(2, nomeCampo);
    for (Map.Entry<String, String> entry : descriptions.entrySet()) {
      if (I18nQueryManager.PT_BR.equals(entry.getKey())) {
        continue;
      }
      this.psInsertField.setString(3, entry.getKey());
      this.psInsertField.setString(4, entry.getValue());
      this.psInsertField.executeUpdate();
    }
  }

  /**
   * Clears and rebinds all five parameters for every entry, giving one row per non-PT_BR locale
   * with the same table, field and value.
   */
  public void saveFieldOptionsDescriptions(String nomeTable, String nomeCampo, String valor, Map<String, String> descriptions)
      throws Exception {
    for (Map.Entry<String, String> entry : descriptions.entrySet()) {
      if (I18nQueryManager.PT_BR.equals(entry.getKey())) {
        continue;
      }
      this.psInsertFieldOption.clearParameters();
      this.psInsertFieldOption.setString(1, nomeTable);
      this.psInsertFieldOption.setString(2, nomeCampo);
      this.psInsertFieldOption.setString(3, valor);
      this.psInsertFieldOption.setString(4, entry.getKey());
      this.psInsertFieldOption.setString(5, entry.getValue());
      this.psInsertFieldOption.executeUpdate();
    }
  }

  /**
   * Binds the instance name once, then runs one insert per non-PT_BR entry with locale and text
   * rebound.
   */
  public void saveInstanceDescriptions(String nomeInstancia, Map<String, String> descriptions) throws Exception {
    this.psInsertInstance.setString(1, nomeInstancia);
    for (Map.Entry<String, String> entry : descriptions.entrySet()) {
      if (I18nQueryManager.PT_BR.equals(entry.getKey())) {
        continue;
      }
      this.psInsertInstance.setString(2, entry.getKey());
      this.psInsertInstance.setString(3, entry.getValue());
      this.psInsertInstance.executeUpdate();
    }
  }

  /**
   * Same as saveInstanceDescriptions but for controls; execute is used instead of executeUpdate,
   * which still inserts the same row.
   */
  public void saveControlDescriptions(String nomeControle, Map<String, String> descriptions) throws Exception {
    this.psInsertControl.setString(1, nomeControle);
    for (Map.Entry<String, String> entry : descriptions.entrySet()) {
      if (I18nQueryManager.PT_BR.equals(entry.getKey())) {
        continue;
      }
      this.psInsertControl.setString(2, entry.getKey());
      this.psInsertControl.setString(3, entry.getValue());
      this.psInsertControl.execute();
    }
  }
  
  /**
   * If one delete throws, the ones after it are not run, and whether earlier deletes stay applied
   * depends on the connection's auto-commit setting.
   */
  public void removeAllDescriptions() throws Exception {
    // limpa todas as tabelas de descricoes traduzidas
    this.psDeleteTable.execute();
    this.psDeleteField.executeUpdate();
    this.psDeleteFieldOption.executeUpdate();
    this.psDeleteControl.execute();
    this.psDeleteInstance.executeUpdate();
  }

}
