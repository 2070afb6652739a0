/*
 * Compiles the construct that follows a '$' in a Palio script into a tree of MethodCaller, Getter,
 * PObject caller or statement-list nodes, and returns null whenever the text at that position is
 * not a construct it recognizes. parseCommon looks at the character after '$'. For '(', '{' and
 * '[' it hands the body to one of three sibling languages; otherwise it tries a fixed chain of
 * recognizers and the first non-null result wins. parseExecutable and parseGetter turn that result
 * into a statement list or a typed Getter. parseParams compiles each argument through parseGetter
 * of the preferred language, so nested '$' constructs recurse through the same chain. Local
 * variable types recorded through setLocalType by #params and the '@=' operator are read back by
 * the '@' recognizers, so a declaration must be compiled before any use of that name or
 * compilation fails with an unknown-variable error.
 */
package palio.compiler.parser;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;

import palio.ClassMapping;
import palio.Instance;
import palio.Messages;
import palio.PalioException;
import palio.compiler.MethodCaller;
import palio.compiler.MethodParams;
import palio.compiler.PObjectByCodeCaller;
import palio.compiler.PObjectByIdCaller;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompilerUtils;
import palio.compiler.ParseResult;
import palio.modules.Logic;
import palio.modules.Mth;
import palio.modules.Page;
import palio.modules.Palio;
import palio.modules.Text;
import palio.modules.Util;
import palio.modules.core.Module;

/**
 * Language which implements common extensions to Palio scripting languages.
 */
public class PalioLanguage extends Language {
  /**
   * Default module names.
   */
  protected static final String[] DEFAULT_MODULES = {"palio", "logic", "mth", "text", "page", "util"};

  /**
   * @see Language#parseExecutable
   * @see #parseCommon
   */
  @Override
  public ParseResult parseExecutable(String script, int start, char ignore) throws PalioException {
    // The ignore character is not used here: parseCommon decides the end position itself. A null
    // from parseCommon, meaning nothing was recognized, is passed straight back to the caller.
    return createGenericExecutable(parseCommon(script, start));
  }

  /**
   * @see Language#parseGetter
   * @see #parseCommon
   */
  @Override
  public ParseResult parseGetter(String script, int start) throws PalioException {
    // Unlike parseExecutable, this path rejects preprocessor directives with an exception, because
    // a directive such as #import has no value a getter could return.
    return createGenericGetter(parseCommon(script, start));
  }

  /**
   * Create a generic executable from compiler result.
   */
  public final ParseResult createGenericExecutable(ParseResult compilerResult) {
    // Null means no construct was recognized at the position, so there is nothing to wrap and the
    // caller can try something else.
    if(compilerResult == null) {
      return null;
    }

    Object obj = compilerResult.result;

    // The PREPROCESSOR sentinel is compared by identity and returned unchanged, so the caller can
    // still tell that the text was a directive and not code.
    if(obj == PREPROCESSOR) {
      return compilerResult;
    } else if(obj instanceof LinkedList) {
      // A LinkedList is already a statement list (for example the setLocalParam calls built by
      // #params), so it is passed through without another wrapper.
      return compilerResult;
    } else {
      LinkedList executable = new LinkedList();

      // A Getter only carries type information for its target, so an executable keeps just the
      // target node. For example '$@x' yields Getter(getLocalParam call, declared type), and the
      // list holds only the getLocalParam call.
      if(obj instanceof Getter) {
        executable.add(((Getter) obj).target);
      } else {
        executable.add(obj);
      }

      // The end position is kept from the compiler result, so the caller resumes scanning right
      // after the construct.
      return new ParseResult(executable, compilerResult.end);
    }
  }

  /**
   * Create a generic getter from compiler result.
   */
  public final ParseResult createGenericGetter(ParseResult compilerResult) throws PalioException {
    if(compilerResult == null) {
      return null;
    }

    Object obj = compilerResult.result;
    Getter getter = null;

    if(obj == PREPROCESSOR) {
      throw new PalioException("Preprocessor instruction unexpected");
    } else if(obj instanceof MethodCaller) {
      // A method call is typed by the declared return type of the method it invokes, which
      // parseParams then uses for overload matching.
      getter = new Getter(obj, ((MethodCaller) obj).getReturnType());
    } else if(obj instanceof PObjectByIdCaller || obj instanceof PObjectByCodeCaller) {
      // PObject calls are typed as plain Object, so overload matching on their result can only
      // pick parameters declared as Object.
      getter = new Getter(obj, Object.class);
    } else if(obj instanceof LinkedList) {
      // A statement list is wrapped in PalioCode so that a block of code can be passed around as a
      // single value of class PalioCode.
      getter = new Getter(new PalioCode((LinkedList) obj), PalioCode.class);
    } else if(obj instanceof Getter) {
      getter = (Getter) obj;
    } else if(obj != null) {
      // Any other constant is typed by its runtime class, so a Long result is typed Long.class and
      // a String result String.class.
      getter = new Getter(obj, obj.getClass());
    } else {
      // A null constant has no runtime class, so Object is used as its static type.
      getter = new Getter(null, Object.class);
    }

    return new ParseResult(getter, compilerResult.end);
  }

