/*
 * Stores, reads and deletes extension database scripts in the SKWEXTSCRIPT table of the
 * development database, partitioned by the context's NUMOS and keyed by IDSCRIPT within it. A
 * single shared instance holds one connection, so callers obtain it with getInstance, set a
 * context, call connect, and call checkRepository (which creates the table if absent and computes
 * the next free IDSCRIPT) before saving or loading. Inserts and updates write placeholder empty
 * LOBs first, then lock the row with SELECT ... FOR UPDATE and stream the script text into those
 * LOBs, committing both steps together. The nextId counter is read and advanced under a shared
 * monitor.
 */
package br.com.meldaria.skwextool.cmp;

import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.skwextool.ConfMgr;
import br.com.meldaria.skwextool.SkwExtensionToolApp;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.TreeMap;

import oracle.sql.CLOB;

public class DBScriptDAO {

    /**
     * Created lazily by getInstance and shared by every caller; the static close reads its
     * connection.
     */
    private static DBScriptDAO instance;
    /**
     * Next IDSCRIPT for the current NUMOS; null until checkRepository runs loadNextId, and read or
     * incremented only while holding MONITOR.
     */
    private Integer nextId;
    /**
     * Supplies the NUMOS that filters the id query, the load query and the connect precondition.
     */
    private SkwExtensionToolApp.ApplicationContext context;
    /**
     * One connection reused by every method; it is null until connect succeeds, and all other
     * methods assume it is open.
     */
    private Connection connection;
    private static final Object MONITOR = new Object();

    public static DBScriptDAO getInstance() throws Exception {
        return getInstance(null);
    }

    /**
     * The context is applied only on the call that creates the instance, and only if non-null. If
     * getInstance() runs first, a later getInstance(ctx) leaves the context null, so connect
     * returns false until setContext is called.
     */
    public static DBScriptDAO getInstance(SkwExtensionToolApp.ApplicationContext context) throws Exception {
        if (instance == null) {
            instance = new DBScriptDAO();
            if (context != null) {
                instance.context = context;
            }
        }
        return instance;
    }

    public void setContext(SkwExtensionToolApp.ApplicationContext context) {
        this.context = context;
    }

    public Integer getNextId() {
        synchronized (MONITOR) {
            return nextId;
        }
    }

    /**
     * Conecta na base de usuário.
     *
     * @throws Exception
     */
    public boolean connect() throws Exception {

        // Returning false here leaves any previous connection untouched, whether the context is
        // missing or NUMOS is 0.
        if (context == null || context.getNumOs() ==0)
            return false;

        DataSource devDs = ConfMgr.getInstance().getDsDevBase();
        if (devDs == null) {
            throw new IllegalStateException("Por favor preencha as informações de conexão com a base de dados de desenvolvimento!");
        }

        try {
            // The previous connection is closed before being replaced, so calling connect again
            // does not leave the old one open.
            if (connection != null) {
                EnvironmentUtil.close(connection);
            }
            connection = devDs.getConnection();
            return true;

        } catch (Exception e) {
            // The original failure is kept as the cause, so the driver's message stays available
            // behind the generic one.
            Exception ne = new Exception("Erro ao conectar na base de desenvolvimento para carregar scripts da extensão.");
            ne.initCause(e);
            throw ne;
        }
    }

    /**
     * Carrega o próximo idscript que deve ser utilizado para inserir um novo
     * script.
     *
     * @throws Exception
     */
    private void loadNextId() throws Exception {
        Statement st = null;
        ResultSet rs = null;
        try {
            st = connection.createStatement();
            // NVL turns an empty partition into 0, so the first script of a NUMOS gets 1; with
            // IDSCRIPT values 3 and 7 the result is 8.
            rs = st.executeQuery(
                    " SELECT NVL(MAX(IDSCRIPT), 0) + 1 AS NEXTID FROM SKWEXTSCRIPT WHERE NUMOS = "+context.getNumOs()
            );
            // An aggregate query always returns exactly one row, so the result of next() is not
            // checked.
            rs.next();
            nextId = rs.getInt("NEXTID");
        } catch (Exception e) {
            throw new Exception("Não foi possível carregar o próximo número de identificação dos scripts (IDSCRIPT)", e);
        } finally {
            EnvironmentUtil.close(rs);
            EnvironmentUtil.close(st);
        }
    }

