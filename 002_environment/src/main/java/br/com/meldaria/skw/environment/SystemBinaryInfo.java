/*
 * Holds a build's version, revision number, build id, build date and optional numeric version, and
 * converts them to and from a labelled text block. fromTsiparText extracts the fields with
 * TSIPAR_TEXTPATTERN, getContentAsTsiparText writes the labels in the order the pattern reads
 * them, getConentAsHtml renders them for display, and isGreaterThan compares the version through
 * SkwVersion.
 */
package br.com.meldaria.skw.environment;

import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.skw.environment.utils.SkwVersion;

import com.meldaria.util.StringUtils;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SystemBinaryInfo {
	/**
	 * Group 1 is the version ending in b and digits, 2 the revision, 3 the build id, 4 the date
	 * with optional seconds (group 5), and 6 an optional x.y.z numeric version. DOTALL lets .*
	 * skip line breaks between labels.
	 */
	public static final Pattern TSIPAR_TEXTPATTERN = Pattern.compile("Versão[\\s|\\w|-]+:\\s*(.*?b\\d+).*Nro de Revisão:\\s*(\\d+).*ID da Compilação:\\s*(\\d+).*Data da Compilação:\\s*(\\d\\d/\\d\\d/\\d\\d\\d\\d\\s*\\d\\d:\\d\\d(:\\d\\d)?)[\\W]*(?:Nro da versão:\\s*(\\d+\\.\\d+\\.\\d+))?", Pattern.DOTALL);
	
	private String skwVersion = "";
	private String skwNumericVersion; 
	private long revisionNumber = 0;
	private long buildId = 0;
	private Date buildDate;
	
	public String getSkwVersion() {
		return skwVersion;
	}
	public void setSkwVersion(String skwVersion) {
		this.skwVersion = skwVersion;
	}
	
	public String getSkwNumericVersion() {
		return skwNumericVersion;
	}
	public void setSkwNumericVersion(String skwNumericVersion) {
		this.skwNumericVersion = skwNumericVersion;
	}
	public long getRevisionNumber() {
		return revisionNumber;
	}
	public void setRevisionNumber(long revionNumber) {
		this.revisionNumber = revionNumber;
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
	
	
	public String getConentAsHtml(){
		StringBuilder stb = new StringBuilder();
		stb.append("<b>Versão sistema: </b>").append(StringUtils.getNullAsEmpty(this.skwVersion));
		// The numeric version is shown only for versions starting with "desenvolvimento", giving
		// "desenvolvimentob3640 (3.14.0)".
		if(skwNumericVersion != null && skwVersion.startsWith("desenvolvimento")){
			stb.append(" (").append(skwNumericVersion).append(")");
		}
		stb.append("<br/><b>Nro de Revisão: </b>").append(this.revisionNumber);
		stb.append("<br/><b>ID da Compilação: </b>").append(this.buildId);
		stb.append("<br/><b>Data da Compilação: </b>");
		if(this.buildDate != null){
			stb.append(EnvironmentUtil.getStdDateFormat().format(this.buildDate));
		}
		return stb.toString();
	}
	
	public String getContentAsTsiparText(){
		StringBuilder stb = new StringBuilder();
		stb.append("Versão sistema: ").append(this.skwVersion);
		stb.append("\nNro de Revisão: ").append(this.revisionNumber);
		stb.append("\nID da Compilação: ").append(this.buildId);
		stb.append("\nData da Compilação: ");
		if (this.buildDate != null) {
			stb.append(EnvironmentUtil.getStdDateFormat().format(this.buildDate));
		}
		// Written only when set, matching the optional last group of the pattern.
		if (this.skwNumericVersion != null) {
			stb.append("\nNro da versão: ").append(this.skwNumericVersion);
		}
		
		return stb.toString();
	}
	
	/**
	 * Returns null for null input or text with no match; otherwise the fields come from the first
	 * match, with the date parsed by EnvironmentUtil's standard format.
	 */
	public static SystemBinaryInfo fromTsiparText(String tsiparSkwBinTextParam) throws Exception {
		if(tsiparSkwBinTextParam == null) {
			return null;
		}
		Matcher m = TSIPAR_TEXTPATTERN.matcher(tsiparSkwBinTextParam);
		SystemBinaryInfo skwBinaryInfo = null;
		if (m.find()) {
			skwBinaryInfo = new SystemBinaryInfo();
			skwBinaryInfo.skwVersion = m.group(1);
			skwBinaryInfo.revisionNumber = Long.parseLong(m.group(2));
			skwBinaryInfo.buildId = Long.parseLong(m.group(3));
			skwBinaryInfo.buildDate = EnvironmentUtil.getStdDateFormat().parse(m.group(4));
			try{
				// Group 6 is null when the text has no "Nro da versão" line, so the field stays
				// null.
				skwBinaryInfo.skwNumericVersion = m.group(6);
			}catch(Exception e){}
		}
		return skwBinaryInfo;
	}
	
	/**
	 * Strictly greater: an equal version returns false.
	 */
	public boolean isGreaterThan(SkwVersion version) {
		SkwVersion infoVersion = new SkwVersion(this.skwVersion);
		if (infoVersion.compareTo(version) > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	
	public static void main(String... strings) throws Exception {
	}
}