  /**
   * Language used to parse call parameters.
   */
  protected Language getPreferredLanguageForCommonGetters() {
    // parseParams compiles every argument through this language; a subclass can override it to
    // compile arguments in another dialect.
    return htmlPalioLanguage;
  }

  /**
   * Common implementation of parseExecutable() and parseGetter().
   */
  private ParseResult parseCommon(String script, int start) throws PalioException {
    // At least the '$' and one more character must remain. For script "a$" with start 1, 1 + 1 >=
    // 2 holds, so null is returned.
    if(start + 1 >= script.length()) {
      return null; // EOF
    } else {
      // The post-increment moves start past the '$', so every recognizer below sees the first
      // character after it.
      if(script.charAt(start++) != '$') {
        return null;
      }

      ParseResult ret;
      char ch = script.charAt(start);

      // '$(', '${' and '$[' hand the body to the html, super and java languages, passing ')', '}'
      // or ']' as the terminator. If the sub-language returns null, control falls through to the
      // recognizers below instead of failing.
      if((ch == '(') && ((ret = htmlPalioLanguage.parseExecutable(script, start + 1, ')')) != null)) {
        return ret;
      }

      if((ch == '{') && ((ret = superPalioLanguage.parseExecutable(script, start + 1, '}')) != null)) {
        return ret;
      }

      if((ch == '[') && ((ret = javaPalioLanguage.parseExecutable(script, start + 1, ']')) != null)) {
        return ret;
      }

      // The order of this chain matters. Module calls 'name.m(' are tried before internal
      // functions and named parameters, '@x.m(' before plain '@x', and digit-led object parameters
      // only at the very end. A recognizer that throws stops the chain, so a later recognizer
      // never gets to reinterpret that text.
      if((ret = trySpecialCharacters(script, start)) != null) {
        return ret;
      }

      if((ret = tryHashParams(script, start)) != null) {
        return ret;
      }

      if((ret = tryHashImport(script, start)) != null) {
        return ret;
      }

      if((ret = tryObjectById(script, start)) != null) {
        return ret;
      }

      if((ret = tryObjectByCode(script, start)) != null) {
        return ret;
      }

      if((ret = tryMethod(script, start)) != null) {
        return ret;
      }

      if((ret = tryLocalParamMethod(script, start)) != null) {
        return ret;
      }

      if((ret = tryInternal(script, start)) != null) {
        return ret;
      }

      if((ret = tryParam(script, start)) != null) {
        return ret;
      }

      if((ret = tryLocalParam(script, start)) != null) {
        return ret;
      }

      if((ret = tryOperator(script, start)) != null) {
        return ret;
      }

      if((ret = tryObjectParam(script, start)) != null) {
        return ret;
      }

      // No recognizer matched, so the text after '$' is not Palio syntax and the caller decides
      // what to do with it.
      return null;
    }
  }

  /**
   * "$" as "\$".
   */
  private ParseResult trySpecialCharacters(String script, int start) throws PalioException {
    // Both the backslash and the '$' must be present. For "$\$", start sits on '\' and the result
    // is the literal "$" with the end just past the second '$'.
    if(start + 1 >= script.length()) { // EOF
      return null;
    } else if(script.charAt(start++) != '\\') {
      return null;
    } else if(script.charAt(start++) == '$') {
      return new ParseResult(new Getter("$", String.class), start);
    } else {
      return null;
    }
  }

