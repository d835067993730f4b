/*
 * Keeps a set of blocked extension ids for each vendor id, read from an entry inside an EAR, and
 * answers whether a given vendor's extension is blocked. load must run before isBlocked can return
 * true for anything. A missing entry leaves the list empty, and repeated loads add to the same
 * map.
 */
package br.com.meldaria.skw.environment.pkgextension;

import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.skw.environment.utils.FileUtil;
import br.com.meldaria.skw.environment.utils.KeyFormatter;

import com.meldaria.util.StringUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SkwExtBlackList {
	
	private static final String LISTA_EAR_ENTRY = "META-INF/S3xtB.dat";
	
	/**
	 * Keys come from digit strings, so their scale is 0. Lookups must use the same scale, since
	 * BigDecimal equals treats 647 and 647.0 as different.
	 */
	private Map<BigDecimal, Set<String>> blockedByVendor = new HashMap<BigDecimal, Set<String>>();
	
	public boolean isEmpty() {
		return blockedByVendor.isEmpty();
	}
	
	public boolean isBlocked(BigDecimal vendorId, String extensionId) {
		Set<String> vendorBlockedExt = blockedByVendor.get(vendorId);
		if( vendorBlockedExt == null ) {
			return false;
		}
		
		return vendorBlockedExt.contains(extensionId);
	}
	
	public void load(final ZipFile ear) throws Exception {

		ZipEntry listaZipEntry = ear.getEntry( LISTA_EAR_ENTRY );
		if( listaZipEntry == null ) {
			return;
		}
		
		InputStream blockExtIn = null;
		try {
			
			blockExtIn = ear.getInputStream(listaZipEntry);
			String content = FileUtil.readStream(blockExtIn);
			
			content = KeyFormatter.decode(content);
			
			StringReader reader = new StringReader( content );
			BufferedReader buf = new BufferedReader( reader );
			
			String line = null;		
			// each line: vendorId=extId1,extId2;extId3
			Pattern patternLine = Pattern.compile("(\\d+)=(.*)");
			while ((line = buf.readLine()) != null) {
				
				Matcher m = patternLine.matcher(line);			
				// find is not anchored, so the first digits-equals run anywhere in the line is
				// used; lines with no such run are skipped.
				if (m.find()) {
				
					BigDecimal vendorId = new BigDecimal( m.group(1));
					
					Set<String> vendorExtSet = null;
					
					// A vendor that appears on several lines gets one merged set.
					if( blockedByVendor.containsKey(vendorId) ) {
						vendorExtSet = blockedByVendor.get(vendorId);
					}else {
						vendorExtSet = new HashSet<String>();
						blockedByVendor.put(vendorId, vendorExtSet);
					}
					
					String valores = m.group(2);
					// Semicolons become commas so that both act as separators. For example,
					// 12456=a; b,,c yields a, b and c, because tokens are trimmed and
					// StringTokenizer skips empty ones.
					valores = valores.replaceAll(";", ","); 
					
					StringTokenizer tokenizer = new StringTokenizer( valores, ",");
					String extId = null;
					while( tokenizer.hasMoreTokens() ) {
						extId = tokenizer.nextToken().trim();
						if( StringUtils.getEmptyAsNull(extId) != null ) {
							vendorExtSet.add(extId);
						}
					}
				}
			}
		}
		catch (Exception e) {
			// Any failure while reading or parsing is printed and replaced by an
			// IllegalStateException; the stream is closed in finally either way.
			e.printStackTrace();
			throw new IllegalStateException(
					"Erro ao obter recursos necessários para a instalação das Extensões do sistema.");
		} finally {
			EnvironmentUtil.close(blockExtIn);
		}
	}
	

}