    public void rollback() throws Exception {
        // Auto-commit is restored after ending the transaction so later single statements such as
        // delete take effect immediately.
        connection.rollback();
        connection.setAutoCommit(true);
    }

    public void commit() throws Exception {
        connection.commit();
        connection.setAutoCommit(true);
    }

    public void openTransaction() throws Exception {
        // Pair with commit or rollback, which both switch auto-commit back on.
        connection.setAutoCommit(false);
    }

    /**
     * Closes the shared connection but leaves both the field and the instance set; a later connect
     * replaces the connection.
     */
    public static void close() {
        if (instance != null) {
            EnvironmentUtil.close(instance.connection);
        }
    }

    public void checkRepository() throws Exception {

        Statement st = null;
        ResultSet rsExists = null;
        try {
            st = connection.createStatement();
            // user_tables lists only tables owned by the connected schema, so the table is created
            // in that schema when missing there.
            rsExists = st.executeQuery(
                    " SELECT 1 FROM user_tables WHERE TABLE_NAME = 'SKWEXTSCRIPT' "
            );

            if (!rsExists.next()) {
                StringBuilder create = new StringBuilder();
                create.append(" CREATE TABLE SKWEXTSCRIPT ( ");
                create.append("   IDSCRIPT    NUMBER(5) \t\t NOT NULL, ");
                create.append("   ORDEMEXEC    NUMBER(5) \t\t NOT NULL, ");
                create.append("   NOMEOBJ      VARCHAR2(40 BYTE) NOT NULL, ");
                create.append("   NOMETAB      VARCHAR2(40 BYTE), ");
                create.append("   TIPO         VARCHAR2(20 BYTE) NOT NULL, ");
                create.append("   EXECUTAR     VARCHAR2(20 BYTE) NOT NULL, ");
                create.append("   SCRIPTORCL   CLOB, ");
                create.append("   SCRIPTMSSQL  CLOB, ");
                create.append("   NUMOS  NUMBER(10) NOT NULL, ");
                create.append("   OBSERVACAO   VARCHAR(60), ");
                // The composite key lets the same IDSCRIPT exist once for each NUMOS.
                create.append("   CONSTRAINT PK_SKWEXTSCRIPT   PRIMARY KEY (IDSCRIPT, NUMOS) ");
                create.append(" ) ");

                st.execute(create.toString());
            }
        } finally {
            EnvironmentUtil.close(rsExists);
            EnvironmentUtil.close(st);
        }

        // Runs whether or not the table was just created, so nextId reflects existing rows for the
        // current NUMOS.
        loadNextId();
    }

    /**
     * Salva o script na base de usuário.
     *
     * @param script o script que deve ser salvo.
     * @throws Exception
     */
    public void save(SkWExtDBScript script) throws Exception {

        // Existence is decided by the (IDSCRIPT, NUMOS) pair of the script itself, not by nextId.
        if (exists(script)) {
            // se já existe faz o update
            update(script);
        } else {
            synchronized (MONITOR) {
                // caso contrário faz um insert
                insert(script);
                // incrementa o nextId
                if (nextId != null) {
                    // Reached only when insert returns normally, so a failed insert does not
                    // advance the counter; it advances by one whatever id the script used.
                    nextId++;
                }
            }
        }
    }

