/*
 * Parses this language's expression syntax into a tree of Expression nodes, then turns that tree
 * into runtime objects: constants, PalioCode lists, arrays and MethodCaller instances.
 * parseExecutable and parseGetter are the entry points. parsePriority walks a fixed ladder of
 * precedence levels down to parseSingleton, and each level returns either its operand unchanged or
 * a new node wrapping it. Input this grammar does not recognise falls back to the superclass
 * parser, and createExpressionResultFromExternal wraps those results as Expression nodes. A node
 * resolves its target module and Method lazily on its first buildGetter or getReturnType call, and
 * local types recorded through setLocalType steer both type checks and method matching, so a local
 * read is rejected unless its type was recorded earlier.
 */
package palio.compiler.parser;

import static palio.compiler.PalioCompilerUtils.endOfWhitespace;
import static palio.compiler.PalioCompilerUtils.endOfWord;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import palio.Messages;
import palio.ModuleManager;
import palio.PalioException;
import palio.compiler.ConstantsCache;
import palio.compiler.MethodCaller;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompilerUtils;
import palio.compiler.ParseResult;
import palio.modules.Palio;

/**
 * Parsers return null on no match so callers can try other alternatives at the same position; they
 * throw only when input matched but is invalid, such as an unknown local or a type mismatch.
 */
public class SuperPalioLanguage extends PalioLanguage {

	/**
	 * Parses semicolon-separated instructions up to the close character and hands the built getter
	 * to createGenericExecutable: a PalioCode for several instructions, otherwise the single
	 * instruction's getter. A failed parse is passed on as null.
	 */
	public ParseResult parseExecutable(String str, int i, char close) throws PalioException {
		final ParseResult parseResult = parseExpression(str, i, str.length(), close);
		return createGenericExecutable(parseResult==null? null : new ParseResult(((Expression)parseResult.result).buildGetter(), parseResult.end));
	}
	
	/**
	 * Starts at priority 1, the ternary level, so a getter covers a whole expression; the Getter
	 * pairs the built runtime object with its static return type, which callers use for type
	 * checks.
	 */
	public ParseResult parseGetter(String str, int i) throws PalioException {
		final ParseResult parseResult = parsePriority(str, i, str.length(), 1);
		if (parseResult == null)
			return null;
		final Expression result = (Expression)parseResult.result;
		return new ParseResult(new Getter(result.buildGetter(), result.getReturnType()), parseResult.end);
	}

	protected Language getPreferredLanguageForCommonGetters() {
		return superPalioLanguage;
	}

	/**
	 * Joins items with the separator, for example [a,b,c] with ';' gives a;b;c.
	 */
	private static final void addToBuffer(StringBuffer buf, Object[] exprs, char separator) {
		for (int i=0; i<exprs.length; ++i) {
			if (i != 0)
				buf.append(separator);
			buf.append(exprs[i]);
		}
	}

	/**
	 * Writes each item preceded by its sign character and leaves the sign out only for a positive
	 * first item: [a,b,c] with signs [false,true,false] gives -a+b-c.
	 */
	private static final void addToBuffer(StringBuffer buf, Object[] exprs, boolean[] signs,char plus, char minus) {
		for (int i=0; i<exprs.length; ++i) {
			if (i != 0 || !signs[i])
				buf.append(signs[i] ? plus : minus);
			buf.append(exprs[i]);
		}
	}

	/**
	 * Adapts results of the superclass parser or of parseExecutable: the PREPROCESSOR marker
	 * becomes an empty PalioCode constant, a LinkedList becomes a PalioCode constant over that
	 * list, and a Getter becomes a GETTER node. Any other result yields null, which callers treat
	 * as no match.
	 */
	private ParseResult createExpressionResultFromExternal(ParseResult parseResult) {
		if (parseResult == null)
			return null;
		final Object result = parseResult.result;
		if (result == PREPROCESSOR) {
			return new ParseResult(new Expression(Expression.CONSTANT,null,new Object[]{new PalioCode(new LinkedList()),PalioCode.class}), parseResult.end);
		}
		if (result instanceof LinkedList) {
			return new ParseResult(new Expression(Expression.CONSTANT,null,new Object[]{new PalioCode((LinkedList)result),PalioCode.class}), parseResult.end);
		}
		if (result instanceof Getter) {
			return new ParseResult(new Expression(Expression.GETTER,null,result), parseResult.end);
		}
		return null;
	}

	/**
	 * Collects instructions separated by ';' and then demands the close character. Example: 'a=1;
	 * b' with close '}' fails because input runs out first, while 'a=1; b}' gives a LIST of two
	 * instructions ending after the brace.
	 */
	private ParseResult parseExpression(String str, int i, int maxLength, char close) throws PalioException {
		final LinkedList list = new LinkedList();
		for (;;) {
			i=endOfWhitespace(str, i);
			final ParseResult temp=parseInstruction(str, i, maxLength);
			if (temp==null)
				break;
			list.add(temp.result);
			i=endOfWhitespace(str, temp.end);
			if (i>=maxLength) {
				if (close != 0)
					return null;
				break;
			}
			if (str.charAt(i)!=';')
				break;
			++i;
		}
		// With close 0 and text left over, that text is compared with the NUL character, so
		// unconsumed input makes the parse fail; a nonzero close must be the next character and is
		// consumed.
		if (i>=maxLength ? close!=0 : str.charAt(i++)!=close)
			return null;
		final int s=list.size();
		// A single instruction is returned unwrapped rather than as a one-element LIST; zero
		// instructions, as in an empty block, still give an empty LIST.
		if (s==1)
			return new ParseResult(list.get(0), i);
		return new ParseResult(new Expression(Expression.LIST, (Expression[])list.toArray(new Expression[s]),null), i);
	}

	private ParseResult parseInstruction(String str, int i, int maxLength) throws PalioException {
		// Assignments are tried first: read as a plain getter, 'a = 1' would stop at the '=' and
		// the enclosing parse would then fail on the leftover text.
		ParseResult temp;
		if ((temp=parseSetInstruction(str, i, maxLength))!=null)
			return temp;
		if ((temp=parseSetLocalInstruction(str, i, maxLength))!=null)
			return temp;
		if ((temp=parseCommonInstruction(str, i, maxLength))!=null)
			return temp;

		return createExpressionResultFromExternal(parseGetter(str, i));
	}