  /**
   * #params() directive.
   */
  private ParseResult tryHashParams(String script, int start) throws PalioException {
    int scriptLength = script.length();

    // #params
    if(start + 7 >= scriptLength || !script.substring(start, start + 7).equals("#params")) {
      // Exactly the seven characters "#params" must follow, with at least one more character after
      // them; anything else lets the next recognizer try.
      return null;
    }

    // check '('
    start = PalioCompilerUtils.endOfWhitespace(script, start + 7);

    // The post-increment moves start past '(', so the loop begins at the first parameter type.
    if(start >= scriptLength || script.charAt(start++) != '(') {
      return null;
    }

    // parameter list
    ArrayList paramClasses = new ArrayList(3);
    ArrayList paramNames = new ArrayList(3);

    while(true) {
      // parameter type
      int s = PalioCompilerUtils.endOfWhitespace(script, start);
      // The type token runs up to the first whitespace character, so a type must be followed by
      // whitespace, as in "Long id". A result of -1 means no whitespace was found before the end
      // of the script.
      start = PalioCompilerUtils.indexOfAnyLetter(script, " \n\t\r\f", s);

      if(start == -1) {
        return null; // EOF
      }

      // The Palio type name is mapped to a Java class. An unknown name makes the whole directive
      // unrecognized, giving null rather than an error.
      Class paramClass = ClassMapping.palioToJavaClass(script.substring(s, start));

      if(paramClass == null) {
        return null;
      }

      // parameter name
      s = PalioCompilerUtils.endOfWhitespace(script, start);

      if(s >= scriptLength) {
        return null; // EOF
      }

      start = PalioCompilerUtils.endOfWord(script, s);

      // An empty name means the word did not start with an identifier character. A name reaching
      // the end of the script leaves no room for ',' or ')'.
      if(start <= s || start >= scriptLength) {
        return null; // EOF or not identifier
      }

      String paramName = script.substring(s, start);

      paramClasses.add(paramClass);
      paramNames.add(paramName);

      // check ',' or ')'
      start = PalioCompilerUtils.endOfWhitespace(script, start);

      if(start >= scriptLength) {
        return null; // EOF
      }

      char ch = script.charAt(start);

      // ',' continues with the next type and name pair, and ')' ends the list. In both cases start
      // moves past the character, so the final end position is just after ')'.
      if(ch == ',' || ch == ')') {
        start++;
        if(ch == ')') {
          break;
        }
      } else {
        return null;
      }
    }

    // create code
    LinkedList code = new LinkedList();

    // create setLocal and getParam
    Method setLocal = null;
    Method getParam = null;
    Method getParamTable = null;

    // The runtime accessors are looked up by exact signature. If any of them is absent, the
    // directive is not compiled and null is returned.
    try {
      setLocal = Palio.class.getDeclaredMethod("setLocalParam", new Class[] {
          String.class, Object.class});
      getParam = Palio.class.getDeclaredMethod("getObjectParam", new Class[] {
          Long.class});
      getParamTable = Palio.class.getDeclaredMethod("getObjectParamTable", new Class[] {
          Long.class});
    } catch(NoSuchMethodException e) {
      return null;
    }

    // Parameters are bound by position. "#params(Long a, String b)" becomes setLocalParam("a",
    // getObjectParam(0)) followed by setLocalParam("b", getObjectParam(1)), executed in
    // declaration order.
    for(int i = 0; i < paramNames.size(); i++) {
      String paramName = (String) paramNames.get(i);
      Class paramClass = (Class) paramClasses.get(i);

      Class prevType = getLocalType(paramName);

      // A name may be redeclared only with a subtype of its earlier type. For example Object
      // followed by Long is accepted, but Long followed by String throws.
      if(prevType != null && !prevType.isAssignableFrom(paramClass)) {
        throw new PalioException("Cannot assign " + paramClass.getSimpleName() +
            " object to local variable " + paramName + " of type " +
            prevType.getSimpleName());
      }

      // The recorded type is what later '@name' and '@name.method(' constructs use to check and
      // resolve their calls.
      setLocalType(paramName, paramClass);

      // Array-typed parameters are read with getObjectParamTable and all others with
      // getObjectParam, each called with the position as a Long index.
      Object codePart = new MethodCaller(null, setLocal, new Object[] {
          paramName,
          new MethodCaller(null,
            Object[].class.isAssignableFrom(paramClass) ? getParamTable : getParam,
            new Object[] {new Long(i)})
      });

      code.add(codePart);
    }

    // return result
    return new ParseResult(code, start);
  }

  /**
   * #import() directive.
   */
  private ParseResult tryHashImport(String script, int start) throws PalioException {
    int scriptLength = script.length();

    // check #import
    if(start + 7 >= scriptLength || !script.substring(start, start + 7).equals("#import")) {
      // The same seven-character prefix check as #params, here for "#import".
      return null;
    }

    // check opening '('
    int s = PalioCompilerUtils.endOfWhitespace(script, start + 7);

    // s moves past '(' so the bracket search and the class name both start inside the parentheses.
    if(s >= scriptLength || script.charAt(s++) != '(') {
      return null;
    }

    // find closing ')'
    int e = PalioCompilerUtils.endOfBracket(script, s, '(', ')');

    // A returned position that is not past s is treated as no usable closing bracket, and the
    // directive is not recognized.
    if(e <= s) {
      return null; // EOF
    }

    // retrieve class
    String className = script.substring(s, e);

    // A trailing ".*" imports a whole package. Package.getPackage only knows packages already
    // defined by a class loader, so a package none of whose classes has been loaded is reported as
    // unknown.
    if(className.endsWith(".*")) {
      Package pkg = Package.getPackage(className.substring(0, className.length() - 2));

      if(pkg == null) {
        throw new PalioException("Unknown package import: " + className.substring(0,
            className.length() - 2));
      }

      addImportedPackage(pkg);
    } else {
      try {
        // The text between the brackets is used as is, without trimming. "( java.util.Date )"
        // therefore fails to load and is reported as a PalioException, not as null.
        Class cls = Class.forName(className);
        addImportedClass(cls);
      } catch(ClassNotFoundException ex) {
        throw new PalioException("Cannot find class: " + className, ex);
      }
    }

    // return preprocessor directive result
    return new ParseResult(PREPROCESSOR, e + 1);
  }

