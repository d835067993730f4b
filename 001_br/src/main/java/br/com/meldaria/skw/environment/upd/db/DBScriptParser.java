/*
 * Splits a .sql file's text into DBScript objects. process finds each block with one regular
 * expression and reads the "name: value" lines of its leading comment into header fields. It keeps
 * the text between that comment and the block terminator as the SQL. Scripts come back in file
 * order, and an optional ParseVisitor sees each one as it is added.
 */
package br.com.meldaria.skw.environment.upd.db;

import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.skw.environment.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DBScriptParser {
	// ^(\s*)/\*(\s*)(?:Requer|Conexao).*?^(\s*)(/\s*$|GO\b)
	private static final String REGEX_BLOCK = "^(\\s*)/\\*(\\s*)(?:Requer|Conexao).*?^(\\s*)(/\\s*$|GO\\b)";
	private Pattern pattern = Pattern.compile(REGEX_BLOCK, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
	/**
	 * Kept after parse(file, visitor), so later parse(file) calls on the same parser still notify
	 * it.
	 */
	private ParseVisitor visitor;
	
	public interface ParseVisitor {
		public void visit(DBScript script);
	}		
	
	public static void main(String[] args) throws Exception {
		ParseVisitor visitor = new ParseVisitor() {
			public void visit(DBScript script) {
				if (script.getNumScript().startsWith("33458")) {				
					DataSource ds = new DataSource();
					ds.setHost("192.168.0.210");
					ds.setSidInstance("ORCL");
					ds.setUser("TESTEJAVA");
					ds.setPass("<password>");
					Connection connection = null;
					try {
						System.out.println(script.getScript());
						connection = ds.getConnection();						
						connection.createStatement().execute(script.getScript());
					} catch (Exception e) {
						e.printStackTrace();
					}
					finally {
						EnvironmentUtil.close(connection);
					}
					
				}		
			}
		};
		DBScriptParser parser = new DBScriptParser();
		parser.parse(new File("d:/temp/exp/SCRIPT_WGE_3110000_ORCL_10072015.SQL"), visitor);
	}
	
	public List<DBScript> parse(File file, ParseVisitor visitor) throws Exception {
		this.visitor = visitor;
		return parse(file);
	} 
	
	/**
	 * An IOException is rethrown as a plain Exception naming the absolute path; errors from
	 * process pass through unchanged.
	 */
	public List<DBScript> parse(File file) throws Exception {	
		try {
			String fileContent = new StringBuilder(String.valueOf(FileUtil.readFile(file))).append(" ").toString();
			List<DBScript> list = process(fileContent);
			return list;
		} catch (IOException e) {
			throw new Exception("Não foi possível ler o arquivo "+file.getAbsolutePath());			
		}		
	}
	
	private List<DBScript> process(String script) throws Exception {		
	
		List<DBScript> list = new ArrayList<DBScript>();
		
		Matcher matcher = pattern.matcher(script);
		
		while(matcher.find()) {
			String block = matcher.group();
						
			int headerBeginIndex = block.indexOf("/*") + 2;
			int headerEndIndex = block.indexOf("*/");
			
			String header = block.substring(headerBeginIndex, headerEndIndex);
			
			DBScript dbScript = new DBScript();
			
			// Splits on "\n" only; a "\r" left at a CRLF line end is removed by trim.
			StringTokenizer st = new StringTokenizer(header, "\n");
			
			while(st.hasMoreTokens()) {
				String line = st.nextToken();
				
				if ("".equals(line.trim())) {
					continue;
				}
								
				// Only the first colon splits, so "Data: 10:30" yields the value "10:30".
				int index = line.indexOf(":");
				if (index == -1) {
					throw new Exception("A linha "+line+" não parece estar no formato correto.");
				}
				
				String name = line.substring(0, index).trim();
				String value = line.substring(index+1).trim();
				
				// Unknown names are skipped; the BigDecimal fields throw NumberFormatException on
				// non-numeric values.
				if (DBScript.REQUER.equalsIgnoreCase(name)) {
					dbScript.setRequer(new BigDecimal(value));
				} else if (DBScript.CONEXAO.equalsIgnoreCase(name)) {
					dbScript.setConexao(value);
				} else if (DBScript.DATA.equalsIgnoreCase(name)) {
					dbScript.setData(value);
				} else if (DBScript.NUM_SCRIPT.equalsIgnoreCase(name)) {
					dbScript.setNumScript(value);
				} else if (DBScript.NRO_OS.equalsIgnoreCase(name)) {
					dbScript.setNroOS(new BigDecimal(value));
				} else if (DBScript.NOME.equalsIgnoreCase(name)) {
					dbScript.setNome(value);
				} else if (DBScript.STATUS.equalsIgnoreCase(name)) {
					dbScript.setStatus(value);
				} else if (DBScript.OBJETIVO.equalsIgnoreCase(name)) {
					dbScript.setObjetivo(value);
				} else if (DBScript.NOME_OBJETO.equalsIgnoreCase(name)) {
					dbScript.setNomeObjeto(value);
				} else if (DBScript.TIPO_OBJETO.equalsIgnoreCase(name)) {
					dbScript.setTipoObjeto(value);
				} else if (DBScript.NOME_TABELA.equalsIgnoreCase(name)) {
					dbScript.setNomeTabela(value);
				} else if (DBScript.EXECUTAR.equalsIgnoreCase(name)) {
					dbScript.setExecutar(value);
				} else if (DBScript.OCORRENCIA.equalsIgnoreCase(name)) {
					dbScript.setOcorrencia(new BigDecimal(value));
				} else if (DBScript.AUTOR.equalsIgnoreCase(name)) {
					dbScript.setAutor(value);
				} else if (DBScript.WGE.equalsIgnoreCase(name)) {
					dbScript.setWge(value);
				}					
				
			}	
			
			String scriptValue = block.substring(headerEndIndex + 2);
			int endIndex;
			  
			if (DBScript.CONEXAO_ORACLE.equalsIgnoreCase(dbScript.getConexao())) {
				endIndex = scriptValue.lastIndexOf("/");
			} else {
				// The greedy (?is).* makes group 1 the last "GO", in any case, so the body ends
				// just before the terminating GO.
				Matcher goMatcher = Pattern.compile("(?is).*(GO)").matcher(scriptValue);
				endIndex = goMatcher.find() ? goMatcher.start(1) : -1;
			} 
	
			try {
				// With no terminator endIndex is -1, so substring throws and the failure is
				// rethrown naming Num.Script.
				String sqlScript = scriptValue.substring(0, endIndex);
				dbScript.setScript(sqlScript);
				list.add(dbScript);
				if (visitor != null) visitor.visit(dbScript); 
			} catch(Exception e) {				
				throw new IllegalStateException("Falha ao retirar comentários da Instrução SQL: " + dbScript.getNumScript(), e);
			}
			
		}
		return list;
		
	}
	
}