	private ParseResult parseSetLocalInstruction(String str, int i, int maxLength) throws PalioException {
		if (i<maxLength && str.charAt(i) == '@') {
			ParseResult left;
			final Expression name;
			Expression table;
			final ParseResult right;
			final Expression value;
			final String localName;
			final Class localClass;
			final Class type;

			// name
			i=endOfWhitespace(str, i+1);
			if ((left=parseName(str, i))==null)
				return null;
			name=(Expression)left.result;
			i=left.end;
			if (i>=maxLength)
				return null;
			table=null;
			i=endOfWhitespace(str, i);
			// table
			if ((left=parseTable(str, i, maxLength))!=null) {
				// An index is taken only when the brackets hold exactly one entry; otherwise the
				// position stays on '[' and the '=' check below rejects the instruction.
				final Expression[] ti=((Expression)left.result).subExpressions;
				if (ti.length==1) {
					table=ti[0];
					i=endOfWhitespace(str, left.end);
				}
			}
			// =
			if (i>=maxLength || str.charAt(i++) != '=')
				return null;
			i=endOfWhitespace(str, i);
			// value
			if ((right=parseGetter(str, i))==null)
				return null;

			value=new Expression(Expression.GETTER, null, right.result);
			// The name node is a CONSTANT, so buildGetter returns the name string itself.
			localName = (String) name.buildGetter();
			localClass = getLocalType(localName);
			type = value.getReturnType();

			// A first assignment has no recorded type and is always accepted; a later one must
			// produce a type assignable to the recorded one, so a String value assigned to a local
			// recorded as Long throws.
			if (localClass != null && !localClass.isAssignableFrom(type))
				throw new PalioException("Cannot assign " + type.getSimpleName() + " object to local variable "+name+" of type "+localClass.getSimpleName());

			// The recorded type becomes the value's type, which may be a subtype of the earlier
			// one, and later reads cast to it.
			setLocalType(localName, type);

			return new ParseResult(new Expression(Expression.MODULE_FUNCTION, table==null? new Expression[]{name,value} : new Expression[]{name,value,table}, new String[]{"palio","setLocalParam"}), right.end);
		}
		return null;
	}

	/**
	 * Same shape as the local form, but the leading '$' is optional and the call is palio.setParam
	 * with no type check, so a bare 'x = 1' is a parameter assignment.
	 */
	private ParseResult parseSetInstruction(String str, int i, int maxLength) throws PalioException {
		if (i>=maxLength)
			return null;
		ParseResult left;
		final Expression name;
		Expression table;
		final ParseResult right;
		final Expression value;
		// $
		if (str.charAt(i) == '$')
			i=endOfWhitespace(str, i+1);
		// name
		if ((left=parseName(str, i))==null)
			return null;
		name=(Expression)left.result;
		i=left.end;
		if (i>=maxLength)
			return null;
		table=null;
		i=endOfWhitespace(str, i);
		// table
		if ((left=parseTable(str, i, maxLength))!=null) {
			// As in the local form, brackets with other than one entry leave the position on '[',
			// so the instruction fails at the '=' test.
			final Expression[] ti=((Expression)left.result).subExpressions;
			if (ti.length==1) {
				table=ti[0];
				i=endOfWhitespace(str, left.end);
			}
		}
		// =
		if (i>=maxLength || str.charAt(i++) != '=')
			return null;
		i=endOfWhitespace(str, i);
		// value
		if ((right=parseGetter(str, i))==null)
			return null;

		value=new Expression(Expression.GETTER, null, right.result);
		return new ParseResult(new Expression(Expression.MODULE_FUNCTION, table==null? new Expression[]{name,value} : new Expression[]{name,value,table}, new String[]{"palio","setParam"}), right.end);
	}

	private ParseResult parseCommonInstruction(String str, int i, int maxLength) throws PalioException {
		// Delegates to the superclass instruction parser with no close character and adapts its
		// result; a null or unrecognised result means no match.
		return createExpressionResultFromExternal(super.parseExecutable(str, i, (char)0));
	}

	// lower priority numbers bind weaker; each level delegates to the next one
	private ParseResult parsePriority(String str, int i, int maxLength, int priority) throws PalioException {
		// The post-increment passes the next level to each handler: 1 ternary, 2 '||', 3 '&&', 4
		// '!', 5 comparisons, 6 '+'/'-', 7 '*'/'/', 8 casts, 9 indexing, and anything higher
		// single operands. So 'a || b && c' groups as a || (b && c).
		switch (priority++) {
			case 1:
				return parseQuestion(str, i, maxLength, priority);
			case 2:
				return parseOrAnd(str, true, i, maxLength, priority);
			case 3:
				return parseOrAnd(str, false, i, maxLength, priority);
			case 4:
				return parseNot(str, i, maxLength, priority);
			case 5:
				return parseRelations(str, i, maxLength, priority);
			case 6:
				return parsePlusMinus(str, i, maxLength, priority);
			case 7:
				return parseMultiplyDivide(str, i, maxLength, priority);
			case 8:
				return parseClassCast(str, i, maxLength, priority);
			case 9:
				return parseArrayAccess(str, i, maxLength, priority);
			default:
				return parseSingleton(str, i, maxLength);
		}
	}
	
	/**
	 * Parses 'cond ? a : b' into getOneByCondition. All three parts are parsed at the '||' level,
	 * so a ternary nested in a branch needs brackets. If the '?', middle part, ':' or last part is
	 * missing, only the condition is returned and the position stays right after it.
	 */
	private ParseResult parseQuestion(String str, int i, int maxLength, int priority) throws PalioException {
		ParseResult left;
		if ((left = parsePriority(str, i, maxLength, priority)) == null)
			return null;
		
		final Expression condition = (Expression)left.result;
		i=endOfWhitespace(str, left.end);
		// At least two characters must remain after the condition, so a trailing lone '?' is left
		// unparsed.
		if (i + 1 >= maxLength)
			return left;
		if (str.charAt(i++) != '?')
			return left;

		ParseResult middle;
		if ((middle = parsePriority(str, endOfWhitespace(str, i), maxLength, priority)) == null)
			return left;
		
		final Expression ifTrue = (Expression)middle.result;
		i=endOfWhitespace(str, middle.end);
		if (i + 1 >= maxLength)
			return left;
		if (str.charAt(i++) != ':')
			return left;

		ParseResult right;
		if ((right = parsePriority(str, endOfWhitespace(str, i), maxLength, priority)) == null)
			return left;
		
		final Expression ifFalse = (Expression)right.result;

		// The condition is cast to Boolean for method matching; getOneByCondition treats null as
		// false.
		return new ParseResult(new Expression(Expression.OPERATOR, new Expression[]{condition.classCastIfNeeded(Boolean.class),ifTrue,ifFalse}, "getOneByCondition"), right.end);
	}
	