  /**
   * Indirect reference to PObject by ID.
   */
  private ParseResult tryObjectById(String script, int start) throws PalioException {
    // '*'
    if(script.charAt(start) != '*') {
      // Only '*' introduces a by-id reference; anything else is left for the other recognizers.
      return null;
    } else {
      int s = start;

      // '-'
      if(s + 1 < script.length() && script.charAt(s + 1) == '-') {
        s++;
      }

      // number
      while(++s < script.length()) {
        char ch = script.charAt(s);

        if((ch < '0') || (ch > '9')) {
          break;
        }
      }

      // There must be at least one character between '*' and s. "*-x" passes this check with the
      // text "-", so Long.valueOf fails and a PalioException is raised instead of falling through
      // to the by-code form.
      if(++start < s) {
        Long id;
        try {
          id = Long.valueOf(script.substring(start, s));
        } catch(NumberFormatException error) {
          throw new PalioException(error);
        }

        // An argument list must follow the id directly, with no whitespace before '('. parseParams
        // stops at any closing bracket, so the code checks that it really stopped on ')'.
        if(s < script.length() && script.charAt(s) == '(') {
          ParseResult paramsResult = parseParams(script, s + 1);

          if(paramsResult == null || script.charAt(paramsResult.end) != ')') {
            return null;
          } else {
            return new ParseResult(new PObjectByIdCaller(
                id, ((MethodParams) paramsResult.result).objects), paramsResult.end + 1);
          }
        } else {
          // Without '(' the call carries a null argument array, and the end is the first character
          // after the digits.
          return new ParseResult(new PObjectByIdCaller(id, null), s);
        }
      } else {
        return null;
      }
    }
  }

  /**
   * Indirect reference to PObject by code.
   */
  private ParseResult tryObjectByCode(String script, int start) throws PalioException {
    // '*'
    if(script.charAt(start) != '*') {
      return null;
    } else {
      start++;
      // The code runs from just after '*' up to the position returned by endOfCode; an empty code
      // means this form does not apply.
      int s = PalioCompilerUtils.endOfCode(script, start);

      if(start < s) {
        String code = script.substring(start, s);

        // Arguments are handled exactly as in the by-id form: they must start directly with '('
        // and end on ')', and the end moves past ')'.
        if(s < script.length() && script.charAt(s) == '(') {
          ParseResult paramsResult = parseParams(script, s + 1);

          if(paramsResult == null || script.charAt(paramsResult.end) != ')') {
            return null;
          } else {
            return new ParseResult(new PObjectByCodeCaller(
                code, ((MethodParams) paramsResult.result).objects), paramsResult.end + 1);
          }
        } else {
          return new ParseResult(new PObjectByCodeCaller(code, null), s);
        }
      } else {
        return null;
      }
    }
  }

  /**
   * Internal Palio functions.
   */
  private ParseResult tryInternal(String script, int start) throws PalioException {
    int scriptLength = script.length();

    // Names starting with '_' are rejected here, so underscore-prefixed module methods are
    // reachable only through the keyword renaming below.
    if(start >= scriptLength) { // EOF
      return null;
    } else if(script.charAt(start) == '_') {
      // internal method
      return null;
    } else {
      // The name must be followed, possibly after whitespace, by '('; otherwise this is not a
      // function call and later recognizers get a chance.
      int s = PalioCompilerUtils.endOfWord(script, start);

      if(s >= scriptLength) { // EOF
        return null;
      } else {
        // '('
        s = PalioCompilerUtils.endOfWhitespace(script, s);

        if(s >= scriptLength || script.charAt(s) != '(') {
          return null;
        } else {
          Method method = null;
          Object object = null;
          String name = script.substring(start, PalioCompilerUtils.endOfWord(script, start));
          String methodName = name;

          // rename keywords
          if(name.equals("return")) {
            methodName = "_return";
          } else if(name.equals("if")) {
            methodName = "_if";
          } else if(name.equals("for")) {
            methodName = "_for";
          } else if(name.equals("try")) {
            methodName = "_try";
          }

          if(s != -1) {
            ParseResult paramsResult = parseParams(script, s + 1);

            // The arguments must close with ')' specifically, because parseParams also stops on
            // ']' or '}'.
            if(paramsResult != null && script.charAt(paramsResult.end) == ')') {
              Class[] paramClasses = ((MethodParams) paramsResult.result).classes;
              Object[] params = ((MethodParams) paramsResult.result).objects;

              // Modules are searched in the fixed order palio, logic, mth, text, page, util, and
              // the first class with a matching overload wins. The call target is that module's
              // instance, fetched from the current Instance while compiling.
              if((method = PalioCompilerUtils.matchMethod(Palio.class, methodName,
                  paramClasses)) != null) {
                return new ParseResult(new MethodCaller(
                    Instance.getCurrent().getInstance().getModule("palio"), method, params),
                    paramsResult.end + 1);
              } else if((method = PalioCompilerUtils.matchMethod(Logic.class, methodName,
                  paramClasses)) != null) {
                return new ParseResult(new MethodCaller(
                    Instance.getCurrent().getInstance().getModule("logic"), method, params),
                    paramsResult.end + 1);
              } else if((method = PalioCompilerUtils.matchMethod(Mth.class, methodName,
                  paramClasses)) != null) {
                return new ParseResult(new MethodCaller(
                    Instance.getCurrent().getInstance().getModule("mth"), method, params),
                    paramsResult.end + 1);
              } else if((method = PalioCompilerUtils.matchMethod(Text.class, methodName,
                  paramClasses)) != null) {
                return new ParseResult(new MethodCaller(
                    Instance.getCurrent().getInstance().getModule("text"), method, params),
                    paramsResult.end + 1);
              } else if((method = PalioCompilerUtils.matchMethod(Page.class, methodName,
                  paramClasses)) != null) {
                return new ParseResult(new MethodCaller(
                    Instance.getCurrent().getInstance().getModule("page"), method, params),
                    paramsResult.end + 1);
              } else if((method = PalioCompilerUtils.matchMethod(Util.class, methodName,
                  paramClasses)) != null) {
                return new ParseResult(new MethodCaller(
                    Instance.getCurrent().getInstance().getModule("util"), method, params),
                    paramsResult.end + 1);
              }
            }

            // Once "name(" is seen, a missing match is an error rather than null, so tryParam and
            // the later recognizers never see that text. The message shows both forms, for example
            // "if (_if)".
            throw new PalioException(Messages.getLabel("Compiler.MethodInvocation"),
              new StringBuffer(128).append(name).append(" (").append(methodName).
                append(')').toString());
          } else {
            return null;
          }
        }
      }
    }
  }

