package br.com.meldaria.acaoagendada;

/**
 * Enumeration of reserved framework timer names
 */
public enum SchedulerNames {
	MELDARIA_DEFAULT_SCHEDULER("sw.default.scheduler");

	private String name;

	SchedulerNames(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
