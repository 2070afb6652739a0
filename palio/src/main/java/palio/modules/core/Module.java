package palio.modules.core;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Properties;
import java.util.TreeMap;

import palio.Instance;

/**
 * <code>Module</code> is an abstract class that different modules have to be inherited from.
 * It describes main functionality of every module in <em>palio.modules</em> package.
 */
public abstract class Module
implements CurrentModuleDataKeys
{

	/**
	 * Array of public methods declared in module, sorted by name and parameter types.
	 */
	private final Object[] description;

	
	/**
	 * Configuration parameters for module.
	 */
	private final Properties parameters;
	

	/**
	 * Work body of <codde>Instance</code>.
	 */
	protected final Instance instance;
	

	/**
	 * Constructs a <code>Module</code> and prepares description of methods.
	 * @param instance work body of {@code Instance}
	 */
	public Module(Instance instance)
	{
		this(instance, null);
	}

	/**
	 * Constructs a <code>Module</code> and prepares description of methods.
	 * @param instance work body of {@code Instance}
	 * @param parameters configuration parameters for Module
	 */
	public Module(Instance instance, Properties parameters)
	{
		this.instance = instance;
		// getDeclaredMethods lists only methods declared by the concrete subclass itself, in no
		// fixed order. The TreeMap below supplies a stable order.
		Method[] methods = this.getClass().getDeclaredMethods();
		TreeMap<String,Object> TMap = new TreeMap<String,Object>();
		StringBuffer sbuff = new StringBuffer(2048);
		for (int i=0; i<methods.length; i++)
		{
			// public methods only
			if ( (methods[i].getModifiers() & Modifier.PUBLIC) != 0 )
			{
				// The key is the name, a space, then each parameter type's toString with no
				// separator, e.g. "get class java.lang.Stringint".
				sbuff.append(methods[i].getName()).append(' ');
				Class<?>[] param = methods[i].getParameterTypes();
				for (int j=0; j<param.length; j++) sbuff.append(param[j]);
				// Methods that produce the same key, such as a bridge method and its target, keep
				// only the one put last.
				TMap.put(sbuff.toString(), methods[i]);
				// The buffer is reused for every method, so it must be emptied after each key.
				sbuff.setLength(0);
			}
		}
		
		description = TMap.values().toArray();
		this.parameters = parameters;
	}


	/**
	 * Returns version of module.
	 * @return version of module
	 */
	public abstract String getVersion();


	/**
	 * Returns description of methods in <code>Module</code>.
	 * @return description of methods in <code>Module</code>
	 */
	public final Object[] getDescription(){return description;}


	/**
	 * Returns configuration parameter of <code>Module</code>.
	 * @param name name of parameter
	 * @return configuration parameter of <code>Module</code>.
	 */
	public final String getConfigParam(String name)
	{
		return (parameters != null ? parameters.getProperty(name) : null);
	}
}
