package br.com.meldaria.skw.environment.pkgextension;

import br.com.meldaria.skw.environment.upd.db.DBScript;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.skw.environment.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SkWExtScriptParser {
    
    /**
     * MULTILINE lets ^ anchor at each line start, DOTALL lets .*? span lines, and the lazy
     * quantifier stops each match at the first terminator line after the header.
     */
    private final static String   REGEX_BLOCK          = "^(\\s*)\\/\\*(\\s*)(Requer|NomeObjeto|TipoObjeto|NomeTabela|Executar|Conexao)\\s*:.*?^(\\s*)(\\/[^*]?|GO\\b)";
    
    private static Pattern pattern = Pattern.compile(REGEX_BLOCK, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
    
    public static void main(String[] args) throws Exception {
        File scriptFile = new File("D:\\temp\\oracle.sql");
        
        InputStream sqlIn = null;
        try {        
            sqlIn = new FileInputStream(scriptFile);
            List<DBScript> lista1 = parse(sqlIn, true);
            for (DBScript s : lista1) {
                System.out.println(s.getScript());
            }
            
        }finally {
            // Runs even when parse throws, so the stream is closed on failure too.
            EnvironmentUtil.close(sqlIn);
        }
        
    }

    public static List<DBScript> parse(InputStream in, boolean oracle) throws Exception {
        List<DBScript> scripts = new ArrayList<DBScript>();
        String scritpsStr = FileUtil.readStream(in);
        
        Matcher matcher = pattern.matcher(scritpsStr);
        int i = 0;
        while (matcher.find()) {
            i++;
            String block = matcher.group();

            int headerBeginIndex = block.indexOf("/*") + 2;
            int headerEndIndex = block.indexOf("*/");
            String header = block.substring(headerBeginIndex, headerEndIndex);
            DBScript dbScript = new DBScript();
            StringTokenizer st = new StringTokenizer(header, "\n");
            while (st.hasMoreTokens()) {
                String line = st.nextToken();
                // Lines end in \r for CRLF input, which trim removes along with blank lines.
                if ("".equals(line.trim())) {
                    continue;
                }

                // Splits at the first colon, so "Executar: a:b" gives the value "a:b".
                int index = line.indexOf(":");
                if (index == -1) {
                    throw new Exception("A linha '" + line + "' não parece estar no formato correto.");
                }

                String name = line.substring(0, index).trim();
                String value = line.substring(index + 1).trim();

                // Requer and Conexao lines pass the format check but are not stored.
                if ("NomeObjeto".equalsIgnoreCase(name)) {
                    dbScript.setNomeObjeto(value);
                } else if ("TipoObjeto".equalsIgnoreCase(name)) {
                    dbScript.setTipoObjeto(value);
                } else if ("NomeTabela".equalsIgnoreCase(name)) {
                    dbScript.setNomeTabela(value);
                } else if ("Executar".equalsIgnoreCase(name)) {
                    dbScript.setExecutar(value);
                }
            }
            
            
            int endIndex = -1;
            String scriptValue = block.substring(headerEndIndex+2);
            if(oracle) {
                // The block ends at its terminator, so the last slash marks where the SQL stops.
                endIndex = scriptValue.lastIndexOf("/");
            }else {
                // Scans backward for a case-insensitive GO; for "\nSELECT 1\nGO" (length 12) it
                // starts at 10 and matches at once.
                endIndex = scriptValue.length() - 2;
                while (endIndex >= 0 && !scriptValue.regionMatches(true, endIndex, "GO", 0, 2)) {
                    endIndex--;
                }
            }
            
            if(endIndex < 0) {
                throw new IllegalStateException("Script não encerrado adequadamente: " + dbScript.getId());
            }
            
            String sqlScript = scriptValue.substring(0,endIndex);
            dbScript.setScript(sqlScript);
            
            scripts.add(dbScript);
            
        }
        
        return scripts;
    }
    
    
}
