/*
 * Runs short Palio script snippets as numbered objects and compares the text they print with fixed
 * expected strings. Most tests go through TestInstance.run on the shared instance. One test starts
 * its own instance with a time zone and a connector that cannot connect, binds a Current that
 * writes into a StringWriter, and executes the object directly. The last test checks Time.setTime
 * from several threads at once.
 */
package palio.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import palio.Current;
import palio.Instance;
import palio.TestInstance;

/**
 * Script modules called from objects (IDs 991000-991199).
 */
class ModulesTest
{
  @AfterAll
  static void removeObjects() throws Exception
  {
    // Each test stores its object under an ID in this range, so a single range delete removes
    // everything the class created.
    TestInstance.db().write("delete from P_OBJECTS where ID between 991000 and 991199");
  }

  @Test
  void divisionKeepsTheFraction() throws Exception
  {
    // If division truncated integers, 10 * 1 / 4 would give 2 instead of the expected 2.50, and 1
    // / 10 would give 0.
    assertEquals("0.1|0.25|2.50|0.50", TestInstance.run(991001,
      "$mth.divide(1, 10)|$mth.divide(1, 4.0)|${10 * 1 / 4}|${2 * 1 / $palio.toBigDecimal(\"4.0\")}"));
  }

  @Test
  void textEditsEndOnAnyLengths() throws Exception
  {
    // The pipe is escaped because split takes a regular expression, where a bare | means
    // alternation.
    String[] out = TestInstance.run(991002, "$text.replaceFirst(\"ab\", \"abcdef\", \"\")|$text.replace(\"abc\", \"\", \"x\")"
      + "|$text.wrap(\"abc def\", 0)|$text.join($text.permutation([\"jaj\"], [[\"j\", \"y\"], [\"y\", \"j\"]]), \",\")").split("\\|");
    // The first three segments must equal their first argument unchanged, so these edge inputs
    // leave the text as it was.
    assertEquals("ab|abc|abc def", out[0] + "|" + out[1] + "|" + out[2]);
    // Both sides are turned into sorted sets, so only which strings permutation returned matters,
    // not the order join printed them in.
    assertEquals(new TreeSet<String>(Arrays.asList("jaj", "jay", "yaj", "yay")), new TreeSet<String>(Arrays.asList(out[3].split(","))));
  }

  @Test
  void paramsEncodingAmountsAndRowKeys() throws Exception
  {
    // The map keyed on columns 0 and 1 holds 2 entries because the two rows differ. The sorted map
    // lists 09:05 before 10:05 even though the select returns 10:05 first. Timestamps print as
    // yyyyMMddHHmmss.
    assertEquals("false|a+b%26c%3dd|dwanaście złotych, pięćdziesiąt groszy|2|20240101090500,20240101100500", TestInstance.run(991003,
      "$palio.isNotNullParams([\"nope\"])|$util.urlEncode(\"a b&c=d\")|$util.formatMoneyAmountUsingWords_PL(\"12.5\")"
      + "|$util.mapSize($sql.toMap($sql.read(\"select 1, '23' union all select 12, '3'\"), [0, 1]))"
      + "|$text.join($util.mapKeys($sql.toSortedMap($sql.read(\"select timestamp '2024-01-01 10:05:00' union all"
      + " select timestamp '2024-01-01 09:05:00'\"), [0])), \",\")"));
  }

  @Test
  void instanceZoneAndAConnectorThatCannotStart() throws Exception
  {
    // Port 1 on localhost has no database, so the "down" connector cannot start. The instance time
    // zone sets day boundaries for $palio.toDate.
    Instance inst = TestInstance.start("zoned", TestInstance.CONFIG.replace("</instance>",
      "<locale timezone=\"Asia/Kolkata\"/><connector name=\"down\" url=\"jdbc:postgresql://localhost:1/none\"><user>palio</user></connector></instance>"));
    // 1700000000000 is 13,400,000 ms, that is 3 h 43 min 20 s, after the Kolkata midnight in the
    // expected value. The transaction names "down", so it fails, and $error.getType() prints the
    // type of that failure.
    TestInstance.putObject(991004, "TEST_991004", "$time.toMillis($palio.toDate($time.toDate(1700000000000), 3))"
      + "|$sql.transaction([\"down\", \"palio\"], {in})|$error.getType()");
    Current current = new Current(inst);
    StringWriter out = new StringWriter();
    current.setWriter(new PrintWriter(out));
    // The Current is bound to this thread and cleared in finally, so later tests on the thread
    // don't inherit it.
    Instance.setCurrent(current);
    try
    {
      inst.getObject(991004L).execute(null);
    }
    finally
    {
      Instance.setCurrent(null);
    }
    // Flush so that everything printed has reached the StringWriter before it is read.
    current.getWriter().flush();
    // 2023-11-15 00:00 in Kolkata
    assertTrue(out.toString().startsWith("1699986600000|"), out.toString());
    assertTrue(out.toString().endsWith("|PalioException"), out.toString());
  }

  @Test
  void timeFormatsServeConcurrentCalls() throws Exception
  {
    // Month 0 is January in GregorianCalendar.
    final Date day = new GregorianCalendar(2024, 0, 2, 15, 0, 0).getTime();
    final Date noon = new GregorianCalendar(2024, 0, 2, 12, 30, 0).getTime();
    final List<Object> wrong = new CopyOnWriteArrayList<Object>();
    Thread[] threads = new Thread[4];
    for (int t = 0; t < threads.length; t++)
    {
      threads[t] = new Thread(() -> {
        // Every thread stops early once any thread has recorded a failure.
        for (int i = 0; i < 2000 && wrong.isEmpty(); i++)
        {
          try
          {
            // A wrong date and an exception both count as failures.
            Date d = Time.setTime(day, "12:30:00");
            if (!noon.equals(d))
              wrong.add(d);
          }
          catch (Exception e)
          {
            wrong.add(e);
          }
        }
      });
      threads[t].start();
    }
    for (Thread thread : threads)
      thread.join();
    // Comparing against "[]" makes a failure message list the wrong dates or exceptions that were
    // collected.
    assertEquals("[]", wrong.toString());
  }
}
