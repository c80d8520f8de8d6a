/*
 * Static helpers for a reader and file-manager app that share no state except the public DEFAULTS
 * field. One family dispatches on the runtime type of a tagged media object to unwrap, release,
 * resolve or extract cover art from it. Another runs long scans: scanFiles drains a queue of
 * BookItems and hands each one to scanFileEntry, scanDirectory or an archive source, checking
 * thread interruption between items. The remaining helpers do unrelated jobs: field-element
 * squaring in ten limbs, copying every alias between two KeyStores, repacking CBR archives,
 * flattening a table of contents, and running Tasker-style intents, which are counted in
 * AutoTaskScheduler while they run.
 */
package libs;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;

import com.mexplorer.silver.R;
import com.fenbemex.AppImpl;

import exceptions.NotAllowedException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;

public abstract class BookUtils implements PointOps {
    public static Defaults DEFAULTS;

    /**
     * Returns FlvTagData, Marker, AudioFile, Closeable and LoadState objects unchanged, and for
     * any other object returns the wrapped field of a ProtectedItem. Any other type throws
     * ClassCastException, and null passes every instanceof test as false, so the cast succeeds and
     * reading wrapped throws NullPointerException.
     */
    public static Object unwrap(Object obj) {
        if (obj instanceof FlvTagData) {
            return obj;
        }
        if (obj instanceof Marker) {
            return obj;
        }
        if (obj instanceof AudioFile) {
            return obj;
        }
        if (obj instanceof Closeable) {
            return obj;
        }
        return obj instanceof LoadState ? obj : ((ProtectedItem) obj).wrapped;
    }

    /**
     * Delegates to showDateTimePicker with R.string.date inserted as the extra resource argument
     * and every other argument passed through in order.
     */
    public static void showDateDialog(Activity activity, int id, long val, TaskRunnable run, ViewClickDispatcher dis, int selector, boolean time) {
        showDateTimePicker(activity, id, val, run, dis, selector, R.string.date, time);
    }

    /**
     * Marker objects are deliberately left alone, and every other recognised type gets its own
     * release call. As in unwrap, an unknown type is cast to ProtectedItem, so a non-ProtectedItem
     * throws ClassCastException and null throws NullPointerException.
     */
    public static void release(Object obj) {
        if (obj instanceof FlvTagData) {
            ((FlvTagData) obj).release();
        } else if (!(obj instanceof Marker)) {
            if (obj instanceof AudioFile) {
                ((AudioFile) obj).release();
            } else if (obj instanceof Closeable) {
                ((Closeable) obj).release();
            } else if (obj instanceof LoadState) {
                ((LoadState) obj).release();
            } else {
                ((ProtectedItem) obj).release();
            }
        }
    }

    /**
     * Works like unwrap except for ProtectedItem, where getTarget() is returned instead of the
     * wrapped field. The AudioFile branch calls unwrap, which returns an AudioFile unchanged, so
     * the net result for that type is the object itself.
     */
    public static Object resolve(Object obj) {
        if (obj instanceof FlvTagData) {
            return obj;
        }
        if (obj instanceof Marker) {
            return obj;
        }
        if (obj instanceof AudioFile) {
            return unwrap(obj);
        }
        if (obj instanceof Closeable) {
            return obj;
        }
        return obj instanceof LoadState ? obj : ((ProtectedItem) obj).getTarget();
    }

