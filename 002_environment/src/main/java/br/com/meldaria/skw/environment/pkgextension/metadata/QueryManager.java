/*
 * Reads and writes rows of a family of metadata tables (TDDTAB, TDDCAM, TDDOPC, TDDPCO, TDDINS,
 * TDDLIG, TDDLGC, TRDCON, TRDEVE, TRDPCO, TRDFCO, TDDIAC) over one JDBC connection. Each query has
 * its own PreparedStatement field, prepared the first time its method runs and reused afterwards.
 * The load methods return live result sets filtered mostly by NUMOS, while the lookup and exists
 * methods reduce a first row to a number, a name set or a boolean. The insert and update methods
 * copy values from metadata objects into parameters, and every insert writes CONTROLE 'X'. Every
 * update* method matches only rows marked 'Z' and sets them to 'X'; setFieldSequence and
 * updateParentInstance do not filter on CONTROLE. The number lookups supply the keys that the
 * other methods take, and closePreparedStatements releases the cached statements.
 */
package br.com.meldaria.skw.environment.pkgextension.metadata;

import br.com.meldaria.skw.environment.pkgextension.TableMetadata;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the connection it is given but never closes it, so the caller keeps ownership of it. A
 * result set returned by a load method belongs to that method's cached statement. It is closed as
 * soon as the same method runs again or closePreparedStatements runs, so it must be read fully
 * before either happens.
 */
public class QueryManager {

    /**
     * Set once in the constructor and used to prepare every cached statement below; nothing in
     * this class closes or replaces it.
     */
    private Connection               connection;

    /**
     * Cached SELECTs for the instance, instance-link and table loads, each bound to a single NUMOS
     * parameter; null until first use and again after closePreparedStatements.
     */
    private PreparedStatement        loadInstancesQuery;
    private PreparedStatement        loadInstRelationshipQuery;
    private PreparedStatement        loadTablesQuery;
    
    /**
     * Field loads: fields, properties and options filter by NUMOS, while
     * loadFieldRelationshipQuery filters by an origin and destination instance pair instead.
     */
    private PreparedStatement        loadFieldsQuery;
    private PreparedStatement        loadFieldPropertiesQuery;
    private PreparedStatement        loadFieldOptionsQuery;
    private PreparedStatement        loadFieldRelationshipQuery;
    
    /**
     * Control loads: loadCtrlsPropsQuery is keyed by one control number, and the other two are
     * keyed by NUMOS.
     */
    private PreparedStatement        loadControlsQuery;
    private PreparedStatement        loadCtrlsPropsQuery;
    private PreparedStatement        loadCtrlsRelationship;
    
    /**
     * Backs getAcessItem, filtered by NUMOS.
     */
    private PreparedStatement        loadAcessItem;
    
    
    /**
     * Backs getNucampo, which looks a field number up by table name and field name.
     */
    private PreparedStatement        getNucampoQuery;
    
    /**
     * Backs getNuinstancia, which looks up by instance name.
     */
    private PreparedStatement        getNuInstanciaQuery;
    
    /**
     * Backs getNuControleControl, which looks up by control name.
     */
    private PreparedStatement        getControlQuery;
    
    /**
     * Backs getNucampoFromInstance, which finds a field inside the table that an instance points
     * to.
     */
    private PreparedStatement        getNucampoFromInstanceQuery;
    
    /**
     * Existence checks that select a constant 1 and only test whether any row comes back.
     * existsTableQuery is the exception: it backs getExtensionsTables, which reads every table
     * name whose CONTROLE is 'X' or 'Z'.
     */
    private PreparedStatement        existsTableQuery;
    private PreparedStatement        existsFieldOptQuery;
    private PreparedStatement        existsFieldPropQuery;
    private PreparedStatement        existsInstRelationshipQuery;
    private PreparedStatement        existsControlUrlQuery;
    private PreparedStatement        existsControlPropertyQuery;
    private PreparedStatement        existsCtrlRelationshipQuery;
    private PreparedStatement        existsAcessItemQuery;
    
    /**
     * Insert statements; each one binds the literal "X" to CONTROLE as its last parameter.
     */
    private PreparedStatement        insertTableQuery;
    private PreparedStatement        insertFieldQuery;
    private PreparedStatement        insertFieldOptQuery;
    private PreparedStatement        insertFieldPropQuery;
    private PreparedStatement        insertInstanceQuery;
    private PreparedStatement        insertInstRelationshipQuery;
    private PreparedStatement        insertFieldRelationshipQuery;
    private PreparedStatement        insertControlQuery;
    private PreparedStatement        insertCtrlUrlQuery;
    private PreparedStatement        insertCtrlPropertyQuery;
    private PreparedStatement        insertCtrlRelatioshipQuery;
    private PreparedStatement        insertAcessItemQuery;

    /**
     * Update statements. All of them except updFieldSequenceQuery and updParentInstanceQuery match
     * only rows whose CONTROLE is 'Z' and set that column to 'X'.
     */
    private PreparedStatement        updFieldSequenceQuery;
    private PreparedStatement        updParentInstanceQuery;
    private PreparedStatement        updTableQuery;
    private PreparedStatement        updFieldQuery;
    private PreparedStatement        updFieldOptionQuery;
    private PreparedStatement        updFieldPropertyQuery;
    private PreparedStatement        updInstanceQuery;
    private PreparedStatement        updInstRelationshipQuery;
    private PreparedStatement        updInstFieldsRelationshipQuery;
    private PreparedStatement        updCtrlQuery;
    private PreparedStatement        updCtrlUrlQuery;
    private PreparedStatement        updCtrlPropertyQuery;
    private PreparedStatement        updCtrlRelationshipQuery;
    private PreparedStatement        updAcessItemQuery;

    /**
     * Only stores the connection; no SQL runs and nothing is prepared until a query method is
     * first called.
     */
    public QueryManager(Connection conn) {
        this.connection = conn;
    }

    /**
     * Closes each cached statement that has been prepared and sets its field back to null, so a
     * later call to any query method prepares a fresh statement on the same connection. Under
     * JDBC, closing a statement also closes its open result set, so callers must be finished with
     * any load result before calling this.
     */
    public void closePreparedStatements() throws Exception {
        // The null check skips statements whose method was never called, or which an earlier call
        // here already closed.
        if (this.loadInstancesQuery != null) {
            loadInstancesQuery.close();
            loadInstancesQuery = null;
        }
        
        if (this.loadTablesQuery != null) {
            loadTablesQuery.close();
            loadTablesQuery = null;
        }
        
        if (this.loadFieldsQuery != null) {
            loadFieldsQuery.close();
            loadFieldsQuery = null;
        }
        
        if (this.loadFieldPropertiesQuery != null) {
            loadFieldPropertiesQuery.close();
            loadFieldPropertiesQuery = null;
        }
        
        if (this.loadFieldOptionsQuery != null) {
            loadFieldOptionsQuery.close();
            loadFieldOptionsQuery = null;
        }
        
        if (this.loadInstRelationshipQuery != null) {
            loadInstRelationshipQuery.close();
            loadInstRelationshipQuery = null;
        }
        
        if (this.loadControlsQuery != null) {
            loadControlsQuery.close();
            loadControlsQuery = null;
        }
        
        if (this.loadCtrlsPropsQuery != null) {
            loadCtrlsPropsQuery.close();
            loadCtrlsPropsQuery = null;
        }
        
        if (this.loadCtrlsRelationship != null) {
            loadCtrlsRelationship.close();
            loadCtrlsRelationship = null;
        }
        
        if (this.loadAcessItem != null) {
            loadAcessItem.close();
            loadAcessItem = null;
        }
        
        if (this.loadFieldRelationshipQuery != null) {
            loadFieldRelationshipQuery.close();
            loadFieldRelationshipQuery = null;
        }
        
        if (this.getNucampoQuery != null) {
            getNucampoQuery.close();
            getNucampoQuery = null;
        }
        
        if (this.getNucampoFromInstanceQuery != null) {
            getNucampoFromInstanceQuery.close();
            getNucampoFromInstanceQuery = null;
        }
        
        if (this.getNuInstanciaQuery != null) {
            getNuInstanciaQuery.close();
            getNuInstanciaQuery = null;
        }
        
        if (this.existsTableQuery != null) {
            existsTableQuery.close();
            existsTableQuery = null;
        }
        
        if (this.getControlQuery != null) {
            getControlQuery.close();
            getControlQuery = null;
        }
        
        if (this.existsControlUrlQuery != null) {
            existsControlUrlQuery.close();
            existsControlUrlQuery = null;
        }
        
        if (this.existsControlPropertyQuery != null) {
            existsControlPropertyQuery.close();
            existsControlPropertyQuery = null;
        }
        
        if (this.existsFieldOptQuery != null) {
            existsFieldOptQuery.close();
            existsFieldOptQuery = null;
        }
        
        if (this.existsFieldPropQuery != null) {
            existsFieldPropQuery.close();
            existsFieldPropQuery = null;
        }
        
        if (this.existsInstRelationshipQuery != null) {
            existsInstRelationshipQuery.close();
            existsInstRelationshipQuery = null;
        }
        
        if (this.existsCtrlRelationshipQuery != null) {
            existsCtrlRelationshipQuery.close();
            existsCtrlRelationshipQuery = null;
        }
        
        if (this.existsAcessItemQuery != null) {
            existsAcessItemQuery.close();
            existsAcessItemQuery = null;
        }
        
        if (this.insertTableQuery != null) {
            insertTableQuery.close();
            insertTableQuery = null;
        }
        
        if (this.insertFieldQuery != null) {
            insertFieldQuery.close();
            insertFieldQuery = null;
        }
        
        if (this.insertFieldOptQuery != null) {
            insertFieldOptQuery.close();
            insertFieldOptQuery = null;
        }
        
        if (this.insertFieldPropQuery != null) {
            insertFieldPropQuery.close();
            insertFieldPropQuery = null;
        }
        
        if (this.insertInstanceQuery != null) {
            insertInstanceQuery.close();
            insertInstanceQuery = null;
        }
        
        if (this.insertInstRelationshipQuery != null) {
            insertInstRelationshipQuery.close();
            insertInstRelationshipQuery = null;
        }
        
        if (this.insertFieldRelationshipQuery != null) {
            insertFieldRelationshipQuery.close();
            insertFieldRelationshipQuery = null;
        }
        
        if (this.insertControlQuery != null) {
            insertControlQuery.close();
            insertControlQuery = null;
        }
        
        if (this.insertCtrlUrlQuery != null) {
            insertCtrlUrlQuery.close();
            insertCtrlUrlQuery = null;
        }
        
        if (this.insertCtrlPropertyQuery != null) {
            insertCtrlPropertyQuery.close();
            insertCtrlPropertyQuery = null;
        }
        
        if (this.insertCtrlRelatioshipQuery != null) {
            insertCtrlRelatioshipQuery.close();
            insertCtrlRelatioshipQuery = null;
        }
        
        if (this.insertAcessItemQuery != null) {
            insertAcessItemQuery.close();
            insertAcessItemQuery = null;
        }
        
        if (this.updFieldSequenceQuery != null) {
            updFieldSequenceQuery.close();
            updFieldSequenceQuery = null;
        }
        
        if (this.updParentInstanceQuery != null) {
            updParentInstanceQuery.close();
            updParentInstanceQuery = null;
        }
        
        if (this.updTableQuery != null) {
            updTableQuery.close();
            updTableQuery = null;
        }
        
        if (this.updFieldQuery != null) {
            updFieldQuery.close();
            updFieldQuery = null;
        }
        
        if (this.updFieldOptionQuery != null) {
            updFieldOptionQuery.close();
            updFieldOptionQuery = null;
        }
        
        if (this.updFieldPropertyQuery != null) {
            updFieldPropertyQuery.close();
            updFieldPropertyQuery = null;
        }
        
        if (this.updInstanceQuery != null) {
            updInstanceQuery.close();
            updInstanceQuery = null;
        }
        
        if (this.updInstRelationshipQuery != null) {
            updInstRelationshipQuery.close();
            updInstRelationshipQuery = null;
        }
        
        if (this.updInstFieldsRelationshipQuery != null) {
            updInstFieldsRelationshipQuery.close();
            updInstFieldsRelationshipQuery = null;
        }
        
        if (this.updCtrlQuery != null) {
            updCtrlQuery.close();
            updCtrlQuery = null;
        }
        
        if (this.updCtrlUrlQuery != null) {
            updCtrlUrlQuery.close();
            updCtrlUrlQuery = null;
        }
        
        if (this.updCtrlPropertyQuery != null) {
            updCtrlPropertyQuery.close();
            updCtrlPropertyQuery = null;
        }
        
        if (this.updCtrlRelationshipQuery != null) {
            updCtrlRelationshipQuery.close();
            updCtrlRelationshipQuery = null;
        }
        
        if (this.updAcessItemQuery != null) {
            updAcessItemQuery.close();
            updAcessItemQuery = null;
        }
    }

