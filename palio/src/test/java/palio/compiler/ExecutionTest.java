/*
 * Stores page-language snippets as objects, runs them through the test instance and compares what
 * they write: module calls, calls of other objects by code, compile-time and run-time errors
 * written into the page, $try blocks, typed parameters with a return value, and SQL transactions,
 * paging and large objects on PostgreSQL. Most tests use TestInstance.run, which both stores and
 * executes the code. typedParamsAndReturnValue instead puts a Current with its own writer on the
 * thread and clears it in finally, so it can read the written output and the returned value
 * separately.
 */
package palio.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import palio.Current;
import palio.Instance;
import palio.PalioException;
import palio.TestInstance;

/**
 * Palio code stored in P_OBJECTS, compiled by PalioCompiler and executed by PObject.execute.
 */
class ExecutionTest
{
  @AfterAll
  static void removeObjects() throws Exception
  {
    TestInstance.removeObjects();
  }

  @Test
  void objectUsesModulesAndCallsAnotherObjectByCode() throws Exception
  {
    TestInstance.putObject(990002, "TEST_B", "<$0|$1|$palio.getObjectParamsCount()>");
    String out = TestInstance.run(990001,
      "$text.toUpper(\"abc\") $mth.add(2, 3) $time.toMillis($time.toDate(7))"
      + " $sql.readLine(\"select CODE from P_OBJECTS where ID=?\", [990002]) $*TEST_B(\"x\", 5) ${@x = 2; @x * 3}");
    // TEST_B receives "x" and 5 as $0 and $1 and reports 2 parameters; sql.readLine gives a
    // one-column row, written as [TEST_B].
    assertEquals("ABC 5 7 [TEST_B] <x|5|2> 6", out);
  }

  @Test
  void syntaxErrorIsWrittenWhileCompilingAndTheCodeStaysText() throws Exception
  {
    String out = TestInstance.run(990003, "a\nb $text.nosuch(\"x\") c");
    assertEquals("<div class=\"palio-error\" style=\"color:red\"><b>Compilation error in object 990003 (TEST_990003)"
                 + " line 2, column 3</b>: Cannot find method text.nosuch</div>\na\nb $text.nosuch(\"x\") c", out);
  }

  @Test
  void typedParamsAndReturnValue() throws Exception
  {
    TestInstance.putObject(990004, "TEST_RETURN", "$#params(String s, Long n)before $return($text.add($@s, $mth.add($@n, 1))) after");
    Current current = new Current(TestInstance.get());
    StringWriter out = new StringWriter();
    current.setWriter(new PrintWriter(out, true));
    Instance.setCurrent(current);
    try
    {
      // execute returns the $return value, "x" joined with 1 + 1, and text after $return is never
      // run.
      assertEquals("x2", TestInstance.get().getObject(990004L).execute(new Object[] {"x", 1L}));
    }
    finally
    {
      Instance.setCurrent(null);
    }
    // Only the text before $return reached the writer.
    assertEquals("before ", out.toString());
  }

  @Test
  void methodErrorIsWrittenAndKeptAsLastError() throws Exception
  {
    String out = TestInstance.run(990005, "$mth.divide(1, 0)|$error.getType()");
    assertTrue(out.contains("Error in method mth.divide"), out);
    // The output ends with the type of the last error, which $error.getType reads after the failed
    // division.
    assertTrue(out.endsWith("|NumberFormatException"), out);
  }

  @Test
  void tryHandlesAnErrorOfItsBlock() throws Exception
  {
    assertEquals("caught boom", TestInstance.run(990006,
      "$try({$error.throwError(\"boom\")never}, {caught $error.getMessage()})"));
  }

  @Test
  void unknownCodeAndUnknownModuleFail() throws Exception
  {
    // An unknown object code in a $* call fails the whole run with a PalioException, while an
    // unknown module is only written into the output.
    PalioException e = assertThrows(PalioException.class, () -> TestInstance.run(990007, "$*TEST_NO_SUCH_CODE()"));
    assertEquals("No object with id TEST_NO_SUCH_CODE", e.getMessage());
    String out = TestInstance.run(990008, "$nosuchmodule.f()");
    assertTrue(out.contains("Module not found: nosuchmodule"), out);
  }

  @Test
  void sqlTransactionIsRolledBackOnError() throws Exception
  {
    // Clears rows left by an earlier run so that the final read sees only this test's rows.
    TestInstance.db().write("delete from P_GLOBAL_PARAMS where NAME like 'TEST_%'");
    String out = TestInstance.run(990009,
      "$sql.transaction({$sql.write(\"insert into P_GLOBAL_PARAMS (NAME) values ('TEST_A')\")})"
      + "$try({$sql.transaction({$sql.write(\"insert into P_GLOBAL_PARAMS (NAME) values ('TEST_B')\")"
      + "$error.throwError(\"stop\")})}, {rolled back})"
      + "$sql.read(\"row\", \"select NAME from P_GLOBAL_PARAMS where NAME like 'TEST_%'\", {[$row[0]]})");
    // TEST_A was committed by the first transaction; TEST_B was rolled back when the error left
    // the second one, and the $try handler wrote "rolled back".
    assertEquals("rolled back[TEST_A]", out);
    Long next = TestInstance.db().getSequence("P_OBJECTS_S");
    // Two reads of the sequence in a row differ by exactly one.
    assertEquals(next + 1, TestInstance.db().getSequence("P_OBJECTS_S"));
    assertNull(TestInstance.db().readLine("select NAME from P_GLOBAL_PARAMS where NAME='TEST_B'"));
    TestInstance.db().write("delete from P_GLOBAL_PARAMS where NAME like 'TEST_%'");
  }

  @Test
  void sqlFunctionsPagingAndLobsOnPostgreSQL() throws Exception
  {
    TestInstance.db().write("delete from P_MEDIA where ID=990010");
    TestInstance.db().write("insert into P_MEDIA (ID, NAME, DOC_SIZE, CONTENT) values (990010, 'TEST', 0, '')");
    TestInstance.putObject(990011, "TEST_PAGED", "p");
    TestInstance.putObject(990012, "TEST_PAGED2", "p");
    String out = TestInstance.run(990013,
      "$sql.executeFunction(\"upper(?)\", [\"abc\"], \"String\")|$sql.executeFunction(\"abs(?)\", [-4], \"Long\")"
      + "|$sql.read(\"row\", \"select CODE from P_OBJECTS where ID between 990011 and 990013 order by ID\", 2, 1, {[$row[0]]})"
      + "|$sql.writeBlob(\"select CONTENT, ID from P_MEDIA where ID=? for update\", [990010], $toBytes(\"blob\"))");
    // Of the three codes ordered by ID, the paged read with 2 and 1 yields only the second,
    // TEST_PAGED2; writeBlob adds nothing to the output.
    assertEquals("ABC|4|[TEST_PAGED2]|", out);
    assertEquals("blob", new String((byte[]) TestInstance.db().readLine("select CONTENT from P_MEDIA where ID=990010")[0]));
    TestInstance.db().write("delete from P_MEDIA where ID=990010");
  }
}
