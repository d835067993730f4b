/*
 * Plays the same role as SystemBinaryInfo for the i18n build. It holds version, locale, revision
 * number, build id and date, parses them from a labelled text block, writes them back as text, and
 * renders them as HTML. The pattern needs the labels in a fixed order, separated only by
 * whitespace, and has no numeric-version field.
 */
package br.com.meldaria.skw.environment;

import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import com.meldaria.util.StringUtils;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SystemI18nInfo {
	
	/**
	 * The version is an optional digits-and-dash prefix, then x.y.z, x.y, desenvolvimento or
	 * trunk, then bNNN (group 1). Groups 2 to 5 are locale, revision, build id and date, matched
	 * case-insensitively.
	 */
	private static final Pattern TSIPAR_I18NINFO_TEXTPATTERN = Pattern.compile("Versão [\\w|-]+:\\s*((?:\\d+-)?(?:(?:\\d+\\.\\d+\\.\\d+|\\d+\\.\\d+|desenvolvimento|trunk))b\\d+)\\s*Locale:\\s*([\\d|\\w]+)\\s*Nro de Revisão:\\s*(\\d+)\\s*ID da Compilação:\\s*(\\d+)\\s*Data da Compilação:\\s*(\\d\\d/\\d\\d/\\d\\d\\d\\d\\s*\\d\\d:\\d\\d(:\\d\\d)?)", Pattern.CANON_EQ | Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

	private String skwVersion = "";
	private long revionNumber;
	private long buildId;
	private Date buildDate;
	private String locale;

	/**
	 * Prints the regex source so it can be inspected.
	 */
	public static void main(String... strings) throws Exception {
		System.out.println(TSIPAR_I18NINFO_TEXTPATTERN.pattern());
	}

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

	public String getConentAsHtml() {
		StringBuilder stb = new StringBuilder();
		stb.append("<b>Versão sistema: </b>").append(StringUtils.getNullAsEmpty(this.skwVersion));
		// A null locale is appended as the text "null".
		stb.append("<br/><b>Locale: </b>").append(this.locale);
		stb.append("<br/><b>Nro de Revisão: </b>").append(this.revionNumber);
		stb.append("<br/><b>ID da Compilação: </b>").append(this.buildId);
		stb.append("<br/><b>Data da Compilação: </b>");
		if (this.buildDate != null) {
			stb.append(EnvironmentUtil.getStdDateFormat().format(this.buildDate));
		}
		return stb.toString();
	}

	public String getContentAsTsiparText() {
		StringBuilder stb = new StringBuilder();
		stb.append("Versão sistema: ").append(this.skwVersion);
		// The locale is uppercased on output, so "pt_BR" becomes "PT_BR", while fromTsiparText
		// keeps it as matched; locale must be set before this is called.
		stb.append("\nLocale: ").append(this.locale.toUpperCase());
		stb.append("\nNro de Revisão: ").append(this.revionNumber);
		stb.append("\nID da Compilação: ").append(this.buildId);
		stb.append("\nData da Compilação: ");
		if (this.buildDate != null) {
			stb.append(EnvironmentUtil.getStdDateFormat().format(this.buildDate));
		}
		return stb.toString();
	}

	/**
	 * Returns null when the text has no match, and the first match wins. Because each label must
	 * follow the previous value with only whitespace between, text from getContentAsTsiparText
	 * fits it field for field, provided the formatted date has the dd/MM/yyyy HH:mm shape the
	 * pattern expects.
	 */
	public static SystemI18nInfo fromTsiparText(String tsiparSkwBinTextParam) throws Exception {
		Matcher m = TSIPAR_I18NINFO_TEXTPATTERN.matcher(tsiparSkwBinTextParam);
		SystemI18nInfo systemI8nInfo = null;
		if (m.find()) {
			systemI8nInfo = new SystemI18nInfo();
			systemI8nInfo.skwVersion = m.group(1);
			systemI8nInfo.locale = m.group(2);
			systemI8nInfo.revionNumber = Long.parseLong(m.group(3));
			systemI8nInfo.buildId = Long.parseLong(m.group(4));
			systemI8nInfo.buildDate = EnvironmentUtil.getStdDateFormat().parse(m.group(5));
		}
		return systemI8nInfo;
	}
}
