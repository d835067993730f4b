package br.com.meldaria.skw.environment.servers;

/**
 * Thread that waits for an optional delay and then halts the JVM with status 10, skipping shutdown
 * hooks; execute starts one with a five-second delay and returns immediately.
 */
public class ReinicializadorSistema extends Thread {
	private final int STATUS_CODE_RESTART = 10;

	private int secondsTimeout;

	public ReinicializadorSistema(int secondsTimeout) {
		this.secondsTimeout = secondsTimeout;
	}

	@Override
	public void run() {
		try {
			System.out.println("Reinicializando JBoss...");
			if (secondsTimeout > 0) {
				// A timeout of zero or less halts right away.
				sleep(secondsTimeout * 1000);
			}

			Runtime.getRuntime().halt(STATUS_CODE_RESTART);
		} catch (Exception e) {
			throw new IllegalStateException("Falha no processo de reinicialização do sistema", e);
		}
	}

	public static void execute() throws Exception {
		ReinicializadorSistema systemHalt = new ReinicializadorSistema(5);
		systemHalt.start();
	}
	
}