    // Squares the field element value (ten limbs of 26 and 25 bits) into result.
    public static final void square(FieldElement result, FieldElement value) {
        // Each hN below adds the doubled cross products of limb pairs whose indices sum to N.
        // Pairs whose indices sum to N+10 are folded back in multiplied by 19, 38 (2·19) or 76
        // (4·19), and pairs of two odd limbs get an extra factor of 2.
        long f0 = value.limb0;
        long f1 = value.limb1;
        long f2 = value.limb2;
        long f3 = value.limb3;
        long f4 = value.limb4;
        long f5 = value.limb5;
        long f6 = value.limb6;
        long f7 = value.limb7;
        long f8 = value.limb8;
        long f9 = value.limb9;
        // h8 and h9 are computed first so that the carry out of h9, multiplied by 19, can be
        // folded into h0 before the h0..h7 carry chain starts.
        long h8 = FieldOps.mulAddScale(f3, f5, f1 * f7, 4L, f9 * f9 * 38L + FieldOps.mulAddScale(f2, f6, f0 * f8, 2L, f4 * f4));
        // The low 26 bits are kept aside now. h8's carry has already gone into h9, and h7's carry
        // is added back at the end.
        long h8Low = h8 & 0x3ffffffL;
        long h9 = FieldOps.mulAddScale(f4, f5, f3 * f6 + (f2 * f7 + (f1 * f8 + f0 * f9)), 2L, h8 >> 26);
        long h9Low = h9 & 0x1ffffffL;
        // (h9 >> 25) * 19 is where the overflow of the top limb wraps around into limb 0.
        long h0 = FieldOps.mulAddScale(f3, f7, f1 * f9, 76L, FieldOps.mulAddScale(f5, f5, f4 * f6 + f2 * f8, 38L, f0 * f0 + (h9 >> 25) * 19L));
        // Even limbs are masked to 26 bits and odd limbs to 25 bits. Each shift by 26 or 25 passes
        // the excess on to the next limb.
        result.limb0 = h0 & 0x3ffffffL;
        long h1 = FieldOps.mulAddScale(f5, f6, f4 * f7 + (f3 * f8 + f2 * f9), 38L, f0 * f1 * 2L + (h0 >> 26));
        result.limb1 = h1 & 0x1ffffffL;
        long h2 = FieldOps.mulAddScale(f5, f7, f3 * f9, 76L, f4 * f8 * 38L + FieldOps.mulAddScale(f1, f1, f0 * f2, 2L, f6 * f6 * 19L + (h1 >> 25)));
        result.limb2 = h2 & 0x3ffffffL;
        long h3 = FieldOps.mulAddScale(f6, f7, f5 * f8 + f4 * f9, 38L, FieldOps.mulAddScale(f1, f2, f0 * f3, 2L, h2 >> 26));
        result.limb3 = h3 & 0x1ffffffL;
        long h4 = f5 * f9 * 76L + (f1 * f3 * 4L + FieldOps.mulAddScale(f7, f7, f6 * f8, 38L, f0 * f4 * 2L + (f2 * f2 + (h3 >> 25))));
        result.limb4 = h4 & 0x3ffffffL;
        long h5 = FieldOps.mulAddScale(f7, f8, f6 * f9, 38L, FieldOps.mulAddScale(f2, f3, f1 * f4 + f0 * f5, 2L, h4 >> 26));
        result.limb5 = h5 & 0x1ffffffL;
        long h6 = f7 * f9 * 76L + (f1 * f5 * 4L + FieldOps.mulAddScale(f3, f3, f2 * f4 + f0 * f6, 2L, f8 * f8 * 19L + (h5 >> 25)));
        result.limb6 = h6 & 0x3ffffffL;
        long h7 = f8 * f9 * 38L + FieldOps.mulAddScale(f3, f4, f2 * f5 + (f1 * f6 + f0 * f7), 2L, h6 >> 26);
        result.limb7 = h7 & 0x1ffffffL;
        // Closes the chain: h7's carry joins the saved h8 bits, and h8's carry then joins the
        // saved h9 bits. limb9 is not masked, so it can hold one carried unit above 25 bits.
        long h8Carried = (h7 >> 25) + h8Low;
        result.limb8 = h8Carried & 0x3ffffffL;
        result.limb9 = h9Low + (h8Carried >> 26);
    }