  /**
   * Named parameters.
   */
  private ParseResult tryParam(String script, int start) throws PalioException {
    int scriptLength = script.length();

    // get parameter name
    int e = PalioCompilerUtils.endOfWord(script, start);

    // No word characters at start means this is not a named parameter.
    if(e <= start) {
      return null; // no parameter name
    }

    // result preparations
    String methodName = "getParam";
    // The default is getParam(String) with the parameter name as its only argument.
    Class[] parameterClasses = new Class[] {
        String.class};
    Object[] parameters = new Object[] {
        script.substring(start, e)};

    // table
    int s = e + 1;

    // '[' must follow the name directly. s is the index just after '['. For "$x[]" with x at 0,
    // '[' is at 1 and ']' at 2, so getParamTable is chosen and the end becomes 3.
    if(s < scriptLength && script.charAt(e) == '[') {
      if(script.charAt(s) == ']') {
        methodName = "getParamTable";
        e = s + 1;
        s = e + 1;
      } else {
        // An index expression is compiled with parseParams and must close on ']'. A single Long
        // argument switches the call to getParam(String, Long), so "$x[2]" becomes getParam("x",
        // 2L).
        ParseResult paramsResult = parseParams(script, s);

        if(paramsResult == null || script.charAt(paramsResult.end) != ']') {
          return null;
        } else {
          Class[] paramClasses = ((MethodParams) paramsResult.result).classes;

          // [some integer]
          if(paramClasses != null && paramClasses.length == 1 &&
              paramClasses[0].equals(Long.class)) {
            parameters = new Object[] {
                parameters[0], ((MethodParams) paramsResult.result).objects[0]};
            parameterClasses = new Class[] {
                String.class, Long.class};
          }

          e = paramsResult.end + 1;
        }
      }
    }

    // execute
    try {
      // The accessor is looked up by exact signature; if that overload is absent, the text is not
      // treated as a named parameter.
      Method method = Palio.class.getDeclaredMethod(methodName, parameterClasses);

      return new ParseResult(new MethodCaller(null, method, parameters), e);
    } catch(NoSuchMethodException error) {
      return null;
    }
  }

  /**
   * Local (function) parameters.
   */
  private ParseResult tryLocalParam(String script, int start) throws PalioException {
    // Only a leading '@' marks a local variable.
    if(!(start < script.length() && script.charAt(start) == '@')) {
      return null;
    }

    start++;

    // get parameter name
    int e = PalioCompilerUtils.endOfWord(script, start);

    if(e <= start) {
      return null; // no variable name
    }

    String parName = script.substring(start, e);
    // The name must already have a type recorded by #params or '@=' earlier in the compiled
    // script; otherwise compilation fails at this point.
    Class paramType = getLocalType(parName);

    if(paramType == null) {
      throw new PalioException("Unknown local variable: " + parName);
    }

    // table
    int s = e + 1;

    // Indexed access needs exactly one Long index and a local declared as an Object[] type. It
    // returns an unwrapped getLocalParam(String, Long) call, which is then typed by that method's
    // return type.
    if(s < script.length() && script.charAt(e) == '[') {
      ParseResult paramsResult = parseParams(script, s);

      if(paramsResult == null || script.charAt(paramsResult.end) != ']') {
        return null;
      } else {
        e = paramsResult.end + 1;

        Class[] paramClasses = ((MethodParams) paramsResult.result).classes;

        if(paramClasses != null && paramClasses.length == 1 &&
            paramClasses[0].equals(Long.class)) {
          if(!Object[].class.isAssignableFrom(paramType)) {
            throw new PalioException("Expected type Object[] of local variable: " +
                parName);
          }

          // execute
          try {
            Method method = Palio.class.getDeclaredMethod("getLocalParam",
                new Class[] {String.class, Long.class});

            return new ParseResult(new MethodCaller(null, method, new Object[] {
                parName, ((MethodParams) paramsResult.result).objects[0]
            }), e);
          } catch(NoSuchMethodException error) {
            return null;
          }
        } else {
          // An index that is not a single Long leaves the construct unrecognized.
          return null;
        }
      }
    } else {
      try {
        Method method = Palio.class.getDeclaredMethod("getLocalParam", new Class[] {
            String.class});

        // The plain read is wrapped in a Getter carrying the declared local type, so argument
        // matching in parseParams sees that type instead of the return type of getLocalParam.
        return new ParseResult(new Getter(new MethodCaller(null, method,
          new Object[] {
            parName
        }), paramType), e);
      } catch(NoSuchMethodException error) {
        return null;
      }
    }
  }

