/*
 * Round-trips a named data source through ConfMgr's save and load, using a fresh temporary
 * workspace.
 */
package br.com.meldaria.skwextool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import br.com.meldaria.skw.environment.DBType;
import br.com.meldaria.skw.environment.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ConfMgrTest {

	/** A named data source saved before any developer database reloads with its own type. */
	@Test
	public void namedDataSourceSavedWithoutDevBaseReloadsWithItsType() throws Exception {
		File ws = Files.createTempDirectory("exttool").toFile();
		ConfMgr conf = ConfMgr.getInstance();
		conf.setWorkspace(ws);
		// No developer database is set, which is the case this test covers.
		conf.setDsDevBase(null);
		DataSource jtds = new DataSource();
		jtds.setDbType(DBType.JTDS_SQLSERVER);
		jtds.setHost("localhost");
		conf.putDS("homologacao", jtds);
		conf.save();

		// The source is removed from memory first, so the one seen afterwards can only have come
		// from the file that load reads.
		conf.removeDS("homologacao");
		conf.load();

		Map<String, DataSource> loaded = new HashMap<>();
		// The test expects the listener to receive the current map as soon as it is added, so it
		// reads the loaded sources through that call.
		conf.addDataSourceModifyListner(loaded::putAll);
		assertEquals(DBType.JTDS_SQLSERVER, loaded.get("homologacao").getDbType());
		assertNull(conf.getDsDevBase());
		// The source is removed again because ConfMgr.getInstance hands the same instance to the
		// other tests.
		conf.removeDS("homologacao");
	}
}
