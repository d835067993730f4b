/*
 * Static checks of whether a table, column, primary key, foreign key, index or constraint exists
 * in the connected database. All but constraintExists read JDBC DatabaseMetaData with the current
 * user name as schema pattern. constraintExists instead runs a catalog query chosen by a numeric
 * database type. The methods keep no state, so they can be called in any order on an open
 * Connection.
 */
package br.com.meldaria.skw.environment.upd.db;

import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBChecker {

    /**
     * True when getTables returns any row of type TABLE for the upper-cased name; by JDBC rules
     * the name is a pattern, so '_' and '%' act as wildcards.
     */
    public static boolean tableExists(String table,
            Connection conn) throws SQLException {
        String[] types = {"TABLE"};
        DatabaseMetaData dbm = conn.getMetaData();
        ResultSet rs = dbm.getTables(null, dbm.getUserName(),
                table.toUpperCase(), types);
        boolean exists = rs.next();
        rs.close();
        return exists;
    }

    /**
     * Only the column name is upper-cased; table is passed to getColumns as given, so its case
     * must match how the database stores it.
     */
    public static boolean columnExists(String column, String table, Connection conn) throws SQLException {
        DatabaseMetaData dbm = conn.getMetaData();
        ResultSet rs = dbm.getColumns(null, dbm.getUserName(), table, column.toUpperCase());
        boolean exists = rs.next();
        rs.close();

        return exists;
    }

    /**
     * Collects every primary key column of the upper-cased table, then needs each requested column
     * in that list by exact, case-sensitive match. For a key (ID, SEQ), {"ID"} gives true, {"id"}
     * false, and an empty array true.
     */
    public static boolean pkExists(String[] columns, String table,
            Connection conn) throws SQLException {

        DatabaseMetaData dbm = conn.getMetaData();
        ResultSet rs = dbm.getPrimaryKeys(null, dbm.getUserName(), table.toUpperCase());

        List<String> pkList = new ArrayList();

        while(rs.next()) {
            String col = rs.getString("COLUMN_NAME");
            pkList.add(col);
        }
        rs.close();

        for(String col : columns) {
            if(!pkList.contains(col)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Exported keys are foreign keys pointing at table; rows from foreignTable become a map from
     * table's key column to foreignTable's column. Pair i passes when localColumns[i] maps to
     * foreignColumns[i], value compared ignoring case. The loop runs foreignColumns.length times,
     * so an empty array gives true.
     */
    public static boolean fkExists(String[] localColumns,
            String[] foreignColumns, String table, String foreignTable,
            Connection conn) throws SQLException {

        Map<String, String> keyMap = new HashMap();
        DatabaseMetaData dbm = conn.getMetaData();
        ResultSet rs = dbm.getExportedKeys(conn.getCatalog(),
                dbm.getUserName(), table);
        while (rs.next()) {
            if(table.equalsIgnoreCase(rs.getString("PKTABLE_NAME")) && foreignTable.equalsIgnoreCase(rs.getString("FKTABLE_NAME"))) {
                keyMap.put(rs.getString("PKCOLUMN_NAME"), rs.getString("FKCOLUMN_NAME"));
            }
        }
        rs.close();

        for(int i = 0; i< foreignColumns.length; i++) {
            String value = keyMap.get(localColumns[i]);
            if(value == null)
                return false;
            if(!value.equalsIgnoreCase(foreignColumns[i]))
                return false;
        }
        return true;
    }

    /**
     * With unique true only unique indexes are listed; names compare ignoring case and the result
     * set is closed before the early return.
     */
    public static boolean indexExists(String index, String table, boolean unique, Connection conn) throws SQLException {
        DatabaseMetaData dbm = conn.getMetaData();
        ResultSet rs = dbm.getIndexInfo(conn.getCatalog(), dbm.getUserName(), table, unique, false);

        while (rs.next()) {
            if(index.equalsIgnoreCase(rs.getString("INDEX_NAME"))) {
                rs.close();
                return true;
            }
        }
        rs.close();
        return false;
    }

    /**
     * dbType 0 queries DBA_CONSTRAINTS and 1 queries SYSOBJECTS for children of the named table;
     * any other value throws before a statement is prepared. Names are bound without case change.
     */
    public static boolean constraintExists(String constraint, String table, Connection conn, int dbType) throws Exception {
        PreparedStatement ps = null;
        try {
            StringBuilder sql = new StringBuilder();
            // 0 = Oracle, 1 = SQL Server
            if(dbType == 0) {
                sql.append("SELECT CONSTRAINT_NAME ");
                sql.append("FROM DBA_CONSTRAINTS ");
                sql.append("WHERE TABLE_NAME = ? ");
                sql.append("AND CONSTRAINT_NAME = ?");
            }
            else if(dbType == 1) {
                sql.append("SELECT NAME ");
                sql.append("FROM SYSOBJECTS ");
                sql.append("WHERE PARENT_OBJ = ");
                sql.append("(SELECT ID FROM SYSOBJECTS WHERE NAME = ?) ");
                // SQL Server object types for foreign key, default, unique, primary key and check
                // constraints.
                sql.append("AND XTYPE IN ('F', 'D', 'UQ', 'PK','C') ");
                sql.append("AND NAME = ?");
            }
            else {
                throw new IllegalArgumentException("Tipo de Banco de Dados desconhecido");
            }

            ps = conn.prepareStatement(sql.toString());
            ps.setString(1, table);
            ps.setString(2, constraint);
            ResultSet rs = ps.executeQuery();
            boolean exists = rs.next();
            rs.close();
            return exists;
        }
        finally {
            EnvironmentUtil.close(ps);
        }
    }
}