  /**
   * Object parameters.
   */
  private ParseResult tryObjectParam(String script, int start) throws PalioException {
    // get parameter id
    int e = PalioCompilerUtils.endOfLong(script, start);

    // Object parameters are addressed by a numeric position such as "$3"; no number at start means
    // the construct is not one.
    if(e <= start) {
      return null;
    } else {
      try {
        // result preparations
        String methodName = "getObjectParam";
        Class[] parameterClasses = new Class[] {
            Long.class};
        // Parsing the position can throw NumberFormatException, which the handlers below turn into
        // a PalioException.
        Object[] parameters = new Object[] {
            new Long(script.substring(start, e))};

        // table
        int s = e + 1;

        // The bracket handling mirrors tryParam. "[]" selects getObjectParamTable, and a single
        // Long index selects getObjectParam(Long, Long).
        if(s < script.length() && script.charAt(e) == '[') {
          if(script.charAt(s) == ']') {
            methodName = "getObjectParamTable";
            e = s + 1;
            s = e + 1;
          } else {
            ParseResult paramsResult = parseParams(script, s);

            if(paramsResult == null || script.charAt(paramsResult.end) != ']') {
              return null;
            } else {
              Class[] paramClasses = ((MethodParams) paramsResult.result).classes;

              // [some integer]
              if(paramClasses != null && paramClasses.length == 1 &&
                  paramClasses[0].equals(Long.class)) {
                parameters = new Object[] {
                    parameters[0], ((MethodParams) paramsResult.result).objects[0]};
                parameterClasses = new Class[] {
                    Long.class, Long.class};
              }

              e = paramsResult.end + 1;
            }
          }
        }

        // execute
        Method method = Palio.class.getDeclaredMethod(methodName, parameterClasses);

        return new ParseResult(new MethodCaller(null, method, parameters), e);
      } catch(PalioException error) {
        throw error;
      } catch(NumberFormatException error) {
        throw new PalioException(error);
      } catch(Exception error) {
        return null;
      }
    }
  }

  /**
   * Core and custom modules' methods.
   */
  private ParseResult tryMethod(String script, int start) throws PalioException {
    // name
    int e = PalioCompilerUtils.endOfWord(script, start);

    // '.'
    if(e >= script.length() || script.charAt(e) != '.') {
      // A module call needs "name." with the dot directly after the name; without it the text is
      // left to later recognizers.
      return null;
    } else {
      String moduleName = script.substring(start, e);
      start = e + 1;
      e = PalioCompilerUtils.endOfWord(script, start);

      // '('
      int s = PalioCompilerUtils.endOfWhitespace(script, e);

      // The method name must be followed, possibly after whitespace, by '(', so "$text.x" without
      // parentheses gives null.
      if(s >= script.length() || script.charAt(s) != '(') {
        return null;
      } else {
        // module
        Module module = Instance.getCurrent().getInstance().
            getModule(moduleName.toLowerCase());

        // get method
        String methodName = script.substring(start, e);
        // The module name is lower-cased before lookup, so "Text.upper(" and "text.upper(" reach
        // the same module. Overloads are matched on the module's runtime class, which also finds
        // methods of custom modules.
        ParseResult paramsResult = parseParams(script, s + 1);

        if(paramsResult == null || script.charAt(paramsResult.end) != ')') {
          return null;
        } else {
          MethodParams methodParams = (MethodParams) paramsResult.result;
          Method method = PalioCompilerUtils.matchMethod(module.getClass(), methodName,
              methodParams.classes);

          if(method != null) {
            return new ParseResult(new MethodCaller(module, method, methodParams.objects),
                paramsResult.end + 1);
          } else {
            // A "module.method(" with no matching overload is an error and is not passed on to
            // later recognizers.
            throw new PalioException(Messages.getLabel("Compiler.MethodInvocation"),
                new StringBuffer(128).append(moduleName).append('.').append(methodName).
                  toString());
          }
        }
      }
    }
  }

