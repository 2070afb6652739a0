/*
 * Holds buffered resources in memory under generated string keys for one-time retrieval, and
 * builds the URL a client uses to fetch them. put stores a resource with its insertion time and
 * returns a key, and get removes and returns it. A daemon thread started by the constructor calls
 * purge every minute and drops entries older than five minutes; put, get and purge share the map
 * under the instance lock.
 */
package palio;

import java.util.Date;
import java.util.HashMap;

import palio.pelements.PSession;
import palio.pelements.buffered.PBufferedResource;

public class PBuffer {

	/**
	 * Pairs a buffered object with the time it was stored; purge measures age from this time.
	 */
	class POWrapper {
		Date addTime = new Date();
		Object obj;

		public POWrapper(Object obj) {
			this.obj = obj;
		}
		public Date getAddTime() {
			return addTime;
		}
		public Object getObj() {
			return obj;
		}

	}

	class CleanerThread extends Thread {

		public CleanerThread(){
			super("jPALIO - PBuffer Cleaner");
			this.setDaemon(true);
		}

		/**
		 * An interrupt ends the loop and the thread, after which no entry expires.
		 */
		public void run(){
			try {
				while(true){
					Thread.sleep(checkInterval);
					purge();
				}
			} catch (InterruptedException ie) {
				ie.printStackTrace();
				return;
			}
		}
	}

	private static final long checkInterval = 60000; //1m
	private static final long decayTime = 300000; //5m
	private HashMap buffer = new HashMap();
	private int counter = 0;

	public PBuffer() {
		new CleanerThread().start();
	}

	/**
	 * Keys are the decimal text of a counter incremented under the lock, so they come out as "0",
	 * "1", "2" and so on.
	 */
	public synchronized String put(PBufferedResource res) {
		String ret = String.valueOf(counter++);
		buffer.put(ret, new POWrapper(res));
		return ret;
	}

	public int size() {
		return buffer.size();
	}

	/**
	 * Removing instead of reading makes each key usable once; an unknown or already purged key
	 * gives null.
	 */
	public synchronized Object get(String key) {
		POWrapper pow = (POWrapper) buffer.remove(key);
		return pow == null ? null : pow.getObj();
	}

	public void remove(String key) {
		buffer.remove(key);
	}

	public void clear() {
		buffer.clear();
	}

	public String isEmpty() {
		return (buffer.isEmpty() ? "Is empty" : "Is not empty");
	}

	private synchronized void purge() {
		POWrapper pow;
		Date now = new Date();
		// Iterates over a copy of the keys so that entries can be removed inside the loop.
		Object keys[] = buffer.keySet().toArray();
		for (int i=0; i < keys.length; i++) {
			Object key = keys[i];
			pow = (POWrapper) buffer.get(key);
			if (pow != null) {
				// With sweeps 60000 ms apart and a 300000 ms limit, an entry lasts between five
				// and six minutes.
				if (now.getTime() - pow.getAddTime().getTime() > decayTime) {
					buffer.remove(key);
				}
			}
		}
	}

	/**
	 * Generates buffer URL for the given PBufferedResource
	 * @param key returned from <code>PBuffer.put(PBufferedResource)</code>
	 * @return URL for given resource or <code>null</code> if buffering resources
	 * is not supported for client type
	 */
	public static String bufURL(String key) {
		Current current = Instance.getCurrent();
		Instance instance = current.getInstance();

		StringBuffer sb = new StringBuffer(640);

		if (!"html".equals(current.getClientType()))
			return null;

		sb.append(current.getQueryProtocol()).append("://").append(current.getQueryHost()).append(current.getQueryURI());
		int queryStart = sb.length();

		// If the URL was 40 characters long, deleting three and appending the eight characters of
		// "imgbuff?" gives 45, so queryStart becomes 40 + 5 and points just past the '?'.
		sb.delete(queryStart - 3, queryStart);
		sb.append("imgbuff?");
		queryStart = queryStart + 5;

		sb.append("_Instance=").append(instance.getName());
		sb.append("&_RowID=").append(key);

		PSession ps = current.getSession();
		if (ps != null) {
			sb.append("&_SessionID=").append(ps.getID());
			sb.append("&_SessionKey=").append(ps.getKey());
		}

		// Hashes everything from queryStart together with the instance SID and appends the result
		// as _CheckSum.
		Utils.HTTPaddCheckSum(instance, sb, queryStart);

		return sb.toString();
	}

}