	/**
	 * Collects operands joined by the doubled operator, '||' or '&&'. i keeps the end of the last
	 * parsed operand, so when no operand follows an operator the result ends after the previous
	 * operand and the operator stays unconsumed.
	 */
	private ParseResult parseOrAnd(String str, boolean or, int i, int maxLength, int priority) throws PalioException {
		final char oper = or ? '|' : '&';
		final LinkedList list = new LinkedList();
		ParseResult expr;
		int j = i;
		// The operator must be doubled and followed by at least one more character; a single '|'
		// or '&' ends the list without being consumed.
		do {
			if ((expr = parsePriority(str, endOfWhitespace(str, j), maxLength, priority)) == null)
				break;
			list.addLast(expr.result);
			i = expr.end;
			j = endOfWhitespace(str, expr.end);
		} while (j + 2 < maxLength && str.charAt(j++) == oper && str.charAt(j++) == oper);
		final int p = i;
		final int s = list.size();
		if (s == 0)
			return null;
		// One operand is returned as is, with no Boolean cast.
		if (s == 1)
			return new ParseResult((Expression)list.get(0), p);
		
		final Expression[] array = (Expression[])list.toArray(new Expression[s]);
		for (i=0;i<array.length; ++i) {
			array[i] = array[i].classCastIfNeeded(Boolean.class);
		}

		// Two operands call logic.or or logic.and with two arguments; three or more pass one
		// Object[] through FUNCTION_BY_TABLE. Example: 'a && b && c' becomes logic.and([a,b,c]).
		return new ParseResult(new Expression(s==2 ? Expression.MODULE_FUNCTION : Expression.FUNCTION_BY_TABLE, array, new String[]{"logic",or ? "or" : "and"}), p);
	}
	
	/**
	 * Handles a leading '!' by wrapping the next-level operand, cast to Boolean, in logic.not;
	 * without '!' it passes straight through to the comparison level.
	 */
	private ParseResult parseNot(String str, int i, int maxLength, int priority) throws PalioException {
		if (i >= maxLength)
			return null;
		if (str.charAt(i) != '!')
			return parsePriority(str, i, maxLength, priority);

		ParseResult arg;
		if ((arg = parsePriority(str, endOfWhitespace(str, i + 1), maxLength, priority)) == null)
			return null;
		
		return new ParseResult(new Expression(Expression.MODULE_FUNCTION, new Expression[]{((Expression)arg.result).classCastIfNeeded(Boolean.class)}, new String[]{"logic","not"}), arg.end);
	}
	
	/**
	 * Parses at most one comparison. Two-character operators are checked before '<' and '>' so
	 * that '<=' is not read as '<'. Both sides come from the '+'/'-' level, so 'a < b < c' stops
	 * after 'a < b'. A lone '=' is not a comparison, which leaves it to the assignment parsers.
	 */
	private ParseResult parseRelations(String str, int i, int maxLength, int priority) throws PalioException {
		ParseResult left;
		if ((left = parsePriority(str, i, maxLength, priority)) == null)
			return null;
		i=endOfWhitespace(str, left.end);
		if (i + 2 >= maxLength)
			return left;

		String method = null;
		final char first = str.charAt(i);
		final char second = str.charAt(i + 1);
		if (first == '>' && second == '=')
			method = "biggerOrEquals";
		else if (first == '<' && second == '=')
			method = "lesserOrEquals";
		else if (first == '<' && second == '>')
			method = "notEquals";
		else if (first == '!' && second == '=')
			method = "notEquals";
		else if (first == '=' && second == '=')
			method = "equals";
		if (method == null) {
			if (first == '>')
				method = "bigger";
			else if (first == '<')
				method = "lesser";
			if (method == null)
				return left;
			++i;
		} else
			i += 2;

		// If no right operand follows, the left side is returned and the operator stays
		// unconsumed.
		ParseResult right;
		if ((right = parsePriority(str, endOfWhitespace(str, i), maxLength, priority)) == null)
			return left;
		
		return new ParseResult(new Expression(Expression.MODULE_FUNCTION, new Expression[]{(Expression)left.result,(Expression)right.result}, new String[]{"logic", method}), right.end);
	}
	
	/**
	 * Builds a signed sum. Example: '-a + b - c' gives operands [a,b,c] with signs
	 * [false,true,false] in one ADD node, and '-5' becomes an ADD of 5 with sign false rather than
	 * a negative constant.
	 */
	private ParseResult parsePlusMinus(String str, int i, int maxLength, int priority) throws PalioException {
		final LinkedList list = new LinkedList();
		boolean sign = true;
		int j = i;

		if (i >= maxLength)
			return null;
		{//handle -object
		final char c = str.charAt(j);
		// A leading '-' counts as a sign only when an operand follows it; that operand is parsed
		// here just to test for it and parsed again by the loop below.
		if (c == '-' && parsePriority(str, endOfWhitespace(str, j+1), maxLength, priority) != null)
			sign = false;
		if (!sign)
			j=++i;
		}
		
		ParseResult expr;
		for (;;) {
			if ((expr = parsePriority(str, endOfWhitespace(str, j), maxLength, priority)) == null)
				break;
			list.addLast(new ArithmeticalEntity((Expression)expr.result, sign));
			i = expr.end;
			j = endOfWhitespace(str, expr.end);
			if (j >= maxLength)
				break;
			final char sgn = str.charAt(j);
			if (sgn != '+' && sgn != '-')
				break;
			sign = sgn == '+';
			++j;
		}
		final int p=i;
		final int s = list.size();
		if (s == 0)
			return null;
		// A single operand with a positive sign is returned without an ADD node.
		if (s == 1 && sign)
			return new ParseResult(((ArithmeticalEntity)list.get(0)).expression, p);

		final Expression[] array = new Expression[s];
		final boolean[] signs = new boolean[s];
		j=0;
		for (Iterator i2=list.iterator(); i2.hasNext(); ++j) {
			final ArithmeticalEntity ae = (ArithmeticalEntity)i2.next();
			array[j]=ae.expression;
			signs[j]=ae.positive;
		}

		// The signs array becomes the node's value; buildCache picks the module method from the
		// operand types and these signs.
		return new ParseResult(new Expression(Expression.ADD, array, signs), p);
	}
	
	/**
	 * Pairs an operand with its sign flag: true means '+' in sums and '*' in products.
	 */
	private class ArithmeticalEntity {