  /**
   * Calling local parameter method.
   */
  private ParseResult tryLocalParamMethod(String script, int start) throws PalioException {
    // Whitespace is skipped after '@' in this form, unlike plain '@name'.
    if(start < script.length() && script.charAt(start) == '@') {
      // name
      int nameStart = PalioCompilerUtils.endOfWhitespace(script, start + 1);
      int e = PalioCompilerUtils.endOfWord(script, nameStart);

      // '.'
      if(e < script.length() && script.charAt(e) == '.') {
        String parName = script.substring(nameStart, e);
        start = e + 1;

        // local param
        Class paramType = getLocalType(parName);

        // The type check happens as soon as "@name." is seen, so an undeclared name fails even if
        // no '(' follows.
        if(paramType == null) {
          throw new PalioException("Unknown local variable: " + parName);
        }

        // get method name
        e = PalioCompilerUtils.endOfWord(script, start);

        // '('
        int s = PalioCompilerUtils.endOfWhitespace(script, e);

        if(s >= script.length() || script.charAt(s) != '(') {
          return null;
        } else {
          String methodName = script.substring(start, e);
          ParseResult paramsResult = parseParams(script, s + 1);

          if(paramsResult == null || script.charAt(paramsResult.end) != ')') {
            return null;
          } else {
            MethodParams methodParams = (MethodParams) paramsResult.result;
            // The method is resolved at compile time against the declared local type, not against
            // the value the variable holds at run time.
            Method method = PalioCompilerUtils.matchMethod(paramType, methodName,
                methodParams.classes);

            if(method != null) {
              try {
                // execute
                Method getParam = Palio.class.getDeclaredMethod("getLocalParam",
                    new Class[] {String.class});

                // The call is nested. The inner getLocalParam(name) call supplies the target and
                // the outer call invokes the method on it. "@s.length()" with s declared as String
                // becomes MethodCaller(MethodCaller(getLocalParam("s")), length, []).
                return new ParseResult(new MethodCaller(
                    new MethodCaller(null, getParam, new Object[] {parName}),
                    method, methodParams.objects), paramsResult.end + 1);
              } catch(NoSuchMethodException ee) {
                throw new PalioException(Messages.getLabel("Compiler.MethodInvocation"),
                    new StringBuffer(128).append("palio.getLocalParam").toString());
              }
            } else {
              throw new PalioException(Messages.getLabel("Compiler.MethodInvocation"),
                  new StringBuffer(128).append(paramType.getName()).append('.').
                    append(methodName).toString());
            }
          }
        }
      } else {
        return null;
      }
    } else {
      return null;
    }
  }

  /**
   * Operators.
   */
  private ParseResult tryOperator(String script, int start) throws PalioException {
    // At least three characters must remain from start, enough for an operator, '(' and one more
    // character; this also keeps the start + 1 lookaheads below inside the script.
    if(start + 2 >= script.length()) {
      return null;
    }

    String name = null;
    String methodName = null;

    char ch;
    ch = script.charAt(start);

    // Two-character operators are detected by looking at the next character; start advances once
    // more for them. "<>" maps to the same method as "!=", a single '=' maps to setParam, and '@'
    // counts only as "@=".
    switch(ch) {
      case '*':
          methodName = "multiply";
          name = "*";

          break;

      case '/':
          methodName = "divide";
          name = "/";

          break;

      case '%':
          methodName = "remainder";
          name = "%";

          break;

      case '^':
          methodName = "bitwiseXor";
          name = "^";

          break;

      case '!':
          if(script.charAt(start + 1) == '=') {
            methodName = "notEquals";
            name = "!=";
            start++;
          } else {
            methodName = "not";
            name = "!";
          }

          break;

      case '<':
          if(script.charAt(start + 1) == '=') {
            methodName = "lesserOrEquals";
            name = "<=";
            start++;
          } else if(script.charAt(start + 1) == '>') {
            methodName = "notEquals";
            name = "<>";
            start++;
          } else {
            methodName = "lesser";
            name = "<";
          }

          break;

      case '>':
          if(script.charAt(start + 1) == '=') {
            methodName = "biggerOrEquals";
            name = ">=";
            start++;
          } else {
            methodName = "bigger";
            name = ">";
          }

          break;

      case '=':
          if(script.charAt(start + 1) == '=') {
            methodName = "equals";
            name = "==";
            start++;
          } else {
            methodName = "setParam";
            name = "=";
          }

          break;

      case '&':
          if(script.charAt(start + 1) == '&') {
            methodName = "and";
            name = "&&";
            start++;
          } else {
            methodName = "bitwiseAnd";
            name = "&";
          }

          break;

      case '|':
          if(script.charAt(start + 1) == '|') {
            methodName = "or";
            name = "||";
            start++;
          } else {
            methodName = "bitwiseOr";
            name = "|";
          }

          break;

      case '?':
          methodName = "condition";
          name = "?";

          break;

      case '@':
          if(script.charAt(start + 1) == '=') {
            methodName = "setLocalParam";
            name = "@=";
            start++;
          } else {
            return null;
          }

          break;

      case '+':
          if(script.charAt(start + 1) == '+') {
            methodName = "increment";
            name = "++";
            start++;
          } else {
            methodName = "add";
            name = "+";
          }

          break;

      case '-':
          if(script.charAt(start + 1) == '-') {
            methodName = "decrement";
            name = "--";
            start++;
          } else {
            methodName = "subtract";
            name = "-";
          }

          break;

      case '~':
          methodName = "bitwiseNot";
          name = "~";

          break;

      default:
          return null;
    }

    // This moves past the last operator character. '(' must follow directly, with no whitespace.
    start++;

    // method
    Method method = null;
    ch = script.charAt(start);

    if(ch != '(') {
      return null;
    } else {
      // The operands are compiled as an ordinary argument list, so "$+(a, b)" is matched against
      // an "add" method taking the classes of both arguments.
      ParseResult paramsResult = parseParams(script, start + 1);

      if(paramsResult == null || script.charAt(paramsResult.end) != ')') {
        return null;
      } else {
        MethodParams params = (MethodParams) paramsResult.result;

        if(params != null) {
          // get the method!
          method = PalioCompilerUtils.matchMethod(Palio.class, methodName, params.classes);

          if(method == null) {
            // logic
            method = PalioCompilerUtils.matchMethod(Logic.class, methodName, params.classes);
          }

          if(method == null) {
            // maths
            method = PalioCompilerUtils.matchMethod(Mth.class, methodName, params.classes);
          }

          if(method == null) {
            // text
            method = PalioCompilerUtils.matchMethod(Text.class, methodName, params.classes);
          }

          if(method == null) {
            // page
            method = PalioCompilerUtils.matchMethod(Page.class, methodName, params.classes);
          }

          if(method == null) {
            // util
            method = PalioCompilerUtils.matchMethod(Util.class, methodName, params.classes);
          }

          if(method != null) {
            // local parameter settings
            if(name.equals("@=")) {
              String parName = (String) params.objects[0];
              Class paramType = params.classes[1];

              Class prevType = getLocalType(parName);

              // Retyping follows the #params rule: the new class must be assignable to the earlier
              // recorded type, or an exception is thrown.
              if(prevType != null && !prevType.isAssignableFrom(paramType)) {
                throw new PalioException("Cannot assign " + paramType.getSimpleName() +
                    " object to local variable " + parName + " of type " +
                    prevType.getSimpleName());
              }

              setLocalType(parName, paramType);
            }

            // ok
            return new ParseResult(new MethodCaller(null, method, params.objects),
                paramsResult.end + 1);
          }
        }

        // An operator followed by a well-formed argument list but with no matching overload is an
        // error, not null.
        throw new PalioException(Messages.getLabel("Compiler.MethodInvocation"),
            new StringBuffer(128).append(name).append(" (").append(methodName).
              append(')').toString());
      }
    }
  }

