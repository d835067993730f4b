/*
 * Mutable data holder with ten private fields, each with a plain getter and setter. It has no
 * constructor logic, validation or defaults, so every field is null until its setter is called.
 */
package br.com.meldaria.skw.environment.skwchange;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class AutorizacaoSkwChange {
    /**
     * hash, like every other field, accepts null or any string, and nothing checks its format.
     */
    private String hash;
    /**
     * numOs and revisaoBranch are stored as given, so any scale or precision the caller's
     * BigDecimal carries is kept.
     */
    private BigDecimal numOs;
    private String usuarioSvn;
    private String versao;
    private String fonte;
    private BigDecimal revisaoBranch;
    private String idRegra;
    private String detalhes;
    /**
     * The setter keeps the caller's Timestamp reference rather than a copy. Timestamp is mutable,
     * so later changes to that object show through getDhLiberacao.
     */
    private Timestamp dhLiberacao;
    private String observacao;

    public String getDetalhes() {
        return detalhes;
    }

    public void setDetalhes(String detalhes) {
        this.detalhes = detalhes;
    }

    public String getUsuarioSvn() {
        return usuarioSvn;
    }

    public void setUsuarioSvn(String usuarioSvn) {
        this.usuarioSvn = usuarioSvn;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setNumOs(BigDecimal numOs) {
        this.numOs = numOs;
    }

    public BigDecimal getNumOs() {
        return numOs;
    }

    public BigDecimal getRevisaoBranch() {
        return revisaoBranch;
    }

    public void setRevisaoBranch(BigDecimal revisaoBranch) {
        this.revisaoBranch = revisaoBranch;
    }

    public Timestamp getDhLiberacao() {
        return dhLiberacao;
    }

    public void setDhLiberacao(Timestamp dhLiberacao) {
        this.dhLiberacao = dhLiberacao;
    }

    public String getIdRegra() {
        return idRegra;
    }

    public void setIdRegra(String idRegra) {
        this.idRegra = idRegra;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    public String getVersao() {
        return versao;
    }

    public void setVersao(String versao) {
        this.versao = versao;
    }

    public String getFonte() {
        return fonte;
    }

    public void setFonte(String fonte) {
        this.fonte = fonte;
    }
}