		public final Expression expression;
		public final boolean positive;
		
		public ArithmeticalEntity(Expression expression, boolean positive) {
			this.expression = expression;
			this.positive = positive;
		}
	}

	/**
	 * Builds a product the way parsePlusMinus builds a sum, with '*' as true and '/' as false.
	 * There is no leading sign, so the first flag is always true: 'a / b * c' gives [a,b,c] with
	 * [true,false,true].
	 */
	private ParseResult parseMultiplyDivide(String str, int i, int maxLength, int priority) throws PalioException {
		final LinkedList list = new LinkedList();
		boolean sign=true;
		ParseResult expr;
		int j = i;
		for (;;) {
			if ((expr = parsePriority(str, endOfWhitespace(str, j), maxLength, priority)) == null)
				break;
			list.addLast(new ArithmeticalEntity((Expression)expr.result, sign));
			i = expr.end;
			j = endOfWhitespace(str, expr.end);
			if (j >= maxLength)
				break;
			final char sgn = str.charAt(j);
			if (sgn != '*' && sgn != '/')
				break;
			sign = sgn == '*';
			j=j+1;
		}
		final int p = i;
		final int s = list.size();
		if (s == 0)
			return null;
		// Unlike sums, a lone operand is always returned unwrapped.
		if (s == 1)
			return new ParseResult(((ArithmeticalEntity)list.get(0)).expression, p);

		final Expression[] array = new Expression[s];
		final boolean[] signs = new boolean[s];
		j=0;
		for (Iterator i2=list.iterator(); i2.hasNext(); ++j) {
			final ArithmeticalEntity ae = (ArithmeticalEntity)i2.next();
			array[j]=ae.expression;
			signs[j]=ae.positive;
		}

		return new ParseResult(new Expression(Expression.MULTIPLY, array, signs), p);
	}
	
	/**
	 * Reads an optional cast prefix through PalioCompilerUtils.parseClassCast and applies the
	 * resulting Class to the indexing-level operand after it; without a prefix the operand is
	 * returned unchanged.
	 */
	private ParseResult parseClassCast(String str, int i, int maxLength, int priority) throws PalioException {
		final ParseResult parseResult = PalioCompilerUtils.parseClassCast(str,i,maxLength);
		if (parseResult!=null) {
			i=endOfWhitespace(str,parseResult.end);
		}
		if (i >= maxLength)
			return null;
		final ParseResult ops = parsePriority(str, i, maxLength, priority);
		if (ops == null)
			return null;
		final Expression expression = (Expression)ops.result;
		// The cast changes only the static type used for matching and checks; a CLASS_CAST node's
		// getter is the inner getter unchanged.
		return new ParseResult(parseResult!=null?expression.classCastIfNeeded((Class)parseResult.result):expression, ops.end);
	}
	
	/**
	 * Parses 'operand[index]' into getOneFromTable, with the operand cast to Object[] and the
	 * index cast to Long. Only one index is read, so in 'a[1][2]' the second bracket is left to
	 * the caller, and brackets with zero or several entries leave the operand alone.
	 */
	private ParseResult parseArrayAccess(String str, int i, int maxLength, int priority) throws PalioException {
		ParseResult left;
		if ((left = parsePriority(str, i, maxLength, priority)) == null)
			return null;
		i = endOfWhitespace(str, left.end);
		final ParseResult table = parseTable(str, i, maxLength);
		if (table == null)
			return left;
		final Expression[] ti=((Expression)table.result).subExpressions;
		if (ti.length != 1)
			return left;

		return new ParseResult(new Expression(Expression.OPERATOR, new Expression[]{((Expression)left.result).classCastIfNeeded(Object[].class), ti[0].classCastIfNeeded(Long.class)}, "getOneFromTable"), table.end);
	}
	
	/**
	 * Tries the alternatives in order, and an earlier one wins at the same position. Function
	 * calls come before names so 'f(x)' is not read as parameter f, local method calls come before
	 * local reads, and true, false and null come before parameter names. The superclass getter is
	 * the last fallback.
	 */
	private ParseResult parseSingleton(String str, int i, int maxLength) throws PalioException {
		ParseResult temp;
		if ((temp=parseFunction(str, i, maxLength))!=null)
			return temp;
		if ((temp=parseLocalParamFunction(str, i, maxLength))!=null)
			return temp;
		if ((temp=parsePredefinedConstant(str, i))!=null)
			return temp;
		if ((temp=parseLocalParam(str, i, maxLength))!=null)
			return temp;
		if ((temp=parseParam(str, i, maxLength))!=null)
			return temp;
		if ((temp=parseString(str, i, maxLength))!=null)
			return temp;
		if ((temp=parseObject(str, i, maxLength))!=null)
			return temp;
		if ((temp=parseBrackets(str, i, maxLength))!=null)
			return temp;
		if ((temp=parseTable(str, i, maxLength))!=null)
			return temp;
		if ((temp=parsePalioCode(str, i, maxLength))!=null)
			return temp;
		if ((temp=parseCommonCode(str, i, maxLength))!=null)
			return temp;

		return null;
	}

	/**
	 * Matches null, false and true in any letter case, for example 'TRUE', as typed constants;
	 * null is typed as Object.
	 */
	private ParseResult parsePredefinedConstant(String str, int i) {
		final int j = endOfWord(str, i);
		if (j <= i)
			return null;
		final String substr = str.substring(i, j).toLowerCase();
		if (substr.equals("null"))
			return new ParseResult(new Expression(Expression.CONSTANT, null, new Object[]{null,Object.class}), j);
		if (substr.equals("false"))
			return new ParseResult(new Expression(Expression.CONSTANT, null, new Object[]{Boolean.FALSE, Boolean.class}), j);
		if (substr.equals("true"))
			return new ParseResult(new Expression(Expression.CONSTANT, null, new Object[]{Boolean.TRUE, Boolean.class}), j);
		return null;
	}

