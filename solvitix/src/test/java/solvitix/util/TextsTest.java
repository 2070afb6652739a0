/*
 * Asserts that every literal key the sources pass to Language.getText or CommonsLanguage.getText
 * has a text, by scanning Java files with a regular expression. It also checks that arguments are
 * formatted into texts and that an unknown key comes back as the key itself.
 */
package solvitix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import palio.application.util.CommonsLanguage;

class TextsTest {

    /** The literal keys given to getText of the class in the client's sources that lack a text. */
    private static Set<String> missing(String className, java.util.function.Predicate<String> has) throws IOException {
        // The lookbehind rejects longer names that end in the class name. Only a first argument
        // that is a plain string literal is captured, so Language.getText("a.b", x) gives a.b and
        // keys computed at run time go unchecked.
        Pattern call = Pattern.compile("(?<![A-Za-z])" + className + "\\.getText\\(\\s*\"([^\"]+)\"\\s*[,)]");
        Set<String> missing = new TreeSet<>();
        // Both roots resolve against the working directory, so the test must run from the module
        // folder; a missing root makes Files.walk throw and fails the test.
        for (Path root : new Path[] { Paths.get("src/main/java"), Paths.get("../palio/src/main/java/palio/application") }) {
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
                    Matcher m = call.matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                    while (m.find())
                        if (!has.test(m.group(1)))
                            missing.add(m.group(1));
                }
            }
        }
        return missing;
    }

    @Test
    void everyTextTheClientAsksForExists() throws IOException {
        // Comparing against an empty sorted set makes a failure print the missing keys in order.
        assertEquals(new TreeSet<String>(), missing("Language", Language::hasText));
        assertEquals(new TreeSet<String>(), missing("CommonsLanguage", ResourceBundle.getBundle(CommonsLanguage.BUNDLE)::containsKey));
    }

    @Test
    void textsWithArgumentsAreFormattedAndUnknownKeysShowThemselves() {
        assertEquals("Disconnect the session admin@localhost:5465/palio?",
            Language.getText("sessions.close-confirm", "admin@localhost:5465/palio"));
        assertEquals("Rows read: 100 of 2500", Language.getText("connectors.rows-read", "100", "2500"));
        assertEquals("no.such.key", Language.getText("no.such.key"));
    }
}
