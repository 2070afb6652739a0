package palio.application.log;

/**
 * Makers of reports.
 */
public class Reports {

  /** A report of fixed HTML text. */
  public static Report createStaticReport(final String html) {
    // The same text is returned on every call.
    return new Report() {
      public String getHTML() {
        return html;
      }
    };
  }
}
