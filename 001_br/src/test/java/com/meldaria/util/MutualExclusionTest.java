/*
 * Tests two locks: a MutualExclusion handle waits while any handle of the opposing group is open,
 * and a ResourceLock key blocks or refuses other callers until it is released.
 */
package com.meldaria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MutualExclusionTest {

	@Test
	public void grupoEsperaAChaveDoOutroSerLiberada() throws Exception {
		MutualExclusion.Handle exportacao = MutualExclusion.registryAndWait("exportacao", "importacao");
		// Two handles of the same group can be open at once, so the importing thread has to wait
		// until both are closed.
		MutualExclusion.Handle exportacao2 = MutualExclusion.registryAndWait("exportacao", "importacao");
		final CountDownLatch entrou = new CountDownLatch(1);
		Thread importacao = new Thread() {
			public void run() {
				try {
					MutualExclusion.close(MutualExclusion.registryAndWait("importacao", "exportacao"));
					entrou.countDown();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		importacao.start();
		MutualExclusion.close(exportacao);
		// With one export handle still open, the import must not get in within 300 ms.
		assertFalse(entrou.await(300, TimeUnit.MILLISECONDS));
		MutualExclusion.close(exportacao2);
		assertTrue(entrou.await(5, TimeUnit.SECONDS));
		try {
			// A second close of the same handle is expected to fail with exactly this message.
			MutualExclusion.close(exportacao2);
			org.junit.Assert.fail();
		} catch (IllegalStateException e) {
			assertEquals("MutualExclusion handle already closed.", e.getMessage());
		}
	}

	@Test(timeout = 10000)
	public void recursoBloqueadoAteSerLiberado() throws Exception {
		ResourceLock.LockHandle lock = ResourceLock.getLock("arquivo.pkg");
		assertTrue(ResourceLock.isLocked("arquivo.pkg"));
		// While the key is held, a non-blocking request and a request that waits 100 ms both get
		// null instead of a lock.
		assertNull(ResourceLock.getLock("arquivo.pkg", false));
		assertNull(ResourceLock.getLock("arquivo.pkg", 100L));
		final ResourceLock.LockHandle[] outro = new ResourceLock.LockHandle[1];
		Thread t = new Thread() {
			public void run() {
				outro[0] = ResourceLock.getLock("arquivo.pkg");
			}
		};
		t.start();
		// After 300 ms the thread must still be blocked inside getLock.
		t.join(300);
		assertTrue(t.isAlive());
		ResourceLock.release(lock);
		t.join(5000);
		assertNotNull(outro[0]);
		assertTrue(ResourceLock.getLockedResourceskeys().containsKey("arquivo.pkg"));
		outro[0].release();
		assertFalse(ResourceLock.isLocked("arquivo.pkg"));
	}
}