    /**
     * Returns the TDDINS rows for one NUMOS, with the parent instance given by name in place of
     * its number.
     */
    public ResultSet getInstances(BigDecimal numOs) throws Exception {
        // The SQL text is built and prepared only on the first call; later calls just rebind the
        // parameter and execute again.
        if (loadInstancesQuery == null) {
            StringBuffer buf = new StringBuffer();

            buf.append(" SELECT ");
            buf.append("     INS.NOMEINSTANCIA, ");
            buf.append("     INS.NOMETAB, ");
            // The CASE yields the parent's NOMEINSTANCIA when NUINSTANCIAPAI is set and NULL
            // otherwise. For example, a row whose NUINSTANCIAPAI is the number of instance "A"
            // gets INSTANCIAPAI "A", and a top-level row gets NULL.
            buf.append("     CASE WHEN INS.NUINSTANCIAPAI IS NOT NULL THEN ");
            buf.append("         (SELECT INSPAI.NOMEINSTANCIA FROM TDDINS INSPAI WHERE INSPAI.NUINSTANCIA = INS.NUINSTANCIAPAI) ");
            buf.append("     ELSE ");
            buf.append("        NULL ");
            buf.append("     END AS INSTANCIAPAI, ");
            buf.append("     INS.DESCRINSTANCIA, ");
            // The cast lets the caller read EXPRESSAO as a string of at most 4000 characters under
            // the alias EXPRESSAO.
            buf.append("     CAST (INS.EXPRESSAO AS VARCHAR(4000)) AS EXPRESSAO, ");
            buf.append("     INS.RESOURCEID");
            buf.append(" FROM ");
            buf.append("     TDDINS INS ");
            buf.append(" WHERE ");
            buf.append("     INS.NUMOS = ? ");
            loadInstancesQuery = connection.prepareStatement(buf.toString());
        }

        loadInstancesQuery.setBigDecimal(1, numOs);

        // The returned result set stays open and tied to the cached statement, so calling
        // getInstances again closes it.
        return loadInstancesQuery.executeQuery();
    }

    /**
     * Returns the TDDTAB rows for one NUMOS, together with the name of the table's numbering
     * field.
     */
    public ResultSet getTables(BigDecimal numOs) throws Exception {
        if (loadTablesQuery == null) {
            StringBuffer buf = new StringBuffer();

            buf.append(" SELECT ");
            buf.append("     TAB.NOMETAB, ");
            buf.append("     TAB.DESCRTAB, ");
            buf.append("     TAB.TIPONUMERACAO, ");
            // Turns NUCAMPONUMERACAO, which setFieldSequence writes, back into a field name. The
            // value is NULL when no numbering field is set or no TDDCAM row has that number.
            buf.append("     (SELECT NOMECAMPO FROM TDDCAM WHERE NUCAMPO = TAB.NUCAMPONUMERACAO) AS CAMPONUMERACAO ");
            buf.append(" FROM ");
            buf.append("     TDDTAB TAB ");
            buf.append(" WHERE ");
            buf.append("     TAB.NUMOS = ? ");

            loadTablesQuery = connection.prepareStatement(buf.toString());

        }

        loadTablesQuery.setBigDecimal(1, numOs);

        return loadTablesQuery.executeQuery();
    }

    /**
     * Returns every TDDCAM column for one NUMOS; because of SELECT *, the column set follows the
     * table definition, so callers read the columns by name.
     */
    public ResultSet getFields(BigDecimal numOs) throws Exception {
        if (loadFieldsQuery == null) {
            StringBuffer buf = new StringBuffer();

            buf.append(" SELECT ");
            buf.append("     * ");
            buf.append(" FROM ");
            buf.append("\t TDDCAM CAM ");
            buf.append(" WHERE ");
            buf.append("     CAM.NUMOS = ? ");

            loadFieldsQuery = connection.prepareStatement(buf.toString());
        }

        loadFieldsQuery.setBigDecimal(1, numOs);

        return loadFieldsQuery.executeQuery();
    }

    /**
     * Returns property rows joined to their field, so each row carries both TDDPCO and TDDCAM
     * columns; properties whose NUCAMPO has no TDDCAM row are dropped by the inner join.
     */
    public ResultSet getFieldProperties(BigDecimal numOs) throws Exception {
        if (loadFieldPropertiesQuery == null) {
            StringBuffer buf = new StringBuffer();
            buf.append(" SELECT ");
            buf.append("     * ");
            buf.append(" FROM ");
            buf.append("     TDDPCO PCO ");
            buf.append("     INNER JOIN TDDCAM CAM ON CAM.NUCAMPO = PCO.NUCAMPO ");
            buf.append(" WHERE ");
            buf.append("     PCO.NUMOS = ? ");
            // Property rows named 'APP_PROFILE' are left out of the result.
            buf.append("     AND NOME <> 'APP_PROFILE'");

            loadFieldPropertiesQuery = connection.prepareStatement(buf.toString());
        }

        loadFieldPropertiesQuery.setBigDecimal(1, numOs);

        return loadFieldPropertiesQuery.executeQuery();
    }

    /**
     * Same shape as getFieldProperties but for TDDOPC options, with no filter on the option name.
     */
    public ResultSet getFieldOptions(BigDecimal numOs) throws Exception {
        if (loadFieldOptionsQuery == null) {
            StringBuffer buf = new StringBuffer();

            buf.append(" SELECT ");
            buf.append("     * ");
            buf.append(" FROM ");
            buf.append("     TDDOPC OPC ");
            buf.append("     INNER JOIN TDDCAM CAM ON CAM.NUCAMPO = OPC.NUCAMPO ");
            buf.append(" WHERE ");
            buf.append("     OPC.NUMOS = ? ");

            loadFieldOptionsQuery = connection.prepareStatement(buf.toString());
        }

        loadFieldOptionsQuery.setBigDecimal(1, numOs);

        return loadFieldOptionsQuery.executeQuery();
    }

