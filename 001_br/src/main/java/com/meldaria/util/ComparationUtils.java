package com.meldaria.util;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ComparationUtils {

	 /** 
	   * <b> Compara 2 versões do SKW</b>.
	   * <p>
	   * Este método compara duas versões do SKW no seguinte formato <code>x.x.x</code>bx (x = númerico). 
	 * Para versões de desenvolvimento a string pode conter apenas "desenvolvimento"bx .
	 * Qualquer versão de desenvolvimento é mais recente que uma versão oficial.   
	   * </p>
	    *
	    * @return valores inteiro refletindo a comparação entre as duas versões
	    */ 
	public static int compareSkwVersion(String version1, String version2) {
		// The whole string must match. Groups 2-4 are the dotted numbers and group 5 is the build.
		// Example: "3.1.0b12" gives 3, 1, 0 and 12, while "desenvolvimentob7" leaves groups 2-4
		// null.
		Pattern regExp = Pattern.compile("((\\d+)\\.(\\d+)\\.(\\d+)|desenvolvimento)b(\\d+)");
		Matcher matchVersion1 = regExp.matcher(version1);
		Matcher matchVersion2 = regExp.matcher(version2);
		if(!matchVersion1.matches() || !matchVersion2.matches()){
			throw new IllegalArgumentException("Não é possível comparar as versões '" + version1 +"' e '" + version2 + "'");
		}
		String fullVersion1 = matchVersion1.group(1);
		String fullVersion2 = matchVersion2.group(1);
		String buildNumber1 = matchVersion1.group(5);
		String buildNumber2 = matchVersion2.group(5);
		boolean ehDesenvolvimento1 = "desenvolvimento".equals(fullVersion1);
		boolean ehDesenvolvimento2 = "desenvolvimento".equals(fullVersion2);
		
		Comparator<String> comp = new Comparator<String>() {
			// Absent parts count as 0. Only the sign of the result is meaningful, and digits
			// beyond int range make parseInt throw.
			public int compare(String valor1, String valor2) {
				int intValue1 = 0;
				int intValue2 = 0;
				if (valor1 != null) {
					intValue1 = Integer.parseInt(valor1);
				}
				if (valor2 != null) {
					intValue2 = Integer.parseInt(valor2);
				}
				return intValue1 - intValue2;
			}
		};
		
		int result = 0;
		
		// Two development versions differ only by build number.
		if (ehDesenvolvimento1 && ehDesenvolvimento2) {
				result = comp.compare(buildNumber1, buildNumber2);
		}else if(ehDesenvolvimento1 && !ehDesenvolvimento2){
			result = 1;
		}else if(!ehDesenvolvimento1 && ehDesenvolvimento2){
			result = -1;
		}else{
			// Parts compare numerically from left to right, so "3.10.0b1" is newer than
			// "3.9.9b50".
			if ((result = comp.compare(matchVersion1.group(2),matchVersion2.group(2))) == 0) {
				if ((result = comp.compare(matchVersion1.group(3),matchVersion2.group(3))) == 0) {
					if ((result = comp.compare(matchVersion1.group(4),matchVersion2.group(4))) == 0) {
						result = comp.compare(buildNumber1, buildNumber2);
					}
				}
			}
		}
		
		return result;
	}
	
	/** 
	   * <b> Compara 2 versões do SANNFE</b>.
	   * <p>
	   * Este método compara duas versões do SANNFE no seguinte formato <code>x.x</code>.
	   * Para versões de desenvolvimento a string pode conter apenas "trunk".
	   * Qualquer versão de desenvolvimento é mais recente que uma versão oficial.
	   * </p>
	    *
	    * @return valores inteiro refletindo a comparação entre as duas versões
	    */ 
	public static int compareSanNFeVersion(String version1, String version2) {
		// Groups 2 and 3 hold major and minor, and "trunk" leaves both null.
		Pattern regExp = Pattern.compile("((\\d+)\\.(\\d+)|trunk)");
		Matcher matchVersion1 = regExp.matcher(version1);
		Matcher matchVersion2 = regExp.matcher(version2);
		if(!matchVersion1.matches() || !matchVersion2.matches()){
			throw new IllegalArgumentException("Não é possível comparar as versões '" + version1 +"' e '" + version2 + "'");
		}
		String fullVersion1 = matchVersion1.group(1);
		String fullVersion2 = matchVersion2.group(1);
		boolean ehDesenvolvimento1 = "trunk".equals(fullVersion1);
		boolean ehDesenvolvimento2 = "trunk".equals(fullVersion2);
		
		Comparator<String> comp = new Comparator<String>() {
			public int compare(String valor1, String valor2) {
				int intValue1 = 0;
				int intValue2 = 0;
				if (valor1 != null) {
					intValue1 = Integer.parseInt(valor1);
				}
				if (valor2 != null) {
					intValue2 = Integer.parseInt(valor2);
				}
				return intValue1 - intValue2;
			}
		};
		
		int result = 0;
		
		// All trunk versions are equal to each other.
		if (ehDesenvolvimento1 && ehDesenvolvimento2) {
				result = 0;
		}else if(ehDesenvolvimento1 && !ehDesenvolvimento2){
			result = 1;
		}else if(!ehDesenvolvimento1 && ehDesenvolvimento2){
			result = -1;
		}else{
			// The comparison is numeric, so "2.10" is newer than "2.9".
			if ((result = comp.compare(matchVersion1.group(2),matchVersion2.group(2))) == 0) {
				if ((result = comp.compare(matchVersion1.group(3),matchVersion2.group(3))) == 0) { 
					result = 0;
				}
			}
		}
		
		return result;
	}	
}