	/**
	 * Parses 'name(args)' or 'module.name(args)' into MODULE_FUNCTION with value {module, name}.
	 * module is null without a prefix and is resolved later from DEFAULT_MODULES. Each argument is
	 * a full getter wrapped as a GETTER node.
	 */
	private ParseResult parseFunction(String str, int i, int maxLength) throws PalioException {
		int j=endOfWord(str, i);
		// At least one character must follow the word, since a '.' or '(' is required there.
		if (j<=i || j + 1 >= maxLength)
			return null;
		final String module;
		final String name;
		{
			String moduleName=null;
			String word=str.substring(i, j);
			if (str.charAt(j) == '.') {
				i=j+1;
				j=endOfWord(str, i);
				if (j<=i || j + 1 >= maxLength)
					return null;
				moduleName=word;
				word=str.substring(i,j);
			}
			module=moduleName;
			name=word;
		}
		i=endOfWhitespace(str, j);
		if (i>=maxLength || str.charAt(i)!='(')
			return null;

		final LinkedList list=new LinkedList();
		j=++i;
		for (;;) {
			ParseResult arg;
			if ((arg=parseGetter(str, endOfWhitespace(str,j)))==null)
				break;
			list.add(new Expression(Expression.GETTER, null, arg.result));
			i=arg.end;
			j=endOfWhitespace(str,arg.end);
			if (j>=maxLength || str.charAt(j++)!=',')
				break;
		}
		// A comma with no argument after it ends the loop with i still before the comma, so
		// 'f(a,)' fails at the ')' check, while 'f()' gives an empty argument list.
		i=endOfWhitespace(str, i);
		if (i>=maxLength || str.charAt(i++)!=')')
			return null;
		return new ParseResult(new Expression(Expression.MODULE_FUNCTION, (Expression[])list.toArray(new Expression[list.size()]), new String[]{module, name}), i);
	}

	private ParseResult parseLocalParamFunction(String str, int i, int maxLength) throws PalioException {
		if (i>=str.length() || str.charAt(i) != '@')
			return null;
		int j=endOfWhitespace(str, i+1);
		i=endOfWord(str, j);
		if (i<=j || i + 1 >= maxLength)
			return null;
		final String localName;
		final String name;
		{
			String variableName=null;
			String word=str.substring(j, i);
			if (str.charAt(i) != '.')
				return null;
			j=i+1;
			i=endOfWord(str, j);
			if (i<=j || i + 1 >= maxLength)
				return null;
			variableName=word;
			word=str.substring(j,i);
			localName=variableName;
			name=word;
		}
		j=endOfWhitespace(str, i);
		if (j>=maxLength || str.charAt(j)!='(')
			return null;

		final LinkedList list=new LinkedList();
		i=++j;
		for (;;) {
			ParseResult arg;
			if ((arg=parseGetter(str, endOfWhitespace(str,i)))==null)
				break;
			list.add(new Expression(Expression.GETTER, null, arg.result));
			j=arg.end;
			i=endOfWhitespace(str,arg.end);
			if (i>=maxLength || str.charAt(i++)!=',')
				break;
		}
		j=endOfWhitespace(str, j);
		if (j>=maxLength || str.charAt(j++)!=')')
			return null;
		return new ParseResult(new Expression(Expression.LOCAL_PARAM_FUNCTION, (Expression[])list.toArray(new Expression[list.size()]), new String[]{localName, name}), j);
	}

	/**
	 * Reads one word as a String CONSTANT, passed through ConstantsCache.cache; returns null if no
	 * word starts at j.
	 */
	private ParseResult parseName(String str, int j) {
		final int k=endOfWord(str, j);
		return k<=j? null : new ParseResult(new Expression(Expression.CONSTANT, null, new Object[]{ConstantsCache.cache(str.substring(j,k)), String.class}), k);
	}
	
	private ParseResult parseLocalParam(String str, int i, int maxLength) throws PalioException {
		if (i>=maxLength || str.charAt(i) != '@')
			return null;
		final ParseResult nameTemp=parseName(str, endOfWhitespace(str, i+1));
		if (nameTemp==null)
			return null;
		final ParseResult table=parseTable(str, endOfWhitespace(str, nameTemp.end), maxLength);
		final String localName = (String) ((Expression)nameTemp.result).buildGetter();
		final Class localClass = getLocalType(localName);
		if (localClass == null)
			throw new PalioException("Unknown local variable: "+localName);

		if (table==null) {
			// A plain read calls palio.getLocalParam(name) and casts to the recorded type, so
			// method matching sees that type rather than the call's declared return type.
			return new ParseResult(new Expression(Expression.MODULE_FUNCTION, new Expression[]{(Expression)nameTemp.result},new String[]{"palio","getLocalParam"}).classCastIfNeeded(localClass),nameTemp.end);
		}
		// Indexing requires the recorded type to be Object[] or an array type assignable to it.
		if (!Object[].class.isAssignableFrom(localClass))
			throw new PalioException("Expected type Object[] of local variable: "+localName);
		final Expression[] ti=((Expression)table.result).subExpressions;
		// An indexed read calls palio.getLocalParam(name, index) with the index cast to Long;
		// brackets with zero or several entries give null.
		if (ti.length==1) {
			return new ParseResult(new Expression(Expression.MODULE_FUNCTION, new Expression[]{(Expression)nameTemp.result, ti[0].classCastIfNeeded(Long.class)},new String[]{"palio","getLocalParam"}),table.end);
		}
		return null;
	}
	
	/**
	 * Parses a parameter read: 'name' calls palio.getParam(name), 'name[]' calls
	 * palio.getParamTable(name), and 'name[i]' calls palio.getParam(name, i) with i cast to Long;
	 * two or more indexes give null.
	 */
	private ParseResult parseParam(String str, int i, int maxLength) throws PalioException {
		final ParseResult nameTemp=parseName(str, i);
		if (nameTemp==null)
			return null;
		final ParseResult table=parseTable(str, endOfWhitespace(str, nameTemp.end), maxLength);
		if (table==null) {
			return new ParseResult(new Expression(Expression.MODULE_FUNCTION, new Expression[]{(Expression)nameTemp.result},new String[]{"palio","getParam"}),nameTemp.end);
		}
		final Expression[] ti=((Expression)table.result).subExpressions;
		switch (ti.length) {
			case 0:
				return new ParseResult(new Expression(Expression.MODULE_FUNCTION, new Expression[]{(Expression)nameTemp.result},new String[]{"palio", "getParamTable"}),table.end);
			case 1:
				return new ParseResult(new Expression(Expression.MODULE_FUNCTION, new Expression[]{(Expression)nameTemp.result, ti[0].classCastIfNeeded(Long.class)},new String[]{"palio", "getParam"}),table.end);
		}
		return null;
	}
	
	/**
	 * Delegates string-literal parsing and wraps the text as a String CONSTANT.
	 */
	private ParseResult parseString(String str, int j, int maxLength) {
		final ParseResult temp=PalioCompilerUtils.parseString(str, j, maxLength);
		return temp==null? null : new ParseResult(new Expression(Expression.CONSTANT, null,new Object[]{temp.result, String.class}),temp.end);
	}
	
