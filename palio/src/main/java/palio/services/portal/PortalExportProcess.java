/*
 * Writes the portal database to a zip archive that holds an XML file, database.xml, plus separate
 * files under tags/ and media/ for tag text and media bytes. Each doExport builds a working
 * directory, fills it through exportToDirectory and exportDatabase, zips it with
 * compressDirectoryToFile, and then deletes the directory in a finally block. exportDatabase
 * writes the pools in a fixed sequence. Each pool's objects come from getQuery, which selects the
 * whole pool or, when a FilteredExportDelegate is given, only the ids it returns for that pool.
 * Each object's writable slots become child elements, formatted by format and escaped by toXML.
 */
package palio.services.portal;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import palio.util.FileStorage;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.utils.EmptyQueryResult;
import torn.util.FormatHandlers;

public class PortalExportProcess {

  /**
   * Shared by the buffered file streams and the copy buffer used when zipping.
   */
  private static final int bufferSize = 8192;

  /**
   * Works in output/namePrefix and writes output/namePrefix.dd-MM-yy.HH-mm.zip, stamped with the
   * current time. With no delegate, every object of every exported pool is written.
   */
  public static void doExport(OmeaContext ctx, File output, String namePrefix)
           throws IOException, OmeaException
  {
    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy.HH-mm");
    sdf.setCalendar(Calendar.getInstance());
    File dirOutput = new File(output, namePrefix);
    File fileOutput = new File(output, namePrefix + '.' + sdf.format(new Date()) + ".zip");
    // The mkdirs result is ignored, so an existing directory of that name is reused and its
    // database.xml replaced.
    dirOutput.mkdirs();
    try {
      exportToDirectory(ctx, dirOutput, null);
      compressDirectoryToFile(dirOutput, fileOutput);
    } finally {
      try {
        // Cleanup errors are swallowed so they cannot replace an exception thrown by the export
        // itself.
        deleteRecursive(dirOutput);
        dirOutput.delete();          //najpierw usuniemy to, co mogloby uniemozliwic usuniecie reszty
      } catch (Exception e) {}
    }
  }

  /**
   * Works in the system temp directory under a fixed name, so a zip left there by an earlier call
   * with the same prefix is overwritten. Only an IOException removes the partial zip before being
   * rethrown; an OmeaException leaves whatever was written.
   */
  public static File doExport(OmeaContext ctx, String namePrefix, FilteredExportDelegate delegate) 
           throws OmeaException, IOException
  {
    File dirOutput = new File(System.getProperty("java.io.tmpdir"), namePrefix);
    File fileOutput = new File(System.getProperty("java.io.tmpdir"), namePrefix + ".zip");
    dirOutput.mkdirs();
    try {
      exportToDirectory(ctx, dirOutput, delegate);
      compressDirectoryToFile(dirOutput, fileOutput);
    } catch (IOException e) {
      try {
        if (fileOutput.exists())
          fileOutput.delete();
      } catch (Exception x) {}
      throw e;
    } finally {
      try {
        deleteRecursive(dirOutput);
        dirOutput.delete();          //najpierw usuniemy to, co mogloby uniemozliwic usuniecie reszty
      } catch (Exception e) {}
    }
    return fileOutput;
  }

  /**
   * Depth-first: each subdirectory is emptied before delete is called on it, since File.delete
   * fails on a non-empty directory. The directory passed in is not deleted here; callers do that.
   * If dir.list returns null, a NullPointerException follows, which the callers' catch blocks
   * swallow.
   */
  private static void deleteRecursive(File dir){
    String[] children = dir.list();
    for (int i=0; i<children.length; i++) {
      File file = new File(dir, children[i]);
      if(file.isDirectory()){
        deleteRecursive(file);
      }
      file.delete();
    }
  }

  /**
   * Closing the zip stream finishes the archive and closes the file stream beneath it, even when
   * compression fails.
   */
  private static void compressDirectoryToFile(File dir, File file)
                  throws IOException
  {
    FileOutputStream dest   = new FileOutputStream(file);
    ZipOutputStream   out    = new ZipOutputStream(new BufferedOutputStream(dest));
    try {
      compressRecursive(dir, "", out);
    } finally {
      out.close();
    }
  }

