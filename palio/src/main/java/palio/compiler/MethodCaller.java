/*
 * Wraps one reflective method call on a target object with its argument list and controls how
 * failures surface. A per-thread nesting counter, raised and lowered by PalioCompiler.tryExecute,
 * selects the mode: inside a try block failures are rethrown as PalioException; otherwise they are
 * reported through the current request's error writer and the call yields null. ReturnException
 * always passes through so executeWithReturn can pick up returned values.
 */
package palio.compiler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Arrays;

import palio.Current;
import palio.Instance;
import palio.Messages;
import palio.ModuleManager;
import palio.PalioException;
import palio.modules.core.Module;

import torn.util.Int;

public final class MethodCaller extends ParamsContainer {

	private final Object module;
    private final Method method;
    private final Object[] params;
    /**
     * Holds a per-thread Int that counts nested try blocks; absent or zero means errors are
     * reported, not thrown.
     */
    private static final ThreadLocal tryHeapCounter = new ThreadLocal();

	public Method getMethod() {
		return this.method;
	}

    public Object[] getParams() {
        return params;
    }

    public Object getTarget() {
        return module;
    }

    public MethodCaller(Object module, Method method, Object[] params) {
		this.module = module;
        this.method = method;
        this.params = params;
    }

    public Class getReturnType() {
        return this.method.getReturnType();
    }
    
    /**
     * The Int is created on first use in a thread and then mutated in place, so nested tries are
     * counted.
     */
    public static void enableTryHandling() {
        Int counter = (Int)tryHeapCounter.get();
        if (counter == null) {
            tryHeapCounter.set(new Int(1));
        } else {
            ++(counter.value);
        }
    }
    
    /**
     * Must be paired with a prior enableTryHandling on the same thread, since the Int is created
     * only there.
     */
    public static void disableTryHandling() {
        --((Int)tryHeapCounter.get()).value;
    }
    
    private static boolean isTryHandled() {
        Int counter = (Int)tryHeapCounter.get();
        return counter != null && counter.value > 0;
    }

	/**
	 * Target and arguments are passed through prepareParam and prepareParams from ParamsContainer
	 * before the reflective call.
	 */
	public Object invoke() throws PalioException {
        // Thrown exceptions let an enclosing try construct in the compiled code observe the
        // failure.
        if (isTryHandled()) {
            try {
                return this.method.invoke(this.prepareParam(module), this.prepareParams(this.params));
            } catch (InvocationTargetException e) {
                throw PalioException.putException(e.getTargetException());
            } catch (IllegalAccessException e) {
                throw new PalioException(e);
            } catch (NullPointerException e) {
                throw new PalioException(e);
            }
        }
		// Outside a try block, errors are written to the output and recorded as the last exception
		// so execution can continue.
		try {
			return this.method.invoke(this.prepareParam(module), this.prepareParams(this.params));
		} catch (InvocationTargetException e) {
			Throwable t = e.getTargetException();
			// ReturnException signals a return from compiled code, not an error, so it must reach
			// executeWithReturn.
			if (t instanceof ReturnException) throw (ReturnException)t;
            Current current = Instance.getCurrent();
            current.setLastException(t);
			current.writeError(
				Messages.getLabel("Error.MethodException"),
				methodName(),
				null, null,
				t instanceof SQLException 
					? (((SQLException)t).getErrorCode()+" : "+t.toString())
					: t.toString()
			);
		} catch (IllegalArgumentException e) {
            Current current = Instance.getCurrent();
            current.setLastException(e);
			current.writeError(
				Messages.getLabel("Error.WrongArgumentType"),
				methodName()
			);
		} catch (Throwable t) {
            Current current = Instance.getCurrent();
            current.setLastException(t);
			current.writeError(
				Messages.getLabel("Error.MethodException"),
				methodName(),
				null, null,
				t
			);
		}
		// Reached only after an error was written; PalioCompiler.execute prints nothing for null.
		return null;
	}

	/**
	 * Builds "module.method" for error messages, using the registered module name when the target
	 * is a Module and the class text for other targets.
	 */
	private String methodName() {
		StringBuffer sb = new StringBuffer();
		if (this.module instanceof Module) {
			sb.append(ModuleManager.getNameForClass(this.module.getClass()));
		} else
		if (this.module != null) {
            sb.append(module.getClass());
		}
		sb.append('.').append(getMethodName());
		return sb.toString();
	}
 
	/**
	 * Maps the internal names back to the language keywords, so "condition" is reported as "if"
	 * and "loop" as "for".
	 */
	private String getMethodName() {
        String name = this.method.getName();
        if (name.equals("condition")) return "if";
        if (name.equals("loop")) return "for";
		return name;
	}

    /**
     * A debugging form such as "METHOD: pkg.Cls.name([a, b])"; the list brackets come from
     * Arrays.asList.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(1024);
        sb.append("METHOD: ");
        if (this.module != null) {
            sb.append(this.module.getClass().getName());
            sb.append(".");
        }
        sb.append(this.method.getName());
        sb.append("(");
        if (this.params != null) {
            sb.append(Arrays.asList(this.params));
        }
        sb.append(")");
        return sb.toString();
    }

}
