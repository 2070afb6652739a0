package palio;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import palio.config.PalioConfig;
import palio.pelements.PSession;

/**
 * This class contains functions which are used in whole application
 * These functions are static.
 */
public final class Utils {
	/**Palio date format string*/
	public static final String palioDateFormat = "dd-MM-yyyy";

	/**Date format used in Palio*/
	public static final DateFormat dateFormat = new SimpleDateFormat(palioDateFormat);
	public static final DateFormat timeStampFormat1 = new SimpleDateFormat("dd-MM-yyyy H:mm:ss");
	public static final DateFormat timeStampFormat2 = new SimpleDateFormat("dd-MM-yyyy H:mm");

	static {
		// Non-lenient parsing rejects out-of-range fields such as "32-13-2020" instead of rolling
		// them into the next month or year.
		dateFormat.setLenient(false);
		timeStampFormat1.setLenient(false);
		timeStampFormat2.setLenient(false);
	}

	private static final String stringY = "Y";
	private static final Character charY = new Character('Y');

	/**
	 * Returns <code>true</code> if passed string represents Y
	 * @param yn string to check
	 * @return <code>true</code> if passed string represents Y
	 */
	public static boolean getBoolean(String yn) {
		// Only the exact upper-case "Y" is true; null, "y", "yes" and "" are all false.
		if (yn == null)
			return false;
		else
			return yn.equals(stringY) ? true : false;
	}

	/**
	 * Returns <code>true</code> if passed character represents Y
	 * @param yn character to check
	 * @return <code>true</code> if passed character represents Y
	 */
	public static boolean getBoolean(Character yn) {
		// Only the character 'Y' is true; null and 'y' are false.
		if (yn == null)
			return false;
		else
			return yn.equals(charY) ? true : false;
	}

	/**
	 * Adds check sum for HTML references, keeping a trailing anchor ('#...') at the end
	 * @param sb StringBuffer containing URL without check sum
	 * @param queryStart position from which the URL is included in the check sum
	 */
	public static void HTTPaddCheckSum(Instance instance, StringBuffer sb, int queryStart) {
		String anchor = null;
		int urlEnd = sb.length();
		{
			// The anchor is cut off before hashing and added back after the checksum, so it stays
			// last and is never part of the hash.
			int hashPosition = sb.lastIndexOf("#");

			if (hashPosition >= 0) {
				anchor = sb.substring(hashPosition);
				sb.delete(hashPosition, sb.length());
				urlEnd = sb.length();
			}
		}
		// The seed is the text from queryStart to the end of the URL, followed by the SID. For
		// example, with "page?a=1" and queryStart 5, the seed is "a=1" plus the SID.
		String seed = sb.append(instance.getSID()).substring(queryStart);
		int checkSum = seed.hashCode();

		// This removes the appended SID again, so the URL holds only its hash and never the SID
		// itself.
		sb.delete(urlEnd, sb.length());
		sb.append("&_CheckSum=").append(checkSum);
		if (anchor != null) sb.append(anchor);
	}

	/**
	 * Verify checkSum. If wrong PalioException is thrown.
	 * @param url URL to verify
	 */
	public static void HTTPverifyCheckSum(Instance instance, String url) throws PalioException {
		// A null URL returns without any check.
		if (url == null) return;
		
		// "%20" is turned back into a space before hashing, so an encoded URL hashes like the one
		// built by HTTPaddCheckSum.
		url = replaceAll(url, "%20", ' ');

		int cs = url.indexOf("&_CheckSum=");
		int checkSum = 0;
		if (cs >= 0) {
			// 11 is the length of "&_CheckSum=". An anchor after the number is not part of it.
			int hashPosition = url.indexOf('#', cs + 11);
			{
				String sCS = hashPosition > 0 ? url.substring(cs + 11, hashPosition) : url.substring(cs + 11);
				checkSum = Integer.parseInt(sCS);
			}
			// Everything before "&_CheckSum=" plus the SID must equal the seed HTTPaddCheckSum
			// hashed. This holds only when the URL starts where queryStart pointed.
			String seed = new StringBuffer(512).append(url.substring(0, cs)).append(instance.getSID()).toString();
			if (seed.hashCode() == checkSum) return;
		}

		// This is reached when the checksum is absent or does not match.
		throw new PalioException(Messages.getLabel("Error.WrongAddress"));

	}

	/**
	 * Sets HTTP No Chash Headers
	 * @param response servlet response
	 */
	public static void HttpNoCache(HttpServletResponse response) {
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Cache-Control", "no-cache");
	}

	/**
	 * Sets HTTP Response Header:
	    response.setHeader("Pragma", "no-cache");
	    response.setHeader("Cache-Control", "no-cache");
	    response.setCharacterEncoding(PalioConfig.getCharset());
	    response.setContentType("text/html; charset=" + PalioConfig.getCharset());
	 * @param response servlet response
	 */
	public static void HttpTextHeader(HttpServletResponse response) {
		HttpNoCache(response);
		response.setCharacterEncoding(PalioConfig.getCharset());
		response.setContentType("text/html; charset=" + PalioConfig.getCharset());
	}

	/**
	 * Adds session cookie to the response
	 * @param response servlet response
	 * @param sessionName name of cookie
	 * @param session user session
	 */
	public static void loginCookies(HttpServletResponse response, String sessionName, PSession session) {
		Cookie cc;
		// The cookie name is sessionName followed by the session ID, and its value is the session
		// key.
		cc = new Cookie(sessionName + session.getID().toString(), session.getKey());
		response.addCookie(cc);
	}

	/**
	 * Reads Jar manifest file
	 * @param jarFile JAR file
	 * @return <code>Properties</code> containing manifest data or <code>null</code> if file or manifest not found
	 */
	public static Properties readJARManifest(File jarFile) throws IOException {
		// A missing file gives null, not an exception.
		if (jarFile == null || !jarFile.exists()) return null;
		JarFile jar = new JarFile(jarFile, false, JarFile.OPEN_READ);
		ZipEntry manifestEntry = jar.getEntry("META-INF/MANIFEST.MF");
		if (manifestEntry == null) {
			jar.close();
			return null;
		}
		Properties manifest = new Properties();
		InputStream is = jar.getInputStream(manifestEntry);
		manifest.load(is);
		is.close();
		jar.close();
		return manifest;
	}

	/**
	 * Replaces every non-overlapping occurrence, left to right, with one character; for example
	 * "a%20b%20" becomes "a b ".
	 */
	private static String replaceAll(String src, String from, char to) {
		int lenFrom = from.length(); int pos = 0; int idx;
		StringBuffer sb = new StringBuffer(src.length());
		while ((idx = src.indexOf(from, pos)) != -1) {
			sb.append(src.substring(pos, idx));
			sb.append(to);
			pos = idx + lenFrom;
		}
		sb.append(src.substring(pos));
		return sb.toString();
	}

}
