package palio.application.log;

/**
 * A report attached to a log record (as its first parameter), shown as an HTML page.
 */
public interface Report {

  /**
   * Content placed inside the body element of the page.
   */
  String getHTML();
}
