/*
 * Holds one diagnosed object, named and typed, with an ordered list of problem and description
 * pairs added through addDeTail; the diagnostic checks create one per table and append a detail
 * for each problem found.
 */
package br.com.meldaria.skw.environment.utils;

import java.util.ArrayList;
import java.util.Collection;

public class DiagnosticObjError {
	public enum Type{Tabela, Coluna, Constraint};
	private String name;
	private Type type;
	private Collection<DiagnosticObjDetail> details;

	public DiagnosticObjError(String name, Type type){
		this.name = name;
		this.type = type;
		this.details = new ArrayList<DiagnosticObjDetail>();
	}
	
	public String getName() {
		return name;
	}
	public Type getType() {
		return type;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	public void setType(Type type) {
		this.type = type;
	}
	
	/**
	 * Returns the live list, so details added elsewhere show up here.
	 */
	public Collection<DiagnosticObjDetail> getDetails() {
		return details;
	}

	public void addDeTail(String problem, String description){
		this.details.add(new DiagnosticObjDetail(problem, description));
	}
	
	public static class DiagnosticObjDetail{
		private String problem;
		private String description;
		/**
		 * Private, so outside code gets details only through addDeTail; the enclosing class can
		 * still call it.
		 */
		private DiagnosticObjDetail(String problem, String description){
			this.problem = problem;
			this.description = description;
		}
		public String getProblem() {
			return problem;
		}	
		public String getDescription() {
			return description;
		}
	}
	
}
