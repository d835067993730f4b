package br.com.meldaria.skw.environment.upd.db;

import br.com.meldaria.skw.environment.utils.SkwVersion;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DBScript implements Cloneable {
    public static final String CONEXAO_ORACLE = "ORCL";
    public static final String CONEXAO_MSSQL = "SQLSERVER";
    public static final int INTERVAL_DB_VERSION = 10000;
    public static final String TERMINADOR_ORACLE = "/";
    public static final String TERMINADOR_MSSQL = "GO";
    public static final Pattern ORACLE_END_SQL_PATTERN =
        Pattern.compile("[^*]/\\s*\\n*");
    /**
     * Same shape for GO in any case; one character before GO is required and consumed by the
     * match.
     */
    public static final Pattern MSSQL_END_SQL_PATTERN =
        Pattern.compile("[^*]GO\\s*\\n*", Pattern.CASE_INSENSITIVE);

    /**
     * Each of these except EXECUTA_PSCRIPT_COMPATBILITY and WGE equals a label getString writes
     * before its colon.
     */
    public static final String REQUER = "Requer";
    public static final String CONEXAO = "Conexao";
    public static final String DATA = "Data";
    public static final String NUM_SCRIPT = "Num.Script";
    public static final String NRO_OS = "Nro. O.S.";
    public static final String NOME = "Nome";
    public static final String STATUS = "Status";
    public static final String OBJETIVO = "Objetivo";
    public static final String NOME_OBJETO = "NomeObjeto";
    public static final String TIPO_OBJETO = "TipoObjeto";
    public static final String NOME_TABELA = "NomeTabela";
    public static final String EXECUTAR = "Executar";
    public static final String EXECUTA_PSCRIPT_COMPATBILITY = "EXECUTA";
    public static final String OCORRENCIA = "Ocorrencia";
    public static final String AUTOR = "Autor";
    public static final String WGE = "WGE";
    
    private static final int DIFF_VERSAO_MGE_SKW = 980000;
    private static final int ALGARISMOS_RELEASE = 4;

	private static final String DATE_FORMAT ="dd/MM/yyyy HH:mm:ss";

    protected BigDecimal requer;
    protected String conexao;
    protected Timestamp dtAlter;
    protected String numScript;
    protected BigDecimal nroOS;
    protected String nome;
    protected String status;
    protected String objetivo;
    protected String nomeObjeto;
    protected String tipoObjeto;
    protected String nomeTabela;
    protected String executar;
    protected BigDecimal ocorrencia;
    protected String autor;
    protected String script;
    protected String wge;

    /**
     * Decides getString's Status line ("SCRIPT EM TESTE" or "SCRIPT LIBERADO"); the status field
     * is not used there.
     */
    protected boolean emTeste;

    public BigDecimal getRequer() {
        return requer;
    }

    public void setRequer(BigDecimal requer) {
        this.requer = requer;
    }

    public String getConexao() {
        return conexao;
    }

    public void setConexao(String conexao) {
        this.conexao = conexao;
    }

    public void setDtAlter(Timestamp dtAlter) {
        this.dtAlter = dtAlter;
    }

    public Timestamp getDtAlter() {
        return dtAlter;
    }

    public String getNumScript() {
        return numScript;
    }

    public void setNumScript(String numScript) {
        this.numScript = numScript;
    }

    public BigDecimal getNroOS() {
        return nroOS;
    }

    public void setNroOS(BigDecimal nroOS) {
        this.nroOS = nroOS;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getObjetivo() {
        return objetivo;
    }

    public void setObjetivo(String objetivo) {
        this.objetivo = objetivo;
    }

    public String getNomeObjeto() {
        return nomeObjeto;
    }

    public void setNomeObjeto(String nomeObjeto) {
        this.nomeObjeto = nomeObjeto;
    }

    public String getTipoObjeto() {
        return tipoObjeto;
    }

    public void setTipoObjeto(String tipoObjeto) {
        this.tipoObjeto = tipoObjeto;
    }

    public String getNomeTabela() {
        return nomeTabela;
    }

    public void setNomeTabela(String nomeTabela) {
        this.nomeTabela = nomeTabela;
    }

    public String getExecutar() {
        return executar;
    }

    public void setExecutar(String executar) {
        this.executar = executar;
    }

    public BigDecimal getOcorrencia() {
        return ocorrencia;
    }

    public void setOcorrencia(BigDecimal ocorrencia) {
        this.ocorrencia = ocorrencia;
    }

    public String getAutor() {
        return autor;
    }

    public void setAutor(String autor) {
        this.autor = autor;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public boolean isEmTeste() {
        return emTeste;
    }

    public void setEmTeste(boolean emTeste) {
        this.emTeste = emTeste;
    }

    /**
     * A non-null numScript always wins. Otherwise a TABLE object with no table name uses
     * nomeObjeto. Anything else builds "tipoObjeto nomeTabela.nomeObjeto", dropping the
     * ".nomeObjeto" part when tipoObjeto is "TABELA". For example, VIEW, ORDERS and V1 give "VIEW
     * ORDERS.V1". Reaching the builder needs a non-null tipoObjeto.
     */
    public String getId() {
        if(numScript != null)
            return numScript;
        if( "TABLE".equals(tipoObjeto) && StringUtils.getEmptyAsNull(nomeTabela) == null)
        	return nomeObjeto;
        StringBuilder id = new StringBuilder();
        id.append(tipoObjeto);
        id.append(" ");
        id.append(nomeTabela);
        if(! tipoObjeto.equals("TABELA")) {
            id.append(".");
            id.append(nomeObjeto);
        }
        return id.toString();
    }

    /**
     * Shallow copy through Object.clone: the String and BigDecimal fields are shared, and so is
     * the Timestamp, which is mutable. Because the class implements Cloneable, the catch does not
     * fire and a copy is returned.
     */
    @Override
    public DBScript clone() {
        DBScript clone = null;
        try {
            clone = (DBScript) super.clone();
        }
        catch (CloneNotSupportedException ex) {}
        return clone;
    }

	public String getWge() {
		return wge;
	}

	public void setWge(String wge) {
		this.wge = wge;
	}

	/**
	 * Null fields print as "null" through StringBuilder.append, except Data and NomeTabela, which
	 * stay blank. nroOS and ocorrencia must be non-null because toString is called on them. The
	 * SQL follows the header after a blank line.
	 */
	public String getString() {
		StringBuilder stb = new StringBuilder();
        stb.append("/*\n");
        stb.append("Requer    : ").append(requer).append("\n");
        stb.append("Conexao   : ").append(conexao).append("\n");
        stb.append("Data      : ");
        if(dtAlter != null) {
			stb.append(getDateFormat().format(dtAlter));
        }
        stb.append("\n");
        stb.append("Num.Script: ").append(numScript).append("\n");
        stb.append("Nro. O.S. : ").append(nroOS.toString()).append("\n");
        stb.append("Nome      : ").append(nome).append("\n");
        stb.append("Status    : ").append(emTeste?"SCRIPT EM TESTE": "SCRIPT LIBERADO").append("\n");
        stb.append("Objetivo  : ").append(objetivo).append("\n");
        stb.append("NomeObjeto: ").append(nomeObjeto).append("\n");
        stb.append("TipoObjeto: ").append(tipoObjeto).append("\n");            
        stb.append("NomeTabela: ");
        if(StringUtils.getEmptyAsNull(nomeTabela) != null)
        	stb.append(nomeTabela);
        stb.append("\n");
        stb.append("Executar  : ").append(executar).append("\n");
        stb.append("Ocorrencia: ").append(ocorrencia.toString()).append("\n");
        stb.append("Autor     : ").append(autor).append("\n");
        stb.append("*/");
        stb.append("\n\n").append(script).append("\n");
        return stb.toString();
	}
    
    // Converts an MGE script version into the matching SKW version ("major.minor").
    public static SkwVersion getCompatibleSkwVersion(BigDecimal veraoScriptMge) {
    	if(veraoScriptMge == null)
    		return null;
    	
    	// Drops the last four digits, subtracts 980000, then cuts four more digits, so 5000012
    	// becomes 4020000 and then "402". The pattern leaves the last two digits as the minor
    	// part, giving "4.02".
    	long mge = veraoScriptMge.longValue();
    	String versaoSkw = String.valueOf(mge - ( mge % INTERVAL_DB_VERSION) - DIFF_VERSAO_MGE_SKW);
    	// A difference shorter than four characters makes substring throw
    	// StringIndexOutOfBoundsException; fewer than three digits left means no match and a null
    	// result.
    	versaoSkw = versaoSkw.substring(0, versaoSkw.length() - ALGARISMOS_RELEASE);
    	Matcher matcher = Pattern.compile("(\\d+)(\\d\\d)").matcher(versaoSkw);
    	SkwVersion skwVersion = null;
    	if( matcher.find() ) {
    		skwVersion = new SkwVersion(matcher.group(1) + "." + matcher.group(2) );
    	}
    	return skwVersion;
    }
    
    /**
     * A new instance on each call, so callers never share a SimpleDateFormat, which is not
     * thread-safe.
     */
    public static SimpleDateFormat getDateFormat() {
    	return new SimpleDateFormat(DATE_FORMAT); 
    }

}