    /**
     * Returns the TDDLIG links for one NUMOS, adding the names of both ends as FROMINSTANCE and
     * TOINSTANCE ahead of the raw LIG columns. An end whose number has no TDDINS row yields NULL.
     */
    public ResultSet getInstRelationship(BigDecimal numOs) throws Exception {
        if (loadInstRelationshipQuery == null) {
            StringBuffer buf = new StringBuffer();

            buf.append(" SELECT ");
            buf.append("     (SELECT NOMEINSTANCIA FROM TDDINS INS WHERE INS.NUINSTANCIA = LIG.NUINSTORIG) AS FROMINSTANCE, ");
            buf.append("     (SELECT NOMEINSTANCIA FROM TDDINS INS WHERE INS.NUINSTANCIA = LIG.NUINSTDEST) AS TOINSTANCE, ");
            buf.append("     LIG.* ");
            buf.append(" FROM ");
            buf.append("     TDDLIG LIG ");
            buf.append(" WHERE ");
            buf.append("     LIG.NUMOS = ? ");

            loadInstRelationshipQuery = connection.prepareStatement(buf.toString());
        }

        loadInstRelationshipQuery.setBigDecimal(1, numOs);

        return loadInstRelationshipQuery.executeQuery();
    }

    /**
     * Returns the controls for one NUMOS.
     */
    public ResultSet getControls(BigDecimal numOs) throws Exception {
        if (this.loadControlsQuery == null) {
            StringBuilder sql = new StringBuilder();
            sql.append(" SELECT ");
            sql.append("   NUCONTROLE, ");
            sql.append("   DESCRCONTROLE, ");
            sql.append("   TIPOCONTROLE, ");
            sql.append("   TIPOFILHOS, ");
            sql.append("   NOME, ");
            // URL is the ONCLICK of the control's TRDEVE row, read through a scalar subquery, so
            // it is NULL when the control has no such row.
            sql.append("   (\tSELECT ");
            sql.append(" \t\t\tONCLICK ");
            sql.append(" \t\tFROM ");
            sql.append(" \t\t\tTRDEVE E ");
            sql.append(" \t\tWHERE ");
            sql.append(" \t\t\tC.NUCONTROLE = E.NUCONTROLE ");
            sql.append(" \t) AS URL ");
            sql.append(" FROM  ");
            sql.append("   TRDCON C ");
            sql.append(" WHERE NUMOS = ? ");

            this.loadControlsQuery = connection.prepareStatement(sql.toString());
        }

        this.loadControlsQuery.setBigDecimal(1, numOs);

        return this.loadControlsQuery.executeQuery();
    }

    /**
     * Lists NOME and VALOR pairs for one control. Unlike the other loads, it is keyed by
     * NUCONTROLE, such as the NUCONTROLE column read from getControls.
     */
    public ResultSet getControlsProperties(BigDecimal nuControle) throws Exception {
        if (this.loadCtrlsPropsQuery == null) {
            StringBuilder sql = new StringBuilder();
            sql.append(" SELECT ");
            sql.append(" \tNOME, ");
            sql.append(" \tVALOR ");
            sql.append(" FROM ");
            sql.append(" \tTRDPCO ");
            sql.append(" WHERE ");
            sql.append(" \tNUCONTROLE = ? ");

            this.loadCtrlsPropsQuery = connection.prepareStatement(sql.toString());
        }

        this.loadCtrlsPropsQuery.setBigDecimal(1, nuControle);
        return this.loadCtrlsPropsQuery.executeQuery();
    }
    
    
    /**
     * Returns the access items for one NUMOS as IDACESSO, SIGLA, SEQUENCIA and DESCRICAO.
     */
    public ResultSet getAcessItem(BigDecimal numOs) throws Exception {
        if (this.loadAcessItem == null ) {
            StringBuilder sql = new StringBuilder();
            sql.append(" SELECT ");
            sql.append(" \tIDACESSO, ");
            sql.append(" \tSIGLA, ");
            sql.append(" \tSEQUENCIA, ");
            sql.append(" \tDESCRICAO ");
            sql.append(" FROM ");
            sql.append(" \tTDDIAC ");
            sql.append(" WHERE ");
            sql.append(" \tNUMOS = ? ");
            
            this.loadAcessItem = connection.prepareStatement(sql.toString());
        }
        
        this.loadAcessItem.setBigDecimal(1, numOs);
        return this.loadAcessItem.executeQuery();
    }
    

    /**
     * Returns the TRDFCO parent-child links for one NUMOS as control names: FROMCTRL comes from
     * NUCONTROLE and TOCTRL from NUCONTROLEFILHO, each NULL when no TRDCON row matches.
     */
    public ResultSet getCtrlsRelationship(BigDecimal numOs) throws Exception {
        if (this.loadCtrlsRelationship == null) {
            StringBuilder sql = new StringBuilder();
            sql.append(" SELECT ");
            sql.append(" \t(\tSELECT  ");
            sql.append(" \t\t\tNOME ");
            sql.append(" \t\tFROM  ");
            sql.append(" \t\t\tTRDCON O ");
            sql.append(" \t\tWHERE ");
            sql.append(" \t\t\tF.NUCONTROLE = O.NUCONTROLE ");
            sql.append(" \t) AS FROMCTRL, ");
            sql.append(" \t(\tSELECT  ");
            sql.append(" \t\t\tNOME ");
            sql.append(" \t\tFROM  ");
            sql.append(" \t\t\tTRDCON D ");
            sql.append(" \t\tWHERE ");
            sql.append(" \t\t\tF.NUCONTROLEFILHO = D.NUCONTROLE ");
            sql.append(" \t) AS TOCTRL ");
            sql.append(" FROM ");
            sql.append(" \tTRDFCO F ");
            sql.append(" WHERE ");
            sql.append(" \tNUMOS = ? ");

            this.loadCtrlsRelationship = connection.prepareStatement(sql.toString());
        }

        this.loadCtrlsRelationship.setBigDecimal(1, numOs);

        return this.loadCtrlsRelationship.executeQuery();
    }

    /**
     * Lists the field pairs that link two instances, with field names as LOCALNAME (origin side)
     * and TARGETNAME (destination side). The origin is bound first, matching the placeholder
     * order.
     */
    public ResultSet getRelationshipFields(BigDecimal instOrig, BigDecimal instDest) throws Exception {
        if (loadFieldRelationshipQuery == null) {
            StringBuffer buf = new StringBuffer();
            buf.append(" SELECT ");
            buf.append("     (SELECT NOMECAMPO FROM TDDCAM CAM WHERE CAM.NUCAMPO = LGC.NUCAMPOORIG) AS LOCALNAME, ");
            buf.append("     (SELECT NOMECAMPO FROM TDDCAM CAM WHERE CAM.NUCAMPO = LGC.NUCAMPODEST) AS TARGETNAME ");
            buf.append(" FROM ");
            buf.append("     TDDLGC LGC ");
            buf.append(" WHERE ");
            buf.append("     LGC.NUINSTORIG = ? AND ");
            buf.append("     LGC.NUINSTDEST = ? ");

            loadFieldRelationshipQuery = connection.prepareStatement(buf.toString());
        }

        loadFieldRelationshipQuery.setBigDecimal(1, instOrig);
        loadFieldRelationshipQuery.setBigDecimal(2, instDest);

        return loadFieldRelationshipQuery.executeQuery();
    }

    /**
     * Returns the NUCAMPO of the first row matching the table name and field name, or null when
     * there is none.
     */
    public BigDecimal getNucampo(String tableName, String fieldName) throws Exception {
        if (this.getNucampoQuery == null) {
            StringBuilder sql = new StringBuilder();
            sql.append(" SELECT ");
            sql.append(" \tNUCAMPO ");
            sql.append(" FROM ");
            sql.append(" \tTDDCAM ");
            sql.append(" WHERE ");
            sql.append(" \tNOMETAB = ?");
            sql.append(" \tAND NOMECAMPO = ? ");

            this.getNucampoQuery = connection.prepareStatement(sql.toString());
        }// end if

        this.getNucampoQuery.setString(1, tableName);
        this.getNucampoQuery.setString(2, fieldName);

        ResultSet rs = this.getNucampoQuery.executeQuery();

        // null means not found; setFieldSequence relies on this to reject an unknown field.
        BigDecimal nucampo = null;
        if (rs.next()) {
            nucampo = rs.getBigDecimal(1);
        }

        // Closed here because only the number leaves this method, so no result set stays open on
        // the cached statement.
        rs.close();

        return nucampo;
    }// end of getNucampo

    /**
     * Same single-value pattern keyed by instance name alone; if several rows share the name,
     * whichever row the database returns first wins.
     */
    public BigDecimal getNuinstancia(String nomeInstancia) throws Exception {
        if(this.getNuInstanciaQuery == null) {
            StringBuilder sql = new StringBuilder();
            sql.append(" SELECT ");
            sql.append(" \tNUINSTANCIA");
            sql.append("  FROM");
            sql.append("  \tTDDINS");
            sql.append("  WHERE");
            sql.append("  \tNOMEINSTANCIA = ?");
            this.getNuInstanciaQuery = connection.prepareStatement(sql.toString());
        }//end if
         
        this.getNuInstanciaQuery.setString(1, nomeInstancia);
        
        ResultSet rs = this.getNuInstanciaQuery.executeQuery();
        
        BigDecimal nuInstancia = null;
        
        if (rs.next()) {
            nuInstancia = rs.getBigDecimal(1);
        }//end if
        
        rs.close();

        return nuInstancia;
    }

