/*
 * Base for named listeners bound to an Instance with their own Properties; subclasses must
 * implement close, and info returns the name followed by the concrete class name in parentheses.
 */
package palio.listeners;

import java.util.Properties;

import palio.Instance;

public abstract class PalioListener {

	protected final String     name;
	protected final Instance   instance;
	protected final Properties properties;

	public PalioListener(String name, Instance instance, Properties properties) {
		this.name = name;
		this.instance = instance;
		this.properties = properties;
	}
	
	public abstract void close();

	public String info() {
		return new StringBuffer(96).append(this.name).append(" (").append(getClass().getName()).append(')').toString();
	}
	
	public String getName() {
		return this.name;
	}
	
	public Instance getInstance() {
		return this.instance;
	}
}