	/**
	 * Reads a Long literal whose token runs from j to the first whitespace, operator or closing
	 * character searched from j+1, or to maxLength if there is none; the character at j is never
	 * taken as that delimiter. '42)' gives 42 ending at ')'. '1.5' has no delimiter at the dot, so
	 * Long.valueOf throws and the result is null, as for any non-numeric token.
	 */
	private ParseResult parseObject(String str, int j, int maxLength) {
		try {
			int i=PalioCompilerUtils.indexOfAnyLetter(str, " \r\t\f\n"+"<=>!%?:+-*/"+")];},",j+1);
			if (i==-1)
				i=maxLength;
			return new ParseResult(new Expression(Expression.CONSTANT, null, new Object[]{ConstantsCache.cache(Long.valueOf(str.substring(j,i))), Long.class}),i);
		} catch (NumberFormatException e) {
			return null;
		}
	}
	
	/**
	 * Parses '(expr)'. The inner result is a Getter, which createExpressionResultFromExternal
	 * turns into a GETTER node.
	 */
	private ParseResult parseBrackets(String str, int j, int maxLength) throws PalioException {
		if (j>=maxLength)
			return null;
		if (str.charAt(j++)!='(')
			return null;
		final ParseResult temp=parseGetter(str, endOfWhitespace(str, j));
		if (temp==null)
			return null;
		j=endOfWhitespace(str, temp.end);
		if (j>=maxLength || str.charAt(j++)!=')')
			return null;
		return createExpressionResultFromExternal(new ParseResult(temp.result, j));
	}
	
	/**
	 * Parses '[a, b, ...]' into a TABLE node. '[]' gives an empty table, and a trailing comma
	 * makes the ']' check fail, as with function arguments.
	 */
	private ParseResult parseTable(String str, int j, int maxLength) throws PalioException {
		if (j>=maxLength)
			return null;
		if (str.charAt(j++)!='[')
			return null;

		final LinkedList list=new LinkedList();
		int k=j;
		for (;;) {
			ParseResult temp;
			if ((temp=parseGetter(str, endOfWhitespace(str,k)))==null)
				break;
			list.add(new Expression(Expression.GETTER, null, temp.result));
			j=temp.end;
			k=endOfWhitespace(str,temp.end);
			if (k>=maxLength || str.charAt(k++)!=',')
				break;
		}
		j=endOfWhitespace(str, j);
		if (j>=maxLength || str.charAt(j++)!=']')
			return null;
		return new ParseResult(new Expression(Expression.TABLE, (Expression[])list.toArray(new Expression[list.size()]), null), j);
	}
	
	/**
	 * Parses '{...}' as a nested executable closed by '}' and adapts its result.
	 */
	private ParseResult parsePalioCode(String str, int j, int maxLength) throws PalioException {
		if (j>=maxLength)
			return null;
		if (str.charAt(j++)!='{')
			return null;
		return createExpressionResultFromExternal(parseExecutable(str, j, '}'));
	}
	
	/**
	 * Last resort: the superclass getter parser at the same position.
	 */
	private ParseResult parseCommonCode(String str, int j, int maxLength) throws PalioException {
		return createExpressionResultFromExternal(super.parseGetter(str, j));
	}

	/**
	 * Parameter lists for table-style methods: the operand array plus sign flags, or the operand
	 * array alone.
	 */
	private static final Class[] signedParams = new Class[]{Object[].class, boolean[].class};
	private static final Class[] unsignedParams = new Class[]{Object[].class};
	
	/**
	 * Maps operator names to Methods of this class; getOperatorMethod fills it lazily.
	 */
	private static final HashMap operatorsCache = new HashMap(53);

	/**
	 * Returns the cached Method for an operator and creates it on first use.
	 */
	private static final Method getOperatorMethod(String operation) {
		Method result;
		if ((result=(Method)operatorsCache.get(operation))==null)
			operatorsCache.put(operation, result=createOperatorMethod(operation));
		return result;
	}

	private static final Method createOperatorMethod(String operation) {
		return PalioCompilerUtils.matchMethod(SuperPalioLanguage.class, operation, getParamsForOperator(operation));
	}

	/**
	 * Only getOneFromTable and getOneByCondition are operators; any other name throws
	 * IllegalArgumentException, so OPERATOR nodes must carry one of these two names.
	 */
	private static final Class[] getParamsForOperator(String operation) {
		if (operation.equals("getOneFromTable"))
			return new Class[]{Object[].class, Long.class};
		if (operation.equals("getOneByCondition"))
			return new Class[]{Boolean.class, Object.class, Object.class};

		throw new IllegalArgumentException(operation);
	}

	/**
	 * Returns null rather than throwing for a null table, a null or negative index, or an index at
	 * or past the end. With a length-3 table, position 2 returns table[2] and position 3 returns
	 * null; because the length test runs on the long value, the int cast cannot wrap.
	 */
	public static Object getOneFromTable(Object[] table, Long position) {
		final long i = position == null ? -1 : position.longValue();
		return table != null && i >= 0 && table.length > i ? table[(int)i] : null;
	}

	/**
	 * A null condition selects ifFalse.
	 */
	public static Object getOneByCondition(Boolean condition, Object ifTrue, Object ifFalse) {
		return condition != null && condition.booleanValue() ? ifTrue : ifFalse;
	}

	/**
	 * Parse tree node. state selects the kind and the meaning of value: signs as boolean[] for ADD
	 * and MULTIPLY, {module, name} for MODULE_FUNCTION and FUNCTION_BY_TABLE, {local, method} for
	 * LOCAL_PARAM_FUNCTION, the operator name for OPERATOR, the target Class for CLASS_CAST,
	 * {value, Class} for CONSTANT and a Getter for GETTER.
	 */
	class Expression {
		private static final int LIST=1;
		private static final int ADD=2;
		private static final int MULTIPLY=3;
		private static final int MODULE_FUNCTION=4;
		private static final int FUNCTION_BY_TABLE=5;
		private static final int OPERATOR=6;
		private static final int CLASS_CAST=7;
		private static final int CONSTANT=8;
		private static final int TABLE=9;
		private static final int GETTER=10;
		private static final int LOCAL_PARAM_FUNCTION=11;

		private final int state;
		private final Expression[] subExpressions;
		private Object value;

		/**
		 * Resolved call target, method and arguments, filled together by buildCache; a non-null
		 * method marks the cache as built. module holds a module name, a MethodCaller, or null for
		 * static operators.
		 */
		private Object module;
		private Method method;
		private Object[] params;