    /**
     * Collects the names of tables whose CONTROLE is 'X' or 'Z', the two marks that the insert and
     * update methods work with. The HashSet drops duplicate names and keeps no order.
     */
    public Set<String> getExtensionsTables() throws Exception {
        if (this.existsTableQuery == null) {
            this.existsTableQuery = connection.prepareStatement("SELECT NOMETAB FROM TDDTAB WHERE CONTROLE = 'X' OR CONTROLE =  'Z'");
        }// end if

        // Nothing is bound because the filter values are literals in the SQL text.
        ResultSet rs = this.existsTableQuery.executeQuery();

        Set<String> extTables = new HashSet<String>();
        while (rs.next()) {
            extTables.add(rs.getString(1));
        }// end while

        rs.close();

        return extTables;
    }// end of getExtensionsTables

    /**
     * Returns the NUCONTROLE for a control name, or null when no row matches.
     */
    public BigDecimal getNuControleControl(String nomeControle) throws Exception {
        if (this.getControlQuery == null) {
            this.getControlQuery = connection.prepareStatement("SELECT NUCONTROLE FROM TRDCON WHERE NOME = ? ");
        }// end if

        this.getControlQuery.setString(1, nomeControle);
        ResultSet rs = null;
        BigDecimal nuControle = null;
        try {
            rs = this.getControlQuery.executeQuery();
            if (rs.next()) {
                nuControle = rs.getBigDecimal(1);
            }// end if
        }// end try
        finally {
            // The result set goes to EnvironmentUtil.close inside finally, so that call runs even
            // when executeQuery or next throws.
            EnvironmentUtil.close(rs);
        }// end finally

        return nuControle;
    }// end of getNuControleControl

    /**
     * True when the control has at least one TRDEVE row; insertCtrlUrl adds such a row and
     * updateControlUrl changes one marked 'Z'.
     */
    public boolean existsControlUrl(BigDecimal nuControle) throws Exception {
        boolean exists = false;

        if (this.existsControlUrlQuery == null) {
            this.existsControlUrlQuery = connection.prepareStatement("SELECT 1 FROM TRDEVE WHERE NUCONTROLE = ? ");
        }// end if

        this.existsControlUrlQuery.setBigDecimal(1, nuControle);

        ResultSet rs = this.existsControlUrlQuery.executeQuery();
        // Only the presence of a row matters; the selected constant is never read.
        exists = rs.next();
        rs.close();

        return exists;
    }// end of existsControlUrl

    /**
     * True when TRDPCO already holds a property with this name for the control, the same pair that
     * updateControlProperty matches on.
     */
    public boolean existsControlProperty(BigDecimal nuControle, String nome) throws Exception {

        boolean exists = false;

        if (this.existsControlPropertyQuery == null) {
            StringBuilder sql = new StringBuilder();
            sql.append(" SELECT ");
            sql.append(" \t1 ");
            sql.append(" FROM ");
            sql.append(" \tTRDPCO ");
            sql.append(" WHERE  ");
            sql.append(" \tNUCONTROLE = ? ");
            sql.append(" \tAND NOME = ? ");

            this.existsControlPropertyQuery = connection.prepareStatement(sql.toString());
        }// end if

        this.existsControlPropertyQuery.setBigDecimal(1, nuControle);
        this.existsControlPropertyQuery.setString(2, nome);

        ResultSet rs = this.existsControlPropertyQuery.executeQuery();
        exists = rs.next();
        rs.close();

        return exists;
    }// end of existsControlProperty

    /**
     * True when the field already has an option with this VALOR; this is the same NUCAMPO and
     * VALOR key that updateFieldOption matches on.
     */
    public boolean existsFieldOpc(BigDecimal nuCampo, String optValue) throws Exception {

        if (this.existsFieldOptQuery == null) {
            StringBuilder sql = new StringBuilder();
            sql.append(" SELECT ");
            sql.append(" \t1 ");
            sql.append(" FROM ");
            sql.append(" \tTDDOPC ");
            sql.append(" WHERE ");
            sql.append(" \tNUCAMPO = ? ");
            sql.append(" \tAND VALOR = ? ");

            this.existsFieldOptQuery = connection.prepareStatement(sql.toString());
        }// end if

        this.existsFieldOptQuery.setBigDecimal(1, nuCampo);
        this.existsFieldOptQuery.setString(2, optValue);

        boolean result = false;

        ResultSet rs = this.existsFieldOptQuery.executeQuery();

        result = rs.next();

        rs.close();

        return result;
    }// end of existsFieldOpc

    /**
     * True when the field already has a property with this NOME, the same key that
     * updateFieldProperty matches on.
     */
    public boolean existsFieldProperty(BigDecimal nuCampo, String nome) throws Exception {

        if (this.existsFieldPropQuery == null) {
            StringBuilder sql = new StringBuilder();
            sql.append(" SELECT ");
            sql.append(" \t1 ");
            sql.append(" FROM ");
            sql.append(" \tTDDPCO ");
            sql.append(" WHERE ");
            sql.append(" \tNUCAMPO = ? ");
            sql.append(" \tAND NOME = ? ");

            this.existsFieldPropQuery = connection.prepareStatement(sql.toString());
        }// end if

        this.existsFieldPropQuery.setBigDecimal(1, nuCampo);
        this.existsFieldPropQuery.setString(2, nome);

        boolean result = false;

        ResultSet rs = this.existsFieldPropQuery.executeQuery();

        result = rs.next();

        rs.close();

        return result;
    }// end of existsFieldProperty

    /**
     * True when a TDDLIG row links this origin to this destination; direction matters, so swapping
     * the arguments tests a different link.
     */
    public boolean existsInstRelationship(BigDecimal nuInstOrig, BigDecimal nuInstDest) throws Exception {

        if (this.existsInstRelationshipQuery == null) {
            StringBuilder sql = new StringBuilder();
            sql.append(" SELECT ");
            sql.append(" \t1 ");
            sql.append(" FROM ");
            sql.append(" \tTDDLIG ");
            sql.append(" WHERE ");
            sql.append(" \tNUINSTORIG = ? ");
            sql.append(" \tAND NUINSTDEST = ? ");

            this.existsInstRelationshipQuery = connection.prepareStatement(sql.toString());
        }// end if

        this.existsInstRelationshipQuery.setBigDecimal(1, nuInstOrig);
        this.existsInstRelationshipQuery.setBigDecimal(2, nuInstDest);

        boolean result = false;

        ResultSet rs = this.existsInstRelationshipQuery.executeQuery();

        result = rs.next();

        rs.close();

        return result;

    }// end of existsInstRelationship

    /**
     * True when TRDFCO links this parent control to this child; the arguments follow NUCONTROLE
     * and then NUCONTROLEFILHO.
     */
    public boolean existsCtrlRelationship(BigDecimal nuControleOrig, BigDecimal nuControleDest) throws Exception {
        boolean exists = false;

        if (this.existsCtrlRelationshipQuery == null) {
            StringBuilder sql = new StringBuilder();
            sql.append(" SELECT ");
            sql.append("\t1");
            sql.append(" FROM ");
            sql.append("\tTRDFCO");
            sql.append(" WHERE");
            sql.append(" \tNUCONTROLE = ? ");
            sql.append(" \tAND NUCONTROLEFILHO = ? ");

            this.existsCtrlRelationshipQuery = connection.prepareStatement(sql.toString());
        }// end if

        this.existsCtrlRelationshipQuery.setBigDecimal(1, nuControleOrig);
        this.existsCtrlRelationshipQuery.setBigDecimal(2, nuControleDest);

        ResultSet rs = this.existsCtrlRelationshipQuery.executeQuery();

        if (rs.next()) {
            exists = true;
        }// end if

        rs.close();

        return exists;
    }// end of existsCtrlRelationship
    
    /**
     * True when an access item with this IDACESSO and SIGLA exists, the same pair that
     * updateAcessItem matches on.
     */
    public boolean existsAcessItem(String idAcesso, String sigla) throws Exception {
        boolean exists = false;
        if(this.existsAcessItemQuery == null) {
            StringBuilder sql = new StringBuilder();
            sql.append(" SELECT ");
            sql.append("\t1");
            sql.append(" FROM ");
            sql.append("\tTDDIAC");
            sql.append(" WHERE");
            sql.append(" \tIDACESSO = ? ");
            sql.append(" \tAND SIGLA = ? ");
            this.existsAcessItemQuery = this.connection.prepareStatement(sql.toString());
        }
        this.existsAcessItemQuery.setString(1, idAcesso);
        this.existsAcessItemQuery.setString(2, sigla);
         
        ResultSet rs = this.existsAcessItemQuery.executeQuery();
         
        exists = rs.next();
        
        rs.close();
        
        return exists;
    }//end of existsAcessItem

    /**
     * Inserts a TDDTAB row from the metadata object. The numbering field is not written here;
     * setFieldSequence sets it later, and that needs the field to exist in TDDCAM already.
     */
    public void insertTable(TableMetadata table) throws Exception {
        if (this.insertTableQuery == null) {
            StringBuilder sql = new StringBuilder();
            sql.append(" INSERT INTO TDDTAB ");
            sql.append("\t(NOMETAB, DESCRTAB, TIPONUMERACAO, CONTROLE) ");
            sql.append(" VALUES ");
            sql.append(" \t(?, ?, ?, ? )");

            this.insertTableQuery = this.connection.prepareStatement(sql.toString());
        }// end if

        this.insertTableQuery.setString(1, table.getName());
        this.insertTableQuery.setString(2, table.getDescription());
        this.insertTableQuery.setString(3, table.getSequenceType());
        this.insertTableQuery.setString(4, "X");

        // The boolean returned by execute is ignored; a failed insert surfaces only as an
        // exception.
        this.insertTableQuery.execute();

    }// end of insertTable

