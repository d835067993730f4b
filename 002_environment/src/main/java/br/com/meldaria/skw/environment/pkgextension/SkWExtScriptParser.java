package br.com.meldaria.skw.environment.pkgextension;

import br.com.meldaria.skw.environment.upd.db.DBScript;
import br.com.meldaria.skw.environment.utils.FileUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SkWExtScriptParser {

	/**
	 * Each match starts at a line opening a header comment whose first key is one of these names.
	 * It runs lazily to the first line that is a lone "/" or starts with the word "GO", whichever the
	 * oracle flag.
	 */
	private static final Pattern pattern = Pattern.compile("^(\\s*)\\/\\*(\\s*)(Requer|NomeObjeto|TipoObjeto|NomeTabela|Executar|Conexao)\\s*:.*?^(\\s*)(\\/(?>\\s*$)|GO\\b)", Pattern.DOTALL | Pattern.MULTILINE );

	public static List<DBScript> parse(InputStream in, boolean oracle) throws Exception {
		List<DBScript> scripts = new ArrayList<DBScript>();

		String scritpsStr = FileUtil.readStream(in);

		Matcher matcher = pattern.matcher(scritpsStr);

		while(matcher.find()) {
			String block = matcher.group();

			int headerBeginIndex = block.indexOf("/*") + 2;
			int headerEndIndex = block.indexOf("*/");
			String header = block.substring(headerBeginIndex, headerEndIndex);
			DBScript dbScript = new DBScript();

			StringTokenizer st = new StringTokenizer(header, "\n");

			while(st.hasMoreTokens()){
				String line = st.nextToken();
				// Blank header lines are skipped, but any other line without a colon aborts the
				// whole parse.
				if("".equals(line.trim())){ continue; }

				int index = line.indexOf(":");

				if(index == -1) {
					throw new Exception("A linha '"+ line +"' não parece estar no formato correto.");
				}

				String name = line.substring(0, index).trim();
				String value = line.substring(index+1).trim();

				if("NomeObjeto".equalsIgnoreCase(name)){
					dbScript.setNomeObjeto(value);
				} else if("TipoObjeto".equalsIgnoreCase(name)){
					dbScript.setTipoObjeto(value);
				} else if("NomeTabela".equalsIgnoreCase(name)){
					dbScript.setNomeTabela(value);
				} else if(name != null && name.toUpperCase().startsWith("EXECUTA")){
					dbScript.setExecutar(value);
				}
			}

			int endIndex = -1;
			String scriptValue = block.substring(headerEndIndex+2);
			if(oracle) {
				// lastIndexOf takes the block's final terminator, so an earlier "/" inside the
				// body stays in the script.
				endIndex = scriptValue.lastIndexOf("/");
			} else {
				endIndex = scriptValue.lastIndexOf("GO");
			}

			if(endIndex < 0) {
				throw new IllegalStateException("Script não encerrado adequadamente: " + dbScript.getId());
			}

			String sqlScript = scriptValue.substring(0, endIndex);
			dbScript.setScript(sqlScript);
			scripts.add(dbScript);
		}

		return scripts;
	}
}