  /**
   * path is the entry prefix relative to the root, ending in '/'. For example, dir/media/7.png
   * becomes entry media/7.png. Directories get no entries of their own, so an empty directory does
   * not appear in the archive. Each putNextEntry closes the previous entry, so entries are never
   * closed explicitly.
   */
  private static void compressRecursive(File dir, String path, ZipOutputStream out)
                  throws IOException
  {
    String[] children = dir.list();
    byte[] buf = new byte[bufferSize];
    for (int i=0; i<children.length; i++) {
      File file = new File(dir, children[i]);
      if(file.isDirectory()){
        compressRecursive(file, path + children[i] + '/', out);
        continue;
      }
      FileInputStream origin = new FileInputStream(file);
      BufferedInputStream in = new BufferedInputStream(origin, bufferSize);
      ZipEntry e = new ZipEntry(path + children[i]);
      out.putNextEntry(e);
      int count;
      while((count = in.read(buf,0,bufferSize)) != -1)
         out.write(buf, 0, count);
      in.close();
    }
  }

  /**
   * Close order runs from writer to buffer to file stream. Each close has its own guard, so a
   * failure in one still lets the outer streams close.
   */
  private static void exportToDirectory(OmeaContext ctx, File dir, FilteredExportDelegate delegate) throws OmeaException, IOException {
    File dbFile = new File(dir, "database.xml");
    if (dbFile.exists()) dbFile.delete();
    FileOutputStream out = new FileOutputStream(dbFile);
    try {
      OutputStream buffered = new BufferedOutputStream(out, bufferSize);
      try {
        Writer writer = new OutputStreamWriter(buffered, "UTF-8");
        try {
          exportDatabase(ctx, writer, dir, delegate);
          writer.flush();
        } catch (IOException e) {
          try {
            writer.close();
          } catch (IOException x) {}
          throw e;
        }
        buffered.flush();             
      } finally {
        try {
          buffered.close();
        } catch (IOException e) {}
      }
      out.flush();
    } finally {
      try {
        out.close();
      } catch (IOException e) {}
    }
  }

  /**
   * Pools are written in a fixed order: types, mime types, objects, sticky notes, media, pages,
   * privs, pages privs, roles, privs roles, tasks, tasks-groups and globals. Each cast assumes the
   * metadata pool has that class; any other class throws ClassCastException. A pool with nothing
   * selected produces no element.
   */
  private static void exportDatabase(OmeaContext ctx, Writer output, File dir, FilteredExportDelegate delegate) throws IOException, OmeaException {
    output.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
    output.write("<database>\n");
    SimplePool type  = (SimplePool)ctx.getMetaData().getPool("types");
    exportPool(output, ctx, type, delegate);
    SimplePool mime  = (SimplePool)ctx.getMetaData().getPool("mime types");
    exportPool(output, ctx, mime, delegate);
    exportObjects(output,ctx,dir, delegate);
    SimplePool stickies  = (SimplePool)ctx.getMetaData().getPool("sticky notes");
    exportPool(output, ctx, stickies, delegate);
    exportMedia(output,ctx,dir, delegate);
    SimplePool pages = (SimplePool)ctx.getMetaData().getPool("pages");
    exportPool(output, ctx, pages, delegate);
    SimplePool privs = (SimplePool)ctx.getMetaData().getPool("privs");
    exportPool(output, ctx, privs, delegate);
    PairPool pagesprivs = (PairPool)ctx.getMetaData().getPool("pages privs");
    exportPool(output, ctx, pagesprivs, delegate);
    SimplePool roles  = (SimplePool)ctx.getMetaData().getPool("roles");
    exportPool(output, ctx, roles, delegate);
    PairPool privsroles = (PairPool)ctx.getMetaData().getPool("privs roles");
    exportPool(output, ctx, privsroles, delegate);
    SimplePool tasks = (SimplePool)ctx.getMetaData().getPool("tasks");
    exportPool(output, ctx, tasks, delegate);
    SimplePool taskgroups = (SimplePool)ctx.getMetaData().getPool("tasks-groups");
    exportPool(output, ctx, taskgroups, delegate);
    SimplePool globals = (SimplePool)ctx.getMetaData().getPool("globals");
    exportPool(output, ctx, globals, delegate);
    output.write("</database>");
  }