    /**
     * Inserts a TDDCAM row under the NUCAMPO passed in; this class generates no numbers, so the
     * key always comes from the caller.
     */
    public void insertField(BigDecimal nuCampo, FieldMetadata field) throws Exception {
        if (this.insertFieldQuery == null) {
            StringBuilder sql = new StringBuilder();
            sql.append(" INSERT INTO TDDCAM ");
            sql.append("  (");
            sql.append("\t NUCAMPO, ");
            sql.append("\t NOMETAB, ");
            sql.append("\t NOMECAMPO, ");
            sql.append("\t DESCRCAMPO, ");
            sql.append("\t TIPCAMPO, ");
            sql.append("\t EXPRESSAO, ");
            sql.append("\t TIPOAPRESENTACAO, ");
            sql.append("\t CALCULADO, ");
            sql.append("\t PERMITEPESQUISA, ");
            sql.append("\t PERMITEPADRAO, ");
            sql.append("\t VISIVELGRIDPESQUISA, ");
            sql.append("\t APRESENTACAO, ");
            sql.append("\t TAMANHO, ");
            sql.append("\t ORDEM, ");
            sql.append("\t CONTROLE ");
            sql.append("  )");
            sql.append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

            this.insertFieldQuery = connection.prepareStatement(sql.toString());
        }// end if

        this.insertFieldQuery.setBigDecimal(1, nuCampo);
        this.insertFieldQuery.setString(2, field.getTable());
        this.insertFieldQuery.setString(3, field.getName());
        this.insertFieldQuery.setString(4, field.getDescription());
        this.insertFieldQuery.setString(5, field.getDataType());
        this.insertFieldQuery.setString(6, field.getExpression());
        this.insertFieldQuery.setString(7, field.getPresentationType());
        // Booleans are stored as "S" or "N". For example, a calculated field that does not allow
        // search gets CALCULADO "S" and PERMITEPESQUISA "N".
        this.insertFieldQuery.setString(8, field.isCalculated() ? "S" : "N");
        this.insertFieldQuery.setString(9, field.isAllowSearch() ? "S" : "N");
        this.insertFieldQuery.setString(10, field.isAllowDefault() ? "S" : "N");
        this.insertFieldQuery.setString(11, field.isVisibleOnSearch() ? "S" : "N");
        this.insertFieldQuery.setString(12, field.isPresentation() ? "S" : "N");
        this.insertFieldQuery.setBigDecimal(13, field.getSize());
        this.insertFieldQuery.setBigDecimal(14, field.getOrder());
        this.insertFieldQuery.setString(15, "X");

        this.insertFieldQuery.execute();

    }// end of insertField

    /**
     * Inserts a field option, storing valor in VALOR and label in OPCAO.
     */
    public void insertFieldOption(BigDecimal nuCampo, String valor, String label) throws Exception {
        if (this.insertFieldOptQuery == null) {
            StringBuilder sql = new StringBuilder();
            sql.append(" INSERT INTO ");
            sql.append(" \tTDDOPC");
            sql.append(" \t\t(NUCAMPO, VALOR, OPCAO, CONTROLE)");
            sql.append(" \tVALUES");
            sql.append(" \t\t(? , ? , ?, ?)");

            this.insertFieldOptQuery = connection.prepareStatement(sql.toString());
        }// end if

        this.insertFieldOptQuery.setBigDecimal(1, nuCampo);
        this.insertFieldOptQuery.setString(2, valor);
        this.insertFieldOptQuery.setString(3, label);
        this.insertFieldOptQuery.setString(4, "X");

        this.insertFieldOptQuery.execute();
    }// end of insertFieldOption

    /**
     * Inserts a field property as a NOME and VALOR pair.
     */
    public void insertFieldProperty(BigDecimal nuCampo, String name, String value) throws Exception {
        if (this.insertFieldPropQuery == null) {
            StringBuilder sql = new StringBuilder();
            sql.append(" INSERT INTO ");
            sql.append(" \tTDDPCO");
            sql.append(" \t\t(NUCAMPO, NOME, VALOR, CONTROLE)");
            sql.append(" \tVALUES");
            sql.append(" \t\t(? , ? , ?, ?)");

            this.insertFieldPropQuery = connection.prepareStatement(sql.toString());
        }// end if

        this.insertFieldPropQuery.setBigDecimal(1, nuCampo);
        this.insertFieldPropQuery.setString(2, name);
        this.insertFieldPropQuery.setString(3, value);
        this.insertFieldPropQuery.setString(4, "X");

        this.insertFieldPropQuery.execute();
    }// end of insertFieldProperty

    /**
     * Inserts a TDDINS row under the NUINSTANCIA passed in. The parent is not written here;
     * updateParentInstance sets NUINSTANCIAPAI afterwards, once both instances have numbers.
     */
    public void insertInstance(BigDecimal nuInstancia, InstanceMetadata iMd) throws Exception {
        if (this.insertInstanceQuery == null) {
            StringBuilder sql = new StringBuilder();
            sql.append(" INSERT INTO");
            sql.append(" \tTDDINS(");
            sql.append(" \t\tNUINSTANCIA,");
            sql.append(" \t\tNOMEINSTANCIA,");
            sql.append(" \t\tDESCRINSTANCIA,");
            sql.append(" \t\tNOMETAB,");
            sql.append(" \t\tEXPRESSAO,");
            sql.append(" \t\tRESOURCEID,");
            sql.append(" \t\tCONTROLE");
            sql.append(" \t) VALUES ( ?, ?, ?, ?, ?, ?, ? )");

            this.insertInstanceQuery = connection.prepareStatement(sql.toString());
        }// end if

        this.insertInstanceQuery.setBigDecimal(1, nuInstancia);
        this.insertInstanceQuery.setString(2, iMd.getName());
        this.insertInstanceQuery.setString(3, iMd.getDescription());
        this.insertInstanceQuery.setString(4, iMd.getTableName());
        this.insertInstanceQuery.setString(5, iMd.getExpression());
        this.insertInstanceQuery.setString(6, iMd.getResourceId());
        this.insertInstanceQuery.setString(7, "X");

        this.insertInstanceQuery.execute();
    }// end of insertInstance

    /**
     * Inserts a TDDLIG link between two instance numbers. The three S/N flags come from the
     * insert, update and remove flags in that order; for example, true, false, false gives INSERIR
     * "S", ALTERAR "N" and EXCLUIR "N".
     */
    public void insertInstRelationship(BigDecimal nuInstOrig, BigDecimal nuInstDest, RelationShipMetadata rMd) throws Exception {
        if (this.insertInstRelationshipQuery == null) {
            StringBuilder sql = new StringBuilder();
            sql.append(" INSERT INTO");
            sql.append(" \tTDDLIG(");
            sql.append(" \t\tNUINSTORIG,");
            sql.append(" \t\tNUINSTDEST,");
            sql.append(" \t\tTIPLIGACAO,");
            sql.append(" \t\tCONDICAO,");
            sql.append(" \t\tEXPRESSAO,");
            sql.append(" \t\tINSERIR,");
            sql.append(" \t\tALTERAR,");
            sql.append(" \t\tEXCLUIR,");
            sql.append(" \t\tCONTROLE");
            sql.append(" \t) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ? )");

            this.insertInstRelationshipQuery = connection.prepareStatement(sql.toString());
        }// end if

        this.insertInstRelationshipQuery.setBigDecimal(1, nuInstOrig);
        this.insertInstRelationshipQuery.setBigDecimal(2, nuInstDest);
        this.insertInstRelationshipQuery.setString(3, rMd.getType());
        this.insertInstRelationshipQuery.setString(4, rMd.getCondition());
        this.insertInstRelationshipQuery.setString(5, rMd.getExpression());
        this.insertInstRelationshipQuery.setString(6, rMd.isInsertFlag() ? "S" : "N");
        this.insertInstRelationshipQuery.setString(7, rMd.isUpdateFlag() ? "S" : "N");
        this.insertInstRelationshipQuery.setString(8, rMd.isRemoveFlag() ? "S" : "N");
        this.insertInstRelationshipQuery.setString(9, "X");

        this.insertInstRelationshipQuery.execute();
    }// end of insertInstRelationship

    /**
     * Inserts a TDDLGC field link, first turning each field name into its NUCAMPO through the
     * table of its own instance.
     */
    public void insertRelationshipFields(BigDecimal nuInstOrig, String campoOrig, BigDecimal nuInstDest, String campoDest) throws Exception {
        // Both lookups run before the insert statement is touched and share one cached query,
        // which is rebound on each call. A field name that is absent from its instance's table
        // yields null here, and that null is what gets bound.
        BigDecimal nuCampoOrig = this.getNucampoFromInstance(nuInstOrig, campoOrig);
        BigDecimal nuCampoDest = this.getNucampoFromInstance(nuInstDest, campoDest);

        if (this.insertFieldRelationshipQuery == null) {
            StringBuilder sql = new StringBuilder();
            sql.append(" INSERT INTO");
            sql.append(" \tTDDLGC(");
            sql.append(" \t\tNUINSTORIG,");
            sql.append(" \t\tNUCAMPOORIG,");
            sql.append(" \t\tNUINSTDEST,");
            sql.append(" \t\tNUCAMPODEST,");
            sql.append(" \t\tCONTROLE");
            sql.append(" \t) ");
            sql.append(" VALUES( ?, ?, ?, ?, ?) ");

            this.insertFieldRelationshipQuery = connection.prepareStatement(sql.toString());
        }// end if

        this.insertFieldRelationshipQuery.setBigDecimal(1, nuInstOrig);
        this.insertFieldRelationshipQuery.setBigDecimal(2, nuCampoOrig);
        this.insertFieldRelationshipQuery.setBigDecimal(3, nuInstDest);
        this.insertFieldRelationshipQuery.setBigDecimal(4, nuCampoDest);
        this.insertFieldRelationshipQuery.setString(5, "X");

        this.insertFieldRelationshipQuery.execute();
    }// end of insertRelationshipFields

