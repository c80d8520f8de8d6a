/*
 * Runs two jobs for a file browser: it checks one scanned entry against a search, and it reads
 * metadata from a PDF stream. scanFileEntry runs once per entry. It first adds the entry to its
 * parent directory's counters. It may then descend into the entry through scanFiles, or queue an
 * archive's parent for scanning. Next it applies the type, length, size and filter checks and
 * matches the query against file content, tags or the entry's own text. Only then does it hand the
 * entry to the listener. Calls at every level share the scanned, currentDirs and filesList
 * collections, so nested scans see the same duplicate tracking. readPdfMetadata copies a whole
 * stream into memory and parses it as a PDF. It merges the info dictionary into XMP metadata and
 * returns the results in a fixed twelve-slot array.
 */
package libs;
import android.graphics.Point;
import com.fenbemex.providers.FileProvider;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * Abstract holder of static helpers; neither method below uses instance state.
 */
public abstract class BookUtils implements PointOps {
    public static CurveParams curveParams;

    /**
     * Processes one entry and returns early without notifying scanListener when any check rejects
     * it. currentDir may be null, and then no parent counters change and no child totals are
     * merged. The steps run in a fixed order: counting, the .nosearch check, descent, filters,
     * query matching, reporting. Because of that order, a rejected entry has still been counted in
     * its parent's statistics.
     */
    public static void scanFileEntry(BookItem currentDir, Queue queue,
                                     String query, String rawQuery,
                                     boolean searchNoMedia, boolean recursive,
                                     int mode, long typeFilter, long maxLength,
                                     long minLength, long minSize,
                                     long maxSize, boolean searchContent,
                                     boolean scanArchives, boolean searchTags,
                                     ScanListener scanListener, BookItem currentEntry,
                                     Matcher matcher, Thread scanThread,
                                     boolean ignoreNoMedia, boolean followLinks,
                                     Set scanned, Set currentDirs,
                                     List filesList) {
        Point dirStats;
        BookItem entry = currentEntry;
        // Checked before any counter changes, so a cancelled scan leaves this entry uncounted.
        ArrayLoader.checkCancelled(scanThread);
        boolean isSpecialEntry = entry.isSpecial();
        if (currentDir != null) {
            // The Point serves as a pair of counters: x counts entries where isSpecial() is false
            // and y counts those where it is true.
            dirStats = currentDir.counts;
            if (isSpecialEntry) {
                dirStats.y++;
            } else {
                dirStats.x++;
                // Only positive sizes go into totalSize, so an unknown or negative size cannot
                // lower the directory total.
                if (entry.size > 0) {
                    currentDir.totalSize += entry.size;
                }
                // typeFlag picks at most one bucket. For example, an entry with typeFlag 65536 and
                // size 2000 adds 1 to videoCount and 2000 to sizeVideo. Any other flag value
                // updates no bucket but is still counted in x. The bucket sizes add entry.size
                // without the positive check used for totalSize.
                long size = entry.typeFlag;
                if (size == 16384) {
                    currentDir.stats.imageCount++;
                    currentDir.stats.sizeImage += entry.size;
                } else if (size == 65536) {
                    currentDir.stats.videoCount++;
                    currentDir.stats.sizeVideo += entry.size;
                } else if (size == 32768) {
                    currentDir.stats.audioCount++;
                    currentDir.stats.sizeAudio += entry.size;
                } else if (size == 131072) {
                    currentDir.stats.docCount++;
                    currentDir.stats.sizeDoc += entry.size;
                } else if (size == 262144) {
                    currentDir.stats.archiveCount++;
                    currentDir.stats.sizeArchive += entry.size;
                } else if (size == 524288) {
                    currentDir.stats.otherCount++;
                    currentDir.stats.sizeOther += entry.size;
                }
            }
            // size counts every direct child, special or not. The later roll-up of child totals
            // changes counts and totalSize but never size.
            currentDir.size++;
        }
        if (isSpecialEntry) {
            // A special entry whose path is already in scanned is dropped whole: it is not
            // descended into, filtered or reported.
            if (scanned.contains(entry.path)) {
                return;
            }
            // In a non-recursive scan, a special entry is skipped when a marker path exists next
            // to it. For example, "/a/b" is skipped if "/a/b.nosearch" exists. The parent counters
            // above were already updated by then.
            String noSearchPath = entry.path + ".nosearch";
            if (!recursive && entry.fileSystem().exists(noSearchPath)) {
                Log.debug("FileScanner", "EXISTS", noSearchPath);
                return;
            }
        }
        // Fixed before descending: child totals are merged only when there is a parent to merge
        // into and the entry is special.
        boolean recurse = currentDir != null && isSpecialEntry;
        // Only with searchNoMedia does the scan descend. It enters non-archive directories, and
        // with scanArchives also entries whose typeFlag is 262144 or whose extension is epub or apk.
        if (searchNoMedia && ((!entry.isArchive() || entry.isDir) &&
                          (entry.isDir || (scanArchives &&
                                          (entry.typeFlag == 262144 ||
                                           entry.extension.equalsIgnoreCase("epub") ||
                                           entry.extension.equalsIgnoreCase("apk")))))) {
                // Archives are not opened here. Their parent, from loadParent, is queued for
                // scanning instead.
                if (entry.isArchive()) {
                    try {
                        BookItem virtualAncestor = ArrayLoader.loadParent(entry.parentPath);
                        // The root "/" and any parent that is not a directory are never queued.
                        if (virtualAncestor.isDir && !"/".equals(virtualAncestor.path)) {
                            boolean notContains = true;
                            // The parent is skipped when PathUtils.startsWithPath matches its root
                            // path against any path already in currentDirs. For example, with
                            // "/sd/books" recorded, a parent rooted at "/sd/books/x" is not queued
                            // again.
                            Iterator it = currentDirs.iterator();
                            while (it.hasNext()) {
                                String dirPath = (String) it.next();
                                if (PathUtils.startsWithPath(virtualAncestor.getRootPath(), dirPath)) {
                                    notContains = false;
                                    break;
                                }
                            }

                            if (notContains) {
                                queue.add(virtualAncestor);
                                // Recording the path keeps later archives under the same parent
                                // from queuing it a second time.
                                currentDirs.add(virtualAncestor.path);
                            }
                        }
                    } catch (Throwable th) {
                        // Ignore
                    }
                } else {
                    // The nested scan receives the same query, filters, listener and shared
                    // collections, so entries found at any depth are checked and de-duplicated the
                    // same way.
                    scanFiles(queue, query, rawQuery, true, recursive,
                            mode, typeFilter, maxLength, minLength, minSize, maxSize,
                            searchContent, scanArchives, searchTags, scanListener,
                            currentEntry, matcher, followLinks, scanThread,
                            scanned, currentDirs, filesList);

                    // Rolls the child's totals up into the parent after the nested scan has filled
                    // them. For example, child counts (3,1) with totalSize 500 add 3 to the
                    // parent's x, 1 to its y and 500 to its totalSize.
                    if (recurse) {
                        Point parentCounts = currentDir.counts;
                        parentCounts.x += entry.counts.x;
                        parentCounts.y += entry.counts.y;

                        currentDir.totalSize += entry.totalSize;
                        ScanStats parentStats = currentDir.stats;
                        ScanStats childStats = entry.stats;

                        parentStats.imageCount += childStats.imageCount;
                        parentStats.videoCount += childStats.videoCount;
                        parentStats.audioCount += childStats.audioCount;
                        parentStats.docCount += childStats.docCount;
                        parentStats.archiveCount += childStats.archiveCount;
                        parentStats.otherCount += childStats.otherCount;

                        parentStats.sizeImage += childStats.sizeImage;
                        parentStats.sizeVideo += childStats.sizeVideo;
                        parentStats.sizeAudio += childStats.sizeAudio;
                        parentStats.sizeDoc += childStats.sizeDoc;
                        parentStats.sizeArchive += childStats.sizeArchive;
                        parentStats.sizeOther += childStats.sizeOther;
                    }
                }
                // Checked again after a possibly long subtree scan, so cancellation stops the scan
                // before this entry is filtered.
                ArrayLoader.checkCancelled(scanThread);
            }

        boolean isDir = entry.isDir;
        // typeFilter 8192 rejects directories and 8388608 rejects files.
        if (isDir && typeFilter == 8192) {
            return;
        }
        if (!isDir && typeFilter == 8388608) {
            return;
        }
        // The values 1048576, 8192 and 8388608 skip the exact type test. Any other value keeps
        // only entries whose typeFlag equals it. For example, typeFilter 16384 keeps only entries
        // with typeFlag 16384.
        if (typeFilter != 1048576 && typeFilter != 8192 && typeFilter != 8388608
                && entry.typeFlag != typeFilter) {
            return;
        }

        long fileLength = entry.length;
        // When positive, maxLength is an upper bound on length and minLength a lower bound. A length
        // of zero or less passes both checks.
        if (maxLength > 0 && fileLength > 0 && fileLength > maxLength) {
            return;
        }
        if (fileLength > 0 && fileLength < minLength) {
            return;
        }

        // Directories are compared by totalSize, which by now includes rolled-up child totals, and
        // files by size. The upper bound is exclusive: with maxSize 1000, a size of exactly 1000
        // is rejected. A maxSize of zero or less turns the upper bound off. minSize is inclusive.
        if (isDir) {
            if (maxSize > 0 && entry.totalSize >= maxSize) {
                return;
            }
            if (entry.totalSize < minSize) {
                return;
            }
        } else {
            if (maxSize > 0 && entry.size >= maxSize) {
                return;
            }
            if (entry.size < minSize) {
                return;
            }
        }
        // Last general check, which also takes ignoreNoMedia into account.
        if (!FileFilters.accept(entry, ignoreNoMedia)) {
            return;
        }
        // An entry already in filesList, as judged by its equals, is not reported again.
        if (filesList != null && filesList.contains(entry)) {
            return;
        }

        // With an empty query, matching is skipped and every entry that passed the filters is
        // reported.
        if (!StringUtils.isEmpty(query)) {
            ArrayList searchResults = null;
            ArrayList tagsResults = null;

            // Content search runs only when searchContent is set, and only for non-archive files with
            // a pdf or text extension.
            boolean shouldSearchContent =
                    searchContent &&
                    !entry.isDir &&
                    !entry.isArchive() &&
                    (!StringUtils.isEmpty(entry.extension) &&
                            ("pdf".equalsIgnoreCase(entry.extension.toLowerCase(ApiLevel.locale)) ||
                             MimeTypes.isText(entry.extension)));

            if (shouldSearchContent) {
                // Stays non-null only if a content line matches; it is set back to null further
                // down otherwise.
                searchResults = new ArrayList();
                LineReader reader = null;
                InputStream stream = null;

                try {
                    try {
                        // PDFs are read as page text only when the pdf feature check passes.
                        // Without it, a PDF falls through to the raw byte stream in the else
                        // branch, like any text file.
                        if (entry.extension.equalsIgnoreCase("pdf") &&
                            Features.pdf.check(null)) {
                                Object nativeReader = null;
                                Object cacheEntry = null;
                                ScanSession session = null;
                                InputStream pageStream = null;
                                boolean readFailed = false;

                                try {
                                    // session.useNative chooses the reader. The native reader
                                    // pulls page count and text directly. Otherwise the resource
                                    // is chosen (the entry itself, a content URI for zipped
                                    // entries, or the parsed path) and loaded through loadFromUri.
                                    // A null cacheEntry then means no page is read and stream
                                    // stays null.
                                    session = new ScanSession();
                                    Comparable resource = session.useNative ? entry : (entry.isZipped ? FileProvider.getContentUri(entry) : LinkUtils.parse(entry.path));
                                    nativeReader = session.open(AppContextHolder.context, entry.getKey());
                                    cacheEntry = (!session.useNative ? loadFromUri(nativeReader, resource) : null);

                                    if (session.useNative || cacheEntry != null) {
                                        int pageCount;
                                        if (!session.useNative) {
                                            try {
                                                // A failure while counting pages counts as zero
                                                // pages, so no text is found and no content search
                                                // happens.
                                                pageCount = getPageCountFor(nativeReader, cacheEntry);
                                            } catch (Throwable th) {
                                                pageCount = 0;
                                            }
                                        } else {
                                            pageCount = ((NativeReader) nativeReader).getPageCount();
                                        }
                                        // Only the first page with text is searched
                                        for (int i = 0; i < pageCount; i++) {
                                            ArrayLoader.checkCancelled(scanThread);
                                            String pageContent = (session.useNative ? ((NativeReader) nativeReader).readString(i) : getPageString(nativeReader, cacheEntry, i));
                                            if (!StringUtils.isEmpty(pageContent)) {
                                                // The first non-empty page is encoded as UTF-8
                                                // bytes, so the line search below reads it like a
                                                // text file.
                                                pageStream = new ByteSource2(StringUtils.toBytes(pageContent, Encodings.UTF8));
                                                break;
                                            }
                                        }
                                    }
                                } catch (Throwable th) {
                                    // A failure is logged and the cache entry released. stream
                                    // stays null, so the entry simply gets no content match and
                                    // the error is not passed on.
                                    readFailed = true;
                                    try {
                                        Log.error("FileScanner", StringUtils.stackTrace(th));
                                    } finally {
                                        if (session != null && nativeReader != null && cacheEntry != null) {
                                            session.close(cacheEntry);
                                        }
                                    }
                                }
                                // The cache entry is released only after the page text has been
                                // copied into pageStream.
                                if (!readFailed) {
                                    stream = pageStream;
                                    if (nativeReader != null && cacheEntry != null) {
                                        session.close(cacheEntry);
                                    }
                                }
                        } else {
                            stream = entry.openStream(0L);
                        }

                        if (stream != null) {
                            reader = new LineReader(8192, new InputStreamReader(stream, Encodings.UTF8));
                            int lineNumber = 0;
                            String line;
                            while ((line = reader.readLine()) != null) {
                                ArrayLoader.checkCancelled(scanThread);
                                lineNumber++;
                                // Each line is matched on its own, with a null entry argument
                                // unlike the final name check.
                                if (matchesFilter(line, query, matcher, mode, null)) {
                                    // Only the first matching line is kept
                                    searchResults.add(new ContentMatch(lineNumber, entry, line));
                                    break;
                                }
                            }
                        }
                    } finally {
                        // Both are closed whether reading succeeded or threw.
                        AsyncRunner.closeQuietly(reader);
                        AsyncRunner.closeQuietly(stream);
                    }

                    // An empty list becomes null, so a non-null searchResults always means at
                    // least one content hit.
                    if (searchResults.size() == 0) {
                        searchResults = null;
                    }
                } catch (Throwable th2) {
                    Log.warn("FileScanner", "CONTENT", StringUtils.message(th2));
                    searchResults = null;
                }
            }

            // Tags are searched only when content search found nothing, and never for archives or
            // paths that PathUtils.isSearchable rejects.
            if (searchResults == null && searchTags && !entry.isArchive() && PathUtils.isSearchable(entry.path)) {
                // The query is split on '|' into alternatives and each alternative on '&' into
                // terms. An alternative matches only if all of its terms do, and any one matching
                // alternative is enough. For example, "a & b | c" matches when both a and b are
                // found, or when c is.
                ArrayList splitBy = StringUtils.split('|', 0, 0, query);
                Iterator it = splitBy.iterator();
                boolean tagsMatched = false;
                while (it.hasNext()) {
                    String pattern = ((String) it.next()).trim();
                    ArrayList termsList = StringUtils.split('&', 0, 0, pattern);
                    Iterator it2 = termsList.iterator();
                    boolean foundTag = false;
                    while (it2.hasNext()) {
                        String term = ((String) it2.next()).trim();
                        ArrayList<Integer> requiredTags = new ArrayList<Integer>();
                        boolean match = false;
                        // Tag markers apply only to files when ApiLevel.isSupported() is true.
                        // Each marker adds fixed tag ids and is removed from the term. For
                        // example, the term "#2 love" gives requiredTags [2, 13], term "love" and
                        // match true.
                        if (!entry.isDir && ApiLevel.isSupported()) {
                            if (term.contains("#1")) {
                                requiredTags.add(7);
                                term = term.replace("#1", "").trim();
                                match = true;
                            }
                            if (term.contains("#2")) {
                                requiredTags.add(2);
                                requiredTags.add(13);
                                term = term.replace("#2", "").trim();
                                match = true;
                            }
                            if (term.contains("#3")) {
                                requiredTags.add(1);
                                term = term.replace("#3", "").trim();
                                match = true;
                            }
                            if (term.contains("#4")) {
                                requiredTags.add(6);
                                term = term.replace("#4", "").trim();
                                match = true;
                            }
                            // Where tags come from depends on the entry. Zipped entries with
                            // typeFlag 32768 or 65536 use readAudioTags. Other zipped entries use
                            // readTags, falling back to readFallbackTags when that returns nothing
                            // and the audio feature is available. Unzipped mp3 audio uses
                            // readAudioTags, and anything else uses the fallback when the feature
                            // is available. Errors are ignored, which leaves the empty list.
                            tagsResults = new ArrayList();
                            try {
                                if (entry.isZipped) {
                                    long type = entry.typeFlag;
                                    if (type == 32768 || type == 65536) {
                                        tagsResults = MetadataReader.readAudioTags(entry, requiredTags, false);
                                    } else {
                                        tagsResults = MetadataReader.readTags(entry, requiredTags, false);
                                        if (tagsResults.size() <= 0 && Features.audio.check(null)) {
                                            tagsResults = MetadataReader.readFallbackTags(entry, requiredTags, false);
                                        }
                                    }
                                } else if (entry.typeFlag == 32768 && "mp3".equalsIgnoreCase(entry.extension)) {
                                    tagsResults = MetadataReader.readAudioTags(entry, requiredTags, false);
                                } else if (Features.audio.check(null)) {
                                    tagsResults = MetadataReader.readFallbackTags(entry, requiredTags, false);
                                }
                            } catch (Throwable th3) {
                                // Ignore
                            }
                        }
                        // Without a marker, the non-empty lines from ScanReport.readLines are
                        // added as strings, so plain terms also match report text.
                        if (!match) {
                            ArrayList rows = ScanReport.readLines(entry.path, entry.stats, entry.typeFlag, "\n");
                            Iterator it3 = rows.iterator();
                            while (it3.hasNext()) {
                                CharSequence row = (CharSequence) it3.next();
                                if (!StringUtils.isEmpty(row)) {
                                    if (tagsResults == null) {
                                        tagsResults = new ArrayList();
                                    }
                                    tagsResults.add("" + row);
                                }
                            }
                        }

                        // A non-empty term needs at least one collected value that matchesFilter
                        // accepts.
                        if (term.length() > 0) {
                            if (tagsResults == null) {
                                foundTag = false;
                            } else {
                                Iterator it4 = tagsResults.iterator();
                                foundTag = false;
                                while (it4.hasNext()) {
                                    if (matchesFilter((String) it4.next(), term, matcher, mode, null)) {
                                        foundTag = true;
                                        break;
                                    }
                                }
                            }
                        } else {
                            // An empty term matches audio or video entries with requested tags that have no values
                            foundTag = (entry.typeFlag == 32768 || entry.typeFlag == 65536) && (tagsResults == null || tagsResults.size() == 0) && requiredTags.size() > 0;
                        }

                        // The first term that fails rejects its whole alternative and clears the
                        // values collected for it.
                        if (!foundTag) {
                            tagsResults = null;
                            break;
                        }
                    }

                    // Stops at the first alternative whose terms all matched. tagsResults then
                    // holds the values gathered for that alternative's last term.
                    if (foundTag) {
                        tagsMatched = true;
                        break;
                    }
                }

                // An alternative with no terms never sets foundTag, so a query made only of
                // separators matches no tags.
                if (!tagsMatched) {
                    tagsResults = null;
                }
            }

            // An entry matches through content, tags or its contentText, checked in that order.
            // contentText is tested only when both earlier searches gave nothing. matches holds
            // only content hits and stays null for tag or text matches.
            if (searchResults != null || tagsResults != null || matchesFilter(entry.contentText, query, matcher, mode, entry)) {
                ContentInfo contentInfo = new ContentInfo();
                entry.contentInfo = contentInfo;
                contentInfo.query = query;
                contentInfo.option = rawQuery;
                // Modes 3 and 4 are stored as separate booleans for whoever reads the match.
                contentInfo.modeThree = mode == 3;
                contentInfo.modeFour = mode == 4;
                contentInfo.matches = searchResults;
            } else {
                return;
            }
        }

        // Created on demand so that an entry never counted as a directory can still carry a key.
        if (entry.stats == null) {
            entry.stats = new ScanStats();
        }
        // The key is computed from the root path just before reporting, so only entries that
        // passed every check get one.
        entry.stats.key = AsyncRunner.computeKey(entry.getRootPath(), true);
        scanListener.onFileFound(entry);
    }

