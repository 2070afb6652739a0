// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.editor.syntax;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a text into tokens by rules: each rule names a style (of a {@link SyntaxDocument}'s
 * StyleContext) and the regular expression of its tokens, without capturing groups. Where rules
 * match at the same place the earlier one wins; text no rule matches is not a token.
 */
public class Tokenizer {

    /** A token: the text from <code>start</code> to <code>end</code> shown in <code>style</code>. */
    public static final class Token {
        public final int start, end;
        public final String style;

        Token(int start, int end, String style) {
            this.start = start;
            this.end = end;
            this.style = style;
        }

        boolean sameAs(Token other, int shift) {
            return start == other.start + shift && end == other.end + shift && style.equals(other.style);
        }
    }

    private final String[] styles;
    private final Pattern pattern;

    /** @param rules style name, expression, style name, expression, ... */
    public Tokenizer(String... rules) {
        styles = new String[rules.length / 2];
        StringBuilder expression = new StringBuilder();
        for (int i = 0; i < styles.length; i++) {
            styles[i] = rules[2 * i];
            expression.append(i == 0 ? "(" : "|(").append(rules[2 * i + 1]).append(')');
        }
        pattern = Pattern.compile(expression.toString());
    }

    public List<Token> tokenize(CharSequence text) {
        List<Token> tokens = new ArrayList<Token>();
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            if (matcher.end() == matcher.start())
                continue;
            int rule = 0;
            while (matcher.group(rule + 1) == null)
                rule++;
            tokens.add(new Token(matcher.start(), matcher.end(), styles[rule]));
        }
        return tokens;
    }
}
