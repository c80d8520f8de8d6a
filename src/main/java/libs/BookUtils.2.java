/*
 * Static helpers for a document and e-book reader. They map hardware keys to scrolling, paging and
 * zoom on a page view, and decode a bitmap for a book wrapper. They load EPUB books either by
 * walking an archive into an EpubBook or by unpacking a zip stream into a 16-slot metadata array.
 * They pick a cover image from an HTML or SVG entry, and collect files named by an Intent's
 * extras. Cover selection runs extractItemImage, then findFirstImage for SVG `image` elements,
 * then for HTML `img` elements, then renders the body markup. A cover that is referenced but not
 * yet loaded is recorded in the caller's set, with its size stored on the book.
 */
package libs;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class BookUtils implements PointOps {
    public static CurveParams CURVE_PARAMS;

    /**
     * Returns true only for keys it handles, and false for a null wrapper or any other key code,
     * so the caller can pass unhandled keys on.
     */
    public static boolean handleKeyNavigation(Object obj, int keyCode) {
        if (obj == null) {
            return false;
        }
        // The wrapper must be a BookWrapper whose viewHost.pageView is a PageCounter; anything
        // else fails with a ClassCastException.
        PageCounter pageCounter = (PageCounter) ((BookWrapper) obj).viewHost.pageView;
        float step = pageCounter.scrollStep;
        switch (keyCode) {
            // D-pad up / down
            case 19:
                pageCounter.scrollUp();
                break;
            case 20:
                pageCounter.scrollDown();
                break;
            // D-pad left / right
            case 21:
                // Left adds the step to offsetX and right subtracts it, and refresh redraws after
                // the move.
                pageCounter.moveTo(pageCounter.offsetX + step, pageCounter.offsetY, true);
                pageCounter.refresh();
                break;
            case 22:
                pageCounter.moveTo(pageCounter.offsetX - step, pageCounter.offsetY, true);
                pageCounter.refresh();
                break;
            // diagonal D-pad keys
            case 268:
                // Each diagonal key scrolls vertically first, then applies the same horizontal
                // move as its left or right half: up-left and down-left add the step, up-right and
                // down-right subtract it.
                pageCounter.scrollUp();
                pageCounter.moveTo(pageCounter.offsetX + step, pageCounter.offsetY, true);
                pageCounter.refresh();
                break;
            case 269:
                pageCounter.scrollDown();
                pageCounter.moveTo(pageCounter.offsetX + step, pageCounter.offsetY, true);
                pageCounter.refresh();
                break;
            case 270:
                pageCounter.scrollUp();
                pageCounter.moveTo(pageCounter.offsetX - step, pageCounter.offsetY, true);
                pageCounter.refresh();
                break;
            case 271:
                pageCounter.scrollDown();
                pageCounter.moveTo(pageCounter.offsetX - step, pageCounter.offsetY, true);
                pageCounter.refresh();
                break;
            // rewind / page up: previous page
            case 89:
            case 92:
                // The page index is passed unclamped; jumpToPage receives -1 or one past the last
                // page at the ends.
                pageCounter.jumpToPage(pageCounter.currentPage - 1);
                break;
            // fast forward / page down: next page
            case 90:
            case 93:
                pageCounter.jumpToPage(pageCounter.currentPage + 1);
                break;
            // volume up / plus: zoom in
            case 24:
            case 81:
                // Zoom in steps to the middle level, then to the maximum; at the maximum nothing
                // changes but the key still counts as handled.
                if (pageCounter.getZoom() < pageCounter.getMidZoom()) {
                    pageCounter.zoomCenteredTo(pageCounter.getWidth() / 2.0f, pageCounter.getHeight() / 2.0f, pageCounter.getMidZoom());
                } else if (pageCounter.getZoom() < pageCounter.getMaxZoom()) {
                    pageCounter.zoomCenteredTo(pageCounter.getWidth() / 2.0f, pageCounter.getHeight() / 2.0f, pageCounter.getMaxZoom());
                }
                break;
            // volume down / minus: zoom out
            case 25:
            case 69:
                // Zoom out steps down through max and min, and resetZoom is the last resort once
                // already at or below the minimum. For example, a zoom between min and max drops
                // straight to min.
                if (pageCounter.getZoom() > pageCounter.getMaxZoom()) {
                    pageCounter.zoomCenteredTo(pageCounter.getWidth() / 2.0f, pageCounter.getHeight() / 2.0f, pageCounter.getMaxZoom());
                } else if (pageCounter.getZoom() > pageCounter.getMinZoom()) {
                    pageCounter.zoomCenteredTo(pageCounter.getWidth() / 2.0f, pageCounter.getHeight() / 2.0f, pageCounter.getMinZoom());
                } else {
                    pageCounter.resetZoom();
                }
                break;
            // center / enter / play-pause: cycle through the zoom levels
            case 23:
            case 66:
            case 85:
            case 160:
                // Cycle order is below-mid to mid, below-max to max, then reset, always zooming
                // about the view's centre.
                if (pageCounter.getZoom() < pageCounter.getMidZoom()) {
                    pageCounter.zoomCenteredTo(pageCounter.getWidth() / 2.0f, pageCounter.getHeight() / 2.0f, pageCounter.getMidZoom());
                } else if (pageCounter.getZoom() < pageCounter.getMaxZoom()) {
                    pageCounter.zoomCenteredTo(pageCounter.getWidth() / 2.0f, pageCounter.getHeight() / 2.0f, pageCounter.getMaxZoom());
                } else {
                    pageCounter.resetZoom();
                }
                break;
            // Unknown keys return false here, skipping the shared `return true` below.
            default:
                return false;
        }
        return true;
    }

    /**
     * Returns null when no wrapper is given; the three ints go unchanged to viewHost.decodeBitmap.
     */
    public static Bitmap loadBitmap(Object obj, Comparable comparable, int i, int i2, int i3) throws FileNotFoundException {
        Bitmap bitmap = null;
        if (obj != null) {
            ViewHost viewHost = ((BookWrapper) obj).viewHost;
            // The comparable must be a Uri; the metadata is built with no password.
            PdfMetadata pdfMetadata = new PdfMetadata((Uri) comparable);
            pdfMetadata.password = null;
            bitmap = viewHost.decodeBitmap(pdfMetadata, i, i2, i3);
        }
        return bitmap;
    }

    /**
     * `option` is a bit set: bit 8 asks for a cover and bit 2 for the navigation. Exactly 8
     * returns after the cover lookup even when no package metadata was found. For option 10 (8|2)
     * the cover is looked up, and the navigation is read only if metadata exists. Without
     * metadata, or on any Throwable (logged), the result is null.
     */
    public static EpubBook parseChapter(BookItem bookItem, int option, int i, int requestedHeight) {
        EpubBook epubBook = new EpubBook();
        epubBook.isFile = !bookItem.isDirectory;
        epubBook.bookItem = bookItem;
        epubBook.entries = new HashMap<>();
        int length = bookItem.path.length();
        // The resolved source must be an ArchiveWalker. A failed cast is caught by the Throwable
        // handler below, so the method returns null.
        FileSource source = FileResolver.resolve(bookItem.path, null, true, true);
        try {
            ((ArchiveWalker) source).walk(bookItem.path, new ItemCollector(epubBook, length, option, i, requestedHeight));
            // The walk has already filled entries and, when found, the metadata and cover through
            // ItemCollector. This block only adds a fallback cover.
            if ((option & 8) != 0) {
                if (!epubBook.hasCover()) {
                    Iterator iterator = epubBook.entries.values().iterator();
                    while (iterator.hasNext()) {
                        EpubItem item = (EpubItem) iterator.next();
                        // The fallback cover is the raw bytes of the first entry, in map iteration
                        // order, whose file type matches this value.
                        if (item.file.type == 16384L) {
                            epubBook.coverData = item.read();
                            break;
                        }
                    }
                }
                if (option == 8) {
                    return epubBook;
                }
            }
            // Any option other than exactly 8 needs package metadata for a non-null result.
            if (epubBook.metadata != null) {
                if ((option & 2) != 0) {
                    readEpubNavigation(epubBook, epubBook.navigation);
                }
                return epubBook;
            }
        } catch (Throwable e) {
            Log.error("EPUB", StringUtils.stackTraceOf(e));
        }
        return null;
    }

    /**
     * Does nothing unless both requested dimensions are positive. Otherwise it tries, in order:
     * rendering an SVG entry, taking the raw bytes of an entry of the special type, and, for HTML
     * entries only, searching the first body for images. Entries of any other extension are
     * ignored.
     */
    public static void extractItemImage(EpubBook book, Iterator iterator, Set set, EpubItem item, int width, int height) {
        if (width > 0 && height > 0) {
            if ("svg".equalsIgnoreCase(item.file.extension)) {
                // An SVG cover is drawn at the size findFirstImage stored on the book, not at width
                // and height.
                book.coverImage = ImageScaler.renderSvg(new ByteSource2(item.read()), book.coverWidth, book.coverHeight, 1001);
                return;
            }
            BookItem file = item.file;
            // Entries of this type are stored as undecoded bytes, the same test parseChapter uses
            // for its fallback cover.
            if (file.type == 16384L) {
                book.coverData = item.read();
                return;
            }
            if (!"htm".equalsIgnoreCase(file.extension) && !"html".equalsIgnoreCase(item.file.extension) && !"xhtml".equalsIgnoreCase(item.file.extension)) {
                return;
            }
            // Only the first `body` element is searched. A document without one leaves the cover
            // untouched.
            NodeList bodies = NodeTextExtractor.parse(item.read()).getDocumentElement().getElementsByTagName("body");
            if (bodies != null && bodies.getLength() != 0) {
                Node node = bodies.item(0);
                if (node == null) {
                    return;
                }
                Element element = (Element) node;
                // SVG `image` references are tried before HTML `img` tags. Either search returning
                // true means a cover was set or recorded, so the body is not rendered.
                if (findFirstImage(book, iterator, set, element, width, height, true)) {
                    return;
                }
                if (findFirstImage(book, iterator, set, element, width, height, false)) {
                    return;
                }
                // no image found: render the body markup instead
                String html = null;
                try {
                    // Below Froyo the body is not serialized; on newer levels it is written out
                    // with an identity Transformer. Transform errors are swallowed.
                    if (!ApiLevel.atLeastFroyo()) {
                        html = "null";
                    } else {
                        StringWriter stringWriter = new StringWriter();
                        TransformerFactory.newInstance().newTransformer()
                                .transform(new DOMSource(node), new StreamResult(stringWriter));
                        html = stringWriter.toString();
                    }
                } catch (Exception e) {}
                // The rendered text uses the requested width and height, the default text style
                // and a dark grey colour.
                book.coverImage = ImageScaler.renderHtml(ViewUtils.fromHtml(html), width, height, TextStyle.DEFAULT, AsyncRunner.parseColor("#333333"));
            }
        }
    }

    /**
     * Lollipop and later resolve the drawable against the app theme; older levels use the
     * one-argument lookup. Any failure, such as a missing resource, gives null.
     */
    public static Drawable loadDrawable(int i) {
        try {
            if (ApiLevel.atLeastLollipop()) {
                return ResourceCompat.getDrawable(AppContextHolder.context.getResources(), i, AppContextHolder.context.getTheme());
            }
            return AppContextHolder.context.getResources().getDrawable(i);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Reads the whole zip into memory, parses the OPF package and NCX table of contents, and
     * returns 16 slots. The slots are: 0 the Ebook, 1 the language, 2 to 7 comma-joined authors,
     * contributors, publishers, subjects, titles and identifiers, 8 to 10 the created, modified
     * and published dates, 11 to 14 the description, format, type and rights, and 15 the cover
     * bytes. Without metadata only slot 0 is filled.
     */
    public static Object[] parseEpubArchive(InputStream inputStream) {
        try {
            ZipInputStream zipStream = new ZipInputStream(inputStream);
            ResourceSet resources = new ResourceSet();
            ZipEntry nextEntry;
            do {
                // A ZipException does not end the loop. The sentinel is non-null, so the do-while
                // continues with the next entry after the broken one is closed and skipped.
                ZipEntry brokenEntry = ZipHelper.BROKEN_ENTRY;
                try {
                    nextEntry = zipStream.getNextEntry();
                } catch (ZipException e) {
                    ZipHelper.log.warn(e.getMessage());
                    zipStream.closeEntry();
                    nextEntry = brokenEntry;
                }
                // The loop ends only when getNextEntry returns null. Directories and broken
                // entries are not stored.
                if (nextEntry != null && nextEntry != brokenEntry && !nextEntry.isDirectory()) {
                    String name = nextEntry.getName();
                    ByteSink sink = new ByteSink();
                    IoUtils.copy(zipStream, sink);
                    sink.flush();
                    byte[] bytes = sink.toBytes();
                    FileType fileType = FileTypes.forName(name);
                    BookFile bookFile = new BookFile(null, bytes, name, fileType);
                    // XHTML content is marked UTF-8 regardless of any declared encoding.
                    if (bookFile.mediaType == FileTypes.XHTML) {
                        bookFile.encoding = "UTF-8";
                    }
                    resources.add(bookFile);
                }
            } while (nextEntry != null);
            Ebook book = new Ebook();
            // Removing the mimetype and container entries keeps them out of the resources handed
            // to the package reader.
            resources.remove("mimetype");
            BookFile containerFile = resources.remove("META-INF/container.xml");
            Logger logger = EpubParser.log;
            // The default package path is used when there is no container, when its rootfile
            // cannot be read, or when full-path is blank. Only the first rootfile of the first
            // rootfiles element counts.
            String packagePath = "OEBPS/content.opf";
            if (containerFile != null) {
                String attribute;
                try {
                    attribute = ((Element) ((Element) EcUtils.parseDocument(containerFile).getDocumentElement().getElementsByTagName("rootfiles")
                            .item(0)).getElementsByTagName("rootfile").item(0)).getAttribute("full-path");
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    attribute = "OEBPS/content.opf";
                }
                if (!BlankCheck.isBlank(attribute)) {
                    packagePath = attribute;
                }
            }
            // A package path absent from the archive yields a null package file, and readPackage
            // is left to fail on it.
            BookFile packageFile = resources.remove(packagePath);
            try {
                BookParser.readPackage(packageFile, book, resources);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                // Any package-reading failure is logged and surfaced as this exception.
                throw new NullPointerException("not supported!");
            }
            BookFile tocFile = book.spine.tocFile;
            Logger navLogger = NavParser.log;
            readToc:
            {
                // A missing TOC only logs a warning. A TOC that fails to parse is logged, and the
                // labeled break leaves tableOfContents unset.
                if (tocFile == null) {
                    navLogger.warn("Book does not contain a table of contents file");
                } else {
                    Document document;
                    Element navMapElement;
                    try {
                        document = EcUtils.parseDocument(tocFile);
                        // The navMap is looked up as a direct child in the NCX namespace.
                        navMapElement = DomUtils.firstChildElement(document.getDocumentElement(), "http://www.daisy.org/z3986/2005/ncx/", "navMap");
                    } catch (Exception e) {
                        navLogger.error(e.getMessage(), e);
                        break readToc;
                    }
                    NavMap navMap;
                    if (navMapElement != null) {
                        ArrayList list = NavParser.readNavPoints(navMapElement.getChildNodes(), book);
                        navMap = new NavMap(list);
                    } else {
                        // A document with no NCX navMap but with `nav` elements is rejected rather
                        // than read.
                        if (document.getDocumentElement().getElementsByTagName("nav").getLength() > 0) {
                            throw new NullPointerException("not supported!");
                        }
                        navMap = null;
                    }
                    book.tableOfContents = navMap;
                }
            }
            // Missing metadata skips every field lookup and returns a book-only array.
            Metadata metadata = book.metadata;
            if (metadata != null) {
                Object[] slots = new Object[16];
                slots[0] = book;
                slots[1] = metadata.language;
                slots[2] = joinWithComma(metadata.authors);
                slots[3] = joinWithComma(metadata.contributors);
                slots[4] = joinWithComma(metadata.publishers);
                slots[5] = joinWithComma(metadata.subjects);
                slots[6] = joinWithComma(metadata.titles);
                slots[7] = joinWithComma(metadata.identifiers);
                // only the first entry of each kind is parsed
                Iterator iterator = metadata.dates.iterator();
                // The scans for kinds 1, 2 and 3 fill slots 8, 9 and 10.
                Date created = null;
                while (iterator.hasNext()) {
                    MetaEntry entry = (MetaEntry) iterator.next();
                    if (entry.kind != 1) {
                        continue;
                    }
                    try {
                        created = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(entry.value);
                    } catch (Throwable e) {}
                    // The break follows the try, so a first matching entry that fails to parse
                    // leaves the date null. Later entries of the same kind are not tried. Because
                    // parse reads from the start of the string, text after the yyyy-MM-dd part is
                    // ignored.
                    break;
                }
                slots[8] = created;
                Iterator iterator1 = metadata.dates.iterator();
                Date modified = null;
                while (iterator1.hasNext()) {
                    MetaEntry entry = (MetaEntry) iterator1.next();
                    if (entry.kind != 2) {
                        continue;
                    }
                    try {
                        modified = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(entry.value);
                    } catch (Throwable e) {}
                    break;
                }
                slots[9] = modified;
                Iterator iterator2 = metadata.dates.iterator();
                Date published = null;
                while (iterator2.hasNext()) {
                    MetaEntry entry = (MetaEntry) iterator2.next();
                    if (entry.kind != 3) {
                        continue;
                    }
                    try {
                        published = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(entry.value);
                    } catch (Throwable e) {}
                    break;
                }
                slots[10] = published;
                slots[11] = metadata.description;
                slots[12] = metadata.format;
                slots[13] = metadata.type;
                slots[14] = metadata.rights;
                BookFile coverFile = book.coverFile;
                // Slot 15 holds the cover file's bytes, or null when the book has no cover file.
                slots[15] = coverFile != null ? coverFile.data : null;
                return slots;
            }
            Object[] slots = new Object[16];
            slots[0] = book;
            return slots;
        } catch (Throwable e) {
            // Every failure, checked ones included, is passed to rethrow and the result thrown, so
            // callers see no checked exceptions.
            throw rethrow(e);
        }
    }

    /**
     * The "src" extra may be an ArrayList of Uri or String, a String array, or any other object
     * whose trimmed toString is a path. Each item is expanded by findEntries into a LinkedHashSet,
     * which drops duplicates and keeps first-seen order. Interruption, an empty result and other
     * failures are all passed to rethrow.
     */
    public static LinkedHashSet collectIntentFiles(Intent intent, boolean wildcard) {
        try {
            Thread thread = Thread.currentThread();
            LinkedHashSet files = new LinkedHashSet<>();
            // An intent without extras leaves obj null, so no branch adds files and the call ends
            // in the "No file!" error.
            Bundle extras = intent.getExtras();
            Object obj;
            if (extras != null) {
                obj = extras.get("src");
            } else {
                obj = null;
            }
            int i = 0;
            // The list items must be Uri or String; any other type fails the cast.
            if (obj instanceof ArrayList) {
                ArrayList arrayList = (ArrayList) obj;
                if (arrayList.size() > 0) {
                    Object names;
                    if (extras != null) {
                        names = extras.get("name");
                    } else {
                        names = null;
                    }
                    // A "name" ArrayList is read by the same index as "src", so it must be at
                    // least as long. A shorter list throws and is rethrown.
                    for (Object next : arrayList) {
                        // Interruption is checked before each item and turned into an
                        // InterruptedException.
                        if (thread.isInterrupted()) {
                            throw new InterruptedException();
                        }
                        files.addAll(findEntries(PathUtils.toPath(next instanceof Uri ? (Uri) next : UriParser.parse((String) next)),
                                names instanceof ArrayList ? (String) ((ArrayList) names).get(i) : null, wildcard));
                        i++;
                    }
                }
            } else if (obj instanceof String[]) {
                // String-array paths get no per-item name.
                String[] paths = (String[]) obj;
                if (paths.length > 0) {
                    int length = paths.length;
                    for (; i < length; i++) {
                        String path = paths[i];
                        if (thread.isInterrupted()) {
                            throw new InterruptedException();
                        }
                        files.addAll(findEntries(PathUtils.toPath(UriParser.parse(path)), null, wildcard));
                    }
                }
            } else if (obj != null) {
                // A blank single value adds nothing.
                String path = StringUtils.trim(obj.toString());
                if (!StringUtils.isEmpty(path)) {
                    files.addAll(findEntries(PathUtils.toPath(UriParser.parse(path)), null, wildcard));
                }
            }
            // The pause happens on every call once collection ends. An interruption during it is
            // caught, which also clears the thread's interrupted flag.
            try {
                Thread.sleep(500L);
            } catch (Throwable e) {}
            // An empty set is an error, never an empty result.
            if (files.size() == 0) {
                throw new Exception("No file!");
            }
            return files;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Returns true when it either set a cover on the book or recorded a referenced path in `set`
     * together with a size on the book. It returns false when no usable reference exists or
     * anything throws. In SVG mode a reference needs either a parent viewBox or positive width and
     * height attributes. In img mode the first `img` with a `src` wins, and its size is taken as
     * zero.
     */
    public static boolean findFirstImage(EpubBook book, Iterator iterator, Set set, Element element, int width, int height, boolean useSvg) {
        try {
            // The iterator parameter is not read in this method.
            NodeList elementsByTagName = element.getElementsByTagName(useSvg ? "image" : "img");
            if (elementsByTagName != null && elementsByTagName.getLength() > 0) {
                int index = 0;
                String href;
                int imageWidth;
                int imageHeight;
                while (true) {
                    int length = elementsByTagName.getLength();
                    Rect rect = null;
                    href = null;
                    if (index < length) {
                        Element image = (Element) elementsByTagName.item(index);
                        if (useSvg) {
                            // size from the enclosing svg's viewBox
                            Node parentNode = image.getParentNode();
                            if (parentNode != null) {
                                Element parent = (Element) parentNode;
                                if (parent.hasAttribute("viewBox")) {
                                    // The viewBox must split on single spaces into exactly four
                                    // parts. A non-integer part throws and makes the whole method
                                    // return false.
                                    String[] split = parent.getAttribute("viewBox").split(" ");
                                    if (split.length == 4) {
                                        // Rect takes left, top, right, bottom, so width() is the
                                        // third value minus the first. For viewBox "0 0 600 800"
                                        // that gives 600 by 800.
                                        rect = new Rect(Integer.parseInt(split[0]), Integer.parseInt(split[1]),
                                                Integer.parseInt(split[2]), Integer.parseInt(split[3]));
                                    }
                                }
                            }
                            if (rect != null && image.hasAttribute("xlink:href")) {
                                href = image.getAttribute("xlink:href");
                                if (href != null) {
                                    imageWidth = rect.width();
                                    imageHeight = rect.height();
                                    break;
                                }
                            }
                            // Fallback when the parent has no usable viewBox. A height of zero or
                            // less, or unparsable attributes, moves on to the next element.
                            if (image.hasAttribute("width") && image.hasAttribute("height")) {
                                try {
                                    imageWidth = Integer.parseInt(image.getAttribute("width"));
                                    imageHeight = Integer.parseInt(image.getAttribute("height"));
                                    if (image.hasAttribute("xlink:href")) {
                                        href = image.getAttribute("xlink:href");
                                        if (href != null && imageHeight > 0) {
                                            break;
                                        }
                                    }
                                } catch (Throwable e) {}
                            }
                        }
                        // SVG images that matched neither rule are skipped. In img mode, elements
                        // without `src` are skipped.
                        if (useSvg || !image.hasAttribute("src")) {
                            index++;
                            continue;
                        }
                        // A found `src` falls through to the zero-size exit below with href set.
                        href = image.getAttribute("src");
                        if (href == null) {
                            index++;
                            continue;
                        }
                    }
                    // Reached with href null once the list is exhausted, which makes the method
                    // return false.
                    imageWidth = 0;
                    // Zero sizes skip the fitting step, so the entry is read unscaled.
                    imageHeight = 0;
                    break;
                }
                // The href is normalized before the lookup in the book's entries map.
                if (href != null) {
                    String resourcePath = normalizeResourcePath(href);
                    EpubItem item = (EpubItem) book.entries.get(resourcePath);
                    // The fitted size from fitSize replaces the image's own size only when both of
                    // its coordinates are positive.
                    if (imageWidth > 0 && imageHeight > 0) {
                        Point point = ImageScaler.fitSize(imageWidth, imageHeight, width, height);
                        int x = point.x;
                        if (x > 0) {
                            int y = point.y;
                            if (y > 0) {
                                imageHeight = y;
                                imageWidth = x;
                            }
                        }
                    }
                    // A loaded entry is rendered (SVG) or stored as raw bytes (img) right away.
                    if (item != null) {
                        if (useSvg) {
                            book.coverImage = ImageScaler.renderSvg(new ByteSource2(item.read()), imageWidth, imageHeight, 1001);
                        } else {
                            book.coverData = item.read();
                        }
                        return true;
                    }
                    // The reference points outside the loaded entries, so its path goes into the
                    // caller's set. The size is kept on the book, where extractItemImage reads it
                    // when it later renders an SVG entry.
                    set.add(resourcePath);
                    book.coverWidth = imageWidth;
                    book.coverHeight = imageHeight;
                    return true;
                }
                return false;
            }
        } catch (Throwable e) {}
        // Exceptions in the search are swallowed and reported as no image found.
        return false;
    }
}