  /**
   * For each object, the content attribute of the same-keyed object in the object tags pool is
   * written to tags/<key>.palio. The XML refers to that file instead of embedding the text.
   */
  private static void exportObjects(Writer output, OmeaContext ctx, File dir, FilteredExportDelegate delegate) throws IOException, OmeaException {
    SimplePool objects  = (SimplePool)ctx.getMetaData().getPool("objects");
    SimplePool tags  = (SimplePool)ctx.getMetaData().getPool("object tags");
    QueryResult rs = getQuery(ctx, objects, delegate);
    // An empty selection writes no pool element at all, not even an empty one.
    if (!rs.hasNext()) {
      return;
    }
    output.write("  <pool name=\"" + objects.getId() + "\">\n");
    while(rs.hasNext()) {
      OmeaObject o = rs.next();
      output.write("    <object key=\"" + format(SimplePool.Id.class, o.getId()) + "\">\n");
      Object key = ((SimplePool.Id)o.getId()).getKey();
      String fileName = "tags/" + key + ".palio";
      FileStorage.writeToFile(new File(dir, fileName), (String)ctx.get(tags.getObjectId(key)).getAttribute("content"));
      output.write("      <tag file=\"" + fileName + "\"/>\n");
      exportSlots(output,objects,o);
      output.write("    </object>\n");
    }
    output.write("  </pool>\n");
  }

  private static void exportMedia(Writer output, OmeaContext ctx, File dir, FilteredExportDelegate delegate) throws IOException, OmeaException {
    SimplePool medias  = (SimplePool)ctx.getMetaData().getPool("media");
    SimplePool contents  = (SimplePool)ctx.getMetaData().getPool("media contents");
    QueryResult rs = getQuery(ctx, medias, delegate);
    if (!rs.hasNext()) {
      return;
    }
    output.write("  <pool name=\"" + medias.getId() + "\">\n");
    while(rs.hasNext()) {
      OmeaObject o = rs.next();
      output.write("    <object key=\"" + format(SimplePool.Id.class, o.getId()) + "\">\n");
      Object key = ((SimplePool.Id)o.getId()).getKey();
      // The file extension comes from the fileName attribute, and ".media" is used when none is
      // found. For example, key 7 gives media/7.png if getFileExtension yields png.
      String ext = FileStorage.getFileExtension((String)o.getAttribute("fileName"));
      String fileName = "media/" + key + (ext != null ? ('.' + ext) : ".media");
      FileStorage.writeToFile(new File(dir, fileName), (byte[])ctx.get(contents.getObjectId(key)).getAttribute("content"));
      output.write("      <content file=\"" + fileName + "\"/>\n");
      exportSlots(output,medias,o);
      output.write("    </object>\n");
    }
    output.write("  </pool>\n");
  }

  /**
   * Only getCreatedOrUpdatedObjects is consulted here. An empty id set short-circuits to an empty
   * result instead of building a oneOf query.
   */
  private static QueryResult getQuery(OmeaContext ctx, OmeaPool pool, FilteredExportDelegate delegate) {
    if (delegate == null)
      return ctx.select(Queries.all(pool));
    Set ids = delegate.getCreatedOrUpdatedObjects(pool);
    if (ids.isEmpty())
      return new EmptyQueryResult();
    return ctx.select(Queries.oneOf(ids));
  }
  
  /**
   * The key attribute holds the formatted key of the object's SimplePool id.
   */
  private static void exportPool(Writer output, OmeaContext ctx, SimplePool pool, FilteredExportDelegate delegate) throws IOException, OmeaException {
    QueryResult rs = getQuery(ctx, pool, delegate);
    if (!rs.hasNext()) {
      return;
    }
    output.write("  <pool name=\"" + pool.getId() + "\">\n");
    while(rs.hasNext()) {
      OmeaObject o = rs.next();
      output.write("    <object key=\"" + format(SimplePool.Id.class, o.getId()) + "\">\n");
      exportSlots(output,pool,o);
      output.write("    </object>\n");
    }
    output.write("  </pool>\n");
  }

