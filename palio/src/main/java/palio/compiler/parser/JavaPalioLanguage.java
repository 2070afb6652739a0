/*
 * Compiles a fragment of Java embedded in Palio text into a generated class and returns a caller
 * for it. parseCore scans characters, tracking bracket depth, copying string literals whole and
 * offering other positions to the inherited Palio parser; each nested Palio result is stored in a
 * list and replaced in the Java text by a call on a numbered field. The collected text becomes the
 * body of invoke() in a source file written to a temporary directory created on first use. That
 * file is compiled with javac, loaded through a URL class loader over that directory and
 * instantiated with the current instance and the nested results. I/O, compile and loading failures
 * come back as a ParseResult holding the messages wrapped in pre tags rather than as exceptions.
 */
package palio.compiler.parser;

import com.sun.tools.javac.Main;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.LinkedList;

import palio.Instance;
import palio.PalioException;
import palio.compiler.MethodCaller;
import palio.compiler.PalioCompilerUtils;
import palio.compiler.ParseResult;
import palio.config.PalioConfig;

public class JavaPalioLanguage extends PalioLanguage {
	/**
	 * Numbers generated classes so each gets a distinct name, Stub1, Stub2 and so on; incremented
	 * under the class lock.
	 */
	private int counter = 0;

	/**
	 * Created lazily by getExtendedClassLoader and kept, so every stub class is loaded by the same
	 * loader, whose parent is this class's loader.
	 */
	private ClassLoader loader = null;

	/**
	 * Holds generated sources and class files; null until the first parse reaches the writing
	 * step.
	 */
	private File stubDir = null;

	public JavaPalioLanguage() {
	}

	public ParseResult parseExecutable(String text, int start, char endChar) throws PalioException {
		// Scans to the end of the text; endChar alone decides where the fragment stops, and a null
		// from parseCore is passed on to createGenericExecutable unchanged.
		return createGenericExecutable(parseCore(text, start, text.length(), endChar));
	}

	public ParseResult parseGetter(String text, int start) throws PalioException {
		assert false;
		return null;
	}

	private ClassLoader getExtendedClassLoader() throws MalformedURLException {
		if(loader == null) {
			// Requires stubDir to be set, which parseCore does before any compile can succeed.
			loader = new URLClassLoader(new URL[] {stubDir.toURL()}, this.getClass().getClassLoader());
		}
		return loader;
	}

	/**
	 * Turns an exception's stack trace into text wrapped in pre tags, so the error shows in the
	 * output in place of compiled code; start is the position after the fragment.
	 */
	private static ParseResult generateParseResule(Exception e, int start) {
		final StringWriter stringWriter = new StringWriter(2048);
		final PrintWriter warnings = new PrintWriter(stringWriter);
		warnings.println("<pre>");
		e.printStackTrace(warnings);
		warnings.println("</pre>");
		warnings.close();
		return new ParseResult(stringWriter.getBuffer().toString(), start);
	}

