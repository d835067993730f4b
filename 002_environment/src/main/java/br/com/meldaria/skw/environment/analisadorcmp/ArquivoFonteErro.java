/*
 * Holds the line number and cause text of one source error, exposed through plain getters and
 * setters.
 */
package br.com.meldaria.skw.environment.analisadorcmp;

public class ArquivoFonteErro {

  private String path;
  private long linha;
  private String causa;

  public long getLinha() {
    return linha;
  }

  public void setLinha(long linha) {
    this.linha = linha;
  }

  public String getCausa() {
    return causa;
  }

  public void setCausa(String causa) {
    this.causa = causa;
  }
}
