/*
 * Static helpers for a file browser and book reader. The directory scan is the most involved part:
 * it guards against revisiting paths, lets ScanUtils.walk collect a directory's entries, sorts
 * them, and sends each one through scanFileEntry with the same filters, callback and shared sets.
 * It then reports the finished directory and, when links are followed, logs a listing. The EPUB
 * helper builds a book's spine, a map from href to spine position, and navigation points from the
 * OPF and the table-of-contents document. The rest are independent string, Android, encryption and
 * reader-path utilities.
 */
package libs;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;

import com.mexplorer.silver.R;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class BookUtils implements PointOps {

  public static CurveParams curveParams;

  /**
   * Scans one directory item. The `scanned` set is shared across the whole scan, so a path reached
   * twice, for example through a followed link, is processed only once. Errors on single entries
   * are logged and skipped, while errors that ScanUtils.isFatal flags propagate through rethrow.
   */
  public static void scanFiles(Queue out, String query, String rawQuery, boolean searchNoMedia, boolean recursive, int mode, long typeFilter, long maxLength, long minLength, long minSize, long maxSize, boolean searchContent, boolean scanArchives, boolean searchTags, ScanListener callback, final BookItem item, Matcher matcher, boolean followLinks, Thread thread, Set scanned, Set currentDirs, List filesList) {
    try {
      // The path is recorded before any work starts, so a re-entrant visit during this same scan
      // returns at once.
      if (scanned.contains(item.path)) return;

      scanned.add(item.path);

      try {

      // Position and size are reset and stats are created lazily, so a rescan of the same item
      // starts from zero but keeps its existing stats object.
      item.position = new Point();
      ScanStats stats = item.stats;
      if (stats == null) stats = item.stats = new ScanStats();

       item.scanned = true;
       item.size = 0;

      ArrayList<BookItem> files = null;

      // `files` stays null unless links are followed; the listing block below uses it only under
      // the same flag.
      if (followLinks) files = new ArrayList();

      FileListBuffer wrappedCallback = new FileListBuffer(callback, files, 16);
      ArrayList sortedList = new ArrayList();

      ScanState state = new ScanState();
      // The walk fills sortedList with the directory's entries and uses `state` during the walk;
      // entries are handled only after it returns.
      ScanUtils.walk(item.path, new ScanTask(sortedList, item, out, query, rawQuery, searchNoMedia, recursive, mode, typeFilter, maxLength, minLength, minSize, maxSize, searchContent, scanArchives, searchTags, wrappedCallback, matcher, thread, followLinks, scanned, currentDirs, filesList, state));

      // The entries are copied to an array, sorted with FileComparator(4), and written back in
      // place through the list iterator, which keeps the same list object; one or zero entries
      // need no sorting.
      if(sortedList.size()>1) {
          FileComparator c = new FileComparator(4);
          Object[] o = sortedList.toArray();
          Arrays.sort(o,c);
          ListIterator l = sortedList.listIterator();
          int in = 0;
          while (l.hasNext()) {
              l.next();
              l.set((BookItem) o[in]);
              in = in+1;
          }
      }
      Iterator<BookItem> i = sortedList.iterator();
      while (i.hasNext()) {
          BookItem file = i.next();
          try {
              scanFileEntry(item, out, query, rawQuery, searchNoMedia, recursive, mode, typeFilter, maxLength, minLength, minSize, maxSize, searchContent, scanArchives, searchTags, wrappedCallback, file, matcher, thread, true, followLinks, scanned, currentDirs, filesList);
          } catch (Throwable t) {
              // Fatal throwables leave the loop, while any other failure on one entry is logged so
              // the remaining entries are still scanned.
              if (ScanUtils.isFatal(t)) throw t;
              AppLog.error("FileScanner", "Error File " + file, new Object[]{StringHelper.stackTraceOf(t)});

          }
      }

      // onItemDone is called only after every entry of this directory has gone through
      // scanFileEntry.
      callback.onItemDone(item);
          if (followLinks) {
              AppLog.info("FileScanner", "-------------------------------------------------------------------");
              AppLog.info("FileScanner", item.path + ":" + "\n");

                  // Directories are logged with a trailing slash and files with their formatted
                  // size; an empty directory logs one blank line.
                  if (files.size() > 0) {
                      Iterator it = files.iterator();
                      while (it.hasNext()) {
                          BookItem fi = (BookItem) it.next();
                          if (fi.isDirectory()) {
                              AppLog.info("FileScanner", ">    " + fi.getName() + "/");
                          } else {
                              AppLog.info("FileScanner", ">    " + fi.getName() + " > " + FileSizeFormatter.format(fi.size));
                          }
                      }
                  } else {
                      AppLog.info("FileScanner", "");
                  }

                  StringBuilder sb = new StringBuilder("-----------\n");
                  sb.append(ResourceUtils.getString(R.string.files, null)).append(": ").append(files.size());

                  // Blank report lines are dropped, and every kept line is placed on its own line
                  // after the file count.
                  for (CharSequence line : (ArrayList<CharSequence>) ScanReport.build(item.path, stats, typeFilter, "\n")) {
                      if (!StringHelper.isBlank(line)) {
                          if (sb.length() > 0) {
                              sb.append("\n");
                          }
                          sb.append(line);
                      }
                  }

                  AppLog.info("FileScanner", sb.toString());

          }

      } catch (Throwable t) {
          if (ScanUtils.isFatal(t)) throw t;
          AppLog.error("FileScanner", "Error Listing " + item, StringHelper.stackTraceOf(t));
      }

      // A short sleep between directories, 3 ms for items marked fast and 20 ms otherwise; an
      // interrupt does not stop the scan.
      long pause = item.fast ? 3 : 20;

      try {
          Thread.sleep(pause);
      } catch (Throwable t) {
          // an interrupted pause is ignored
      }
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }
  /**
   * Normalizes a name. It trims the name; a leading '#' means the rest is decoded and parsed, and
   * a string value replaces the name. It then strips escaped-space pairs from both ends and
   * reduces each run of spaces to one. An unreadable encoding raises IllegalStateException.
   */
  public static String collapseSpaces(String in) {
    int start = 0;
    String name = TextHelper.trim(in);
    if (name.length()>0&& name.charAt(0) == '#'){
        try {
            CosParser obj = CosParser.parse(Codec.decode(name.substring(1)));
            if (obj instanceof StringValue) name = TextHelper.trim(((StringValue)obj).getValue());
        } catch (IOException e) {
            throw new IllegalStateException("unknown encoding in name: " + e);
        }
    }
    // drop escaped spaces ("\ ") at both ends
    if(name.length()>1) {
        while (start + 1 < name.length() && name.charAt(start) == '\\' && name.charAt(start + 1) == ' ') start = start + 2;
        int end = name.length()-1;
        while (end-1>0 && name.charAt(end-1) == '\\' && name.charAt(end)== ' ') end = end - 2;
        // Example: the six characters `\ ab\ ` give start 2 and end 3, so the substring is "ab";
        // the name is cut only if either end moved.
        if(start>0||end<name.length()-1)name = name.substring(start, end+1);
    }
      int len = name.length();
      char c;
      char[] content = new char[len];
      name.getChars(0, len, content, 0);
      StringBuffer buf = new StringBuffer();
      // Only a space that follows another space is dropped, so "a   b  c" becomes "a b c"; an
      // empty name returns "".
      if(len!=0) {
          c = content[0];
          buf.append(c);
          char lastChar = c;
          for (int j = 1; j < len; j = j + 1) {
              c = content[j];
              if (!(lastChar == ' ' && c == ' ')) {
                  buf.append(c);
              }

              lastChar = c;
          }
      }

      return buf.toString();
  }
  /**
   * Looks up an activity's declared parent. It prefers the platform value where ApiLevel reports
   * support, then falls back to the support-library meta-data key, and returns null when neither
   * is set. NameNotFoundException from the lookup propagates.
   */
  public static String getParentActivityName(Context context, ComponentName compName) throws PackageManager.NameNotFoundException {
    PackageManager pm = context.getPackageManager();
    ActivityInfo info;
    // The lookup flags depend on the running API level.
    info = pm.getActivityInfo(compName, ApiLevel.isAtLeastQ() ? 269222528 : ApiLevel.isAtLeastN() ? 787072 : 640);
    if (ApiLevel.hasApiMeta()) {
      String parentActivity = ActivityUtils.getParentName(info);
      if (parentActivity != null) return parentActivity;
    }
    Bundle metaData = info.metaData;
    if (metaData == null) return null;
    String parentActivity = metaData.getString("android.support.PARENT_ACTIVITY");
    if (parentActivity == null) return null;
    // A relative name is completed with the app's package, so ".Main" in package "a.b" becomes
    // "a.b.Main".
    if (parentActivity.charAt(0) == '.') parentActivity = context.getPackageName() + parentActivity;
    return parentActivity;
  }
  /**
   * Adds matches for `pattern` to `results`; the LinkedHashSet keeps first-insertion order and
   * ignores duplicates.
   */
  public static void collectMatches(LinkedHashSet results, 
	  final BookItem node, final String currentPath,
	  final Pattern pattern) {
	// With no node, the files under currentPath are collected and each is handled as its own node,
	// so the recursion always reaches the visitor branch.
	if (node == null) {
	    final ArrayList<BookItem> listfiles = new ArrayList();
		collectMatchingFiles(currentPath, listfiles);
		
	    for (BookItem f : listfiles) {
          collectMatches(results, f, f.path, pattern);
		}
	} else {
	  	node.accept(new PatternCollector((Serializable) pattern, (AbstractCollection) results, 3));
	}
}
  
  // Size of the file after encryption (or before it, when decrypting)
  public static long adjustSizeForEncryption(long fileLength, Properties properties) {
    // Without an "encrypt" property the length is returned as is, and only type "0" changes it.
    if (properties == null || properties.getProperty("encrypt") == null) {
      return fileLength;
    }
    String encryptMode = properties.getProperty("type", "0");
    if ("0".equals(encryptMode)) {
      boolean encrypt = "true".equals(properties.getProperty("encrypt"));
      // The fixed overhead is the encoded version header plus 136 bytes.
      long extraSize = CryptoUtils.encode("FenbeMex v" + AppInfo.getVersionName()).length + 134L + 2L;
      // Padding fills up to the next 16-byte boundary: 20 bytes gives 16 - 4 = 12, and 32 bytes
      // gives a full 16.
      long paddingBytes = 16 - (int) Math.ceil(fileLength % 16L);
      // With encrypt "true", padding and overhead are added; for any other value they are
      // subtracted, so 20 bytes encrypted becomes 20 + 12 + overhead.
      return fileLength + (!encrypt ? -paddingBytes : paddingBytes) + (!encrypt ? -extraSize : extraSize);
    } else if ("1".equals(encryptMode)) {
    } else if ("2".equals(encryptMode)) {
    }
    return fileLength;
  }

      /**
       * Sets the type and zeroes every counter and the start time, so the stats object can be
       * reused for a new operation.
       */
      public static final void resetStats(ProgressStats stats, int type) {

        stats.type = type;
        stats.totalCount = 0;

        stats.totalSize = 0;
        stats.doneCount = 0;
        stats.doneSize = 0;
        stats.skippedCount = 0;
        stats.skippedSize = 0;
        stats.failedCount = 0;

        stats.failedSize = 0;
        stats.startTime = 0;

    }

    /**
     * Returns `in` untouched unless an "encrypt" property exists and the type is "0"; the key
     * bytes are turned into a string with Defaults.CHARSET.
     */
    public static InputStream openEncryptedStream(InputStream in, long inputLength, Properties properties, byte[] key) throws IOException {
    if (properties == null || properties.getProperty("encrypt") == null) {
      return in;
    }
    String encryptMode = properties.getProperty("type", "0");
    if ("0".equals(encryptMode)) {
      return new EncryptedInputStream(in, inputLength, ("true".equals(properties.getProperty("encrypt"))), StringHelper.decode(key, Defaults.CHARSET));
    } else if ("1".equals(encryptMode)) {
    } else if ("2".equals(encryptMode)) {
    }
    return in;
  }
  /**
   * Tests the six supported wrapper types in order; each one's reader is cast to FlvReader for its
   * path, and any other object yields null.
   */
  public static String getPath(Object data){
	  
	  if(data instanceof FlvTagData){
		  return ((FlvReader)((FlvTagData) data).reader).getPath();
	  }
	  if(data instanceof Marker){
		  return ((FlvReader)((Marker)data).reader).getPath();
	  }
	  if(data instanceof AudioFile){
		  return ((FlvReader)((AudioFile)data).reader).getPath();
	  }
	  if(data instanceof ClosableEntry){
		  return ((FlvReader)((ClosableEntry)data).reader).getPath();
	  }
	  if(data instanceof LoadState){
		  return ((FlvReader)((LoadState)data).reader).getPath();
	  }
	  if(data instanceof ProtectedItem){
		  return ((FlvReader)((ProtectedItem)data).reader).getPath();
	  }

	  
	  return null;

  }
 
  /**
   * Fills spine, spineMap and tocItem from the OPF, then reads navigation points from the TOC
   * document. idMapping redirects spine idrefs to other manifest ids.
   */
  public static void readEpubNavigation(EpubBook book, HashMap idMapping) {
    Element spineElement = NodeTextExtractor.findElement(book.document, "http://www.idpf.org/2007/opf", "spine");
    ArrayList spine = book.spine;
    LinkedHashMap spineMap = book.spineMap;
    // Without a spine element the order comes from manifest keys sorted case-insensitively. An ncx
    // entry becomes the TOC, and the last one wins. Only htm, html and xhtml entries join the
    // spine.
    if (spineElement == null) {
      List<String> handles = new ArrayList<String>(book.manifest.keySet());
      Collections.sort(handles, String.CASE_INSENSITIVE_ORDER);
      EpubItem item;
      int index = 0;
      for (String handleRef : handles) {
        item = (EpubItem) book.manifest.get(handleRef);
        if ("ncx".equalsIgnoreCase(item.resource.extension)) {
          book.tocItem = item;
        } else if ("htm".equalsIgnoreCase(item.resource.extension) || "html".equalsIgnoreCase(item.resource.extension) || "xhtml".equalsIgnoreCase(item.resource.extension)) {
          spine.add(item);
          spineMap.put(item.href, Integer.valueOf(index));
          index += 1;
        }
      }
    } else {
      String tocId = NodeTextExtractor.getAttribute(spineElement, "http://www.idpf.org/2007/opf", "toc");
      HashMap manifest = book.manifest;
      EpubItem item = null;
      // The toc id is tried as given and then in normalized form.
      if (!PathUtils.isEmpty(tocId)) {
        item = (EpubItem) manifest.get(tocId);
        if (item == null) {
          tocId = PathUtils.normalize(tocId);
          item = (EpubItem) manifest.get(tocId);
        }
      }
      if (item == null) {
        // fall back to the first manifest entry that looks like a table of contents
        search:
        for (Iterator it = manifest.values().iterator(); it.hasNext(); ) {
          EpubItem i = (EpubItem) it.next();
          // An item matches when its lowercased extension, media type or href equals one of the
          // four names. Manifest is a HashMap, so when several items match, the one chosen depends
          // on iteration order.
          for (String id : new String[]{i.resource.extension.toLowerCase(ApiLevel.DEFAULT_LOCALE), i.resource.getMediaType().toLowerCase(ApiLevel.DEFAULT_LOCALE), i.href.toLowerCase(ApiLevel.DEFAULT_LOCALE)}) {
            switch (id) {
              case "nav":
              case "toc":
              case "ncx":
              case "ncxtoc":
                item = i;
                break search;
            }
          }
        }
      }
      book.tocItem = item;
      if (book.tocItem == null) {
        AppLog.debug("EPUB", "Couldn't find TOC resource!");
      }
      Element spineItemElement;
      NodeList nodes = book.document.getElementsByTagNameNS("http://www.idpf.org/2007/opf", "itemref");
      int index = 0;
      for (int x = 0; x < nodes.getLength(); x = x + 1) {
        spineItemElement = (Element) nodes.item(x);
        tocId = NodeTextExtractor.getAttribute(spineItemElement, "http://www.idpf.org/2007/opf", "idref");
        if (!PathUtils.isEmpty(tocId)) {
          // Unresolved idrefs are skipped, and index grows only for added items, so each spineMap
          // value equals that item's position in spine.
          String id = (String) idMapping.get(tocId);
          if (id != null) {
            tocId = id;
          }
          manifest = book.manifest;
          item = (EpubItem) manifest.get(tocId);
          if (item == null) {
            tocId = PathUtils.normalize(tocId);
            item = (EpubItem) manifest.get(tocId);
          }
          if (item != null) {
            spine.add(item);
            spineMap.put(item.href, Integer.valueOf(index));
            index += 1;
          }
        }
      }
    }
    Document ncxDoc;
    if (book.tocItem != null) {
      ncxDoc = NodeTextExtractor.parse(book.tocItem.getFullPath());
      if (ncxDoc != null) {
        String baseUri = book.tocItem.href;
        // lead is the TOC's folder with a slash, so "OEBPS/toc.ncx" gives "OEBPS/", while
        // "toc.ncx" or a blank href gives "".
        String lead = baseUri;
        if (!StringHelper.isBlank(lead)) {
          int lastSlash = lead.lastIndexOf('/');
          if (lastSlash >= 0) lead = lead.substring(0, lastSlash);
        }
        if (lead.length() != book.tocItem.href.length()) lead = lead + "/";
        else lead = "";
        // An NCX navMap is preferred; otherwise the first nav element with epub:type "toc" that
        // has an ol is used.
        Node navMapElement = NodeTextExtractor.findElement(ncxDoc.getDocumentElement(), "http://www.daisy.org/z3986/2005/ncx/", "navMap");
        if (navMapElement != null) {
          book.navPoints = parseNavPoints(navMapElement.getChildNodes(), spineMap, lead);
        } else {
          NodeList navNodes = ncxDoc.getDocumentElement().getElementsByTagName("nav");
          if (navNodes != null) {
            ArrayList tocNavPoints = null;
            for (int x = 0; x < navNodes.getLength(); x += 1) {
              Element navElement;
              Node node = navNodes.item(x);
              if (!(node instanceof Element)) continue;
              navElement = (Element) node;
              if (!navElement.hasAttribute("epub:type") || !navElement.getAttribute("epub:type").equalsIgnoreCase("toc")) {
                continue;
              }
              NodeList olNodes = navElement.getElementsByTagName("ol");
              if (olNodes == null || olNodes.getLength() <= 0) {
                continue;
              }
              tocNavPoints = parseTocList(olNodes.item(0), spineMap, lead);
              break;
            }
            // If no such nav is found, navPoints is set to null.
            book.navPoints = tocNavPoints;
            return;
          }
        }
      }
    }
  }
}
