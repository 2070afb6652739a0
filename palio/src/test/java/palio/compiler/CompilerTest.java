/*
 * Compiles and runs page-language snippets as stored objects to see how the parsers treat code cut
 * off by the end of the text, and an object call used as a value; it also calls the operator
 * search directly. Every object stored in the test range is deleted after all the tests.
 */
package palio.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import palio.TestInstance;

/**
 * The page language's parsers, through objects compiled and run (rows 991400-991599).
 */
class CompilerTest
{
  @AfterAll
  static void removeObjects() throws Exception
  {
    TestInstance.db().write("delete from P_OBJECTS where ID between 991400 and 991599");
  }

  @Test
  void codeCutShortByTheEndOfTheTextStaysText() throws Exception
  {
    String[] texts = {"a $*991401(\"abc\"", "a $x[(String)", "a ${@x = 2;", "a ${x ", "a ${x  ",
                      "a ${text.add(x  ", "a ${(x  ", "a ${[x  ", "a ${x ==  ", "a $#params(String s  "};
    // Each text is stored under its own id, counting up from 991410, and each must be written back
    // unchanged.
    for (int i = 0; i < texts.length; i++)
      assertEquals(texts[i], TestInstance.run(991410 + i, texts[i]));
  }

  @Test
  void objectCalledByCodeIsAnArgumentOfAnyType() throws Exception
  {
    TestInstance.putObject(991401, "TEST_CALLED", "v");
    assertEquals("vx", TestInstance.run(991402, "${@v = $*TEST_CALLED; @v = \"x\"; @v}"));
  }

  @Test
  void operatorIsFoundAfterQuotedTextOrEmptyBrackets()
  {
    // The + inside the quotes is never reached because there is none, but the quoted "a" and the
    // empty brackets in the second case must be skipped, so the operator is found at index 3.
    assertEquals(3, PalioCompilerUtils.indexOfOperator("\"a\"+b", '+', 0, 5));
    assertEquals(3, PalioCompilerUtils.indexOfOperator("f()+b", "+", 0, 5));
  }
}
