package br.com.meldaria.MethodInfo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Prover metadados aplicaveis aos metodos 
 * de funções e extensões.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME) 
public @interface MethodInfo {
	// Nome do método. Nome claro para uso em menus/interface  
	public String name();  
	
	// Descrição lógica/funcional. Deve descrever o tipo de processamento  
	// interno e nao apenas repetir as informacoes do objetivo/nome da  
	// funcao.
	public String description();  
	
	// Categoria a qual a funcao pertence
	public String category();		
	
	// Array que representa os argumentos da funcao
	// cada argumento são 2 ou mais posicoes nesse array, uma de nome, uma de 
	// tipo ( e outra de operarand caso seja possivel escolher valor de 
	// 'lista' caso seja retornada a tabela do esquema dessa funcao na
	// aplicacao
	public String[] arguments();
	
}
