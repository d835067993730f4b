package com.meldaria.util;

import java.io.ByteArrayOutputStream;

/**
 * Classe criada para expor o array interno do ByteArrayOutputStream, que não
 * permite recuperação do array interno. Para usar a CustomByteArrayOutputStream,
 * basta instanciá-la e utilizá-la onde se usa a classe pai. Para obter o array
 * interno de bytes basta chamar o método <code>getInternalBuffer</code>. <br>
 * <br>
 * <br>
 * <font color="#ff0000"><b><i>Cuidado em usar esta classe!!!!!!</i></b></font>
 * 
 */
public class CustomByteArrayOutputStream extends ByteArrayOutputStream {
	/**
	 * Cria uma instância do tipo
	 * CustomByteArrayOutputStream processando a mesma forma da classe pai.
	 * 
	 * @see java.io.ByteArrayOutputStream
	 */
	public CustomByteArrayOutputStream() {
		super();
	}

	/**
	 * Cria uma instância do tipo
	 * CustomByteArrayOutputStream processando a mesma forma da classe pai e
	 * determinando o tamanho inicial do buffer interno.
	 * 
	 * @param size
	 *            - Tamanho inicial do buffer interno
	 * 
	 * @see java.io.ByteArrayOutputStream
	 */
	public CustomByteArrayOutputStream(int size) {
		super(size);
	}

	/**
	 * Método(getter) que possibilita a recuperação do array interno da classe.
	 * 
	 * @return array interno de bytes.
	 */
	public byte[] getInternalBuffer() {
		// The array is usually longer than the data, and only the first size() bytes are valid. A
		// later write may replace the array and leave a returned reference stale, and changes made
		// through it alter this stream's content.
		return buf;
	}

}
