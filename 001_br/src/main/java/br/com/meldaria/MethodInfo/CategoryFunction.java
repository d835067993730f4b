package br.com.meldaria.MethodInfo;

/**
 * Lista de todas as categorias existentes, caso não seja informada.
 */
public class CategoryFunction {
	public static final String CATEGORIA_FUNCAO_DATA_E_HORA = "Data & Hora";
	public static final String CATEGORIA_FUNCAO_MATEMATICA = "Matem\u00e1tica & Trig";
	public static final String CATEGORIA_FUNCAO_ESTATISTICA = "Estat\u00edstica";
	public static final String CATEGORIA_FUNCAO_BANCO_DADOS = "Banco Dados";
	public static final String CATEGORIA_FUNCAO_LOGICA = "L\u00f3gica";
	public static final String CATEGORIA_FUNCAO_INFORMACAO = "Informa\u00e7\u00e3o";
	public static final String CATEGORIA_FUNCAO_OUTRA = "Outra";
	
	/** Representa o conjunto das outras */
	public static final String CATEGORIA_FUNCAO_TODAS = "Todas";
}