    /**
     * Verifica se um script já existe no BD.
     *
     * @param script
     * @return true se o script já existe, false caso contrário.
     * @throws Exception
     */
    private boolean exists(SkWExtDBScript script) throws Exception {
        PreparedStatement ps = null;
        try {
            // The result set opened here is read once, and only the statement is closed in the
            // finally block.
            ps = connection.prepareStatement("SELECT 1 FROM SKWEXTSCRIPT WHERE IDSCRIPT = ? AND NUMOS= ? ");
            ps.setInt(1, script.getId());
            ps.setInt(2, script.getNumOs());
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) {
                return false;
            }
        } finally {
            EnvironmentUtil.close(ps);
        }
        return true;
    }

    /**
     * Insere um novo script na base de usuário. Não assume que já exista um
     * registro com o id do script!
     *
     * @param script
     * @throws Exception
     */
    private void insert(SkWExtDBScript script) throws Exception {

        PreparedStatement ps = null;

        try {
            // Turning auto-commit off makes the row insert and the LOB writes in updateClobs
            // commit or roll back as one unit.
            connection.setAutoCommit(false);

            /**
             * Insere primeiro informando CLOB's vazios empty_lob().
             */
            StringBuilder sql = new StringBuilder();
            sql.append(" INSERT INTO ");
            sql.append(" \tSKWEXTSCRIPT( ");
            sql.append(" \t\t IDSCRIPT, ");
            sql.append(" \t\t NOMEOBJ, ");
            sql.append(" \t\t NOMETAB, ");
            sql.append(" \t\t TIPO, ");
            sql.append(" \t\t EXECUTAR, ");
            sql.append(" \t\t SCRIPTORCL, ");
            sql.append(" \t\t SCRIPTMSSQL, ");
            sql.append(" \t\t ORDEMEXEC, ");
            sql.append(" \t\t OBSERVACAO, ");
            sql.append(" \t\t NUMOS ");
            sql.append(" \t) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)  ");

            ps = connection.prepareStatement(sql.toString());

            ps.setInt(1, script.getId());
            ps.setString(2, script.getNomeObj());
            ps.setString(3, script.getNomeTab());
            ps.setString(4, script.getTipo());
            ps.setString(5, script.getExecutar());
            // Oracle's empty_lob gives the column a writable LOB locator, which updateClobs needs
            // to stream text into it.
            ps.setClob(6, CLOB.empty_lob());
            ps.setClob(7, CLOB.empty_lob());
            ps.setInt(8, script.getOrdem());
            ps.setString(9, script.getObservacao());
            ps.setInt(10, script.getNumOs());
            ps.execute();

            // realiza update dos clobs
            updateClobs(script);

            connection.commit();
        } catch (Exception e) {
            // Rolling back removes the partially written row before the exception is rethrown.
            connection.rollback();
            throw e;

        } finally {
            EnvironmentUtil.close(ps);
        }
    }

    /**
     * Atualiza um registro já existente de script na base de usuário.
     *
     * @param script
     * @throws Exception
     */
    public void update(SkWExtDBScript script) throws Exception {

        PreparedStatement ps = null;
        PreparedStatement psQuery = null;

        try {
            connection.setAutoCommit(false);

            /**
             * Atualiza primeiro informando CLOB's vazios empty_lob().
             */
            StringBuilder sql = new StringBuilder();
            sql.append(" UPDATE ");
            sql.append(" \tSKWEXTSCRIPT ");
            sql.append(" SET ");
            sql.append(" \tTIPO = ?, ");
            sql.append(" \tEXECUTAR = ?, ");
            sql.append(" \tSCRIPTORCL = ?, ");
            sql.append(" \tSCRIPTMSSQL = ?, ");
            sql.append(" \tORDEMEXEC = ? ,");
            sql.append(" \tOBSERVACAO = ?, ");
            sql.append("\tNOMEOBJ = ?, ");
            sql.append("    NOMETAB = ?,  ");
            // NUMOS is set to the same value used in the WHERE clause, so the row's key never
            // changes.
            sql.append("    NUMOS = ?  ");
            sql.append(" WHERE ");
            sql.append("    IDSCRIPT = ?  ");
            sql.append("    AND NUMOS = ?  ");

            ps = connection.prepareStatement(sql.toString());

            ps.setString(1, script.getTipo());
            ps.setString(2, script.getExecutar());
            // Both LOBs are reset to empty first, so a script whose text fails hasSQL ends with an
            // empty column rather than keeping its old text.
            ps.setClob(3, CLOB.empty_lob());
            ps.setClob(4, CLOB.empty_lob());
            ps.setInt(5, script.getOrdem());
            ps.setString(6, script.getObservacao());
            ps.setString(7, script.getNomeObj());
            ps.setString(8, script.getNomeTab());
            ps.setInt(9, script.getNumOs());
            ps.setInt(10, script.getId());
            ps.setInt(11, script.getNumOs());
            ps.executeUpdate();

            // realiza update dos clobs
            updateClobs(script);

            connection.commit();
        } catch (Exception e) {
            connection.rollback();
            throw e;

        } finally {
            EnvironmentUtil.close(psQuery);
            EnvironmentUtil.close(ps);
        }
    }

    /**
     * Atualiza os clobs de scriptorcl e scriptmsql.
     *
     * @param script
     * @throws Exception
     */
    private void updateClobs(SkWExtDBScript script) throws Exception {
        PreparedStatement psQuery = null;
        ResultSet rsClobs = null;
        try {

            /**
             * Agora executa um select de update para preencher os CLOB's vazios.
             */
            psQuery = connection.prepareStatement(
                                    "SELECT SCRIPTORCL, SCRIPTMSSQL FROM SKWEXTSCRIPT WHERE IDSCRIPT= ? AND NUMOS = ? FOR UPDATE ",
                                    ResultSet.TYPE_SCROLL_SENSITIVE,
                                    ResultSet.CONCUR_UPDATABLE);

            psQuery.setInt(1, script.getId());
            psQuery.setInt(2, script.getNumOs());
            rsClobs = psQuery.executeQuery();
            // The row is assumed present because the insert or update just ran in the same open
            // transaction.
            rsClobs.next();

            // preenche o clob de oracle
            if (hasSQL(script.getScriptOrcl())) {
                Clob clobOrcl = rsClobs.getClob("SCRIPTORCL");
                writeClob(clobOrcl, script.getScriptOrcl().toCharArray());
                rsClobs.updateClob("SCRIPTORCL", clobOrcl);
            }

            // preenche o clob do mssql
            if (hasSQL(script.getScriptMsSql())) {
                Clob clobMs = rsClobs.getClob("SCRIPTMSSQL");
                writeClob(clobMs, script.getScriptMsSql().toCharArray());
                rsClobs.updateClob("SCRIPTMSSQL", clobMs);
            }
            // Called even when neither LOB was written; the row then keeps the empty LOBs set by
            // the caller.
            rsClobs.updateRow();

        } finally {
            EnvironmentUtil.close(rsClobs);
            EnvironmentUtil.close(psQuery);
        }
    }

    /**
     * Trimming happens before the length check, so "  abc  " gives length 3 and false, while "DROP
     * X" gives 6 and true.
     */
    private boolean hasSQL(String sql) {
        if (sql == null) {
            return false;
        }
        if (!sql.trim().equals("") && (sql.trim().length() >= 5)) {
            return true;
        }
        return false;
    }

    private void writeClob(Clob clob, char[] charArray) throws Exception {
        // The Oracle LOB methods are looked up through reflection; invoking them requires the Clob
        // from the driver to be an oracle.sql.CLOB instance.
        Class clazz = Class.forName("oracle.sql.CLOB");
        Method trim = clazz.getMethod("trim", new Class[]{Long.TYPE});
        // Truncating to zero removes any earlier content, so shorter new text leaves no tail of
        // old text behind.
        trim.invoke(clob, new Long(0));
        Method m = clazz.getMethod("getCharacterOutputStream", null);
        Object obj = m.invoke(clob, null);

        // A byte stream is wrapped in an OutputStreamWriter, which encodes the characters with the
        // platform default charset; a Writer receives the characters directly.
        if (obj instanceof OutputStream) {
            OutputStreamWriter writer = new OutputStreamWriter((OutputStream) obj);
            writer.write(charArray);
            writer.flush();
            writer.close();
        } else if (obj instanceof Writer) {
            Writer charWriter = (Writer) obj;
            charWriter.write(charArray);
            charWriter.flush();
            charWriter.close();
        } else {
            // Any other return type is reported with its class name instead of being written.
            throw new Exception("Manipulação de CLOB não suportada. Classe: " + obj.getClass().getName());
        }
    }

    /**
     * Remove um script da base de dados.
     *
     * @param script
     * @throws Exception
     */
    public void delete(SkWExtDBScript script) throws Exception {

        PreparedStatement ps = null;

        try {
            // No commit is issued here: under auto-commit the delete applies at once, and after
            // openTransaction it waits for commit or rollback.
            ps = connection.prepareStatement("DELETE SKWEXTSCRIPT WHERE IDSCRIPT = ?  AND NUMOS = ? ");
            ps.setInt(1, script.getId());
            ps.setInt(2, script.getNumOs());
            ps.execute();
        } finally {
            EnvironmentUtil.close(ps);
        }
    }

    /**
     * Carrega todos os scripts da base de usuário.
     *
     * @return Map contendo os objetos SkWExtDBScript ordenados. A chave é um Integer
     * com o valor da coluna ORDEMEXEC para garantir a ordem de execução
     * @throws Exception
     */
    public Map<Integer, SkWExtDBScript> load() throws Exception {

        PreparedStatement ps = null;
        // Keyed by ORDEMEXEC so iteration follows execution order. A row whose ORDEMEXEC is
        // already taken moves to the next free ordem, so no script is dropped from the list.
        Map<Integer, SkWExtDBScript> scripts = new TreeMap<>();

        try {
            // The configured data source is only checked here; the query runs on the connection
            // opened by connect.
            DataSource devDs = ConfMgr.getInstance().getDsDevBase();
            if (devDs == null) {
                throw new IllegalStateException("Por favor preencha as informações de conexão com "
                        + "a base de dados de desenvolvimento!");
            }

            StringBuilder sql = new StringBuilder();
            sql.append(" SELECT ");
            sql.append(" \tIDSCRIPT, ");
            sql.append(" \tNOMEOBJ, ");
            sql.append(" \tNOMETAB, ");
            sql.append(" \tTIPO, ");
            sql.append(" \tEXECUTAR, ");
            sql.append(" \tSCRIPTORCL, ");
            sql.append(" \tSCRIPTMSSQL, ");
            sql.append(" \tORDEMEXEC, ");
            sql.append(" \tOBSERVACAO ");
            sql.append(" FROM ");
            sql.append(" \tSKWEXTSCRIPT ");
            sql.append(" WHERE\tNUMOS = ? ");
            sql.append(" ORDER BY ");
            sql.append(" \tORDEMEXEC ASC");

            ps = connection.prepareStatement(sql.toString());

            ps.setInt(1,context.getNumOs());

            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                SkWExtDBScript scr = new SkWExtDBScript();
                // NUMOS comes from the context rather than from the row, which matches because the
                // query filters on it.
                scr.setNumOs(context.getNumOs());
                scr.setId(rs.getInt(1));
                scr.setNomeObj(rs.getString(2));
                scr.setNomeTab(rs.getString(3));
                scr.setTipo(rs.getString(4));
                scr.setExecutar(rs.getString(5));
                Clob clob = rs.getClob(6);
                int len = 0;
                if (clob != null) {
                    // The length is narrowed to int and read from position 1, because JDBC LOB
                    // positions start at 1.
                    len = (int) clob.length();
                    scr.setScriptOrcl(clob.getSubString(1, len));
                }
                clob = rs.getClob(7);
                if (clob != null) {
                    len = (int) clob.length();
                    scr.setScriptMsSql(clob.getSubString(1, len));
                }
                scr.setOrdem(rs.getInt(8));
                scr.setObservacao(rs.getString(9));

                // insere o script no map ordenado pela variável ordemexec
                while (scripts.containsKey(scr.getOrdem())) {
                    scr.setOrdem(scr.getOrdem() + 1);
                }
                scripts.put(scr.getOrdem(), scr);
            }
            // The result set is closed here only on the normal path; the statement is closed in
            // the finally block.
            rs.close();
        } finally {
            EnvironmentUtil.close(ps);
        }
        return scripts;
    }
}
