/*
 * Checks that EnvironmentUtil's version comparisons return 1, 0 or -1 as the first version is
 * newer, equal or older. compareJavaVersionWith compares the running JVM with its argument, and
 * compareVersion splits on the given separator, here "b", before the build number.
 */
package br.com.meldaria.skw.environment.utils;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.junit.Assume.assumeThat;

import org.junit.Before;
import org.junit.Test;

public class EnvironmentUtilTest {

	@Before
	public void setUp() throws Exception {
		
		
	}

	/**
	 * Results depend on the JVM running the test: older versions give +1 and the running version
	 * gives 0. The 1.8.0_153 check (-1) holds only on 1.8.0_152 and is skipped on other JVMs.
	 */
	@Test
	public void testCompareJavaVersion() throws Exception{
		// Printing the version makes a failed run show which JVM it ran on.
		System.out.println(new StringBuilder("Java version: ").append(System.getProperty("java.version")).toString());
		assertThat( EnvironmentUtil.compareJavaVersionWith("1.8.0_0"), is(+1));
		assertThat( EnvironmentUtil.compareJavaVersionWith("1.8"), is(+1));
		assertThat( EnvironmentUtil.compareJavaVersionWith("1.7.0_10"), is(+1));
		assertThat( EnvironmentUtil.compareJavaVersionWith("1.7.0_75"), is(+1));
		assertThat( EnvironmentUtil.compareJavaVersionWith("1.7"), is(+1));
		
		assertThat( EnvironmentUtil.compareJavaVersionWith(System.getProperty("java.version")), is(0));
		assumeThat(System.getProperty("java.version"), is("1.8.0_152"));
		assertThat( EnvironmentUtil.compareJavaVersionWith("1.8.0_153"), is(-1));
	}
	
	@Test
	public void testCompareVersion() throws Exception{
		assertThat(EnvironmentUtil.compareVersion("3.13.0b300","3.13.0b300", "b"), is(0));
		assertThat(EnvironmentUtil.compareVersion("3.13.1b300","3.13.1b300", "b"), is(0));
		assertThat(EnvironmentUtil.compareVersion("3.13.1b301","3.13.1b301", "b"), is(0));		
		assertThat(EnvironmentUtil.compareVersion("3.0.1b301","3.0.1b301", "b"), is(0));
		
		// The minor part 15 beats 14 before the build numbers are looked at, so b1 against b999
		// does not matter.
		assertThat(EnvironmentUtil.compareVersion("3.15.0b1","3.14.40b999", "b"), is(1));
		assertThat(EnvironmentUtil.compareVersion("3.13.1b301","3.14.0b1", "b"), is(-1));

		assertThat(EnvironmentUtil.compareVersion("3.0b10","3.0b10", "b"), is(0));		
		assertThat(EnvironmentUtil.compareVersion("3.0b10","3.0b10", "b"), is(0));
		// Version parts compare as numbers, so 10 is above 0.
		assertThat(EnvironmentUtil.compareVersion("3.10b10","3.0b10", "b"), is(1));

		// Build numbers compare as numbers: 10 beats 9, although "10" sorts before "9" as text.
		assertThat(EnvironmentUtil.compareVersion("2.0b10","2.0b9", "b"), is(1));
		// The major part 2 against 3 decides, whatever the larger build number.
		assertThat(EnvironmentUtil.compareVersion("2.0b10","3.0b1", "b"), is(-1));
		assertThat(EnvironmentUtil.compareVersion("3.0b10","3.1b9", "b"), is(-1));	
	}
	
}
