package palio.modules.palio;

import java.util.HashMap;

import palio.Logger;

/**
 * <code>MutexMap</code> is a HashMap with references counters
 * Initial idea is designed for object synchronization on some id,
 * so ids are used for keys in the map 
 * 
 */
public class MutexMap {

	/** The mutex map */
	protected HashMap<Object, Mutex> mutexMap;

	/** The map name */
	protected String mapName;
	
	/** Including log messages about getting/disposing object flag */
	protected boolean logOperations;

	/**
	 * Constructor, initializes internal objects
	 */
	public MutexMap() {
		resetMutexMap();
	}

	/**
	 * Constructor, initializes internal objects
	 */
	public MutexMap(String mapName, boolean includeLogging) {
		// resetMutexMap overwrites the name and logging flag with defaults, so these assignments
		// must come after it.
		resetMutexMap();
		this.mapName = mapName;
		this.logOperations = includeLogging;
	}

	/**
	 * Initialization of local objects
	 */
	private void resetMutexMap() {
		this.mutexMap = new HashMap<Object, Mutex>();
		this.mapName = "";
		this.logOperations = false;
	}
	
	/**
	 * String name of map
	 * 
	 * @return map name
	 */
	public String getName() {
		return this.mapName;
	}
	
	/**
	 * Sets string name of map
	 * 
	 * @param newMapName = new map name
	 */
	public void setName(String newMapName) {
		this.mapName = newMapName;
	}
	
	/**
	 * Logging functionality status for object create/dispose operation
	 * 
	 * @return logging status
	 */
	public boolean getLogging() {
		return this.logOperations;
	}
	
	/**
	 * Sets logging status
	 *  
	 * @param includeLogging = include logging flag for operations with objects
	 */
	public void setLogging(boolean includeLogging) {
		this.logOperations = includeLogging;
	}
	
	/**
	 * Gets mutex for given id
	 * 
	 * @param id for an object
	 * @return Mutex object for synchronization
	 */
	public synchronized Mutex getLock(Object id) {
		Mutex mutex = mutexMap.get(id);
		if (mutex == null) {
			mutex = new Mutex(id);
			mutexMap.put(id, mutex);
		}
		// Every call, including the one that creates the mutex, adds one reference. Each getLock
		// therefore needs exactly one matching disposeLock.
		mutex.incRefCount();
		if (logOperations)
			Logger.debug("mutexMap " + this.mapName + ": getLock, key:" + id + ", refCount:" + mutex.getRefCount());
		return mutex;
	}

	/**
	 * Disposes mutex object
	 * 
	 * @param mutex object to dispose
	 */
	public synchronized void disposeLock(Mutex mutex) {
		// This logged count is the value before the decrement.
		if (logOperations)
			Logger.debug("mutexMap " + this.mapName + ": disposeLock, key:" + mutex.getKey() + ", refCount:" + mutex.getRefCount());
		mutex.decRefCount();
		// The entry is removed once the last reference is released, so the map holds only ids in
		// use. A later getLock for that id creates a new Mutex.
		if (mutex.getRefCount() == 0) {
			mutexMap.remove(mutex.getKey());
			if (logOperations)
				Logger.debug("mutexMap " + this.mapName + ": disposeLock, key:" + mutex.getKey() + " disposed");
		}
	}

}