    /**
     * Copies every alias from the input store into a new store of type outputInstance. Each key is
     * re-protected with outputPwd and stored with a one-element chain holding that alias's
     * certificate. A null password string throws inside the try, so both streams are still closed.
     */
    public static void copyKeyStore(InputStream in, OutputStream out, String instance, String outputInstance, String inputPwd, String outputPwd) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        try {
            char[] inputPassword = inputPwd.toCharArray();
            char[] outputPassword = outputPwd.toCharArray();
            KeyStore input = BookLoader.loadKeyStore(in, inputPassword, instance);
            // A null stream gives an empty store of the output type; the input password is what
            // gets passed when creating it.
            KeyStore output = BookLoader.loadKeyStore(null, inputPassword, outputInstance);
            Enumeration<String> aliases = input.aliases();
            while (aliases.hasMoreElements()) {
                String key = aliases.nextElement();
                output.setKeyEntry(key, input.getKey(key, inputPassword), outputPassword, new Certificate[]{input.getCertificate(key)});
            }
            // The whole output store is protected with outputPassword. The finally block then
            // closes out and in even when loading, copying or storing fails.
            output.store(out, outputPassword);
        } finally {
            StreamUtils.closeQuietly(out);
            StreamUtils.closeQuietly(in);
        }
    }

    /**
     * Returns null when listener is null. Otherwise the listener must be a BookWrapper whose
     * book.document is a PageCounter, and its nested TOC is flattened by ViewHost.flattenToc into
     * a new list.
     */
    public static ArrayList getTocList(Object listener) {
        ArrayList tocList;
        if (listener != null) {
            List<TocEntry> tocEntries = ((PageCounter) ((BookWrapper) listener).book.document).getToc();
            tocList = new ArrayList<>();
            ViewHost.flattenToc(tocEntries, tocList);
        } else {
            tocList = null;
        }
        return tocList;
    }

    /**
     * Scans breadth-first from the source items, reporting matches through searchListener. It
     * reads from the queue until it is empty, and the queue itself is passed to scanFileEntry and
     * scanDirectory. BookLoader.checkInterrupted(thread) runs before each item, so interrupting
     * the calling thread stops the scan between items.
     */
    public static void scanFiles(int searchType, long rangeStart, long rangeEnd, long sizeStart, long sizeEnd, long rangeStart2, ScanListener searchListener, String extraParams, String excludeFilter, ArrayList<BookItem> source, boolean scanHidden, boolean oneLevelScan, boolean searchLocked, boolean searchRecycleDir, boolean skipIgnoreFolder, boolean checkArchive) {
        Thread thread = Thread.currentThread();
        Matcher matcher;
        // A wildcard matcher is built only for searchType 4 with non-empty extraParams. Every
        // other case passes a null matcher to the helpers.
        if (searchType != 4 || StringUtils.isEmpty(extraParams)) {
            matcher = null;
        } else {
            matcher = PathUtils.wildcardMatcher(extraParams);
        }
        Log.info("FileScanner", "Scanning \n \n---------------------------------------------------------------");
        // lostDirs and seenPaths are shared across the whole scan and passed to every helper.
        // seenPaths starts out with the source paths.
        HashSet lostDirs = new HashSet();
        HashSet seenPaths = new HashSet();
        for (BookItem sourceItem : source) {
            seenPaths.add(sourceItem.path);
        }
        LinkedBlockingQueue queue = new LinkedBlockingQueue(source);
        // This holder is declared outside the loop, so a list set while processing one local
        // directory is still passed to the helpers for every item processed after it.
        List lostDirsListHolder = null;
        while (!queue.isEmpty()) {
            // poll returns null on an empty queue; the null check guards the item anyway, so an
            // empty poll ends the iteration quietly.
            BookItem item = (BookItem) queue.poll();
            if (item != null) {
                BookLoader.checkInterrupted(thread);
                boolean isExcludeSearch = AppImpl.storage.isExcluded(item.path);
                String filePath = item.path;
                MimeType type = MimeRegistry.lookup(MimeRegistry.getExtension(UriParser.parse(filePath)));
                // The archive type is chosen from the path's extension alone. For example, a name
                // whose extension maps to an archive MimeType takes this branch even if the item
                // is a directory.
                if (type != null && type.isArchive) {
                    ArrayList<BookItem> arrayList = new ArrayList<>();
                    arrayList.add(item);
                    FileSource source2 = (FileSource) FileResolver.resolve(item.path, null, true, true);
                    // When the resolver finds no archive object, the item is handled as an
                    // ordinary file entry.
                    if (source2.archive == null) {
                        scanFileEntry(null, queue, extraParams, excludeFilter, scanHidden, oneLevelScan, searchType, rangeStart, rangeEnd, sizeStart, sizeEnd, rangeStart2, searchLocked, searchRecycleDir, skipIgnoreFolder, searchListener, item, matcher, thread, isExcludeSearch, checkArchive, lostDirs, seenPaths, lostDirsListHolder);
                    } else {
                        // The archive's entry cache is cleared before listing, so the entries come
                        // from the archive instead of a previous scan.
                        source2.archive.cache.clear();
                        Thread thread3 = Thread.currentThread();
                        boolean isEmpty = StringUtils.isEmpty(extraParams);
                        Matcher matcher2 = (searchType != 4 || isEmpty) ? null : PathUtils.wildcardMatcher(extraParams);
                        for (BookItem fileItem : arrayList) {
                            String path = fileItem.path;
                            LinkUtils.register(path);
                            source2.prepare(path);
                            if (fileItem.isDirectory) {
                                searchListener.onDirectory(fileItem);
                                // For a directory item, its contents are listed through the
                                // archive under the entry path, filtered by extraParams and
                                // searchLocked, and each one is turned into a BookItem and
                                // matched.
                                List entries = source2.archive.listEntries(source2.toEntryPath(path), extraParams, searchLocked);
                                String prefix = PathUtils2.getParent(path);
                                for (ScanEntry se : (List<ScanEntry>) entries) {
                                    if (thread3.isInterrupted()) {
                                        break;
                                    }
                                    // An entry without its own path is named by joining the item
                                    // path and its name. Otherwise its path is joined to the
                                    // parent of the item path.
                                    BookItem newItem = source2.createItem(StringUtils.isEmpty(se.getPath()) ? StringUtils.joinPath(path, se.getName()) : StringUtils.joinPath(prefix, se.getPath()), se);
                                    if (!StringUtils.isEmpty(se.getComment())) {
                                        newItem.comment = se.getComment();
                                    }
                                    source2.matchItem(path, extraParams, scanHidden, searchType, rangeStart, rangeEnd, sizeStart, sizeEnd, rangeStart2, searchLocked, searchListener, newItem, matcher2);
                                }
                            } else {
                                source2.matchItem(path, extraParams, scanHidden, searchType, rangeStart, rangeEnd, sizeStart, sizeEnd, rangeStart2, searchLocked, searchListener, fileItem, matcher2);
                            }
                        }
                    }
                } else if (item.isDirectory) {
                    // Directories with an exclusion record are skipped entirely, along with
                    // everything below them.
                    if (AppImpl.storage.getExclusion(item.path) == null) {
                        // Records this directory's LOST.DIR child path in the shared set that the
                        // helpers receive.
                        lostDirs.add(StringUtils.joinPath(item.path, "/LOST.DIR"));
                        // The media-store pre-pass runs only for local directories with a
                        // non-empty query. It collects indexed files under this directory so they
                        // can be checked before the directory walk.
                        if (item.isLocal && !StringUtils.isEmpty(extraParams)) {
                            ArrayList lostItems = new ArrayList();
                            QueryOptions options = QueryOptions.create();
                            options.includeSubfolders = true;
                            Cursor cursor = null;
                            boolean cancelled = false;
                            try {
                                cursor = CursorQuery.query(8192L, options, extraParams, searchType, item.path + "/*", 8192L, -1, -1, new HashSet<>(), new MediaFilter());
                                if (cursor != null) {
                                    Thread thread2 = Thread.currentThread();
                                    String dataItem = null;
                                    while (cursor.moveToNext()) {
                                        // A ScanThread is cancelled through its own flag, and any
                                        // other thread through its interrupt status. Either way
                                        // the partial results are dropped.
                                        if (thread2 instanceof ScanThread) {
                                            if (((ScanThread) thread2).cancelled) {
                                                cancelled = true;
                                                break;
                                            }
                                        } else if (thread2.isInterrupted()) {
                                            cancelled = true;
                                            break;
                                        }
                                        try {
                                            // If the _data column is missing or unreadable,
                                            // dataItem becomes null and the row is skipped.
                                            dataItem = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                                        } catch (Throwable th) {
                                            dataItem = null;
                                        }
                                        // Keeps only rows whose path lies inside this directory
                                        // and that resolve to non-empty regular files.
                                        if (!StringUtils.isEmpty(dataItem) && PathUtils2.isInside(dataItem, item.path)) {
                                            BookItem itemFromPath = FileOps.fromPath(dataItem);
                                            if (itemFromPath.size > 0L && !itemFromPath.isDirectory) {
                                                lostItems.add(itemFromPath);
                                            }
                                        }
                                    }
                                }
                            } catch (Throwable t) {
                                // A failed query is logged and the scan continues with whatever
                                // rows were collected. The cursor is always closed in the finally
                                // block.
                                Log.error("FileScanner", "PRE", StringUtils.getStackTrace(t));
                            } finally {
                                StreamUtils.closeCursor(cursor);
                            }
                            // A cancelled scan leaves nothing to check.
                            lostDirsListHolder = cancelled ? new ArrayList() : lostItems;
                            // Each collected file is checked individually, with an interruption
                            // check after each one. A null holder argument is passed to these
                            // calls.
                            for (BookItem lostItem : (List<BookItem>) lostDirsListHolder) {
                                scanFileEntry(null, queue, extraParams, excludeFilter, scanHidden, oneLevelScan, searchType, rangeStart, rangeEnd, sizeStart, sizeEnd, rangeStart2, searchLocked, searchRecycleDir, skipIgnoreFolder, searchListener, lostItem, matcher, thread, isExcludeSearch, checkArchive, lostDirs, seenPaths, null);
                                BookLoader.checkInterrupted(thread);
                            }
                        }
                        BookLoader.checkInterrupted(thread);
                        // The directory walk gets the current holder, which is the pre-pass list
                        // when one ran for this directory.
                        scanDirectory(queue, extraParams, excludeFilter, scanHidden, oneLevelScan, searchType, rangeStart, rangeEnd, sizeStart, sizeEnd, rangeStart2, searchLocked, searchRecycleDir, skipIgnoreFolder, searchListener, item, matcher, checkArchive, thread, lostDirs, seenPaths, lostDirsListHolder);
                    }
                } else {
                    // Non-directory, non-archive items go straight to the single-entry check.
                    scanFileEntry(null, queue, extraParams, excludeFilter, scanHidden, oneLevelScan, searchType, rangeStart, rangeEnd, sizeStart, sizeEnd, rangeStart2, searchLocked, searchRecycleDir, skipIgnoreFolder, searchListener, item, matcher, thread, isExcludeSearch, checkArchive, lostDirs, seenPaths, lostDirsListHolder);
                }
            }
        }
    }

    /**
     * Repacks a CBR file into outPath. The file is extracted into a fresh temp directory, and then
     * every extracted file is compressed into the new archive with compressionLevel 0.
     */
    public static void extractCbr(BookItem file, String outPath, Thread parentThread) {
        try {
            // Both preconditions throw before any disk work. The extension check ignores case, so
            // "CBR" also passes.
            if (!Addons.archive.isInstalled(null)) {
                throw new Exception("It needs Archive add-on to be installed.");
            }
            if (!"cbr".equalsIgnoreCase(file.extension)) {
                throw new Exception("Not CBR!");
            }
            // The temp directory is named after the current time in milliseconds and deleted in
            // the finally block, whether extraction and compression succeed or not.
            String tempPath = StringUtils.joinPath(PathUtils.getTempDir(), "" + System.currentTimeMillis());
            try {
                String path = file.path;
                if (!BookLoader.extract(path, tempPath, new ThreadCallback(2, parentThread))) {
                    throw new Exception("Extract failed!");
                }
                ArrayList extractedFiles = BookLoader.listFiles(tempPath);
                ArchiveOptions options = new ArchiveOptions();
                options.compressionLevel = 0;
                BookLoader.compress(null, options, outPath, extractedFiles, null, null);
            } finally {
                FileOps.delete(tempPath);
            }
        } catch (Throwable th2) {
            // Every failure, including the precondition exceptions above, is passed to rethrow and
            // the result is thrown.
            throw rethrow(th2);
        }
    }

    /**
     * Returns {mimeType, bytes} from the tag data of the given object, {mimeType, bytes, uid} for
     * LoadState, or null when nothing usable is found. The exception is ApeTagItem, whose
     * getCover() result is returned unchanged.
     */
    public static Object[] getCoverArt(Object song) {
        Object[] coverArt = null;
        if (song instanceof FlvTagData) {
            // Only the first metadata_block_picture value is used, and a missing list is treated
            // as empty.
            List<String> imgs = (List) ((FlvTagData) song).comments.fields.get(TagKey.of("metadata_block_picture"));
            if (imgs == null) {
                imgs = new ArrayList<>();
            }
            String artData = imgs.size() > 0 ? imgs.get(0) : null;
            if (!StringUtils.isEmpty(artData)) {
                try {
                    // Base64-decodes the value and parses it with Artwork. Any decode or parse
                    // failure is thrown as an IllegalArgumentException that wraps the cause.
                    ByteBuffer buffer = ByteBuffer.wrap(Base64Utils.decode(artData.toCharArray()));
                    Artwork artwork = new Artwork(buffer);
                    coverArt = new Object[]{artwork.mimeType, artwork.data};
                } catch (Throwable cause) {
                    throw new IllegalArgumentException(cause);
                }
            }
            return coverArt;
        }
        if (song instanceof Marker) {
            return null;
        }
        if (song instanceof AudioFile) {
            AudioFile audioFile = (AudioFile) song;
            byte[] data = null;
            if (audioFile.hasArtwork()) {
                data = audioFile.tag.getArtworkData();
            }
            return data != null ? new Object[]{audioFile.tag.getArtworkMime(), data} : coverArt;
        }
        if (song instanceof Closeable) {
            Closeable tagFile = (Closeable) song;
            // 1668249202 is the 'covr' atom.
            Integer key = 1668249202;
            ImageBlock imageBlock = (ImageBlock) tagFile.atoms.get(key);
            try {
                byte[] data = imageBlock != null ? imageBlock.data : null;
                if (data != null) {
                    int blockType = imageBlock.type;
                    String mimeType = "image/jpeg";
                    // Block type 14 is labelled PNG, and type 13 keeps the JPEG default. Type 27
                    // is decoded and re-encoded below, and any other type returns null.
                    if (blockType == 14) {
                        mimeType = "image/png";
                    } else if (blockType != 13) {
                        if (blockType != 27) {
                            return coverArt;
                        }
                        // If decoding fails and bitmap is null, hasAlpha throws. The outer catch
                        // prints the trace, and null is returned.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        if (bitmap.hasAlpha()) {
                            mimeType = "image/png";
                        }
                        // A bitmap with alpha is re-encoded as PNG and one without as JPEG, so the
                        // MIME label always matches the new bytes.
                        Bitmap.CompressFormat format = bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
                        ByteBuf out = null;
                        try {
                            out = new ByteBuf();
                            bitmap.compress(format, 10, out);
                            data = out.toByteArray();
                        } catch (Throwable th) {
                            // A failed compress leaves data null, so the result becomes {mimeType,
                            // null}.
                            data = null;
                        }
                        StreamUtils.closeQuietly(out);
                        bitmap.recycle();
                    }
                    coverArt = new Object[]{mimeType, data};
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return coverArt;
        }
        if (song instanceof LoadState) {
            LoadState loader = (LoadState) song;
            // The LoadState result is cached in loader.cover. A null result is stored as null too,
            // so the attachment scan runs again on the next call.
            if (loader.cover == null) {
                MediaTrack2 header = loader.header;
                DataSource source = loader.source;
                try {
                    if (header.attachments != null) {
                        ArrayList<CoverInfo> images = new ArrayList<>();
                        Iterator it = header.attachments.children.iterator();
                        String coverName = null;
                        while (it.hasNext()) {
                            Frame attachment = (Frame) it.next();
                            // Only attachment groups of type ATTACHED_FILE are examined; the uid,
                            // name, MIME type and data frame are gathered from each group's
                            // children.
                            if (!(attachment instanceof FrameGroup) || attachment.type != FrameType.ATTACHED_FILE) {
                                continue;
                            }
                            CoverInfo cover = new CoverInfo();
                            for (Frame item : (ArrayList<Frame>) ((FrameGroup) attachment).children) {
                                FrameType itemType = item.type;
                                if (itemType == FrameType.FILE_UID) {
                                    cover.uid = ((VarLongBuffer) item).readLong();
                                } else if (itemType == FrameType.FILE_NAME) {
                                    cover.name = ((StringField) item).getString();
                                } else if (itemType == FrameType.FILE_DESCRIPTION) {
                                    ((StringField) item).getString();
                                } else if (itemType == FrameType.FILE_MIME_TYPE) {
                                    cover.mimeType = ((StringField) item).getString();
                                } else if (itemType == FrameType.FILE_DATA) {
                                    cover.data = (ByteBufferHolder) item;
                                }
                            }
                            // An attachment is skipped when its uid is -1 or it has no MIME type.
                            if (cover.uid == -1L || StringUtils.isEmpty(cover.mimeType)) {
                                continue;
                            }
                            Locale locale = ApiLevel.locale;
                            // Only image/ MIME types count, compared case-insensitively with the
                            // app locale.
                            if (!cover.mimeType.toLowerCase(locale).startsWith("image/")) {
                                continue;
                            }
                            images.add(cover);
                            // The first image whose name contains "cover" in any case is flagged
                            // and ends the scan. Images collected before it stay in the list but
                            // are skipped below.
                            if (cover.name == null || !cover.name.toLowerCase(locale).contains("cover")) {
                                continue;
                            }
                            cover.isCover = true;
                            coverName = cover.name;
                            break;
                        }
                        // Prefer the image named as cover, else take the first one.
                        for (CoverInfo img : images) {
                            if (coverName != null && !img.isCover) {
                                continue;
                            }
                            // Reads exactly img.data.size bytes, starting at img.data.offset in
                            // the source. Any failure, including a source that is not a
                            // SeekableSource, is swallowed and leaves coverArt null.
                            RangeSource rangeSource = new RangeSource(source);
                            int bufferSize = ((SeekableSource) source).bufferSize();
                            RangeReader stream = new RangeReader(rangeSource, bufferSize);
                            stream.seek(img.data.offset);
                            byte[] bytes = new byte[img.data.size];
                            stream.read(ByteBuffer.wrap(bytes));
                            coverArt = new Object[]{img.mimeType, bytes, img.uid};
                            break;
                        }
                    }
                } catch (Throwable t2) {
                }
                loader.cover = coverArt;
            }
            return loader.cover;
        }
        if (song instanceof ApeTagItem) {
            return ((ApeTagItem) song).getCover();
        }
        return null;
    }

    /**
     * Runs one automation intent. AutoTaskScheduler is used as a set of running ids: an id already
     * present makes the new intent skip its work, and otherwise the id is added and then removed
     * in the inner finally block.
     */
    public static void handleTaskerIntent(Intent intent) {
        try {
            // A missing thread_id gives -1.
            int id = intent.getIntExtra("thread_id", -1);
            boolean block;
            // The find and add are done together under the class lock, so two intents with the
            // same id cannot both register.
            synchronized (AutoTaskScheduler.class) {
                if (AutoTaskScheduler.find(id) != null) {
                    block = true;
                } else {
                    AutoTaskScheduler.add(intent, id);
                    block = false;
                }
            }
            // A duplicate id other than -1 is dropped with a log line. A duplicate -1 still runs,
            // because of the id != -1 test.
            if (block && id != -1) {
                Log.info("TASKER", "Alarm canceled > " + id);
            } else {
                Log.info("TASKER", "Alarm received > " + id);
                try {
                    // A missing task extra becomes the string "NULL" after valueOf and
                    // upper-casing, so it fails the EXECUTE test and goes to TaskKind.fromName.
                    String task = String.valueOf(intent.getStringExtra("task")).trim().toUpperCase(ApiLevel.locale);
                    if ("EXECUTE".equalsIgnoreCase(task)) {
                        // EXECUTE opens each collected file by its MIME type, without regex
                        // matching and without the Wi-Fi or charging checks.
                        for (BookItem item : (LinkedHashSet<BookItem>) collectIntentFiles(intent, false)) {
                            StreamUtils.execute(item.getMimeType(), item.path, true);
                        }
                    } else {
                        int taskType = TaskKind.fromName(task);
                        Bundle bundle = intent.getExtras();
                        Object dst = bundle != null ? bundle.get("dst") : null;
                        // dst can be a Uri or a String parsed by LinkUtils. Any other type, or
                        // none, gives PathUtils.toPath a null Uri.
                        String dstPath = PathUtils.toPath(dst instanceof Uri ? (Uri) dst : dst instanceof String ? LinkUtils.parse("" + dst) : null);
                        String filter = intent.hasExtra("mode") ? String.valueOf(intent.getStringExtra("mode")).trim() : null;
                        boolean regex = intent.hasExtra("regex") && Boolean.parseBoolean(intent.getStringExtra("regex").trim());
                        boolean wifiOnly = intent.hasExtra("wifi") && Boolean.parseBoolean(intent.getStringExtra("wifi").trim());
                        boolean powerOnly = intent.hasExtra("charging") && Boolean.parseBoolean(intent.getStringExtra("charging").trim());
                        // A failed condition throws NotAllowedException. The outer catch logs it,
                        // and the finally block has already released the id.
                        if (wifiOnly && !NetworkUtils.isOnWifi()) {
                            throw new NotAllowedException("Not on Wi-Fi!");
                        }
                        if (powerOnly) {
                            boolean charging;
                            try {
                                // Registering a null receiver for ACTION_BATTERY_CHANGED returns
                                // the last battery broadcast without keeping a receiver
                                // registered.
                                Intent battery = AppContext.context.registerReceiver(null,
                                        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                                int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                                // A CHARGING or FULL status counts as charging. Otherwise an AC or
                                // USB plug counts, and a wireless plug counts only where ApiLevel
                                // reports wireless charging support.
                                if (status != BatteryManager.BATTERY_STATUS_CHARGING && status != BatteryManager.BATTERY_STATUS_FULL) {
                                    int plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                                    charging = plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB
                                            || (ApiLevel.isWirelessChargingSupported() && plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS);
                                } else {
                                    charging = true;
                                }
                            } catch (Throwable e) {
                                // If the battery state cannot be read, the device counts as not
                                // charging, so the task is refused.
                                charging = false;
                            }
                            if (!charging) {
                                throw new NotAllowedException("Not charging!");
                            }
                        }
                        int postAction = intent.getIntExtra("after_task", 0);
                        String archExt = intent.hasExtra("archive_ext") ? String.valueOf(intent.getStringExtra("archive_ext")).trim() : null;
                        String archPass = intent.hasExtra("archive_pass") ? String.valueOf(intent.getStringExtra("archive_pass")).trim() : null;
                        if (intent.hasExtra("encfs_key")) {
                            intent.getStringExtra("encfs_key");
                        }
                        LinkedHashSet sources = collectIntentFiles(intent, regex);
                        // iterator().next() throws on an empty source set, so in that case
                        // startTask is never reached and the outer catch logs the error.
                        Log.info("TASKER", "TASK:\nSRC: " + sources.iterator().next() + "\nDST: " + dstPath + "\nMODE: " + filter);
                        // The task type, sources, destination, mode filter, after-task action and
                        // archive extension and password are all passed through to startTask.
                        startTask(taskType, sources, dstPath, filter, postAction, archExt, archPass);
                    }
                } finally {
                    // The id is removed however the task ends. An exception thrown before this
                    // try, for example inside the scheduler lock, skips the removal.
                    AutoTaskScheduler.remove(id);
                }
            }
        } catch (Throwable ex) {
            // Errors are logged and not thrown, so the method normally ends with the DONE log. If
            // logging itself fails, DONE is logged here and that failure is rethrown.
            try {
                Log.error("TASKER", "ERROR", StringUtils.getErrorText(ex));
            } catch (Throwable th) {
                Log.d("TASKER", "DONE");
                throw th;
            }
        }
        Log.d("TASKER", "DONE");
    }
}