		private Expression(int state, Expression[] subExpressions, Object value) {
			this.module=null;
			this.method=null;
			this.params=null;

			this.state=state;
			this.subExpressions=subExpressions;
			this.value=value;
		}
		
		/**
		 * Compares classes by identity, so a subtype still gets a CLASS_CAST wrapper; calling
		 * getReturnType here resolves the method of a function node at once.
		 */
		private Expression classCastIfNeeded(Class classOfNeededResult) throws PalioException {
			if (classOfNeededResult == getReturnType())
				return this;
			return new Expression(CLASS_CAST, new Expression[]{this}, classOfNeededResult);
		}
		
		/**
		 * Builds the runtime objects of all sub-expressions, in order.
		 */
		private Object[] buildGetters() throws PalioException {
			final int s=subExpressions.length;
			final Object[] getters = new Object[s];
			for (int i=0; i<s; ++i)
				getters[i]=subExpressions[i].buildGetter();
			return getters;
		}
		
		/**
		 * Collects the static types of all sub-expressions; for function nodes this resolves their
		 * methods.
		 */
		private Class[] getReturnTypes() throws PalioException {
			final int s=subExpressions.length;
			final Class[] types = new Class[s];
			for (int i=0; i<s; ++i)
				types[i]=subExpressions[i].getReturnType();
			return types;
		}

		/**
		 * Turns the node into its runtime object: PalioCode for LIST, the stored object for
		 * CONSTANT and GETTER, an Object[] of getters for TABLE, and a MethodCaller over the
		 * resolved module, method and arguments for calls and arithmetic.
		 */
		public Object buildGetter() throws PalioException {
			switch (state) {
				case LIST: return new PalioCode(new LinkedList(Arrays.asList(buildGetters())));
				case GETTER: {
					return ((Getter) value).target;
				}
				case CONSTANT:
					{
						return ((Object[])value)[0];
					}
				case MODULE_FUNCTION:
				case FUNCTION_BY_TABLE:
				case OPERATOR:
				case LOCAL_PARAM_FUNCTION:
					{
						return new MethodCaller(getModule(), getMethod(), getParams());
					}
				case CLASS_CAST:
					return subExpressions[0].buildGetter();
				case TABLE:
					return buildGetters();
				case MULTIPLY:
				case ADD:
					return new MethodCaller(getModule(), getMethod(), getParams());
				default:
					throw new IllegalStateException("Expression.buildGetter");
			}
		}

		/**
		 * Static type used for type checks and method matching; function and arithmetic nodes
		 * report their resolved method's return type, which triggers buildCache.
		 */
		private Class getReturnType() throws PalioException {
			switch (state) {
				case LIST: return PalioCode.class;
				case GETTER: return ((Getter)value).valueClass;
				case CONSTANT: return (Class)((Object[])value)[1];
				case MULTIPLY:
				case ADD:
				case MODULE_FUNCTION:
				case FUNCTION_BY_TABLE:
				case OPERATOR:
				case LOCAL_PARAM_FUNCTION:
					{
						return getMethod().getReturnType();
					}
				case CLASS_CAST: return (Class)value;
				case TABLE: return Object[].class;
				default:
					throw new IllegalStateException("Expression.getReturnType");
			}
		}

		/**
		 * Resolves module, method and params once per node, based on the operand types.
		 */
		private void buildCache() throws PalioException {
			switch (state) {
				// For two operands, the mth module's two-argument multiply or divide is tried
				// first. Otherwise, or when no such method matches, all-Long products use
				// palio._multiplyLong over the operand array, and any mix of Long and BigDecimal
				// uses palio._multiplyBigDecimal with the signs. Example: Long 'a / b' with no
				// matching mth.divide goes to _multiplyBigDecimal with signs [true,false].
				case MULTIPLY:
				{
					final Class[] types=getReturnTypes();
					final boolean[] signs=(boolean[])this.value;
					if (subExpressions.length == 2 && signs[0]) {
						module="mth";
						method=matchMethod((String)module,signs[1]? "multiply" : "divide", types,false);
						if (method != null) {
							this.params=buildGetters();
							break;
						}
					}
					module="palio";
					if (PalioCompilerUtils.allLong(types) && PalioCompilerUtils.allTrue(signs)) {
						method=matchMethod((String)module,"_multiplyLong",unsignedParams, true);
						this.params = new Object[]{buildGetters()};
						break;
					}
					if (PalioCompilerUtils.allLongOrBigDecimal(types)) {
						method=matchMethod((String)module,"_multiplyBigDecimal",signedParams, true);
						this.params = new Object[]{buildGetters(), this.value};
						break;
					}
					throw new PalioException(Messages.getLabel("Compiler.OperatorsUsage"),"(*,/)");
				}
				// Two operands with a positive first one try mth.add or mth.subtract, then, for
				// '+', text.add with the two types. After that, all Long uses palio._addLong, Long
				// and BigDecimal uses palio._addBigDecimal, and an all-plus sum of other types
				// uses text.add over the array. Anything else, such as 'a - b' on strings, throws;
				// a single negated operand skips the two-operand step.
				case ADD:
				{
					final Class[] types=getReturnTypes();
					final boolean[] signs=(boolean[])this.value;
					if (subExpressions.length == 2 && signs[0]) {
						module="mth";
						method=matchMethod((String)module,signs[1]? "add" : "subtract", types,false);
						if (method != null) {
							this.params=buildGetters();
							break;
						}
						if (signs[1]) {
							module="text";
							method=matchMethod((String)module,"add", types,false);
							if (method != null) {
								this.params=buildGetters();
								break;
							}
						}
					}
					if (PalioCompilerUtils.allLong(types)) {
						module="palio";
						method=matchMethod((String)module,"_addLong",signedParams, true);
						this.params = new Object[]{buildGetters(), this.value};
						break;
					}
					if (PalioCompilerUtils.allLongOrBigDecimal(types)) {
						module="palio";
						method=matchMethod((String)module,"_addBigDecimal",signedParams, true);
						this.params = new Object[]{buildGetters(), this.value};
						break;
					}
					if (PalioCompilerUtils.allTrue(signs)) {
						module="text";
						method=matchMethod((String)module,"add",unsignedParams,true);
						this.params = new Object[]{buildGetters()};
						break;
					}
					throw new PalioException(Messages.getLabel("Compiler.OperatorsUsage"),"(+,-)");
				}
				case MODULE_FUNCTION:
				{
					module=((String[])value)[0];
					String name=((String[])value)[1];
					final Class[] types=getReturnTypes();

					// These words are Java keywords, so the module methods carry an underscore
					// prefix.
					if (name.equals("for"))
						name="_for";
					if (name.equals("if"))
						name="_if";
					if (name.equals("try"))
						name="_try";
					if (name.equals("return"))
						name="_return";
					
					// Without a module prefix, DEFAULT_MODULES are searched in order and the first
					// module with a matching method wins; no match throws.
					if (module==null) {
						m:
						{
							String moduleName;
							for (int i=0; i<DEFAULT_MODULES.length; ++i) {
								moduleName=DEFAULT_MODULES[i];
								if ((method=matchMethod(moduleName,name, types, false)) != null) {
									module=moduleName;
									break m;
								}
							}
							throw new PalioException(Messages.getLabel("Compiler.MethodInvocation"),name);
						}
					} else {
						// An explicit module is matched strictly and throws if the method is
						// missing.
						module=((String[])value)[0];
						method=matchMethod((String)module,name, types,true);
					}
					params=buildGetters();
					break;
				}
				case LOCAL_PARAM_FUNCTION:
				{
					final String localName=((String[])value)[0];
					final String name=((String[])value)[1];
					final Class[] types=getReturnTypes();
					// The method is matched on the local's recorded class, so the local must have
					// a recorded type when the node is first resolved.
					final Class classOfCall = getLocalType(localName);
					if (classOfCall == null)
						throw new PalioException("Unknown local variable: "+localName);

					method = PalioCompilerUtils.matchMethod(classOfCall, name, types);
					if (method == null)
						throw new PalioException(Messages.getLabel("Compiler.MethodInvocation"),new StringBuffer(128).append(classOfCall.getName()).append('.').append(name).toString());
						
					// The call target is a MethodCaller, built with a null target object, that
					// runs Palio.getLocalParam with the local's name.
					try {
						module = new MethodCaller(null, Palio.class.getDeclaredMethod("getLocalParam", new Class[]{String.class}), new Object[]{localName});
					} catch (NoSuchMethodException e) {
						throw new PalioException(Messages.getLabel("Compiler.MethodInvocation"),new StringBuffer(128).append("palio.getLocalParam").toString());
					}
					
					params=buildGetters();
					break;
				}
				// Form used for three or more '||' or '&&' operands: the named method takes a
				// single Object[] of all getters.
				case FUNCTION_BY_TABLE: {
					module=((String[])value)[0];
					String name=((String[])value)[1];
					method=matchMethod((String)module,name, SuperPalioLanguage.unsignedParams,true);
					this.params = new Object[]{buildGetters()};
					break;
				}
				// Operators are static methods of this class, so module stays null.
				case OPERATOR: {
					module=null;
					this.method = SuperPalioLanguage.getOperatorMethod((String)value);
					this.params = buildGetters();
					break;
				}
			}
			// buildCache is reached only through call and arithmetic nodes; each branch there sets
			// method and params, and only OPERATOR leaves module null.
			assert method!=null && params!=null;
			assert module!=null || state==OPERATOR;
		}

