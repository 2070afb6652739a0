/*
 * Static helpers that read whole streams into memory, write whole texts or byte arrays to files,
 * and split file names. The readers copy in 1024-element blocks into an in-memory buffer until end
 * of stream. The writers create missing parent directories first and close their streams in
 * finally blocks. Text is UTF-8 on both sides. Both name helpers share one rule: a last dot counts
 * as an extension separator only if it is not the first or last character and leaves at most four
 * characters after it.
 */
package palio.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;

import torn.omea.utils.JavaUtils;

public class FileStorage
{
  // ##################################################
  // #############      R E A D I N G            ######
  // ##################################################

  public static byte[] readBytes(InputStream input) throws IOException
  {
    byte[] block = new byte[1024];
    // available() only sizes the buffer at the start; reading goes on until read returns -1.
    ByteArrayOutputStream ba = new ByteArrayOutputStream(input.available());
    input = new BufferedInputStream(input);
    int readed;
    while((readed = input.read(block)) != -1) ba.write(block, 0, readed);
    return ba.toByteArray();
  }

  public static String readText(InputStream input) throws IOException
  {
    char[] block = new char[1024];
    StringWriter wr = new StringWriter(input.available());
    InputStreamReader r = new InputStreamReader(new BufferedInputStream(input), "UTF-8");
    int readed;
    while((readed = r.read(block)) != -1) wr.write(block, 0, readed);
    return wr.toString();
  }

  // ##################################################
  // #############      W R I T E                ######
  // ##################################################

  public static void writeToFile(File file, String text) throws IOException
  {
    // getAbsoluteFile gives a bare relative name such as "out.txt" a parent directory, so
    // getParentFile does not return null here.
    file.getAbsoluteFile().getParentFile().mkdirs();
    FileOutputStream fo = new FileOutputStream(file);
    try{
      OutputStreamWriter wr = new OutputStreamWriter(fo, "UTF-8");
      try{
        wr.write(text!=null ? text : "");
        wr.flush();
      } finally {
        wr.close();
      }
      fo.flush();
    } finally {
      fo.close();
    }
  }

  // ##################################################
  // #############      B I N A R Y              ######
  // ##################################################

  public static void writeToFile(File file, byte[] data) throws IOException
  {
    file.getAbsoluteFile().getParentFile().mkdirs();
    FileOutputStream fo = new FileOutputStream(file);
    try{
      fo.write(data!=null ? data : new byte[0]);
      fo.flush();
    } finally {
      fo.close();
    }
  }

  // ##################################################
  // #############      U T I L          ##############
  // ##################################################

  public static String getFileExtension(String filename)
  {
    if (JavaUtils.isEmpty(filename)) return null;
    int len = filename.length();
    int dot = filename.lastIndexOf('.');
    if (dot==-1) return null;
    if (dot==0) return null;
    // Example: "file.backup" has length 11 and its dot at 4, which is below 6, so the result is
    // null; "a.tar.gz" has its dot at 5, not below 3, so the result is "gz".
    if (dot < len-5) return null;
    if (dot == len-1) return null;
    return filename.substring(dot+1);
  }

  public static String getFileName(File file)
  {
    String name = file.getName();
    int len = name.length();
    int dot = name.lastIndexOf('.');
    if (dot==-1) return name;
    if (dot==0) return name;
    if (dot < len-5) return name;
    if (dot == len-1) return name;
    // Strips the extension only when getFileExtension's rule would accept it, so "notes.backup"
    // comes back whole.
    return name.substring(0, dot);
  }

}