    /**
     * Returns [0] the reader, [1] the XMP metadata, [2] creators and [3] subjects each passed to
     * joinWithComma, [4] the create date and [5] the modify date (both parsed), [6] title, [7]
     * description, [8] CreatorTool, [9] Producer, [10] Keywords and [11] Author. It throws
     * IOException for a bad header, a missing document, or an encrypted file opened with a
     * non-empty password. It throws XmpException when the creator or subject metadata has the
     * wrong shape.
     */
    public static Object[] readPdfMetadata(InputStream input, String password) throws IOException, XmpException {
        byte[] data = new byte[8192];
        MemoryStore store = new MemoryStore();
        RandomAccessRead source = new RandomAccessRead(store);
        RandomAccessWrite output = new RandomAccessWrite(source);
        while (true) {
            // Copies the stream in 8192-byte chunks until read returns -1. A read of zero bytes
            // just loops again.
            int n = input.read(data);
            if (n <= -1) {
                break;
            } else {
                output.write(data, 0, n);
            }
        }
        // Rewinds the in-memory copy so parsing starts at its first byte.
        output.seek(0L);
        PdfParser parser = new PdfParser(output, password, source);
        try {
            // The PDF header check runs first and the FDF header check second. A stream that
            // passes neither fails before parsing.
            if (!parser.checkHeader("%PDF-", "1.4")) {
                if (!parser.checkHeader("%FDF-", "1.0")) {
                    throw new IOException("Error: Header doesn't contain versioninfo");
                }
            }
            // Parses only once, so a parser already marked parsed is not run again.
            if (!parser.parsed) {
                parser.parse();
            }
        } catch (Throwable th3) {
            PdfDocument pdfDocument = parser.document;
            if (pdfDocument != null) {
                AsyncRunner.closeQuietly(pdfDocument);
                parser.document = null;
            }
            throw th3;
        }
        PdfDocument document = parser.document;
        if (document != null) {
            PdfReader pdfReader = new PdfReader(document, parser.pool);
            // Metadata is read when the file is not encrypted or no password was given. An
            // encrypted file with a non-empty password takes the else branch, which ends in an
            // IOException.
            if (!pdfReader.isEncrypted() || StringUtils.isEmpty(password)) {
                pdfReader.needsSecurityCheck = true;
                PdfDictionary trailer = pdfReader.getTrailer();
                XmpMetadata xmp;
                if (trailer != null) {
                    // XMP is parsed only when the trailer's Root entry is a stream. Otherwise an
                    // empty, normalized XMP object is built so the info values below still have
                    // somewhere to go.
                    Object obj = ((PdfDict) trailer.value).getObject(PdfName.Root);
                    PageListener pageListener;
                    if (obj instanceof PdfStream) {
                        pageListener = new PageListener((PdfStream) obj);
                    } else {
                        pageListener = null;
                    }
                    if (pageListener != null) {
                        xmp = XmpMetadata.parse(((PdfStream) pageListener.value).getBytes());
                    } else {
                        xmp = null;
                    }
                } else {
                    xmp = null;
                }
                if (xmp == null) {
                    XmpSchema emptySchema = new XmpSchema();
                    xmp = new XmpMetadata(emptySchema);
                    xmp.normalize();
                }
                PageListener info = pdfReader.getInfo();
                XmpSchema xmpSchema = xmp.schema;
                // Each non-empty info value is copied into the XMP. Subject is split into a list,
                // Title becomes the "title" alt text under language "x", and Author, Keywords and
                // Producer go under the pdf namespace. Creator is set as the creator tool first,
                // so a CreatorTool value read later overwrites it.
                if (info != null) {
                    if (!StringUtils.isEmpty(((PdfDict) (info.value)).getString(PdfName.Subject))) {
                        xmp.setSubject(splitToList(((PdfDict) (info.value)).getString(PdfName.Subject)));
                    }
                    if (!StringUtils.isEmpty(((PdfDict) (info.value)).getString(PdfName.Creator))) {
                        xmp.setCreatorTool(((PdfDict) (info.value)).getString(PdfName.Creator));
                    }
                    if (!StringUtils.isEmpty(((PdfDict) (info.value)).getString(PdfName.Title))) {
                        String title = ((PdfDict) (info.value)).getString(PdfName.Title);
                        if (title == null) {
                            throw new IllegalArgumentException("Argument defaultValue can not be null");
                        }
                        xmpSchema.setAltText("title", "x", title);
                        xmp.normalize();
                    }
                    if (!StringUtils.isEmpty(((PdfDict) (info.value)).getString(PdfName.Author))) {
                        xmp.setProperty("http://ns.adobe.com/pdf/1.3/", "Author", ((PdfDict) (info.value)).getString(PdfName.Author));
                    }
                    if (!StringUtils.isEmpty(((PdfDict) (info.value)).getString(PdfName.Keywords))) {
                        xmp.setProperty("http://ns.adobe.com/pdf/1.3/", "Keywords", ((PdfDict) (info.value)).getString(PdfName.Keywords));
                    }
                    if (!StringUtils.isEmpty(((PdfDict) (info.value)).getString(PdfName.Producer))) {
                        xmp.setProperty("http://ns.adobe.com/pdf/1.3/", "Producer", ((PdfDict) (info.value)).getString(PdfName.Producer));
                    }
                    if (AspectUtils.toText((PdfString) ((PdfDict) (info.value)).getObject(PdfName.CreatorTool)) != null) {
                        xmp.setCreatorTool(AspectUtils.toText((PdfString) ((PdfDict) (info.value)).getObject(PdfName.CreatorTool)));
                    }
                    if (AspectUtils.toText((PdfString) ((PdfDict) (info.value)).getObject(PdfName.Description)) != null) {
                        xmp.setDescription(AspectUtils.toText((PdfString) ((PdfDict) (info.value)).getObject(PdfName.Description)));
                    }
                }
                // Slots left unset by the code below would stay null.
                Object[] resultList = new Object[12];
                resultList[0] = pdfReader;
                resultList[1] = xmp;

                // The creator property must have option bit 1024 set, and no item may have any of
                // the 0x300 option bits. Either violation closes the document and throws
                // XmpException with code 5. Items are fetched by 1-based index from 1 to count.
                XmpProperty creatorProperty = xmpSchema.findProperty("http://purl.org/dc/elements/1.1/", "creator");
                ArrayList creators;
                if (creatorProperty == null) {
                    creators = null;
                } else {
                    if (!creatorProperty.getOptions().has(1024)) {
                        AsyncRunner.closeQuietly(document);
                        throw new XmpException("Creator property of dublin core schema is not an ordered array", 5);
                    }
                    int count = xmpSchema.countItems("creator");
                    creators = new ArrayList(count);
                    for (int j = 1; j <= count; j++) {
                        XmpProperty item = xmpSchema.getItem(j, "creator");
                        if ((item.getOptions().flags & 0x300) != 0) {
                            AsyncRunner.closeQuietly(document);
                            throw new XmpException("Some entry in creator property of dublin core schema is not simple text", 5);
                        }
                        creators.add(item.getValue());
                    }
                }
                // joinWithComma receives null when the metadata has no creator property.
                resultList[2] = joinWithComma(creators);

                XmpSchema subjectSchema = xmp.schema;
                XmpProperty subjectProperty = subjectSchema.findProperty("http://purl.org/dc/elements/1.1/", "subject");
                ArrayList subjects;
                if (subjectProperty == null) {
                    subjects = null;
                } else {
                    // subject needs only the array option, but its items face the same per-item
                    // check as creator.
                    if (!subjectProperty.getOptions().isArray()) {
                        AsyncRunner.closeQuietly(document);
                        throw new XmpException("Creator property of dublin core schema is not an array", 5);
                    }
                    int count = subjectSchema.countItems("subject");
                    subjects = new ArrayList(count);
                    for (int j = 1; j <= count; j++) {
                        XmpProperty item = subjectSchema.getItem(j, "subject");
                        if ((item.getOptions().flags & 0x300) != 0) {
                            AsyncRunner.closeQuietly(document);
                            throw new XmpException("Some entry in subject property of dublin core schema is not simple text", 5);
                        }
                        subjects.add(item.getValue());
                    }
                }
                resultList[3] = joinWithComma(subjects);

                String createDate = xmp.getProperty("http://ns.adobe.com/xap/1.0/", "CreateDate");
                // Each date is parsed only when present and is null otherwise.
                resultList[4] = createDate == null ? null : new XmpDateParser(createDate).parse();
                String modifyDate = xmp.getProperty("http://ns.adobe.com/xap/1.0/", "ModifyDate");
                resultList[5] = modifyDate == null ? null : new XmpDateParser(modifyDate).parse();
                resultList[6] = xmp.getAltText("title");
                resultList[7] = xmp.getAltText("description");
                resultList[8] = xmp.getProperty("http://ns.adobe.com/xap/1.0/", "CreatorTool");
                resultList[9] = xmp.getProperty("http://ns.adobe.com/pdf/1.3/", "Producer");
                resultList[10] = xmp.getProperty("http://ns.adobe.com/pdf/1.3/", "Keywords");
                resultList[11] = xmp.getProperty("http://ns.adobe.com/pdf/1.3/", "Author");
                return resultList;
            } else {
                // Grants a fixed list of permission ids, stopping once the set reports itself
                // complete. The policy is then built with the given password passed as both of its
                // first two arguments.
                PermissionSet permission = new PermissionSet();
                if(!permission.complete) permission.grant(11);
                if(!permission.complete) permission.grant(5);
                if(!permission.complete) permission.grant(10);
                if(!permission.complete) permission.grant(9);
                if(!permission.complete) permission.grant(4);
                if(!permission.complete) permission.grant(6);
                if(!permission.complete) permission.grant(3);
                if(!permission.complete) permission.grant(12);
                SecurityPolicy securityPolicy = new SecurityPolicy(password, password, permission);
                if (pdfReader.needsSecurityCheck) {
                    pdfReader.needsSecurityCheck = false;
                }
                if (!pdfReader.isEncrypted()) {
                    pdfReader.securityHandler = new PdfDictionary(15);
                }

                // The class registered for SecurityPolicy is looked up and invoked with the policy
                // only when one is registered. The document is closed and an IOException thrown
                // either way.
                Class<?> impl = (Class<?>) Registry.instance.map.get(SecurityPolicy.class);
                if (impl != null) {
                    Registry.invoke(impl, new Class<?>[]{SecurityPolicy.class}, new Object[]{securityPolicy});
                }
                AsyncRunner.closeQuietly(document);
                throw new IOException("No security handler for policy " + securityPolicy);
            }
        } else {
            // Reached when parsing left no document, so there is nothing to read metadata from.
            throw new IOException("You must call parse() before calling getDocument()");
        }
    }
}
