package br.com.meldaria.skw.environment.utils.mbean;

public abstract class ServerMBeanAdapter {
	
	public abstract String getServerVersion();
	public abstract int getHttpPort();
	public abstract String getServerHomeDir();
	
	/**
	 * Always returns the Wildfly reader; on other servers its getters return the defaults.
	 */
	public static ServerMBeanAdapter fromEnvironment() {
		/*
		 * TODO implementar deteção do servidor de aplicação atual. 
		 * Por enquanto apenas o Wildfly é suportado
		 */
		
		return WildflyMBean.load();
	}
	
}