  /**
   * Pair objects have no single key, so each element carries the left and right ids, both
   * formatted as SimplePool ids.
   */
  private static void exportPool(Writer output, OmeaContext ctx, PairPool pool, FilteredExportDelegate delegate) throws IOException, OmeaException {
    QueryResult rs = getQuery(ctx, pool, delegate);
    if (!rs.hasNext())
      return;
    output.write("  <pool name=\"" + pool.getId() + "\">\n");
    while(rs.hasNext()) {
      OmeaObject o = rs.next();
      PairPool.Id id = (PairPool.Id)o.getId();
      output.write("    <object left=\"" + format(SimplePool.Id.class, id.getLeft()) + "\" right=\"" + format(SimplePool.Id.class, id.getRight()) + "\">\n");
      exportSlots(output,pool,o);
      output.write("    </object>\n");
    }
    output.write("  </pool>\n");
  }

  /**
   * Treats null and a zero-length string as empty; all other values, including whitespace, count
   * as present.
   */
  private static boolean isEmpty(Object o) {
    if (o == null) return true;
    if ((o instanceof String)&&(((String)o).length() == 0)) return true;
    return false;
  }

  /**
   * Readonly slots are skipped. Attribute slots are formatted by their declared attribute class,
   * and every other slot is read as a reference to a SimplePool id. A null value reaches
   * exportField as null.
   */
  private static void exportSlots(Writer output, OmeaPool pool, OmeaObject o) throws IOException {
    Collection<String> slots = pool.getSlotCollection();
    for(String slot : slots) {
      if (pool.isSlotReadonly(slot)) continue;
      if (pool.isAttribute(slot)) {
        Object val = o.getAttribute(slot);        
        exportField(output, slot, (val == null ? null : format(pool.getAttributeClass(slot), val)));
      } else {
        SimplePool.Id val = (SimplePool.Id)o.getReference(slot);
        exportField(output, slot, (val == null ? null : format(SimplePool.Id.class, val)));
      }
    }
  }

  /**
   * Null and empty values both give a self-closing element, so the two cannot be told apart in the
   * output. The slot name is used as the element name without escaping.
   */
  private static void exportField(Writer output, String fieldName, String fieldValue) throws IOException {
    if (isEmpty(fieldValue)) {
      output.write("      <" + fieldName + "/>\n");
    } else {
      output.write("      <" + fieldName + '>' + toXML(fieldValue) + "</" + fieldName + ">\n");
    }
  }

  /**
   * A SimplePool id is reduced to its key and formatted with its pool's key class. For example, an
   * id with a Long key of 42 is formatted by the Long handler. A Date becomes its millisecond
   * count, so 1000 ms after the epoch gives "1000". Anything else goes to the FormatHandlers
   * handler for the class.
   */
  private static String format(Class c, Object value) {
    if (SimplePool.Id.class == c) {
      SimplePool.Id id = (SimplePool.Id)value;
      SimplePool pool = id.getPool();
      return format(pool.getKeyClass(), id.getKey());
    }
    if (Date.class.isAssignableFrom(c)) {
      return String.valueOf(((Date)value).getTime());
    }
    return FormatHandlers.formatHandlerForClass(c).format(value);
  }

  /**
   * Returns s unchanged when it contains no newline, <, >, " or &. Otherwise only <, > and & are
   * replaced, so "a<b" becomes "a&lt;b", while quotes and newlines are copied unchanged.
   */
  private static String toXML(final String s) {
    if (
      (s.indexOf('\n') == -1) && 
      (s.indexOf('>') == -1) &&
      (s.indexOf('<') == -1) &&
      (s.indexOf('"') == -1) &&
      (s.indexOf('&') == -1)
    ) {
      return s;
    }
    final int length = s.length();
    final StringBuffer sb = new StringBuffer(length);
    for(int pos=0;pos<length;pos++) {
      char c = s.charAt(pos);
      switch (c) {
        case '<' : {
          sb.append("&lt;");
          break;
        }
        case '>' : {
          sb.append("&gt;");
          break;
        }
        case '&' : {
          sb.append("&amp;");
          break;
        }
        default : {
          sb.append(c);
        }
      }
    }
    return sb.toString();
  }

}
