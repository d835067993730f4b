/*
 * Parks a named thread in Object.wait and checks that ThreadTool.dumpStacks writes a line to the
 * file with its name, priority, id and state, followed by its stack frames.
 */
package br.com.meldaria.skw.environment.utils;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ThreadToolTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void dumpStacksGravaCadaThreadComPilha() throws Exception {
		final Object lock = new Object();
		Thread worker = new Thread("trabalhador-de-teste") {
			public void run() {
				synchronized (lock) {
					try {
						lock.wait();
					} catch (InterruptedException ignored) {
					}
				}
			}
		};
		worker.start();
		// Polling until WAITING makes sure the dump sees the thread inside wait and not still
		// starting.
		while (worker.getState() != Thread.State.WAITING) {
			Thread.sleep(10);
		}
		File dump = new File(tmp.getRoot(), "threads.txt");
		try {
			ThreadTool.dumpStacks(dump);
		} finally {
			// The interrupt ends the wait even when the dump fails.
			worker.interrupt();
		}
		String text = FileUtil.readFile(dump);
		assertThat(text, containsString("\"trabalhador-de-teste\" prio=5 tid=" + worker.getId() + " WAITING worker"));
		assertThat(text, containsString("java.lang.Object.wait"));
		// ThreadToolTest$1 is the anonymous Thread subclass, so its run frame must appear.
		assertThat(text, containsString("ThreadToolTest$1.run"));
	}
}
