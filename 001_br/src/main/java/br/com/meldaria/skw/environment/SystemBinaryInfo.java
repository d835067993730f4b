package br.com.meldaria.skw.environment;

import br.com.meldaria.skw.environment.servers.Server;
import br.com.meldaria.skw.environment.utils.DefaultMsgHandler;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import com.meldaria.util.StringUtils;

import java.io.File;
import java.sql.Connection;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Informações sobre o binário fo Sankhyaweb
 *
 */
public class SystemBinaryInfo {
    /**
     * Groups: 1 is the full version such as "3.1.0b12" or "desenvolvimentob7"; 2 is its base; 3 is
     * the revision; 4 is the build id; 5 is the date "dd/dd/dddd dd:dd" with optional seconds (6);
     * 7 is the optional "Nro da versão". DOTALL lets ".*" skip over line breaks between fields.
     */
    public static final Pattern TSIPAR_TEXTPATTERN = Pattern.compile(
    "Versão[\\s|\\w|-]+:\\s*((\\d+\\.\\d+\\.\\d+|desenvolvimento)b\\d+).*Nro de Revisão:\\s*(\\d+).*ID da Compilação:\\s*(\\d+).*Data da Compilação:\\s*(\\d\\d/\\d\\d/\\d\\d\\d\\d\\s*\\d\\d:\\d\\d(:\\d\\d)?)[\\W]*(?:Nro da versão:\\s*(\\d+\\.\\d+\\.\\d+))?",
                                             Pattern.DOTALL | Pattern.MULTILINE);
    private String skwVersion = "";
    private String skwNumericVersion;
    private long revisionNumber = 0;
    private long buildId = 0;
    private Date buildDate;
    
    /**
     * Recupera o número da ersão do sankhyaweb
     * @return
     */
    public String getSkwVersion() {
        return skwVersion;
    }
    /**
     * Define o número da versão do Sankhyaweb
     * @param skwVersion
     */
    public void setSkwVersion(String skwVersion) {
        this.skwVersion = skwVersion;
    }
    
    /**
     * Recupera o número numérico da versão
     * @return
     */
    public String getSkwNumericVersion() {
        return skwNumericVersion;
    }
    
    /**
     * Define o número numérico da versão
     * @param skwNumericVersion
     */
    public void setSkwNumericVersion(String skwNumericVersion) {
        this.skwNumericVersion = skwNumericVersion;
    }
    
    /**
     * Recupera o número da revisão do Sankhyaweb
     * @return
     */
    public long getRevisionNumber() {
        return revisionNumber;
    }
    
    /**
     * Define o número da revisão do Sankhyaweb
     * @param revionNumber
     */
    public void setRevisionNumber(long revionNumber) {
        this.revisionNumber = revionNumber;
    }
    
    /**
     * Recupera o id de compilação do Sankhyaweb
     * @return
     */
    public long getBuildId() {
        return buildId;
    }
    
    /**
     * Define o id de compilação do Sankhyaweb
     * @param buildId
     */
    public void setBuildId(long buildId) {
        this.buildId = buildId;
    }
    
    /**
     * Recupera a data da compilação do binário Sankhyaweb
     * @return
     */
    public Date getBuildDate() {
        return buildDate;
    }
    
    /**
     * Define a data da compilação do binário Sankhyaweb
     * @param dtBuild
     */
    public void setBuildDate(Date dtBuild) {
        this.buildDate = dtBuild;
    }
    
    
    /**
     * Recupera o conteúdo em forma de Html
     * @return
     */
    public String getConentAsHtml(){
        StringBuilder stb = new StringBuilder();
        stb.append("<b>Versão sistema: </b>");
        stb.append(StringUtils.getNullAsEmpty(skwVersion));
        // The numeric version is shown in HTML only for "desenvolvimento" builds. A released
        // version string already carries it.
        if ((skwNumericVersion != null) && (skwVersion.startsWith("desenvolvimento"))){
            stb.append(" (").append(skwNumericVersion).append(")");
        }
        stb.append("<br/><b>Nro de Revisão: </b>");
        stb.append(revisionNumber);
        stb.append("<br/><b>ID da Compilação: </b>");
        stb.append(buildId);
        stb.append("<br/><b>Data da Compilação: </b>");
        if (buildDate != null){
            stb.append(EnvironmentUtil.getStdDateFormat().format(buildDate));
        }
        
        return stb.toString();
    }
    
    /**
     * Para gerar relatório de tsipar
     * @return
     */
    public String getContentAsTsiparText(){
        StringBuilder stb = new StringBuilder();
        stb.append("Versão sistema: ");
        stb.append(skwVersion);

        stb.append("\nNro de Revisão: ");
        stb.append(revisionNumber);
        stb.append("\nID da Compilação: ");
        stb.append(buildId);
        stb.append("\nData da Compilação: ");
        if (buildDate != null){
            stb.append(EnvironmentUtil.getStdDateFormat().format(buildDate));
        }
        
        // "Nro da versão" is written last and only when set, matching the optional trailing group
        // 7 of TSIPAR_TEXTPATTERN.
        if (skwNumericVersion != null){
            stb.append("\nNro da versão: ").append(skwNumericVersion);
        }
        
        return stb.toString();
    }
    
    /**
     * Recupera um objeto SystemBinaryInfo do texto do tsipar
     * @param tsiparSkwBinTextParam
     * @return
     * @throws Exception
     */
    public static SystemBinaryInfo fromTsiparText(String tsiparSkwBinTextParam) throws Exception{
        // A null or non-matching text gives null. Digit runs too long for a long throw
        // NumberFormatException, and a date the standard format rejects throws ParseException.
        if (tsiparSkwBinTextParam == null){
            return null;
        }
        Matcher m = TSIPAR_TEXTPATTERN.matcher(tsiparSkwBinTextParam);
        SystemBinaryInfo skwBinaryInfo = null;
        if (m.find()){
            skwBinaryInfo = new SystemBinaryInfo();
            skwBinaryInfo.skwVersion = m.group(1);
            skwBinaryInfo.revisionNumber = Long.parseLong(m.group(3));
            skwBinaryInfo.buildId = Long.parseLong(m.group(4));
            skwBinaryInfo.buildDate = EnvironmentUtil.getStdDateFormat().parse(m.group(5));
            try {
                // Group 7 is optional. It is null when the text has no "Nro da versão".
                skwBinaryInfo.skwNumericVersion = m.group(7);
            } catch (Exception e){
            }
            
            
        }
        return skwBinaryInfo;
    }

    /**
     * Manual check that reads the binary info through a data source of a fixed local server
     * directory.
     */
    public static void main(String... strings) throws Exception {
        Server server = Server.instance(new File("D:/sk-java/AS/jboss-4.0.5.GA"));
        server.loadDataSource(new DefaultMsgHandler());
        
        System.out.println(TSIPAR_TEXTPATTERN.pattern());
        Connection c = null;
        try {
            c = server.getDataSource().getConnection();
            SystemBinaryInfo binInfo = EnvironmentUtil.getSystemBinaryInfo(c);
            System.out.println(binInfo.getSkwVersion());
            System.out.println(binInfo.getSkwNumericVersion());
        } finally {
            EnvironmentUtil.close(c);
        }
        
        
    }
}
