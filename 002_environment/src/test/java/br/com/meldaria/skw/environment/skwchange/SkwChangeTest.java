/*
 * Saves, finds, validates and deletes a SkwChange through SankhyawServiceInvoker against a
 * BusinessServiceStub started before each test and stopped after it. The service accepts user SUP
 * with one password and knows a single valid order number. The second test checks that a wrong
 * password and a stopped service both surface as IllegalStateException.
 */
package br.com.meldaria.skw.environment.skwchange;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.service.BusinessServiceStub;

public class SkwChangeTest {
	private static final BigDecimal NUM_OS = new BigDecimal("1067406");

	private BusinessServiceStub service;
	private String baseUrl;

	@Before
	public void startService() throws Exception {
		// Port 0 unless stubs.service.port is set; the list holds the order numbers the service
		// treats as valid.
		service = new BusinessServiceStub(Integer.getInteger("stubs.service.port", 0), "SUP", "segredo", Arrays.asList(NUM_OS));
		service.start();
		// Built after start so getPort gives the port actually bound when 0 was asked for.
		baseUrl = "http://127.0.0.1:" + service.getPort();
	}

	@After
	public void stopService() {
		service.stop();
	}

	@Test
	public void salvaBuscaValidaERemoveMudancaDeUmBranch() throws Exception {
		SankhyawServiceInvoker invoker = new SankhyawServiceInvoker(baseUrl, "SUP", "segredo");
		// The branch name gives the order number 1067406 and the base version 3.21.1; the branch
		// name read back drops the b10 part.
		SkwChange change = SkwChange.fromBranchName("1067406-3.21.1b10", "joao");
		change.setDhCriacao(Timestamp.valueOf("2024-05-10 14:05:37"));
		change.setRevisaoCriacao(117502L);
		change.setRevisaoUltimoCommitTrunk(117600L);
		change.save(invoker);

		SkwChange found = SkwChange.fromMeldariaW(NUM_OS, invoker);
		// compareTo is used because BigDecimal.equals also compares scale.
		assertEquals(0, NUM_OS.compareTo(found.getNumOs()));
		assertEquals("1067406-3.21.1", found.getBranchName());
		assertEquals("3.21.1", found.getVersaoBase());
		assertEquals("joao", found.getAutor());
		assertEquals(Long.valueOf(117502L), found.getRevisaoCriacao());
		assertEquals(Long.valueOf(117600L), found.getRevisaoUltimoCommitTrunk());
		assertFalse(found.isFinalizada());
		// stored with minute precision
		assertEquals(Timestamp.valueOf("2024-05-10 14:05:00"), found.getDhCriacao());

		assertTrue(SkwChange.numOsIsValid(NUM_OS, invoker));
		assertFalse(SkwChange.numOsIsValid(new BigDecimal("7654321"), invoker));

		// The first delete succeeds, the second reports failure because the change no longer
		// exists, and the lookup in between returns null.
		assertFalse(found.delete(invoker).isFail());
		assertNull(SkwChange.fromMeldariaW(NUM_OS, invoker));
		assertTrue(found.delete(invoker).isFail());
	}

	@Test
	public void senhaErradaEServicoForaDoArSaoInformados() throws Exception {
		SankhyawServiceInvoker invoker = new SankhyawServiceInvoker(baseUrl, "SUP", "antiga");
		try {
			// The wrong password must be reported with a message about the password having
			// changed.
			SkwChange.fromMeldariaW(NUM_OS, invoker);
			fail();
		} catch (IllegalStateException e) {
			assertThat(e.getMessage(), containsString("alterou a senha"));
		}

		// Once the service is stopped, the failure's cause is the invoker's own exception.
		service.stop();
		try {
			SkwChange.fromMeldariaW(NUM_OS, new SankhyawServiceInvoker(baseUrl, "SUP", "segredo"));
			fail();
		} catch (IllegalStateException e) {
			assertThat(e.getCause(), org.hamcrest.Matchers.instanceOf(SankhyawServiceInvoker.SankhyawServiceInvokerException.class));
		}
	}
}
