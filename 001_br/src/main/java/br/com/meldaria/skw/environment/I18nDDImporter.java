/*
 * Reads a data dictionary file whose name carries a locale and loads its rows into database tables
 * through the given connection. The file is read line by line. A line starting with the header
 * marker is parsed by Gson into an I18nDataDictionaryHeader, which names the target table and its
 * columns, and that table's rows for the locale are deleted. Every other line is a JSON array of
 * rows, inserted into the table of the most recent header. Reading stops at end of file or at the
 * first blank line.
 */
package br.com.meldaria.skw.environment;

import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Classe utilitária que importa o dicionário de dados de tabelas internacionalizadas
 *
 */
public class I18nDDImporter {
    private File toImportFile;
    private Connection connection;
    /**
     * One Gson instance parses both header lines and data lines.
     */
    private Gson gson;

    public static void main(String[] args) throws Exception {
    }

    /**
     * File and connection are only stored here; nothing is opened or checked until execute runs.
     */
    public I18nDDImporter(File toImportFile, Connection connection) {
        super();
        this.toImportFile = toImportFile;
        this.connection = connection;
        this.gson = new Gson();
        
    }
    
    /**
     * The checks run in order (file exists, name matches the pattern, connection user allowed),
     * and only then is the file opened, so a failed check leaves the database untouched.
     */
    public void execute() throws Exception{

        if (!toImportFile.exists()){
            throw new IllegalStateException("Arquivo para importação: " + toImportFile.getAbsolutePath() + " não encontrado");
        }
        
        // The locale is two word characters, an underscore and two more, directly before
        // ".DDi18n", matched in any case; "pt_br.DDi18n" gives "PT_BR". It is upper-cased because
        // the delete compares it with upper(LOCALE).
        Pattern p = Pattern.compile("(\\w{2}_\\w{2})\\.DDi18n",Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(toImportFile.getName());
        String locale = null;
        if (m.find()){
            locale = m.group(1).toUpperCase();
        } else {
            throw new IllegalArgumentException("Nome do arquivo ou extensão não está no padrão correto: " + p.pattern());
        }
        
        // If the connection user name contains DESJAVA in any case, the method prints a message
        // and returns normally without deleting or inserting anything.
        if (connection.getMetaData().getUserName().toUpperCase().contains("DESJAVA")){
            System.out.println("A importação das tabelas de i18n não pode ser feita nas bases de desenvovlimento (DESJAVA...) ");
            return;
        }
        
        FileReader fReader = new FileReader(toImportFile);
        BufferedReader bf = new BufferedReader(fReader);
        try {
        String curLine = null;
        I18nDataDictionaryHeader header = null;
        StringBuilder insSql = new StringBuilder();
        StringBuilder valuesStb = new StringBuilder();

        // Any line after the first line that is empty once trimmed is never read.
        while ( ( (curLine = bf.readLine() ) !=null) && !(curLine.trim().equals(""))){
           if (isHeader(curLine)){
               PreparedStatement ps = null;
               try {
                   header = buildHeader(curLine);
                   System.out.println("Header: " + header.getTableName());
                   //Excluir valores traduzidos anteriormente
                   StringBuilder deleteSql = new StringBuilder();
                   // This builds "DELETE <table> WHERE upper(LOCALE)= ?" with the table name taken
                   // from the header and the locale bound as a parameter. It runs once per header
                   // line, so a new import replaces that locale's earlier rows.
                   deleteSql.append("DELETE ");
                   deleteSql.append(header.getTableName());
                   deleteSql.append(" WHERE upper(LOCALE)= ?");
                   ps= connection.prepareStatement(deleteSql.toString());
                   ps.setString(1, locale);
                   ps.execute();
               } finally {
                   EnvironmentUtil.close(ps);
               }
           } else {
               // A data line is a JSON array of string arrays; each inner list is one row with its
               // values in the header's column order.
               Type lineListType = new TypeToken<Collection<List<String>>>(){}.getType();
               Collection<List<String>> lineList = gson.fromJson(curLine, lineListType);
               
               
               // The builders are shared across data lines and are emptied here, so the INSERT is
               // rebuilt for each line from the current header.
               insSql.setLength(0);
               valuesStb.setLength(0);
               
               insSql.append("INSERT INTO ");
               insSql.append(header.getTableName());
               insSql.append(" (");
               
               valuesStb.append(" VALUES(");
               
               int i = 0;
               
               // The do-while writes each column and one placeholder, with separators only between
               // items; columns [A, B] give "INSERT INTO T (A, B) VALUES(?,?)". The first pass
               // reads index 0 unconditionally, so the header needs at least one column.
               do {
                   insSql.append(header.getColumns().get(i));
                   valuesStb.append("?");
                   
                   if (++i < header.getColumns().size()){
                       insSql.append(", ");
                       valuesStb.append(",");
                   }
               } while (i < header.getColumns().size());
               
               insSql.append(")");
               valuesStb.append(")");
               insSql.append(valuesStb);
               PreparedStatement ps = null;
               try {
                   ps= connection.prepareStatement(insSql.toString());
                   int c;
                   List<PrepareParams> tracertParams = new ArrayList<PrepareParams>();
                   
                   // All rows of the line reuse one statement. Value c goes to JDBC parameter c +
                   // 1 because JDBC counts from 1, converted by the SQL type the header gives for
                   // column c.
                   for (List<String> cols: lineList){
                       ps.clearParameters();
                       tracertParams.clear();
                       for (c = 0; c < cols.size(); c++){
                           Object objValue = getObjValue(header.getSqlType(c), cols.get(c));
                           ps.setObject(c + 1, objValue, header.getSqlType(c));
                           tracertParams.add(new PrepareParams(header.getSqlType(c), cols.get(c)));
                       }
                       
                     
                       // A failing row is reported with the table, the SQL and each parameter's
                       // type and value, and the loop continues with the next row.
                       try {
                           ps.execute();
                       } catch (Exception e){
                           StringBuilder errStb = new StringBuilder();
                           errStb.append("Erro ao inserir dados na tabela: ");
                           errStb.append(header.getTableName());
                           errStb.append(" SQL: ");
                           errStb.append(insSql.toString());
                           errStb.append(" Parametros:");
                           
                           for (PrepareParams pp: tracertParams){
                               errStb.append(pp.toString());
                           }
                           System.out.println(errStb.toString());
                           e.printStackTrace();
                       }
                   }
                   
                   
               } finally {
                   EnvironmentUtil.close(ps);
               }
               
           }
        }
        } finally {
            bf.close();
        }
    }

    /**
     * Removes the marker text and parses the remaining JSON as the header.
     */
    private I18nDataDictionaryHeader buildHeader(String currentLine) {
        Type headerType = new TypeToken<I18nDataDictionaryHeader>(){}.getType();
        String headerContent = currentLine.replace("//TABLE_HEADER_DD18N", "");
        return gson.fromJson(headerContent,headerType);
    }

    private boolean isHeader(String currentLine){
        return currentLine.startsWith("//TABLE_HEADER_DD18N");
    }
    
    /**
     * A null value passes through as SQL null. VARCHAR, CHAR and NCHAR return the text. The six
     * numeric types return a BigDecimal parsed from the text, so "12.50" keeps its scale and
     * non-numeric text throws. Any other type throws IllegalArgumentException. Because the call
     * happens before the per-row try, either exception ends the whole import after the statement
     * and reader are closed.
     */
    private Object getObjValue(int sqlType, String value) {

        if (value == null){
            return null;
        }
        if ( (sqlType == Types.VARCHAR) || (sqlType == Types.CHAR) || (sqlType == Types.NCHAR)  ){
            return new String(value);
        } else if ( (sqlType == Types.DOUBLE) ||
                    (sqlType == Types.FLOAT) ||
                    (sqlType == Types.NUMERIC) ||
                    (sqlType == Types.DECIMAL) ||
                    (sqlType == Types.SMALLINT) ||
                    (sqlType == Types.INTEGER) ){
            return new BigDecimal(value);
        } else {
            throw new IllegalArgumentException("Tipo de dado não suportado: " + String.valueOf(sqlType));
        }
    }
    
    /**
     * Keeps the type and raw text of one bound parameter only for the error message. toString
     * renders "[Tipo: <type> | Valor: <value>] ", with "nulo" for a null value.
     */
    private class PrepareParams {
        private int type;
        private Object value;
        
        public PrepareParams(int type, Object value) {
            super();
            this.type = type;
            this.value = value;
        }

        @Override
        public String toString(){
            StringBuilder stb = new StringBuilder();
            stb.append("[Tipo: ").append(type).append(" | Valor: ");
            if (value != null){
                stb.append(value.toString());
            } else {
                stb.append("nulo");
            }
            stb.append("] ");
            return stb.toString();
        }
    }
}
