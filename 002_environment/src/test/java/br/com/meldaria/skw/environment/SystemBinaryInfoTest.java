/*
 * Checks SystemBinaryInfo.fromTsiparText against two sample text resources, loaded relative to
 * SystemBinaryInfo's package. One is a 3.13.0 build text without a numeric version line. The other
 * is a development build text that carries one.
 */
package br.com.meldaria.skw.environment;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.nullValue;

import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.skw.environment.utils.FileUtil;

import java.io.InputStream;
import java.text.SimpleDateFormat;

import org.junit.Test;

public class SystemBinaryInfoTest {
	/**
	 * Minute precision, so the date assertions ignore any seconds in the parsed date.
	 */
	private SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	
	@Test
	public void testLeituraBinInfoTag() throws Exception {
		InputStream in =  null;
		try{
			in = SystemBinaryInfo.class.getResourceAsStream("resources/binaryinfo/tsipar_VERSAOSKWI18N_3.13.0.txt");
			String tsiparSkwBinTextParam = FileUtil.readStream(in);
			
			SystemBinaryInfo info = SystemBinaryInfo.fromTsiparText(tsiparSkwBinTextParam);
			assertThat("Versão do sistema", info.getSkwVersion(), is("3.13.0b11"));
			assertThat("Nro de Revisão", info.getRevisionNumber(), is(85620L));
			assertThat("ID da Compilação)", info.getBuildId(), is(13L));
			assertThat("Data", this.dtFormat.format(info.getBuildDate()), is("30/03/2016 09:09"));
			// This sample has no "Nro da versão" line, so the optional group is absent and the
			// field stays null.
			assertThat("Versão sistema", info.getSkwNumericVersion(), is(nullValue()));
		}finally{
			EnvironmentUtil.close(in);
		}
	}
	
	@Test
	public void testLeituraBinInfoTrunk() throws Exception {
		InputStream in =  null;
		try{
			in = SystemBinaryInfo.class.getResourceAsStream("resources/binaryinfo/tsipar_VERSAOSKWI18N_trunk.txt");
			String tsiparSkwBinTextParam = FileUtil.readStream(in);
			
			SystemBinaryInfo info = SystemBinaryInfo.fromTsiparText(tsiparSkwBinTextParam);
			// The development build keeps the word in its version ("desenvolvimentob3640"); the
			// numeric form comes only from the optional line.
			assertThat("Versão do sistema", info.getSkwVersion(), is("desenvolvimentob3640"));
			assertThat("Nro de Revisão", info.getRevisionNumber(), is(85620L));
			assertThat("ID da Compilação)", info.getBuildId(), is(1480L));
			assertThat("Data", this.dtFormat.format(info.getBuildDate()), is("30/03/2016 10:21"));
			assertThat("Versão sistema", info.getSkwNumericVersion(), is("3.14.0"));
		}finally{
			EnvironmentUtil.close(in);
		}
	}
}
