package palio.application.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Formats of dates and times shown by the application.
 */
public class DataFormats {

	/**
	 * SimpleDateFormat is not thread-safe; these shared instances must be used from one thread at
	 * a time.
	 */
	public static final DateFormat longTimestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public static final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

	public static final DateFormat shortDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
}
