/*
 * Reads WildFly server details from the platform MBean server into an instance that starts with
 * placeholder values. load makes three separate attribute queries, each inside its own try. A
 * failed query therefore keeps that field's default and does not stop the others.
 */
package br.com.meldaria.skw.environment.utils.mbean;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class WildflyMBean extends ServerMBeanAdapter {

	/**
	 * These defaults are what callers see for any lookup that failed.
	 */
	private String serverVersion = "indefinida";
	private int httpPort = -1;
	private String serverHomeDir = "indefinido";

	/**
	 * Instances exist only through load.
	 */
	private WildflyMBean() {
	}

	@Override
	public String getServerVersion() {
		return this.serverVersion;
	}

	@Override
	public int getHttpPort() {
		return this.httpPort;
	}

	@Override
	public String getServerHomeDir() {
		return this.serverHomeDir;
	}

	public static WildflyMBean load() {
		MBeanServer platfMbean = ManagementFactory.getPlatformMBeanServer();
		WildflyMBean wildflyMbean = new WildflyMBean();

		ObjectName mbJBossAs;
		try {
			mbJBossAs = new ObjectName("jboss.as:management-root=server");
			// This read throws when the MBean is not registered, for example outside WildFly, and
			// is silently caught.
			Object att = platfMbean.getAttribute(mbJBossAs, "productVersion");
			
			if (att != null) {
				wildflyMbean.serverVersion = att.toString();
			}
		} catch (Exception e) {
		}

		try {
			ObjectName onSocket = new ObjectName("jboss.as:"
					+ "socket-binding-group=standard-sockets,"
					+ "socket-binding=http");
			Object portAtt = platfMbean.getAttribute(onSocket, "port");
			// A null port throws on toString and a non-numeric one throws on parsing; both cases
			// leave httpPort at -1.
			wildflyMbean.httpPort = Integer.parseInt(portAtt.toString());
		} catch (Exception e) {
		}

		try {
			ObjectName name = new ObjectName("jboss.as.expr:"
					+ "path=jboss.home.dir");
			Object serverHomeDir = platfMbean.getAttribute(name, "path");
			
			if (serverHomeDir != null) {
				wildflyMbean.serverHomeDir = serverHomeDir.toString();
			}
		} catch (Exception e) {
		}

		return wildflyMbean;
	}

}
