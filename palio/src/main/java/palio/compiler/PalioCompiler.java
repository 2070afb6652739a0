/*
 * Compiles source into a nested LinkedList program and runs it. execute walks the list in order:
 * method callers and object callers run and any non-null result is printed, nested lists and
 * PalioCode recurse, and all other items are printed as literal output. Around this core,
 * tryExecute switches MethodCaller into throwing mode, executeWithReturn turns a ReturnException
 * into a value, and executeToBuffer captures the output as a string.
 */
package palio.compiler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

import palio.Current;
import palio.Instance;
import palio.PalioException;
import palio.compiler.parser.Language;

public final class PalioCompiler {

    /**
     * The finally keeps the per-thread try counter balanced even when execution throws.
     */
    public static final void tryExecute(LinkedList code) throws PalioException {
        MethodCaller.enableTryHandling();
        try {
            execute(code);
        } finally {
            MethodCaller.disableTryHandling();
        }
    }

    /**
     * Temporarily swaps the request writer for an in-memory one, so everything the code prints is
     * returned instead of sent out.
     */
    public static String executeToBuffer(LinkedList code) throws PalioException {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            Current current = Instance.getCurrent();
            PrintWriter outWriter = current.getWriter(); 
            current.setWriter(pw);
            try {
                executeWithReturn(code);
            } finally {
                // Restores the original writer even if execution fails, so later output is not
                // lost into the buffer.
                current.setWriter(outWriter);
            }
            pw.flush();
            pw.close();
            return sw.toString();
    }

    /**
     * A ReturnException anywhere in the code, including nested lists, ends execution and supplies
     * the value; finishing normally returns null.
     */
    public static final Object executeWithReturn(LinkedList code) throws PalioException {
        try {
            execute(code);
            return null;
        } catch (ReturnException e) {
            return e.getReturnedValue();
        }
    }

    /**
     * @throws ReturnException
     */
	public static final void execute(LinkedList code) throws PalioException {
        // The writer is read once per list; a null writer suppresses all output while the calls
        // still run.
        PrintWriter writer = Instance.getCurrent().getWriter();
        Iterator<Object> iterator = code.iterator();
        while (iterator.hasNext()) {
            Object obj = iterator.next();
            if (obj instanceof MethodCaller) {
                Object result = ((MethodCaller)obj).invoke();
                if (result != null && writer != null) {
                    printValue(writer, result);
                }
            } else if (obj instanceof PObjectByIdCaller) {
                Object result = ((PObjectByIdCaller)obj).execute();
                if (result != null && writer != null) {
                    printValue(writer, result);
                }
            } else if (obj instanceof PObjectByCodeCaller) {
                Object result = ((PObjectByCodeCaller)obj).execute();
                if (result != null && writer != null) {
                    printValue(writer, result);
                }
            } else if (obj instanceof LinkedList) {
                // Recursion shares the current writer lookup, and a ReturnException from deep
                // inside unwinds every level.
                execute((LinkedList)obj);
            } else if (obj instanceof PalioCode) {
                execute(((PalioCode)obj).code);
            } else {
                // Anything that is not executable, such as literal text, is printed as is.
                if (writer != null) {
                    writer.print(obj);
                }
            }
        }
	}

    /**
     * Formats results: dates use the instance's date format, object arrays print recursively in
     * brackets, and everything else uses print.
     */
    private static final void printValue(PrintWriter writer, Object value) {
        if (value instanceof Date) {
            writer.print(Instance.getCurrent().getInstance().getDateFormat().format((Date)value));
        } else
        if (value instanceof Object[]) {
            Object[] array = (Object[])value;
            writer.print('[');
            int maxIndex = array.length-1;
            for (int i=0; i<array.length; i++) {
                printValue(writer, array[i]);
                // Stops before the separator after the last element, so a two-element array prints
                // as "[a ; b]" and an empty array as "[]".
                if (i == maxIndex) break;
                writer.print(" ; ");
            }
            writer.print(']');
        } else {
            writer.print(value);
        }
    }

    /**
     * Resets the parser's per-compile local types and imports and sets compression before parsing,
     * so settings from a previous compile do not leak in.
     */
    public static LinkedList compileTag(String source, boolean compression) throws PalioException {
        Language.getAndClearLocalTypes();
        Language.clearImports();
        Language.setCompression(compression);
        return (LinkedList)Language.htmlPalioLanguage.parseExecutable(source, 0, '\0').result;
    }

}
