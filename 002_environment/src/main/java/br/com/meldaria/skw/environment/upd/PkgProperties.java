/*
 * Holds the metadata read from a package's pkg.properties. loadPkgProperties parses the stream
 * once into protected fields, Pkg extends this class and reads those fields, and the getters
 * expose them.
 */
package br.com.meldaria.skw.environment.upd;

import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

public class PkgProperties {


    protected String skwVersion;
    protected String skwNumericVersion;
    protected String pkgManRequiredMinVersion;
    protected String wpmRequiredVersion;
    protected long svnRevision;
    protected long hudsonBuildId;
    protected Date hudsonDate;

    protected long mgeScriptRequired;

    protected String javaRequiredVersion;
    protected String jbossRequiredVersion;
    protected String pkgDescription;
    protected long ultimaRlzFechada;
    protected Pkg.PkgProfile pkgProfile;

    /**
     * Missing keys fall back to defaults, e.g. no svnRevision gives 0 and no jbossRequiredVersion
     * gives 4.0.5. Numeric values that do not parse throw out of this method, and Pkg turns that
     * into its invalid-package error.
     */
    public void loadPkgProperties(InputStream in) throws Exception {
        Properties props = new Properties();
        props.load(in);

        skwVersion = props.getProperty("skwVersionFull", "");
        skwNumericVersion = props.getProperty("skwNumericVersion", "");
        pkgManRequiredMinVersion = props.getProperty("pkgmanRequiredVersion", "1.45");
        svnRevision = Long.parseLong(props.getProperty("svnRevision", "0"));
        // The build id is read from the hudsonBuild key.
        hudsonBuildId = Long.parseLong(props.getProperty("hudsonBuild", "0"));
        hudsonDate = EnvironmentUtil.getHudsonDateFormat().parse(props.getProperty("hudsonDateId"));

        // Trimmed before parsing, so a value such as " 12 " still gives 12.
        mgeScriptRequired = Long.parseLong(props.getProperty("mgeScriptRequired", "0").trim());
        javaRequiredVersion = props.getProperty("javaRequiredVersion", "1.6").trim();
        jbossRequiredVersion = props.getProperty("jbossRequiredVersion", "4.0.5").trim();

        pkgDescription = props.getProperty("pkgDescription").trim();
        wpmRequiredVersion = props.getProperty("wpmRequiredVersion", "1.0");

        // Matched ignoring case, e.g. jiva selects Jiva. Any other text leaves pkgProfile as it
        // was, which is null on a fresh object.
        String profileProperty = props.getProperty("pkgProfile", "Meldaria");

        if ("Meldaria".equalsIgnoreCase(profileProperty)) {
            pkgProfile = Pkg.PkgProfile.Meldaria;
        } else if ("Jiva".equalsIgnoreCase(profileProperty)) {
            pkgProfile = Pkg.PkgProfile.Jiva;
        }

        // ultimaRlzFechada is optional. A missing or non-numeric value is ignored, and the field
        // keeps its previous value, 0 on a fresh object.
        try {
            ultimaRlzFechada = new Long(props.getProperty("ultimaRlzFechada")).longValue();
        } catch (Exception e) {
            //nao faz nada
        }
    }

    public long getMgeScriptRequired() {
        return mgeScriptRequired;
    }


    public String getJavaRequiredVersion() {
        return javaRequiredVersion;
    }

    public String getJbossRequiredVersion() {
        return jbossRequiredVersion;
    }

    public String getPkgDescription() {
        return pkgDescription;
    }

    public String getSkwVersion() {
        return skwVersion;
    }

    public String getSkwNumericVersion() {
        return skwNumericVersion;
    }

    public long getSvnRevision() {
        return svnRevision;
    }




    public long getUltimaRlzFechada() {
        return ultimaRlzFechada;
    }

    public long getHudsonBuildId() {
        return hudsonBuildId;
    }

    public Date getHudsonDate() {
        return hudsonDate;
    }

    public String getPkgManRequiredMinVersion() {
        return pkgManRequiredMinVersion;
    }

    public String getWpmRequiredVersion() {
        return wpmRequiredVersion;
    }

    public Pkg.PkgProfile getPkgProfile() {
        return pkgProfile;
    }

    /**
     * Unlike isDevVersion, which checks for a des prefix, this needs desenvolvimento anywhere in
     * the version; des-1.0 is development but not trunk.
     */
    public boolean isTrunk(){
     return (skwVersion == null || skwVersion.contains("desenvolvimento"));
    }
}