		private boolean isCacheBuild() {
			return method!=null;
		}

		/**
		 * Module names are looked up through PalioCompilerUtils.getModule on every call; other
		 * targets are returned as stored.
		 */
		private Object getModule() throws PalioException {
			if (!isCacheBuild())
				buildCache();
			return module instanceof String ? PalioCompilerUtils.getModule((String)module) : module;
		}

		private Method getMethod() throws PalioException {
			if (!isCacheBuild())
				buildCache();
			return method;
		}

		private Object[] getParams() throws PalioException {
			if (!isCacheBuild())
				buildCache();
			return params;
		}
		
		/**
		 * Finds a method by name and argument types on the named module's class. Strict mode
		 * throws, naming the module by its registered name; non-strict mode returns null so
		 * callers can try other candidates.
		 */
		private Method matchMethod(String module, String name, Class[] params, boolean strict) throws PalioException {
			final Object moduleObject = PalioCompilerUtils.getModule(module);
			final Class moduleClass = moduleObject.getClass();
			final Method method = PalioCompilerUtils.matchMethod(moduleClass, name, params);
			if (method == null && strict)
				throw new PalioException(Messages.getLabel("Compiler.MethodInvocation"),ModuleManager.getNameForClass(moduleClass)+'.'+name);
			return method;
		}

		/**
		 * Renders the node in roughly source form, used for example when a local name appears in a
		 * type error message.
		 */
		public String toString() {
			final StringBuffer buf=new StringBuffer();
			switch (state) {
				case LIST:
					addToBuffer(buf, subExpressions, ';');
					break;
				case ADD:
					addToBuffer(buf, subExpressions, (boolean[])this.value, '+', '-');
					break;
				case MULTIPLY:
					addToBuffer(buf, subExpressions, (boolean[])this.value, '*', '/');
					break;
				// Falls through into MODULE_FUNCTION after the '@', giving '@var.method(args)'.
				case LOCAL_PARAM_FUNCTION:
					buf.append('@');
				case MODULE_FUNCTION:
					final String[] names1=(String[])this.value;
					if (names1[0]!=null)
						buf.append(names1[0]).append('.');
					buf.append(names1[1]).append('(');
					addToBuffer(buf, subExpressions, ',');
					buf.append(')');
					break;
				case FUNCTION_BY_TABLE:
					final String[] names2=(String[])this.value;
					if (names2[0]!=null)
						buf.append(names2[0]).append('.');
					buf.append(names2[1]).append("([");
					addToBuffer(buf, subExpressions, ',');
					buf.append("])");
					break;
				case OPERATOR:
					buf.append("Expression.").append(this.value).append('(');
					addToBuffer(buf, subExpressions, ',');
					buf.append(')');
					break;
				case CLASS_CAST:
					buf.append('(').append(this.value).append(')').append(subExpressions[0]);
					break;
				case CONSTANT:
					// Array constants print in brackets, like table literals.
					final Object c=((Object[])this.value)[0];
					if (c instanceof Object[]) {
						buf.append('[');
						addToBuffer(buf, (Object[])c, ',');
						buf.append(']');
					} else
						buf.append(c);
					break;
				case TABLE: {
					buf.append('[');
					addToBuffer(buf, subExpressions, ',');
					buf.append(']');
					break;
				}
				case GETTER: {
					buf.append(((Getter)this.value).target);
					break;
				}
			}
			return buf.toString();
		}
	}
}