    /**
     * Finds NUCAMPO by field name within the table that TDDINS records for the instance. For
     * example, if instance 5 has NOMETAB T, field "C" matches the TDDCAM row with NOMETAB T and
     * NOMECAMPO "C". Returns null when either the instance or the field is unknown.
     */
    public BigDecimal getNucampoFromInstance(BigDecimal nuInstance, String nomeCampo) throws Exception {

        if (this.getNucampoFromInstanceQuery == null) {
            StringBuilder sql = new StringBuilder();
            sql.append(" SELECT ");
            sql.append("\tNUCAMPO ");
            sql.append(" FROM ");
            sql.append("\tTDDCAM ");
            sql.append(" WHERE ");
            sql.append("\tNOMECAMPO = ? AND ");
            sql.append("\tNOMETAB = ( SELECT ");
            sql.append("\t\t\tNOMETAB ");
            sql.append("\t\t    FROM ");
            sql.append("\t\t\tTDDINS ");
            sql.append("\t\t    WHERE ");
            sql.append("\t\t\tNUINSTANCIA = ? ");
            sql.append("\t\t  )");

            this.getNucampoFromInstanceQuery = this.connection.prepareStatement(sql.toString());
        }// end if

        // The binding follows the SQL text, so the field name goes first and the instance number
        // second, the reverse of the argument order.
        this.getNucampoFromInstanceQuery.setString(1, nomeCampo);
        this.getNucampoFromInstanceQuery.setBigDecimal(2, nuInstance);

        ResultSet rs = this.getNucampoFromInstanceQuery.executeQuery();

        BigDecimal nuCampo = null;
        if (rs.next()) {
            nuCampo = rs.getBigDecimal(1);
        }// end if

        EnvironmentUtil.close(rs);

        return nuCampo;
    }// end of getNucampoFromInstance

    /**
     * Inserts a TRDCON row under the NUCONTROLE passed in. The control's URL, properties and child
     * links go to other tables through insertCtrlUrl, insertControlProperty and
     * insertCtrlRelationship.
     */
    public void insertControl(BigDecimal nuControle, ControlMetada ctrl) throws Exception {
        if (this.insertControlQuery == null) {
            StringBuilder sql = new StringBuilder();

            sql.append(" INSERT INTO ");
            sql.append(" \tTRDCON(");
            sql.append(" \t\tNUCONTROLE,");
            sql.append(" \t\tNOME,");
            sql.append(" \t\tDESCRCONTROLE,");
            sql.append(" \t\tTIPOCONTROLE,");
            sql.append(" \t\tTIPOFILHOS,");
            sql.append(" \t\tCONTROLE ");
            sql.append(" \t) VALUES ( ?, ?, ?, ?, ?, ? ) ");

            this.insertControlQuery = this.connection.prepareStatement(sql.toString());
        }// end if

        this.insertControlQuery.setBigDecimal(1, nuControle);
        this.insertControlQuery.setString(2, ctrl.getName());
        this.insertControlQuery.setString(3, ctrl.getDescription());
        this.insertControlQuery.setString(4, ctrl.getType());
        this.insertControlQuery.setString(5, ctrl.getChildrenType());
        this.insertControlQuery.setString(6, "X");

        this.insertControlQuery.execute();
    }// end of insertControl

    /**
     * Stores the control's URL in TRDEVE.ONCLICK, which getControls reads back as URL.
     */
    public void insertCtrlUrl(BigDecimal nuControle, String url) throws Exception {
        if (this.insertCtrlUrlQuery == null) {
            StringBuilder sql = new StringBuilder();
            sql.append(" INSERT INTO");
            sql.append("\tTRDEVE(");
            sql.append("\t\tNUCONTROLE,");
            sql.append("\t\tONCLICK, ");
            sql.append("\t\tCONTROLE ");
            sql.append("\t)");
            sql.append("\tVALUES(");
            sql.append("\t\t?,");
            sql.append("\t\t?, ");
            sql.append("\t\t? ");
            sql.append("\t)");

            this.insertCtrlUrlQuery = this.connection.prepareStatement(sql.toString());
        }// end if

        this.insertCtrlUrlQuery.setBigDecimal(1, nuControle);
        this.insertCtrlUrlQuery.setString(2, url);
        this.insertCtrlUrlQuery.setString(3, "X");

        this.insertCtrlUrlQuery.execute();
    }// end of insertCtrlUrl

    /**
     * Inserts a control property as a NOME and VALOR pair.
     */
    public void insertControlProperty(BigDecimal nuControle, String nome, String valor) throws Exception {
        if (this.insertCtrlPropertyQuery == null) {
            StringBuilder sql = new StringBuilder();
            sql.append(" INSERT INTO");
            sql.append(" \tTRDPCO(");
            sql.append(" \t\tNUCONTROLE,");
            sql.append(" \t\tNOME,");
            sql.append(" \t\tVALOR, ");
            sql.append(" \t\tCONTROLE ");
            sql.append(" \t)");
            sql.append(" \tVALUES(");
            sql.append(" \t\t?,");
            sql.append(" \t\t?,");
            sql.append(" \t\t?,");
            sql.append(" \t\t? ");
            sql.append(" \t)");

            this.insertCtrlPropertyQuery = this.connection.prepareStatement(sql.toString());
        }// end if
        this.insertCtrlPropertyQuery.setBigDecimal(1, nuControle);
        this.insertCtrlPropertyQuery.setString(2, nome);
        this.insertCtrlPropertyQuery.setString(3, valor);
        this.insertCtrlPropertyQuery.setString(4, "X");

        this.insertCtrlPropertyQuery.execute();

    }// end of insertControlProperty

    /**
     * Records in TRDFCO that nuControleFilho is a child of nuControle; getCtrlsRelationship reads
     * the link back by name.
     */
    public void insertCtrlRelationship(BigDecimal nuControle, BigDecimal nuControleFilho) throws Exception {
        if (this.insertCtrlRelatioshipQuery == null) {
            StringBuilder sql = new StringBuilder();
            sql.append(" INSERT INTO");
            sql.append(" \tTRDFCO(");
            sql.append(" \t\tNUCONTROLE, NUCONTROLEFILHO, CONTROLE");
            sql.append(" \t)VALUES( ?, ?, ? ) ");

            this.insertCtrlRelatioshipQuery = this.connection.prepareStatement(sql.toString());
        }// end if

        this.insertCtrlRelatioshipQuery.setBigDecimal(1, nuControle);
        this.insertCtrlRelatioshipQuery.setBigDecimal(2, nuControleFilho);
        this.insertCtrlRelatioshipQuery.setString(3, "X");

        this.insertCtrlRelatioshipQuery.execute();

    }// end of insertCtrlRelationship
    
    /**
     * Inserts an access item; unlike the other inserts, no numeric key comes in, and the row is
     * identified by IDACESSO and SIGLA.
     */
    public void insertAcessItem(AcessItemMetadata acessItem) throws Exception {
        if (this.insertAcessItemQuery == null) {
            StringBuilder sql = new StringBuilder();
            sql.append(" INSERT INTO");
            sql.append(" \tTDDIAC(");
            sql.append(" \t\tIDACESSO, SIGLA, SEQUENCIA, DESCRICAO, CONTROLE");
            sql.append(" \t)VALUES( ?, ?, ?, ?, ? ) ");

            this.insertAcessItemQuery = this.connection.prepareStatement(sql.toString());
        }//end if
        
        this.insertAcessItemQuery.setString(1, acessItem.getAcessId());
        this.insertAcessItemQuery.setString(2, acessItem.getAcronym());
        this.insertAcessItemQuery.setBigDecimal(3, acessItem.getSequence());
        this.insertAcessItemQuery.setString(4, acessItem.getDescription());
        this.insertAcessItemQuery.setString(5, "X");
        this.insertAcessItemQuery.execute();
    }//end of insertAcessItem

    /**
     * Runs any SQL text once with positional parameters and returns the first column of the first
     * row as a String, or null when there are no rows. Unlike every other method, this statement
     * is not cached, and the finally block closes it on both return paths.
     */
    public String pdes(String sql, Object... params) throws Exception {

        PreparedStatement ps = null;
        try {
            ps = this.connection.prepareStatement(sql);
            // A null array binds nothing, and calling with no extra arguments gives an empty
            // array, so the loop does not run. For example, params {7, "A"} binds 7 to index 1 and
            // "A" to index 2.
            if (params != null) {
                // JDBC parameter indexes are 1-based, the array is 0-based
                for (int i = 1; i <= params.length; i++) {
                    ps.setObject(i, params[i - 1]);
                }// end for
            }// end if

            ResultSet rs = ps.executeQuery();

            if (rs.next()) {
                return rs.getString(1);
            }// end if

            rs.close();
        }// end try
        finally {
            if (ps != null) {
                ps.close();
            }// end if
        }// end finally

        return null;
    }// end of pdes