  /**
   * Parse parameter list.
   * @param script source code
   * @param pos start position
   * @return parsed parameters ending at the closing bracket, or null
   * @throws palio.PalioException if a parameter cannot be compiled
   */
  public final ParseResult parseParams(String script, int pos) throws PalioException {
    // initialization
    ArrayList parameters = new ArrayList(5);
    // parameters and types are filled in step, so index i of each describes the same argument.
    // isParameterExpected is true after '(' or ','.
    ArrayList types = new ArrayList(5);
    boolean isParameterExpected = true;
    int scriptLength = script.length();

    // "name1"  , "name2",    "name3"  ...
    while(pos < scriptLength) {
      switch(script.charAt(pos)) {
        // end of parameter list
        case ']':
        case '}':
        case ')':

          // Any of ']', '}' or ')' ends the list, and callers check which one it was. "()" gives
          // an empty result, while "a," ends after a comma and gives null. The returned end is the
          // index of the closing bracket itself.
          if(isParameterExpected && !parameters.isEmpty()) {
            return null;
          } else {
            Object[] objs = parameters.toArray();
            Class[] cls = (Class[]) types.toArray(new Class[types.size()]);

            return new ParseResult(new MethodParams(objs, cls), pos);
          }

          // next parameter
        case ',':
          // A comma is accepted only after an argument, so "(,a)" and "(a,,b)" both give null.
          if(isParameterExpected) {
            return null;
          } else {
            isParameterExpected = true;
          }

          break;

        // whitespace
        default:

          // Whitespace is skipped by setting pos to one before its end, because the loop adds one
          // at the bottom.
          int whitespaceEnd = PalioCompilerUtils.endOfWhitespace(script, pos);

          if(whitespaceEnd == pos) { // not whitespace
            if(isParameterExpected) {
              // parse next parameter

              ParseResult result = getPreferredLanguageForCommonGetters()
                  .parseGetter(script, pos);

              // an unparsable character is skipped
              if(result != null) {
                // Every argument arrives as a Getter. Its target is the compiled value and its
                // valueClass is the static type used later for overload matching.
                Getter getter = (Getter) result.result;
                int arrayEnd = parameters.size();

                parameters.add(arrayEnd, getter.target);
                types.add(arrayEnd, getter.valueClass);

                isParameterExpected = false; // parameter found
                // pos is set to one before the argument's end so the loop increment lands exactly
                // on the character after it.
                pos = result.end - 1;
              }
            } else {
              // A second argument with no comma in between, as in "(1 2)", makes the whole list
              // invalid.
              return null;
            }
          } else { // whitespace
            pos = whitespaceEnd - 1;
          }

          break;
      }

      pos++;
    }

    // end of script
    return null;
  }
}
