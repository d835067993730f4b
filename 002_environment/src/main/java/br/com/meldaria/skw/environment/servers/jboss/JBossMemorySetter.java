/*
 * Reads and writes the JVM heap and permanent-generation sizes, in megabytes, for a server
 * installation rooted at a home directory. load picks the file to read based on the operating
 * system, then pulls the -Xms, -Xmx, -XX:PermSize and -XX:MaxPermSize values (or the wrapper's
 * initmemory/maxmemory properties) out of it with the shared regex constants into four fields.
 * Callers may then change those fields through the setters. saveConfigs checks the fields and
 * rewrites the Windows batch script, bin/run.conf and, if present, conf/wrapper.conf by regex
 * substitution, appending JVM flags that the scripts lack. The four fields are the only state
 * linking load and save, so load, initializeDefaultValues or the setters must fill them before
 * saveConfigs.
 */
package br.com.meldaria.skw.environment.servers.jboss;

import br.com.meldaria.skw.environment.servers.ServerMemorySetter;
import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.skw.environment.utils.DefaultMsgHandler;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.skw.environment.utils.FileUtil;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JBossMemorySetter implements ServerMemorySetter {

    /**
     * Sizes in megabytes; they stay zero until load, initializeDefaultValues or a setter assigns
     * them, and a zero makes the replace methods leave the matching setting in the file as it is.
     */
    private long xmx;
    private long xms;
    private long permSize;
    private long maxPermSize;
    private MsgHandler msgHndl;

    private File jbossHome;

    /**
     * Group 1 captures the digits; the trailing "m" is required, so a value written with another
     * unit suffix, such as -Xmx2g, is neither read nor replaced.
     */
    public static String PATTERN_XMS = "-Xms(\\d+)m";
    public static String PATTERN_XMX = "-Xmx(\\d+)m";
    public static String PATTERN_PERMSIZE = "-XX\\:PermSize=(\\d+)m";
    public static String PATTERN_MAXPERMSIZE = "-XX\\:MaxPermSize=(\\d+)m";
    /**
     * Wrapper properties carry a bare number with no unit suffix, so they are read and written
     * without the "m".
     */
    public static String PATTERN_WRAPPER_XMS = "wrapper\\.java\\.initmemory=(\\d+)";
    public static String PATTERN_WRAPPER_XMX = "wrapper\\.java\\.maxmemory=(\\d+)";

    public JBossMemorySetter(File jbossHome, MsgHandler msgHndl) {
        this.msgHndl = msgHndl;
        this.jbossHome = jbossHome;
    }

    /**
     * Returns true only when the batch script exists and is a regular file; a directory with that
     * name yields false.
     */
    public boolean meldariaWJavaOptsExists() {
        File snkJavaOptsBat = new File(this.jbossHome, "bin/meldaria-w_load_JAVAOPTS.bat");
        if (snkJavaOptsBat.exists() && snkJavaOptsBat.isFile()) {
            return true;
        }
        return false;
    }

    /**
     * Returns false without touching any file when validation fails; otherwise each of the three
     * files is tried on its own, so a failure on one is reported and the others are still written,
     * and the result is false if any of them failed.
     */
    @Override
    public boolean saveConfigs() {
        boolean allSave = true;

        if (!validateValues()) {
            return false;
        }

        try {
            // false selects batch syntax for the appended flags line.
            replaceInFile(new File(this.jbossHome, "bin/meldaria-w_load_JAVAOPTS.bat"), false);
        } catch (Exception e) {
            this.msgHndl.showMsg(MsgHandler.MsgType.ERROR, "Erro ao salvar configurações de memória no arquivo meldaria-w_load_JAVAOPTS.bat", e);
            allSave = false;
        }

        try {
            // true selects shell syntax for the appended flags line.
            replaceInFile(new File(this.jbossHome, "bin/run.conf"), true);
        } catch (Exception e) {
            this.msgHndl.showMsg(MsgHandler.MsgType.ERROR, "Erro ao salvar configurações de memória no arquivo run.conf", e);
            allSave = false;
        }

        try {
            File wrapperConf = new File(this.jbossHome, "conf/wrapper.conf");
            // Unlike load, this also requires a regular file, and a missing wrapper.conf is not an
            // error.
            if (wrapperConf.exists() && wrapperConf.isFile()) {
                replaceInWrapperConf(wrapperConf);
            }
        } catch (Exception e) {
            this.msgHndl
                    .showMsg(
                            MsgHandler.MsgType.ERROR,
                            "Erro ao salvar configurações de memória no arquivo wrapper.conf. É provável que o arquivo que define as propriedades de inicialização do serviço do Windows tenha sido removido ou esteja corrompido. Uma possível solução seria excluir e recriar o serviço",
                            e);
            allSave = false;
        }

        return allSave;
    }

    /**
     * Only replaces settings already present, using replaceAll so every occurrence changes; a flag
     * absent from the file is not added. Example: with xms=1024 and xmx=2048, "-Xms512m -Xmx512m"
     * becomes "-Xms1024m -Xmx2048m". The whole file is then rewritten.
     */
    private void replaceInFile(File file, boolean shFile) throws Exception {
        String content = FileUtil.readFile(file);
        StringBuilder stb = new StringBuilder();

        if (this.xms > 0) {
            stb.append("-Xms");
            stb.append(this.xms);
            stb.append("m");
            content = content.replaceAll(PATTERN_XMS, stb.toString());
        }

        if (this.xmx > 0) {
            // Clearing the builder keeps the previous flag from being prefixed to this
            // replacement.
            stb.setLength(0);
            stb.append("-Xmx");
            stb.append(this.xmx);
            stb.append("m");
            content = content.replaceAll(PATTERN_XMX, stb.toString());
        }

        if (this.permSize > 0) {
            stb.setLength(0);
            stb.append("-XX:PermSize=");
            stb.append(this.permSize);
            stb.append("m");
            content = content.replaceAll(PATTERN_PERMSIZE, stb.toString());
        }

        if (this.maxPermSize > 0) {
            stb.setLength(0);
            stb.append("-XX:MaxPermSize=");
            stb.append(this.maxPermSize);
            stb.append("m");
            content = content.replaceAll(PATTERN_MAXPERMSIZE, stb.toString());
        }

        // Runs after the substitutions, so the appended line goes at the very end of the rewritten
        // content.
        content = insertMandatoryProperties(content, shFile);

        FileUtil.writeFile(content, file);
    }

    /**
     * Each flag is detected by a plain substring search anywhere in the content, commented-out
     * lines included, and every missing flag is collected with a leading space. They are appended
     * together as one new line, so a second save finds them and appends nothing more.
     */
    private String insertMandatoryProperties(String content, boolean shFile) {
        /*
         * -XX:+UseConcMarkSweepGC -XX:+CMSClassUnloadingEnabled -XX:+UseTLAB
         * -Djava.awt.headless=true
         * -Dsun.security.ssl.allowUnsafeRenegotiation=true
         */

        StringBuilder mandaotyParams = new StringBuilder();

        if (content.indexOf("-XX:+UseConcMarkSweepGC") < 0) {
            this.msgHndl.showMsg(MsgHandler.MsgType.INFO, "inserindo -XX:+UseConcMarkSweepGC ...");
            mandaotyParams.append(" -XX:+UseConcMarkSweepGC");
        }

        if (content.indexOf("-XX:+CMSClassUnloadingEnabled") < 0) {
            this.msgHndl.showMsg(MsgHandler.MsgType.INFO, "inserindo -XX:+CMSClassUnloadingEnabledC ...");
            mandaotyParams.append(" -XX:+CMSClassUnloadingEnabled");
        }

        if (content.indexOf("-XX:+UseTLAB") < 0) {
            this.msgHndl.showMsg(MsgHandler.MsgType.INFO, "inserindo -XX:+UseTLAB ...");
            mandaotyParams.append(" -XX:+UseTLAB");
        }

        if (content.indexOf("-Djava.awt.headless=true") < 0) {
            this.msgHndl.showMsg(MsgHandler.MsgType.INFO, "inserindo -Djava.awt.headless=true ...");
            mandaotyParams.append(" -Djava.awt.headless=true");
        }

        if (content.indexOf("-Dsun.security.ssl.allowUnsafeRenegotiation=true") < 0) {
            this.msgHndl.showMsg(MsgHandler.MsgType.INFO, "inserindo -Dsun.security.ssl.allowUnsafeRenegotiation=true ...");
            mandaotyParams.append(" -Dsun.security.ssl.allowUnsafeRenegotiation=true");
        }

        if (mandaotyParams.length() > 0) {
            if (shFile) {
                // Example: if only -XX:+UseTLAB is missing from a shell file, the appended line is
                // JAVA_OPTS="$JAVA_OPTS  -XX:+UseTLAB", with two spaces because each collected
                // flag starts with one.
                content = content + "\n" + "JAVA_OPTS=\"$JAVA_OPTS " + mandaotyParams + "\"";
            } else {
                content = content + "\n" + "set JAVA_OPTS=%JAVA_OPTS% " + mandaotyParams;
            }
        }

        return content;
    }

    /**
     * Heap sizes use the wrapper property syntax, while the permanent-generation sizes are
     * replaced as inline JVM flags. insertMandatoryProperties is not applied here, so wrapper.conf
     * never receives the appended flags.
     */
    public void replaceInWrapperConf(File wrapperConf) throws Exception {

        String wrapperStr = FileUtil.readFile(wrapperConf);

        if (this.xms > 0) {
            wrapperStr = wrapperStr.replaceAll(PATTERN_WRAPPER_XMS, "wrapper.java.initmemory=" + this.xms);
        }

        if (this.xmx > 0) {
            wrapperStr = wrapperStr.replaceAll(PATTERN_WRAPPER_XMX, "wrapper.java.maxmemory=" + this.xmx);
        }

        StringBuilder stb = new StringBuilder();

        if (this.permSize > 0) {
            stb.setLength(0);
            stb.append("-XX:PermSize=");
            stb.append(this.permSize);
            stb.append("m");
            // Same expression as PATTERN_PERMSIZE minus the capture group, which replaceAll does
            // not need.
            wrapperStr = wrapperStr.replaceAll("-XX\\:PermSize=\\d+m", stb.toString());
        }

        if (this.maxPermSize > 0) {
            stb.setLength(0);
            stb.append("-XX:MaxPermSize=");
            stb.append(this.maxPermSize);
            stb.append("m");
            wrapperStr = wrapperStr.replaceAll("-XX\\:MaxPermSize=\\d+m", stb.toString());
        }

        FileUtil.writeFile(wrapperStr, wrapperConf);
    }

    /**
     * Defaults to bin/run.conf. On Windows the service wrapper file takes precedence when it
     * exists, and otherwise the batch script is read.
     */
    @Override
    public boolean load() {
        boolean useWinServPattern = false;
        File javaOptsFile = new File(this.jbossHome, "bin/run.conf");

        if (EnvironmentUtil.getSO() == EnvironmentUtil.SO.Windows) {
            // Primeiro verifica se o JBoss está rodando como serviço do
            // windows
            File wrapperConf = new File(this.jbossHome, "conf/wrapper.conf");
            if (wrapperConf.exists()) {
                useWinServPattern = true;
                javaOptsFile = wrapperConf;
            } else {
                javaOptsFile = new File(this.jbossHome, "bin/meldaria-w_load_JAVAOPTS.bat");
            }
        }

        return load(javaOptsFile, useWinServPattern);
    }

    /**
     * These values pass the minimum checks in validateValues provided the machine reports at least
     * 512 MB of RAM.
     */
    public void initializeDefaultValues() {
        this.xms = 512;
        this.xmx = 512;
        this.permSize = 128;
        this.maxPermSize = 128;
    }

    /**
     * Returns false only when the file cannot be read. A setting missing from the file leaves its
     * field at the previous value, except MaxPermSize. Digits too large for an int make parseInt
     * throw NumberFormatException, which is not caught here.
     */
    public boolean load(File javaOptsFile, boolean useWinServPattern) {

        String content = null;

        try {
            content = FileUtil.readFile(javaOptsFile);
        } catch (Exception e) {
            this.msgHndl.showMsg(MsgHandler.MsgType.ERROR, "Falha ao ler arquivo que contém as configurações de memória do JBoss - " + javaOptsFile.getAbsolutePath(), e);
            return false;
        }

        Pattern pattern = null;
        Matcher matcher = null;

        // The wrapper mode differs only for the heap sizes; both permanent-generation sizes are
        // always read with the inline flag patterns.
        if (useWinServPattern) {
            pattern = Pattern.compile(PATTERN_WRAPPER_XMS);
            matcher = pattern.matcher(content);
            if (matcher.find()) {
                this.xms = Integer.parseInt(matcher.group(1));
            }

            pattern = Pattern.compile(PATTERN_WRAPPER_XMX);
            matcher = pattern.matcher(content);
            if (matcher.find()) {
                this.xmx = Integer.parseInt(matcher.group(1));
            }
        } else {
            pattern = Pattern.compile(PATTERN_XMS);
            matcher = pattern.matcher(content);
            if (matcher.find()) {
                this.xms = Integer.parseInt(matcher.group(1));
            }

            pattern = Pattern.compile(PATTERN_XMX);
            matcher = pattern.matcher(content);
            if (matcher.find()) {
                this.xmx = Integer.parseInt(matcher.group(1));
            }

        }

        boolean hasMaxPermSize = true;

        pattern = Pattern.compile(PATTERN_MAXPERMSIZE);
        matcher = pattern.matcher(content);
        if (matcher.find()) {
            this.maxPermSize = Integer.parseInt(matcher.group(1));
        } else {
            hasMaxPermSize = false;
            // A missing MaxPermSize is assumed to be 256 MB, in memory and, when PermSize is found
            // below, in the file too.
            this.maxPermSize = 256;
        }

        pattern = Pattern.compile(PATTERN_PERMSIZE);
        matcher = pattern.matcher(content);
        if (matcher.find()) {
            this.permSize = Integer.parseInt(matcher.group(1));
            // Puts the missing flag right after the PermSize text and saves the file. Example:
            // "-XX:PermSize=128m" becomes "-XX:PermSize=128m -XX:MaxPermSize=256m ".
            // String.replace alters every literal copy of that text. If PermSize is absent too,
            // nothing is written.
            if (!hasMaxPermSize) {
                String permSizeStr = matcher.group();
                content = content.replace(permSizeStr, permSizeStr + " -XX:MaxPermSize=256m ");
                try {
                    FileUtil.writeFile(content, javaOptsFile);
                } catch (Exception e) {
                    // A failed write is only reported; load still returns true with maxPermSize
                    // set to 256.
                    this.msgHndl.showMsg(MsgHandler.MsgType.ERROR, "Não há configuração do MaxPermSize, isto é CRÍTICO e afeta a PERFORMANCE do sistema.");
                }
            }
        }

        return true;
    }

    /**
     * Checks run in order and the first failure shows its warning and returns false. RAM bytes
     * become megabytes by dividing by 1024 twice, e.g. 8589934592 becomes 8192. With 8192 MB,
     * xms=1024 and xmx=768 pass the first two checks but fail xms>xmx.
     */
    private boolean validateValues() {

        long totalMemory = EnvironmentUtil.getTotalBytesRamMemory() / 1024 / 1024;

        if (this.xms > totalMemory || this.xmx > totalMemory) {
            this.msgHndl
                    .showMsg(
                            MsgHandler.MsgType.WARN,
                            "Quantidade memória inicial e máxima do JBoss devem ser menores que a disponível no sistema operacional. É recomendável que considere inclusive a quantidade memória utilizada por outros processos na máquina, inclusive para o próprio sistema operacional");
            return false;
        } else if (this.xms < 512 || this.xmx < 512) {
            this.msgHndl
                    .showMsg(MsgHandler.MsgType.WARN, "Quantidade memória inicial e máxima do JBoss devem ser maiores ou igual a 512 MB.");
            return false;
        } else if (this.xms > this.xmx) {
            this.msgHndl
                    .showMsg(MsgHandler.MsgType.WARN,
                            "Quantidade de memória inicial e máxima do JBoss podem ser iguais, mas a quantidade inicial  não pode ser maior que a quantidade máxima.");
            return false;
        } else if (this.permSize > this.maxPermSize) {
            this.msgHndl.showMsg(MsgHandler.MsgType.WARN, "O 'PermSize' tem que ser menor ou igual ao 'MaxPermSize'");
            return false;
        } else if (this.permSize < 128 || this.maxPermSize < 128) {
            this.msgHndl.showMsg(MsgHandler.MsgType.WARN, "O PermSize e o MaxPermSize não podem ser menores que 128 MB.");
            return false;
        } else if (this.permSize > 1024 || this.maxPermSize > 1024) {
            this.msgHndl.showMsg(MsgHandler.MsgType.WARN, "O PermSize e o MaxPermSize não podem ser maiores que 1024 MB.");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Loads a run.conf in shell mode and prints the four parsed values; it saves nothing.
     */
    public static void main(String[] args) throws Exception {

        JBossMemorySetter memSett = new JBossMemorySetter(new File("D:\\Aplicativos\\AS\\jboss_producao"), new DefaultMsgHandler());

        File runConf = new File("D:\\SK-JAVA\\AS\\jboss_producao\\bin\\run.conf");
        memSett.load(runConf, false);

        StringBuilder stb = new StringBuilder();
        stb.append("Xms: ");
        stb.append(memSett.xms);
        stb.append(" Xmx: ");
        stb.append(memSett.xmx);
        stb.append(" Perm Size: ");
        stb.append(memSett.permSize);
        stb.append(" Max Perm Size: ");
        stb.append(memSett.maxPermSize);

        System.out.println(stb);

    }

    @Override
    public long getXmx() {
        return xmx;
    }

    /**
     * Setters store the value as given; range checks happen only in validateValues during
     * saveConfigs.
     */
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
