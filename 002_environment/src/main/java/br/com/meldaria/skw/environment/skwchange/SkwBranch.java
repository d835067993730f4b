/*
 * Parses, rebuilds and orders branch names of the form NUMOS-version, with an optional bN build
 * suffix. The public constructor composes the name from its parts, while parse fills the fields
 * through the package-private constructor.
 */
package br.com.meldaria.skw.environment.skwchange;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SkwBranch implements Comparable<SkwBranch> {

    /**
     * Group 1 is the name without the build suffix, group 2 a number of 6 to 10 digits, group 3
     * either trunk or a dotted version of two or three parts, and group 4 the optional build
     * digits; for example "1067406-3.21.1b10" gives 1067406, "3.21.1" and 10.
     */
    public static final Pattern BRANCH_NAME_PATTERN = Pattern.compile("(" +
        // numOS - versao
        "(\\d{6,10})-" + "(trunk|\\d+\\.\\d+(?:\\.\\d+)?)" +
        // continua com (numOS - versao)
        ")" +
        // Versão do Branch
        "(?:b(\\d+))?");
    private String nome;
    private String versaoBase;
    private BigDecimal numOs;
    private BigDecimal build;

    /**
     * Leaves every field null; parse and SkwChange.fromMeldariaW fill them in afterwards.
     */
    SkwBranch() { }

    /**
     * For example, 1067406 and "trunk" give nome "1067406-trunk". build stays null, and the parts
     * are not checked against the pattern.
     */
    public SkwBranch(BigDecimal numOs, String versaoBase) {
        StringBuilder stb = new StringBuilder();
        stb.append(numOs);
        stb.append("-");
        stb.append(versaoBase);
        this.nome = stb.toString();

        this.numOs = numOs;
        this.versaoBase = versaoBase;
    }

    public static SkwBranch parse(String branchName) {
        Matcher matcher = BRANCH_NAME_PATTERN.matcher(branchName);
        // find accepts a match anywhere in the text, so surrounding characters are ignored. No
        // match returns null, and a null name throws NullPointerException.
        if (!matcher.find()) {
            return null;
        }

        SkwBranch skwBranch = new SkwBranch();
        // nome excludes the bN suffix, which toString adds back from build.
        skwBranch.nome = matcher.group(1);
        skwBranch.numOs = new BigDecimal(matcher.group(2));
        skwBranch.versaoBase = matcher.group(3);
        if (matcher.group(4) != null) {
            skwBranch.build = new BigDecimal(matcher.group(4));
        }

        return skwBranch;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getVersaoBase() {
        return versaoBase;
    }

    public void setVersaoBase(String versaoBase) {
        this.versaoBase = versaoBase;
    }

    public BigDecimal getNumOs() {
        return numOs;
    }

    public void setNumOs(BigDecimal numOs) {
        this.numOs = numOs;
    }

    public BigDecimal getBuild() {
        return build;
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append(this.nome);
        if (build != null) {
            str.append("b");
            str.append(build);
        }
        return str.toString();
    }

    /**
     * All four samples match the pattern, so parse returns non-null for each, and the printed text
     * equals the input.
     */
    public static void main(String[] args) {
        String[] b = { "1067406-trunkb117502", "1067406-trunk", "1067406-3.20", "1067406-3.21.1b10" };
        for (String branchName : b) {
            System.out.println(parse(branchName).toString());
        }
    }

    @Override
    public int compareTo(SkwBranch o) {

        int compare = this.numOs.compareTo(o.numOs);
        if (compare != 0) {
            return compare;
        }

        compare = this.versaoBase.compareTo(o.versaoBase);
        if (compare != 0) {
            return compare;
        }

        if (this.build == null && o.build == null)
            return 0;

        if (this.build == null)
            return -1;
        if (o.build == null)
            return 1;

        compare = this.build.compareTo(o.build);
        if (compare != 0) {
            return compare;
        }

        return 0;
    }
}
