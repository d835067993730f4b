package br.com.meldaria.skw.environment.servers.wildfly;

import br.com.meldaria.skw.environment.servers.ServerMemorySetter;
import br.com.meldaria.skw.environment.servers.WildFlyServer;
import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.skw.environment.utils.FileUtil;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The WildFly twin of JBossMemorySetter: reads and writes -Xms, -Xmx and the PermSize options
 * (MetaspaceSize on Java 8) of bin/standalone.conf and bin/standalone.conf.bat. Only options
 * already present in the files are changed; the unit letter and option name are kept.
 */
public class WildFlyMemorySetter implements ServerMemorySetter {

	public static final String PATTERN_XMS = "(-Xms)(\\d+)([mM])";
	public static final String PATTERN_XMX = "(-Xmx)(\\d+)([mM])";
	public static final String PATTERN_PERMSIZE = "(-XX:(?:Perm|Metaspace)Size=)(\\d+)([mM])";
	public static final String PATTERN_MAXPERMSIZE = "(-XX:Max(?:Perm|Metaspace)Size=)(\\d+)([mM])";

	private long xmx;
	private long xms;
	private long permSize;
	private long maxPermSize;

	private WildFlyServer server;
	private MsgHandler msgHndl;

	public WildFlyMemorySetter(WildFlyServer server, MsgHandler msgHndl) {
		this.server = server;
		this.msgHndl = msgHndl;
	}

	@Override
	public boolean load() {
		File confFile = server.getFile(server.getSo() == EnvironmentUtil.SO.Linux
				? WildFlyServer.PATH_STANDALONE_CONF_LINUX : WildFlyServer.PATH_STANDALONE_CONF_WINDOWS);
		String content = null;
		try {
			content = FileUtil.readFile(confFile);
		} catch (Exception e) {
			msgHndl.showMsg(MsgHandler.MsgType.ERROR, "Falha ao ler arquivo que contém as configurações de memória do WildFly - " + confFile.getAbsolutePath(), e);
			return false;
		}
		xms = find(PATTERN_XMS, content, xms);
		xmx = find(PATTERN_XMX, content, xmx);
		permSize = find(PATTERN_PERMSIZE, content, permSize);
		maxPermSize = find(PATTERN_MAXPERMSIZE, content, maxPermSize);
		return true;
	}

	private static long find(String pattern, String content, long current) {
		Matcher m = Pattern.compile(pattern).matcher(content);
		return m.find() ? Long.parseLong(m.group(2)) : current;
	}

	@Override
	public boolean saveConfigs() {
		if (xms > xmx) {
			msgHndl.showMsg(MsgHandler.MsgType.WARN, "Quantidade de memória inicial e máxima do WildFly podem ser iguais, mas a quantidade inicial não pode ser maior que a quantidade máxima.");
			return false;
		}
		if (permSize > maxPermSize) {
			msgHndl.showMsg(MsgHandler.MsgType.WARN, "O 'PermSize' tem que ser menor ou igual ao 'MaxPermSize'");
			return false;
		}
		boolean allSave = true;
		for (String path : new String[] { WildFlyServer.PATH_STANDALONE_CONF_LINUX, WildFlyServer.PATH_STANDALONE_CONF_WINDOWS }) {
			File confFile = server.getFile(path);
			try {
				String content = FileUtil.readFile(confFile);
				content = replace(PATTERN_XMS, content, xms);
				content = replace(PATTERN_XMX, content, xmx);
				content = replace(PATTERN_PERMSIZE, content, permSize);
				content = replace(PATTERN_MAXPERMSIZE, content, maxPermSize);
				FileUtil.writeFile(content, confFile);
			} catch (Exception e) {
				msgHndl.showMsg(MsgHandler.MsgType.ERROR, "Erro ao salvar configurações de memória no arquivo " + confFile.getName(), e);
				allSave = false;
			}
		}
		return allSave;
	}

	private static String replace(String pattern, String content, long value) {
		return value > 0 ? content.replaceAll(pattern, "$1" + value + "$3") : content;
	}

	@Override
	public long getXmx() {
		return xmx;
	}

	@Override
	public void setXmx(long xmx) {
		this.xmx = xmx;
	}

	@Override
	public long getXms() {
		return xms;
	}

	@Override
	public void setXms(long xms) {
		this.xms = xms;
	}

	@Override
	public long getPermSize() {
		return permSize;
	}

	@Override
	public void setPermSize(long permSize) {
		this.permSize = permSize;
	}

	@Override
	public long getMaxPermSize() {
		return maxPermSize;
	}

	@Override
	public void setMaxPermSize(long maxPermSize) {
		this.maxPermSize = maxPermSize;
	}
}