    /**
     * Points TDDTAB.NUCAMPONUMERACAO at a field of the same table, looked up by name; getTables
     * later reports that field's name as CAMPONUMERACAO.
     */
    public void setFieldSequence(String tabela, String nomeCampo) throws Exception {
        BigDecimal nucampo = this.getNucampo(tabela, nomeCampo);

        // Throws IllegalStateException, with a message naming the field and the table, when
        // getNucampo finds no match, so the update never runs with a null number.
        if (nucampo == null) {
            StringBuilder err = new StringBuilder();
            err.append("O campo cujo nome é \"");
            err.append(nomeCampo);
            err.append(" foi escolhido como campo de sequência da tabela \"");
            err.append(tabela);
            err.append(" \" mas o campo não existe!");
            throw new IllegalStateException(err.toString());
        }// end if

        // Unlike the update* methods, this update has no CONTROLE filter, so it changes the table
        // row whatever its mark is and leaves that mark as it is.
        if (this.updFieldSequenceQuery == null) {
            StringBuilder sql = new StringBuilder();
            sql.append("UPDATE TDDTAB SET NUCAMPONUMERACAO = ? WHERE NOMETAB = ?");

            this.updFieldSequenceQuery = this.connection.prepareStatement(sql.toString());
        }// end if

        this.updFieldSequenceQuery.setBigDecimal(1, nucampo);
        this.updFieldSequenceQuery.setString(2, tabela);

        this.updFieldSequenceQuery.executeUpdate();
    }// end of setFieldSequence

    /**
     * Sets NUINSTANCIAPAI without any CONTROLE filter. The binding follows the SQL, so the parent
     * number goes first and the child number second, the reverse of the argument order.
     */
    public void updateParentInstance(BigDecimal nuInstancia, BigDecimal nuInstanciaPai) throws Exception {
        if (this.updParentInstanceQuery == null) {
            StringBuilder sql = new StringBuilder();
            sql.append(" UPDATE ");
            sql.append(" \tTDDINS ");
            sql.append(" SET ");
            sql.append(" \tNUINSTANCIAPAI = ? ");
            sql.append(" WHERE ");
            sql.append(" \tNUINSTANCIA = ? ");

            this.updParentInstanceQuery = this.connection.prepareStatement(sql.toString());
        }// end if

        this.updParentInstanceQuery.setBigDecimal(1, nuInstanciaPai);
        this.updParentInstanceQuery.setBigDecimal(2, nuInstancia);

        this.updParentInstanceQuery.executeUpdate();
    }// end of updateParentInstance

    /**
     * Rewrites the description and numbering type of a table named in the metadata, but only if
     * its CONTROLE is 'Z', and then marks it 'X'. For example, a 'Z' row is rewritten once, and a
     * second call for the same table matches no row and changes nothing. No error is raised in
     * that case, because the update count is ignored.
     */
    public void updateTableMetadata(TableMetadata table) throws Exception {
        if (this.updTableQuery == null) {
            StringBuilder sql = new StringBuilder();
            sql.append(" UPDATE TDDTAB SET ");
            sql.append(" \tDESCRTAB = ? ,  ");
            sql.append(" \tTIPONUMERACAO = ?, ");
            sql.append(" \tCONTROLE = 'X' ");
            sql.append(" WHERE ");
            sql.append(" \tNOMETAB = ?  ");
            sql.append(" \tAND CONTROLE = 'Z' ");

            this.updTableQuery = this.connection.prepareStatement(sql.toString());
        }// end if

        this.updTableQuery.setString(1, table.getDescription());
        this.updTableQuery.setString(2, table.getSequenceType());
        this.updTableQuery.setString(3, table.getName());

        this.updTableQuery.executeUpdate();

    }// end of updateTableMetadata

    /**
     * Rewrites every TDDCAM column that insertField sets except NUCAMPO, NOMETAB and NOMECAMPO,
     * matching by NUCAMPO and only on a 'Z' row.
     */
    public void updateFieldMetadata(BigDecimal nuCampo, FieldMetadata field) throws Exception {
        if (this.updFieldQuery == null) {
            StringBuilder sql = new StringBuilder();
            sql.append(" UPDATE TDDCAM SET ");
            sql.append("\t DESCRCAMPO = ?, ");
            sql.append("\t TIPCAMPO = ?, ");
            sql.append("\t EXPRESSAO = ?, ");
            sql.append("\t TIPOAPRESENTACAO = ?, ");
            sql.append("\t CALCULADO = ?, ");
            sql.append("\t PERMITEPESQUISA = ?, ");
            sql.append("\t PERMITEPADRAO = ?, ");
            sql.append("\t VISIVELGRIDPESQUISA = ?, ");
            sql.append("\t APRESENTACAO = ?, ");
            sql.append("\t TAMANHO = ?, ");
            sql.append("\t ORDEM = ?, ");
            sql.append("\t CONTROLE = 'X'");
            sql.append(" WHERE ");
            sql.append("\t NUCAMPO = ? ");
            sql.append("\t AND CONTROLE = 'Z'");

            this.updFieldQuery = this.connection.prepareStatement(sql.toString());
        }// end if

        this.updFieldQuery.setString(1, field.getDescription());
        this.updFieldQuery.setString(2, field.getDataType());
        this.updFieldQuery.setString(3, field.getExpression());
        this.updFieldQuery.setString(4, field.getPresentationType());
        // Uses the same S/N encoding as insertField, with each parameter index three lower because
        // the three identifying columns are not set here.
        this.updFieldQuery.setString(5, field.isCalculated() ? "S" : "N");
        this.updFieldQuery.setString(6, field.isAllowSearch() ? "S" : "N");
        this.updFieldQuery.setString(7, field.isAllowDefault() ? "S" : "N");
        this.updFieldQuery.setString(8, field.isVisibleOnSearch() ? "S" : "N");
        this.updFieldQuery.setString(9, field.isPresentation() ? "S" : "N");
        this.updFieldQuery.setBigDecimal(10, field.getSize());
        this.updFieldQuery.setBigDecimal(11, field.getOrder());
        this.updFieldQuery.setBigDecimal(12, nuCampo);

        this.updFieldQuery.executeUpdate();
    }// end of updateFieldMetadata

    /**
     * Changes an option's label, matching by field and value; the value itself cannot change here
     * because it is part of the match.
     */
    public void updateFieldOption(BigDecimal nuCampo, FieldOptionsMetadata fieldOption) throws Exception {
        if (this.updFieldOptionQuery == null) {
            StringBuilder sql = new StringBuilder();
            sql.append(" UPDATE TDDOPC SET ");
            sql.append(" \tOPCAO = ?, ");
            sql.append(" \tCONTROLE = 'X' ");
            sql.append(" WHERE ");
            sql.append(" \tNUCAMPO = ? ");
            sql.append(" \tAND VALOR = ? ");
            sql.append(" \tAND CONTROLE = 'Z' ");

            this.updFieldOptionQuery = this.connection.prepareStatement(sql.toString());
        }// end if

        this.updFieldOptionQuery.setString(1, fieldOption.getLabel());
        this.updFieldOptionQuery.setBigDecimal(2, nuCampo);
        this.updFieldOptionQuery.setString(3, fieldOption.getValue());
        this.updFieldOptionQuery.executeUpdate();
    }// end of updateFieldOption

    /**
     * Changes a property's value, matching by field and property name, and only on a 'Z' row.
     */
    public void updateFieldProperty(BigDecimal nuCampo, FieldPropertyMetadata fieldProperty) throws Exception {
        if (this.updFieldPropertyQuery == null) {
            StringBuilder sql = new StringBuilder();
            sql.append(" UPDATE TDDPCO SET ");
            sql.append(" \tVALOR = ?, ");
            sql.append(" \tCONTROLE = 'X' ");
            sql.append(" WHERE ");
            sql.append(" \tNUCAMPO = ? ");
            sql.append(" \tAND NOME = ? ");
            sql.append(" \tAND CONTROLE = 'Z' ");
            this.updFieldPropertyQuery = this.connection.prepareStatement(sql.toString());
        }// end if

        this.updFieldPropertyQuery.setString(1, fieldProperty.getValue());
        this.updFieldPropertyQuery.setBigDecimal(2, nuCampo);
        this.updFieldPropertyQuery.setString(3, fieldProperty.getName());
        this.updFieldPropertyQuery.executeUpdate();
    }// end of updateFieldProperty

    /**
     * Rewrites the description, table, expression and resource id of a 'Z' instance. Its name and
     * parent stay as they are; only updateParentInstance changes the parent.
     */
    public void updateInstanceMetadata(BigDecimal nuInstancia, InstanceMetadata iMd) throws Exception {
        if (this.updInstanceQuery == null) {
            StringBuilder sql = new StringBuilder();
            sql.append(" UPDATE TDDINS SET ");
            sql.append(" \t\tDESCRINSTANCIA = ?,");
            sql.append(" \t\tNOMETAB = ?,");
            sql.append(" \t\tEXPRESSAO = ?,");
            sql.append(" \t\tRESOURCEID = ?,");
            sql.append(" \t\tCONTROLE = 'X' ");
            sql.append(" WHERE ");
            sql.append(" \t\tNUINSTANCIA = ? ");
            sql.append(" \t\tAND CONTROLE = 'Z' ");

            this.updInstanceQuery = this.connection.prepareStatement(sql.toString());
        }// end if

        this.updInstanceQuery.setString(1, iMd.getDescription());
        this.updInstanceQuery.setString(2, iMd.getTableName());
        this.updInstanceQuery.setString(3, iMd.getExpression());
        this.updInstanceQuery.setString(4, iMd.getResourceId());

        this.updInstanceQuery.setBigDecimal(5, nuInstancia);

        this.updInstanceQuery.executeUpdate();
    }// end of updateInstanceMetadata

