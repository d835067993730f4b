package br.com.meldaria.skw.environment.upd.db.tag;

/**
 * Classe geradora de tag para o banco
 */
public interface DBTag
{	

	/**
	 * Palavra-Chave para encontrar tags de remoção de objetos no banco, esta palavra-chave é prioritária em relação
	 * a qualquer outro trabalho que for detectado para o mesmo objeto
	 */
	String DROP = "drop";
	
	/**
	 * Opcode de nenhuma operação realizada no banco
	 */
	int SQL_NULL = 0;
	/**
	 * Opcode de instrução SQL de criar coluna, tabela ou índice. Indica não apenas criação, mas backup também. Está
	 * associado sempre a uma requisição de Dropamento do objeto original
	 */
	int SQL_CREATE = 1;
	/**
	 * Opcode de instrução SQL de modificar estrutura da tabela. Não está associada a instruções DROP e CREATE. É usada
	 * quando a alteração da estrutura é possível e desejada
	 */
	int SQL_ALTER = 2;
	/**
	 * Opcode de instrução SQL de remover + definitivamente+ uma tabela, índice, coluna ou seqüenciador do banco de dados.
	 * Significa que nem mesmo backup será realizado. O script é responsável por garantir que o dropamento é seguro
	 */
	int SQL_DROP = 3;
	/**
	 * Prefixo de tag que indica execução de alguma atualização
	 */
	String SCRIPT="script";
	/**
	 * Prefixo de tag que indica criação de tabelas, inclusive backup
	 */
	String CREATE="create";
	/**
	 * Prefixo de tag que indica modificação de alguma estrutura da tabela
	 */
	String MODIFY="modify";

	/**
	 * Define o identificador da etiqueta
	 */
	void setScript(String script);

	/**
	 * Recupera o identificador da etiqueta de conteúdo SQL
	 */
	String getScript();

}
