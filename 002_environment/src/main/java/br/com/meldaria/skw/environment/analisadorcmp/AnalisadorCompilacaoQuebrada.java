/*
 * Creates an instance only through the static analisar factory, which stores the given log text
 * and then runs the analysis step before returning the instance.
 */
package br.com.meldaria.skw.environment.analisadorcmp;

import java.util.Collection;

public class AnalisadorCompilacaoQuebrada {

  private String log;
  private String versao;
  private String projeto;
  private Collection<ArquivoFonteErro> fontes;

  private AnalisadorCompilacaoQuebrada() {
  
  }

  public static AnalisadorCompilacaoQuebrada analisar(String log) throws Exception {
    AnalisadorCompilacaoQuebrada acq = new AnalisadorCompilacaoQuebrada();
    acq.log = log;
    acq.executarAnalise();
    return acq;
  }

  private void executarAnalise()  {
    
  }
}