    /**
     * Updates the TDDLIG link and then re-marks the TDDLGC field links for the same pair. Both
     * statements match only 'Z' rows, and either one may match nothing without affecting the
     * other.
     */
    public void updateInstanceRelationship(BigDecimal nuInstOrig, BigDecimal nuInstDest, RelationShipMetadata rMd) throws Exception {
        if (this.updInstRelationshipQuery == null) {
            StringBuilder updLig = new StringBuilder();
            updLig.append(" UPDATE TDDLIG SET");
            // CONTROLE comes first in the SET list, but as a literal it takes no placeholder, so
            // the parameters start at TIPLIGACAO.
            updLig.append(" \tCONTROLE   = 'X', ");
            updLig.append(" \tTIPLIGACAO = ?,");
            updLig.append(" \tCONDICAO   = ?,");
            updLig.append(" \tEXPRESSAO  = ?,");
            updLig.append(" \tINSERIR    = ?,");
            updLig.append(" \tALTERAR    = ?,");
            updLig.append(" \tEXCLUIR    = ?");
            updLig.append(" WHERE ");
            updLig.append(" \tNUINSTORIG = ? ");
            updLig.append(" \tAND NUINSTDEST = ? ");
            updLig.append(" \tAND CONTROLE = 'Z' ");

            this.updInstRelationshipQuery = this.connection.prepareStatement(updLig.toString());
        }// end if

        this.updInstRelationshipQuery.setString(1, rMd.getType());
        this.updInstRelationshipQuery.setString(2, rMd.getCondition());
        this.updInstRelationshipQuery.setString(3, rMd.getExpression());
        this.updInstRelationshipQuery.setString(4, rMd.isInsertFlag() ? "S" : "N");
        this.updInstRelationshipQuery.setString(5, rMd.isUpdateFlag() ? "S" : "N");
        this.updInstRelationshipQuery.setString(6, rMd.isRemoveFlag() ? "S" : "N");
        this.updInstRelationshipQuery.setBigDecimal(7, nuInstOrig);
        this.updInstRelationshipQuery.setBigDecimal(8, nuInstDest);

        this.updInstRelationshipQuery.executeUpdate();

        // Field links for this pair that are marked 'Z' become 'X'. No field numbers change, and
        // links already marked 'X' stay as they are.
        if (this.updInstFieldsRelationshipQuery == null) {
            StringBuilder updLgc = new StringBuilder();
            updLgc.append(" UPDATE TDDLGC SET ");
            updLgc.append(" \tCONTROLE = 'X'");
            updLgc.append(" WHERE ");
            updLgc.append(" \tNUINSTORIG = ? ");
            updLgc.append("\t\tAND NUINSTDEST = ? ");
            updLgc.append("\t\tAND CONTROLE = 'Z' ");

            this.updInstFieldsRelationshipQuery = this.connection.prepareStatement(updLgc.toString());
        }// end if

        this.updInstFieldsRelationshipQuery.setBigDecimal(1, nuInstOrig);
        this.updInstFieldsRelationshipQuery.setBigDecimal(2, nuInstDest);

        this.updInstFieldsRelationshipQuery.executeUpdate();

    }// end of updateInstanceRelationship

    /**
     * Rewrites a 'Z' control's name, description and types, matching by NUCONTROLE. Because NOME
     * changes here, a renamed control is then found by getNuControleControl only under its new
     * name.
     */
    public void updateControlMetadata(BigDecimal nuControle, ControlMetada ctrl) throws Exception {
        if (this.updCtrlQuery == null) {
            StringBuilder sql = new StringBuilder();
            sql.append(" UPDATE TRDCON SET ");
            sql.append(" \tNOME = ?,");
            sql.append(" \tDESCRCONTROLE = ?,");
            sql.append(" \tTIPOCONTROLE = ?,");
            sql.append(" \tTIPOFILHOS = ?,");
            sql.append(" \tCONTROLE = 'X' ");
            sql.append(" WHERE ");
            sql.append(" \tNUCONTROLE = ?");
            sql.append(" \tAND CONTROLE = 'Z' ");

            this.updCtrlQuery = this.connection.prepareStatement(sql.toString());
        }// end if

        this.updCtrlQuery.setString(1, ctrl.getName());
        this.updCtrlQuery.setString(2, ctrl.getDescription());
        this.updCtrlQuery.setString(3, ctrl.getType());
        this.updCtrlQuery.setString(4, ctrl.getChildrenType());
        this.updCtrlQuery.setBigDecimal(5, nuControle);

        this.updCtrlQuery.executeUpdate();

    }// end of updateControlMetadata

    /**
     * Sets ONCLICK on the control's TRDEVE rows marked 'Z'; every such row for the control gets
     * the same URL.
     */
    public void updateControlUrl(BigDecimal nuControle, String url) throws Exception {
        if (this.updCtrlUrlQuery == null) {
            StringBuilder sql = new StringBuilder();
            sql.append(" UPDATE TRDEVE SET ");
            sql.append("\tONCLICK = ? ,");
            sql.append("\tCONTROLE = 'X' ");
            sql.append(" WHERE ");
            sql.append(" \tNUCONTROLE = ?");
            sql.append("\tAND CONTROLE = 'Z'");

            this.updCtrlUrlQuery = this.connection.prepareStatement(sql.toString());
        }// end if

        this.updCtrlUrlQuery.setString(1, url);
        this.updCtrlUrlQuery.setBigDecimal(2, nuControle);

        this.updCtrlUrlQuery.executeUpdate();
    }// end of updateControlUrl

    /**
     * Changes the value of one named control property, and only on rows marked 'Z'.
     */
    public void updateControlProperty(BigDecimal nuControle, String nome, String valor) throws Exception {
        if (this.updCtrlPropertyQuery == null) {
            StringBuilder sql = new StringBuilder();
            sql.append(" UPDATE TRDPCO SET ");
            sql.append(" \tVALOR = ? , ");
            sql.append(" \tCONTROLE = 'X' ");
            sql.append(" WHERE");
            sql.append(" \tNUCONTROLE = ? ");
            sql.append(" \tAND NOME = ? ");
            sql.append(" \tAND CONTROLE = 'Z'");

            this.updCtrlPropertyQuery = this.connection.prepareStatement(sql.toString());
        }// end if

        this.updCtrlPropertyQuery.setString(1, valor);
        this.updCtrlPropertyQuery.setBigDecimal(2, nuControle);
        this.updCtrlPropertyQuery.setString(3, nome);

        this.updCtrlPropertyQuery.executeUpdate();
    }// end of updateControlProperty

    /**
     * Changes nothing but the mark, turning the TRDFCO link for this parent and child from 'Z' to
     * 'X'.
     */
    public void updateCtrlRelationship(BigDecimal nuControle, BigDecimal nuControleFilho) throws Exception {
        if (this.updCtrlRelationshipQuery == null) {
            StringBuilder sql = new StringBuilder();
            sql.append(" UPDATE TRDFCO SET ");
            sql.append(" \t CONTROLE = 'X' ");
            sql.append(" WHERE ");
            sql.append(" \t NUCONTROLE = ?  ");
            sql.append(" \t AND NUCONTROLEFILHO = ?");
            sql.append(" \t AND CONTROLE = 'Z' ");

            this.updCtrlRelationshipQuery = this.connection.prepareStatement(sql.toString());
        }// end if

        this.updCtrlRelationshipQuery.setBigDecimal(1, nuControle);
        this.updCtrlRelationshipQuery.setBigDecimal(2, nuControleFilho);

        this.updCtrlRelationshipQuery.executeUpdate();
    }// end of updateCtrlRelationship
    
    
    /**
     * Changes the sequence and description of an access item, matching by IDACESSO and SIGLA, and
     * only on rows marked 'Z'.
     */
    public void updateAcessItem(AcessItemMetadata acessItem) throws Exception {
        if (this.updAcessItemQuery == null) {
            StringBuilder sql = new StringBuilder();
            sql.append(" UPDATE TDDIAC SET ");
            sql.append("\tSEQUENCIA  = ?, ");
            sql.append("\tDESCRICAO = ? , ");
            sql.append("\tCONTROLE = 'X' ");
            sql.append(" WHERE ");
            sql.append("\tIDACESSO = ? ");
            sql.append(" \tAND SIGLA = ? ");
            sql.append("\tAND CONTROLE = 'Z' ");
            this.updAcessItemQuery = this.connection.prepareStatement(sql.toString());
        }//end if
        this.updAcessItemQuery.setBigDecimal(1, acessItem.getSequence());
        this.updAcessItemQuery.setString(2, acessItem.getDescription());
        this.updAcessItemQuery.setString(3, acessItem.getAcessId());
        this.updAcessItemQuery.setString(4, acessItem.getAcronym());
        this.updAcessItemQuery.executeUpdate();
    }//end of updateAcessItem

}
