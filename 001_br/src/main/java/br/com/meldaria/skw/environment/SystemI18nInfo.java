/*
 * Holds the version, locale, revision, build id and build date of a language package and converts
 * them to and from text. getConentAsHtml and getContentAsTsiparText write labelled lines in the
 * same order that fromTsiparText's regular expression reads them back. Parsing fills the fields
 * directly and returns null when the text does not match.
 */
package br.com.meldaria.skw.environment;

import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import com.meldaria.util.StringUtils;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Informações sobre o binário do idioma para internacionalização
 *
 */
public class SystemI18nInfo {
    /**
     * Fields must appear in this order, separated only by whitespace. The version must be "x.y.z"
     * or "desenvolvimento" followed by "b" and digits, and the seconds in the date are optional.
     */
    private static final Pattern TSIPAR_I18NINFO_TEXTPATTERN = Pattern.compile(
   "Versão [\\w|-]+:\\s*((\\d+\\.\\d+\\.\\d+|desenvolvimento)b\\d+)\\s*Locale:\\s*([\\d|\\w]+)\\s*Nro de Revisão:\\s*(\\d+)\\s*ID da Compilação:\\s*(\\d+)\\s*Data da Compilação:\\s*(\\d\\d/\\d\\d/\\d\\d\\d\\d\\s*\\d\\d:\\d\\d(:\\d\\d)?)",
                                             Pattern.DOTALL | Pattern.MULTILINE);
    /**
     * The version starts as an empty string; the other fields keep Java defaults (zero or null)
     * until set.
     */
    private String skwVersion = "";
    private long revionNumber;
    private long buildId;
    private Date buildDate;
    private String locale;
    
    
    public String getLocale() {
        return locale;
    }
    public void setLocale(String locale) {
        this.locale = locale;
    }
    public String getSkwVersion() {
        return skwVersion;
    }
    public void setSkwVersion(String skwVersion) {
        this.skwVersion = skwVersion;
    }
    public long getRevionNumber() {
        return revionNumber;
    }
    public void setRevionNumber(long revionNumber) {
        this.revionNumber = revionNumber;
    }
    public long getBuildId() {
        return buildId;
    }
    public void setBuildId(long buildId) {
        this.buildId = buildId;
    }
    public Date getBuildDate() {
        return buildDate;
    }
    public void setBuildDate(Date dtBuild) {
        this.buildDate = dtBuild;
    }
    /**
     * The locale is appended as is, so a null locale shows as "null". The date line stays empty
     * when no date is set.
     */
    public String getConentAsHtml(){
        StringBuilder stb = new StringBuilder();
        stb.append("<b>Versão sistema: </b>");
        stb.append(StringUtils.getNullAsEmpty(skwVersion));
        stb.append("<br/><b>Locale: </b>");
        stb.append(locale);
        stb.append("<br/><b>Nro de Revisão: </b>");
        stb.append(revionNumber);
        stb.append("<br/><b>ID da Compilação: </b>");
        stb.append(buildId);
        stb.append("<br/><b>Data da Compilação: </b>");
        if (buildDate != null){
            stb.append(EnvironmentUtil.getStdDateFormat().format(buildDate));
        }
        
        return stb.toString();
    }
    
    /**
     * The locale is upper-cased here, so it must be set before this call.
     */
    public String getContentAsTsiparText(){
        StringBuilder stb = new StringBuilder();
        stb.append("Versão sistema: ");
        stb.append(skwVersion);
        stb.append("\nLocale: ");
        stb.append(locale.toUpperCase());

        stb.append("\nNro de Revisão: ");
        stb.append(revionNumber);
        stb.append("\nID da Compilação: ");
        stb.append(buildId);
        stb.append("\nData da Compilação: ");
        if (buildDate != null){
            stb.append(EnvironmentUtil.getStdDateFormat().format(buildDate));
        }
        
        return stb.toString();
    }
    /**
     * Recupera um objeto SystemI18nInfo do texto do tsipar
     * @param tsiparSkwBinTextParam
     * @return
     * @throws Exception
     */
    public static SystemI18nInfo fromTsiparText(String tsiparSkwBinTextParam) throws Exception{
        // The argument must not be null, since it goes straight to the matcher.
        Matcher m = TSIPAR_I18NINFO_TEXTPATTERN.matcher(tsiparSkwBinTextParam);
        SystemI18nInfo systemI8nInfo = null;
        if (m.find()){
            systemI8nInfo = new SystemI18nInfo();
            // Group 2 is the version without its "b<digits>" suffix, so "1.2.3b45" is stored as
            // "1.2.3"; group 1 would keep the suffix.
            systemI8nInfo.skwVersion = m.group(2);
            systemI8nInfo.locale = m.group(3);
            systemI8nInfo.revionNumber = Long.parseLong(m.group(4));
            systemI8nInfo.buildId = Long.parseLong(m.group(5));
            systemI8nInfo.buildDate = EnvironmentUtil.getStdDateFormat().parse(m.group(6));
        }
        return systemI8nInfo;
    }

    /**
     * Prints the regular expression so it can be inspected.
     */
    public static void main(String... strings) throws Exception {
        System.out.println(TSIPAR_I18NINFO_TEXTPATTERN.pattern());
    }

}