	/*
	 * Translates the embedded Java code into a temporary stub class, compiles it
	 * and wraps its invoke() method; nested Palio code becomes callables.
	 */
	private ParseResult parseCore(String text, int start, int end, char endChar) throws PalioException {
		char c ;
		// Bracket nesting level; endChar ends the fragment only at depth zero, so with endChar ')'
		// the text "f(a))" rises to 1 at '(', drops to 0 at the first ')' and stops at the second.
		int depth = 0;
		ParseResult parseResult;
		final StringBuffer code = new StringBuffer(2048);
		// Results of nested Palio code in the order met; the nth becomes field _callable_n of the
		// stub.
		final LinkedList callables = new LinkedList();
		String callableName;

		while(true) {
			if (start >= end) {
				// Running out of text is accepted only when no end character was requested;
				// otherwise null is returned.
				if (endChar == '\0') {
					break;
				} else {
					return null;
				}
			}
			c = text.charAt(start);
			if(depth <= 0 && endChar == c) break;

			switch(c) {
				case '(':
				case '[':
				case '{':
					depth++;
					break;
				case ')':
				case ']':
				case '}':
					depth--;
					break;
				case '"':
					// String literals are copied whole, closing quote included, so brackets or
					// endChar inside them are not counted; a -1 from endOfString makes the parse
					// return null.
					int endOfString = PalioCompilerUtils.endOfString(text, start);
					if (endOfString == -1) {
						return null;
					}
					endOfString++;
					code.append(text.substring(start, endOfString));
					start = endOfString;
					continue;
				default:
					// Other characters are first offered to the inherited Palio parser; on success
					// start jumps past what it read, and unless the result is null or the
					// PREPROCESSOR marker a call on the next numbered callable is emitted in its
					// place. If nothing parses, the character is copied as is.
					parseResult = super.parseExecutable(text, start, '\0');
					if(parseResult != null) {
						start = parseResult.end;
						if(parseResult.result != null && parseResult.result != PREPROCESSOR) {
							// Numbering from one matches the fields written later, which the
							// constructor fills from this list in order.
							callableName = "PalioCompiler.execute((LinkedList)_callable_" + (callables.size() + 1) + ");";
							callables.addLast(parseResult.result);
							code.append(callableName);
						}
						continue;
					}
					break;
			}
			code.append(c);
			start++;
		}
		assert depth == 0;
		// Steps past the end character so the returned position points after it; when the text
		// simply ran out, this lands one past its length.
		start++;

		String className;
		synchronized(JavaPalioLanguage.class) {
			// The stub has no package, so Class.forName below finds it by this simple name in
			// stubDir.
			className = "Stub" + (++counter);
		}
		FileWriter fw = null;
		File f = null;

		try {
			synchronized(JavaPalioLanguage.class) { // a directory of this server alone, not the shared temp directory
				if(stubDir == null) {
					stubDir = Files.createTempDirectory("jpalio-stubs").toFile();
					stubDir.deleteOnExit();
				}
			}
			f = new File(stubDir, className + ".java");
			fw = new FileWriter(f);
			// Generated source: imports, one final field per callable, a constructor assigning
			// them from the list in order, and invoke() whose body is the scanned code.
			fw.write("/*\n" +
					" * This java source file was generated automatically by jPalio Server.\n" +
					" * This is temporary file, that is to be automatically deleted.\n" +
					" */\n" +
					"\n" +
					"import java.util.*;\n" +
					"import java.io.*;\n" +
					"import java.math.BigDecimal;\n" +
					"import java.sql.Blob;\n" +
					"import java.sql.Clob;\n" +
					"\n" +
					"import palio.*;\n" +
					"import palio.compiler.*;\n" +
					"import palio.connectors.*;\n" +
					"import palio.modules.*;\n" +
					"\n" +
					"public class " + className + " {\n" +
					"\n" +
					"\tprivate final Instance instance;\n" +
					"\n" );
			for (int i = 1, size = callables.size(); i <= size; i++) {
				fw.write("\tprivate final Object _callable_");
				fw.write(Integer.toString(i));
				fw.write(";\n");
			}
			if (! callables.isEmpty()) fw.write('\n');
			fw.write("\tpublic " + className + "(Instance instance, LinkedList callables) {\n" +
					"\t\tthis.instance = instance;\n");
			if (callables.isEmpty()) {
				// With no callables the stub is constructed with null instead of an empty list,
				// which this generated assertion expects.
				fw.write("\t\tassert callables == null;\n" );
			} else {
				fw.write("\n" +
					"\t\tIterator callableIterator = callables.iterator();\n" );
				for (int i = 1, size = callables.size(); i <= size; i++) {
					fw.write("\t\t_callable_");
					fw.write(Integer.toString(i));
					fw.write(" = callableIterator.next();\n");
				}
				fw.write("\t\tassert !callableIterator.hasNext();\n" );
			}
			fw.write("\t}\n" +
					"\n" +
					"\tpublic void invoke() throws PalioException { ");
			fw.write(code.toString());
			fw.write(" }\n" +
					"\n" +
					"}");
			fw.close();
		} catch (IOException e) {
			// On a write failure the partial file is closed and removed, and the error is returned
			// as text.
			try {
				if(fw != null) fw.close();
				if(f != null) f.delete();
			} catch (IOException e2) {
			}
			return generateParseResule(e, start);
		}

		final StringWriter stringWriter = new StringWriter();
		final PrintWriter warnings = new PrintWriter(stringWriter);

	    // Compiles in-process through the javac entry point; diagnostics go to warnings, 0 means
	    // success, and the class file is written beside the source in stubDir.
	    int result = Main.compile(new String[] {
				"-source", "1.8",
				"-target", "1.8",
				"-classpath", PalioConfig.getClasspath(),
				f.getAbsolutePath()
		}, warnings);

		warnings.close();

		try {
			f.delete();
		} catch (Exception e2) {
		}

		if (result == 0) {
			try {
				Method m;
				// The class is loaded and initialised before its .class file is deleted, so the
				// file is no longer needed afterwards.
				Class stubClass = Class.forName(className, true, getExtendedClassLoader());

				try {
					new File(stubDir, className + ".class").delete();
				} catch (Exception e) {
				}

				// The constructor gets the current instance and the callables, or null when there
				// are none, matching the generated assertion.
				Object stub = stubClass
					.getConstructor(new Class[] {Instance.class, LinkedList.class})
					.newInstance(new Object[] {
						Instance.getCurrent().getInstance(),
						callables.isEmpty() ? null : callables
					});

				m = stubClass.getDeclaredMethod("invoke");

				return new ParseResult(new MethodCaller(stub, m, new Object[0]), start);
			} catch (Exception e) {
				return generateParseResule(e, start);
			}
		} else {
			// Compiler messages wrapped in pre tags become the result in place of a caller.
			final StringBuffer warningBuffer = stringWriter.getBuffer();
			warningBuffer.insert(0, "<pre>\n");
			warningBuffer.append("\n</pre>");
			return new ParseResult(warningBuffer.toString(), start);
		}
	}

}
