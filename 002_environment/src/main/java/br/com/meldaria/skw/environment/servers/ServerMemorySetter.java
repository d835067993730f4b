/*
 * Contract for reading, changing and saving a server's JVM heap and permanent-generation sizes,
 * from load through saveConfigs.
 */
package br.com.meldaria.skw.environment.servers;

public interface ServerMemorySetter {

	public boolean load();
	public boolean saveConfigs();
	public long getXmx();

	public void setXmx(long xmx);

	public long getXms();

	public void setXms(long xms);

	public long getPermSize();

	public void setPermSize(long permSize);

	public long getMaxPermSize();

	public void setMaxPermSize(long maxPermSize);
	
}
