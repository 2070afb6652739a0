/*
 * Base type for Palio parsers, holding the three shared parser objects and per-thread parsing
 * state. Flags for extended mode and compression, a map of local type names to classes and a list
 * of imports each live in ThreadLocal slots, so parses on different threads do not see each
 * other's state. Readers treat an unset slot as false or null. Subclasses supply parseExecutable
 * and parseGetter.
 */
package palio.compiler.parser;

import java.lang.reflect.AnnotatedElement;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import palio.PalioException;
import palio.compiler.ParseResult;

public abstract class Language {
	public final static Language htmlPalioLanguage = new HTMLPalioLanguage();
	public final static Language superPalioLanguage = new SuperPalioLanguage();
	public final static Language javaPalioLanguage = new JavaPalioLanguage();

	/**
	 * An unset value reads as false through isExtended and isCompression.
	 */
	private static final ThreadLocal<Boolean> extended = new ThreadLocal<Boolean>();
	private static final ThreadLocal<Boolean> compression = new ThreadLocal<Boolean>();
	private static final ThreadLocal<Map<String, Class>> localTypes = new ThreadLocal<Map<String, Class>>();
	private static final ThreadLocal<LinkedList<AnnotatedElement>> imports = new ThreadLocal<LinkedList<AnnotatedElement>>();

	/**
	 * Marker result compared by identity; JavaPalioLanguage emits no callable for it.
	 */
	protected final static Object PREPROCESSOR = new Object();

	public static void setExtended(boolean extendedMode) {
		extended.set(extendedMode);
	}

	public static boolean isExtended() {
		return Boolean.TRUE.equals(extended.get());
	}

	public static void setCompression(boolean comp) {
		compression.set(comp);
	}

	public static boolean isCompression() {
		return Boolean.TRUE.equals(compression.get());
	}

	/**
	 * The map is created on first use per thread; a repeated name replaces the earlier class.
	 */
	public static void setLocalType(String name, Class clazz) {
		Map<String, Class> map = localTypes.get();
		if(map == null) {
			localTypes.set(map = new HashMap<String, Class>());
		}
		map.put(name, clazz);
	}

	public static Class getLocalType(String name) {
		final Map<String, Class> map = localTypes.get();
		return map == null ? null : map.get(name);
	}

	/**
	 * Returns this thread's map, possibly null, and removes it so the next parse starts empty.
	 */
	public static Map<String, Class> getAndClearLocalTypes() {
		final Map<String, Class> map = localTypes.get();
		localTypes.set(null);
		return map;
	}

	/**
	 * Packages are appended while classes go to the front, so getImports lists classes, newest
	 * first, ahead of packages in the order added.
	 */
	public static void addImportedPackage(Package pack) {
		LinkedList<AnnotatedElement> list = imports.get();
		if(list == null) {
			imports.set(list = new LinkedList<AnnotatedElement>());
		}
		list.addLast(pack);
	}

	public static void addImportedClass(Class clazz) {
		LinkedList<AnnotatedElement> list = imports.get();
		if(list == null) {
			imports.set(list = new LinkedList<AnnotatedElement>());
		}
		list.addFirst(clazz);
	}

	/**
	 * Returns the thread's live list itself, or null when nothing was imported on this thread.
	 */
	public static List<AnnotatedElement> getImports() {
		return imports.get();
	}

	public static void clearImports() {
		imports.set(null);
	}

	public abstract ParseResult parseExecutable(String text, int start, char endChar) throws PalioException;
	public abstract ParseResult parseGetter(String text, int start) throws PalioException;

	/**
	 * Immutable pair of a target object and a value class.
	 */
	protected static class Getter {
		public final Object target;
		public final Class valueClass;

		public Getter(Object aTarget, Class aValueClass) {
			target = aTarget;
			valueClass = aValueClass;
		}
	}

}
