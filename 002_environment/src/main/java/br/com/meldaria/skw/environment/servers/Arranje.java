/*
 * Fixed port arrangements: each pairs an HTTP port with a WildFly port offset, both rising by 100
 * per step from the 8080 and 0 base.
 */
package br.com.meldaria.skw.environment.servers;

public enum Arranje {

	PORTS_00(8080, 0), PORTS_01(8180, 100), PORTS_02(8280, 200), PORTS_03(8380, 300);

	private int httpPort;
	private int wildFlyOffset;
	
	private Arranje(int httpPort, int wildFlyOffset) {
		this.httpPort = httpPort;
		this.wildFlyOffset = wildFlyOffset;
	}

	public int getHttpPort() {
		return httpPort;
	}
	
	public int getWildFlyOffset() {
		return wildFlyOffset;
	}
}
