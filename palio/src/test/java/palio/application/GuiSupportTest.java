/*
 * Checks two client helpers on their own: that the log viewer adds a tree node only for a record
 * carrying a message or an error, and that a text resource is read in full through its URL.
 */
package palio.application;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

import palio.application.log.LogViewer;
import palio.application.util.Utils;

/**
 * The client's GUI support: the log history viewer and the reading of text resources.
 */
class GuiSupportTest
{
  @Test
  void logViewerSkipsARecordWithoutMessageOrError()
  {
    LogViewer viewer = new LogViewer(10);
    viewer.addLogRecord(new LogRecord(Level.SEVERE, null));
    viewer.addLogRecord(new LogRecord(Level.SEVERE, "shown"));
    // The root has a single child, so the first record, with neither a message nor a thrown error,
    // added no node.
    assertEquals(1, viewer.getModel().getChildCount(viewer.getModel().getRoot()));
  }

  @Test
  void fileContentIsReadWhole() throws Exception
  {
    File file = File.createTempFile("text", ".txt");
    // 3000 characters, so a reader that stopped after one short chunk would return only part of
    // the text.
    String text = "0123456789".repeat(300);
    Files.write(file.toPath(), text.getBytes("UTF-8"));
    try
    {
      assertEquals(text, Utils.getFileContentAsString(file.toURI().toURL()));
    }
    finally
    {
      file.delete();
    }
  }
}
