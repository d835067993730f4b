/*
 * Parses a SQL script file from a fixed absolute path with DBScriptParser and asserts that each
 * parsed DBScript has a name and an occurrence; an empty result passes without asserting anything.
 */
package br.com.meldaria.skw.environment;

import br.com.meldaria.skw.environment.upd.db.DBScript;
import br.com.meldaria.skw.environment.upd.db.DBScriptParser;

import java.io.File;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class ScriptParserTest {
	@Test
	public void testLeituraBinInfoTag() throws Exception {
		DBScriptParser parser = new DBScriptParser();
		List<DBScript> scripts = parser.parse(new File("/meu/querido/arquivo/de/scripts.sql"));
		for(DBScript scr : scripts){
			Assert.assertNotNull(this.buildMessage("Nome", scr), scr.getNome());
			Assert.assertNotNull(this.buildMessage("Ocorrrência", scr), scr.getOcorrencia());
		}
	}
	
	/**
	 * Builds the failure text from the field label, script name and script number, such as "Campo
	 * 'Nome' - X 7", leaving out any part that is null.
	 */
	private String buildMessage(String campo, DBScript scr){
		StringBuilder msg = new StringBuilder();
		msg.append("Campo '").append(campo).append("' - ");
		
		if(scr.getNome() != null){
			msg.append(scr.getNome());
		}
		msg.append(" ");
		if (scr.getNumScript() != null) {
			msg.append(scr.getNumScript());
		}
		return msg.toString();
	}
}
