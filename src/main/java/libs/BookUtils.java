/*
 * Collects unrelated static helpers that share no state with each other. The TGA path runs from
 * decodeTga through decodeTgaPixels, which reads the header and, for compressed types, calls
 * decodeTgaRle before unpacking pixels into ints. The Curve25519 helpers work on ten-limb
 * FieldElement values whose carries wrap from limb 9 into limb 0. The other methods act on
 * document handles, book metadata, container extraction, file tasks, wildcard file lookup, tag
 * metadata, media reader selection and EPUB OPF/NCX parsing. They rely only on singletons they
 * reach directly, such as AppImpl managers and the ImageConfig instance.
 */
package libs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import com.fenbemex.AppImpl;
import com.fenbemex.addons.Tagger;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class BookUtils implements UtilityBase, PointOps {
    public static SharedState STATE;

    // Bit shifts of the red, green, blue and alpha channels in an ARGB pixel
    public static final ChannelLayout ARGB_LAYOUT;

    static {
        new FieldElement(0);
        ARGB_LAYOUT = new ChannelLayout(16, 8, 0, 24, 0);
    }

    /**
     * Builds an ARGB_8888 Bitmap from a complete TGA file. decodeTgaPixels does the parsing and
     * checks. The width and height are then read again from header bytes 12–15, little-endian, and
     * the width is also used as the row stride, so the pixel array is read as tightly packed rows.
     * Any exception, including the IOException for a bad header or null data, is logged under
     * "TGAReader" and becomes a null return, so callers check for null instead of catching.
     */
    public static Bitmap decodeTga(byte[] data) {
        Bitmap bitmap;
        try {
            int[] pixels = decodeTgaPixels(data);
            int widthLow = data[12] & 0xff;
            int width = (data[13] & 0xff) << 8 | widthLow;
            int heightLow = data[14] & 0xff;
            bitmap = Bitmap.createBitmap(pixels, 0, width, width, (data[15] & 0xff) << 8 | heightLow, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            AppLog.logError("TGAReader", e);
            bitmap = null;
        }
        return bitmap;
    }

    // True when the field element is not fully reduced (at or above 2^255 - 19)
    public static final boolean isOverflow(FieldElement t) {
        // Two cases count as unreduced. In the first, limb9 has grown past its 25 bits. In the
        // second, every limb above limb0 holds all ones within its width, and limb0 is above
        // 67108844, which is at least 2^26 − 19, putting the whole value at or past the modulus.
        return t.limb0 > 67108844L && (t.limb1 & t.limb3 & t.limb5 & t.limb7 & t.limb9) == 33554431L
                && (t.limb2 & t.limb4 & t.limb6 & t.limb8) == 67108863L
                || t.limb9 > 33554431L;
    }

    // Expands TGA run-length encoded pixel data starting at the given offset
    public static byte[] decodeTgaRle(int width, int height, int bitsPerPixel, int offset, byte[] data) {
        // The output size is exact. A 4 × 2 image at 24 bits gives 3-byte pixels and a 24-byte
        // array. Reading past the end of data, or a packet larger than the space left, throws
        // ArrayIndexOutOfBoundsException, which decodeTga turns into a null result.
        int bytesPerPixel = bitsPerPixel / 8;
        byte[] pixel = new byte[bytesPerPixel];
        int size = width * bytesPerPixel * height;
        byte[] out = new byte[size];
        int outPos = 0;
        while (outPos < size) {
            int pos = offset + 1;
            // Each packet starts with one header byte. Its high bit selects a run packet, and its
            // low 7 bits hold the pixel count minus one, so a packet covers at most 128 pixels.
            int header = data[offset] & 0xff;
            if ((header & 0x80) != 0) {
                // run packet: one pixel repeated
                int k = 0;
                while (k < bytesPerPixel) {
                    pixel[k] = data[pos];
                    k++;
                    pos++;
                }
                // Header 0x83 gives 3 + 1 = 4 copies of the single pixel read above.
                int count = (header & 0x7f) + 1;
                for (int n = 0; n < count; n++) {
                    int m = 0;
                    while (m < bytesPerPixel) {
                        out[outPos] = pixel[m];
                        m++;
                        outPos++;
                    }
                }
            } else {
                // raw packet: pixels copied as they are
                header++;
                // header was already incremented, so header 0x02 copies 3 pixels, that is 3 ×
                // bytesPerPixel bytes taken straight from data.
                int count = header * bytesPerPixel;
                int k = 0;
                while (k < count) {
                    out[outPos] = data[pos];
                    k++;
                    outPos++;
                    pos++;
                }
            }
            // pos now points at the next packet header.
            offset = pos;
        }
        return out;
    }

    /**
     * A null handle is ignored. Otherwise the page number goes to the handle's DocumentView.
     */
    public static void goToPage(int page, Object handle) {
        if (handle != null) {
            ((DocumentView) ((DocumentHandle) handle).renderer.view).goToPage(page);
        }
    }

    public static String decodeBase64String(String s, Charset charset) {
        return StrUtils.newString(CoreUtils.decodeBase64(11, s), charset);
    }

    // Clamps the private key and derives the matching public key
    public static final void curve25519Keygen(byte[] publicKey, byte[] privateKey) {
        // Byte 31 has its top bit cleared and bit 6 set, and byte 0 has its low three bits
        // cleared. The scalar thus becomes a multiple of 8 with bit 254 set and bit 255 clear. The
        // caller's privateKey array is changed in place before curve25519Core fills publicKey.
        privateKey[31] = (byte) ((privateKey[31] &= 0x7f) | 0x40);
        privateKey[0] &= 0xf8;
        curve25519Core(publicKey, privateKey, null);
    }

    /**
     * Queues a file task for files and starts it later. The task is created through
     * AppImpl.taskManager and marked automated, silent and without prompts. Its conflict modes
     * come from mode. The destination provider and its parent folder are prepared on the calling
     * thread, and only then is StartTaskRunnable posted with the task, destination, provider,
     * extraValue and extra.
     */
    public static void startTask(int type, HashSet files, String destination, String mode, int option, String extraKey, String extraValue) {
        int taskId = AppImpl.taskManager.addTask(files, type, null, null, false);
        FileTask task = AppImpl.taskManager.getTask(taskId);
        task.automated = true;
        task.silent = true;
        task.noPrompt = true;
        task.option = option;
        try {
            // An empty or null mode selects mode 5, which also sets the folder conflict mode to 5
            // below.
            if (StrUtils.isEmpty(mode)) {
                task.conflictMode = 5;
            } else {
                int l;
                // A digit string keeps its number only in the range 0–8. "7" stays 7, while any
                // other number, such as "12", becomes 2. Text that is not all digits is looked up
                // by name in ConflictModes.
                if (TextUtils.isDigitsOnly(mode)) {
                    l = SysUtils.parseInt(-1, mode);
                    switch (l) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            break;
                        default:
                            l = 2;
                            break;
                    }
                } else {
                    l = ConflictModes.fromName(mode);
                }
                task.conflictMode = l;
            }
        } catch (Throwable e) {
            AppLog.logEvent("TASKER", "MODE", StrUtils.getMessage(e));
            task.conflictMode = 5;
        }
        // Folders follow mode 5 only when the file mode is 5. Every other file mode gives folder
        // mode 2.
        if (task.conflictMode == 5) {
            task.folderConflictMode = 5;
        } else {
            task.folderConflictMode = 2;
        }
        // The extra is built from the path of the first file the set's iterator returns. With a
        // HashSet, that is not necessarily the first file added.
        TaskExtra extra = !StrUtils.isEmpty(extraKey) ? TaskExtras.create(((FileEntry) files.iterator().next()).getPath(), extraKey, extraValue) : null;
        FileProvider provider;
        if (!StrUtils.isEmpty(destination)) {
            provider = FileProviders.forPath(destination, null, true);
        } else {
            provider = null;
        }
        if (provider != null) {
            // The parent folder is created only when the normalized destination lies below it. For
            // "/sdcard/out/new", "/sdcard/out" is created through the provider. A failure is
            // logged and the task is still scheduled.
            String normalized = StrUtils.normalizePath(destination, "ignore");
            AbstractFileProvider fileProvider = (AbstractFileProvider) provider;
            String parent = StrUtils.getParent(normalized);
            try {
                if (normalized.startsWith(parent + "/")) {
                    fileProvider.createDirectory(parent, null);
                }
            } catch (Throwable e) {
                AppLog.logEvent("Explorer", "CHECK_PARENT", parent + " >\n" + StrUtils.getStackTrace(e));
            }
        }
        // The task is posted rather than run, so it starts at least 200 ms later on the handler's
        // thread. provider is null when destination is empty.
        SysUtils.getHandler().postDelayed(new StartTaskRunnable(task, destination, provider, extraValue, extra), 200L);
    }

    /**
     * Splits a comma-separated String into trimmed parts. null, or a value whose text is empty,
     * gives a new empty list. A non-null value must be a String, because "" + value is used only
     * for the emptiness test. String.split drops trailing empty parts but keeps inner ones, so "
     * a, b ,, c," yields ["a", "b", "", "c"].
     */
    public static ArrayList splitCommaList(Object value) {
        if (value != null && !StrUtils.isEmpty("" + value)) {
            ArrayList list = new ArrayList<>();
            String[] parts = ((String) value).split(",");
            for (String part : parts) {
                list.add(part.trim());
            }
            return list;
        }
        return new ArrayList<>();
    }

    public static void logServer(String message) {
        AppLog.logMessage("SERVER", message);
    }

    /**
     * Follows the same splitting rules as splitCommaList, but wraps each trimmed part in a
     * ListEntry. "x, y" gives two entries built from "x" and "y".
     */
    public static ArrayList splitCommaEntries(Object value) {
        if (value != null && !StrUtils.isEmpty("" + value)) {
            ArrayList list = new ArrayList<>();
            for (String part : ((String) value).split(",")) {
                list.add(new ListEntry(part.trim()));
            }
            return list;
        }
        return new ArrayList<>();
    }

    /**
     * Api18Compat.apply runs only on API level 18 (JELLY_BEAN_MR2) and above, and is skipped
     * entirely on older devices.
     */
    public static void applyApi18Compat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Api18Compat.apply();
        }
    }

    // Field multiplication modulo 2^255 - 19 on 10-limb elements
    public static final void multiply(FieldElement t, FieldElement t1, FieldElement t3) {
        // All twenty limbs are copied into locals before any write, so t may be the same object as
        // t1 or t3.
        long x0 = t1.limb0;
        long x1 = t1.limb1;
        long x2 = t1.limb2;
        long x3 = t1.limb3;
        long x4 = t1.limb4;
        long x5 = t1.limb5;
        long x6 = t1.limb6;
        long x7 = t1.limb7;
        long x8 = t1.limb8;
        long x9 = t1.limb9;
        long y0 = t3.limb0;
        long y1 = t3.limb1;
        long y2 = t3.limb2;
        long y3 = t3.limb3;
        long y4 = t3.limb4;
        long y5 = t3.limb5;
        long y6 = t3.limb6;
        long y7 = t3.limb7;
        long y8 = t3.limb8;
        long y9 = t3.limb9;
        // Limbs alternate between 26 bits (even indexes, mask 0x3ffffff) and 25 bits (odd indexes,
        // mask 0x1ffffff). Limb 8 of the product is summed first. Products whose indexes add up to
        // 10 or more wrap past limb 9 and are multiplied by 19. Odd-by-odd pairs get an extra
        // factor 2 because their bit positions add up to one more than the target limb's position.
        // Hence x9·y9 carries 38 = 2 × 19.
        long l = x9 * y9 * 38L
                + LongMath.mulAdd(x7, y1, x5 * y3 + (x3 * y5 + x1 * y7), 2L, x8 * y0 + (x6 * y2 + (x4 * y4 + (x2 * y6 + x0 * y8))));
        long l1 = l & 0x3ffffffL;
        // Limb 9 is summed next and takes limb 8's carry (l >> 26). Only its low 25 bits are kept
        // for now. Its carry, l2 >> 25, is folded into limb 0 together with the other terms scaled
        // by 19.
        long l2 = x9 * y0 + (x8 * y1
                + (x7 * y2 + (x6 * y3 + (x5 * y4 + (x4 * y5 + (x3 * y6 + (x2 * y7 + (x1 * y8 + (x0 * y9 + (l >> 26))))))))));
        long l3 = l2 & 0x1ffffffL;
        long n = LongMath.mulAdd(x9, y1, x7 * y3 + (x5 * y5 + (x3 * y7 + x1 * y9)), 38L,
                LongMath.mulAdd(x8, y2, x6 * y4 + (x4 * y6 + (x2 * y8 + (l2 >> 25))), 19L, x0 * y0));
        // From limb 0 upward, each limb keeps its low 26 or 25 bits and passes the rest to the
        // next limb as a carry, so limbs 0–7 end within their widths.
        t.limb0 = n & 0x3ffffffL;
        long n1 = LongMath.mulAdd(x9, y2, x8 * y3 + (x7 * y4 + (x6 * y5 + (x5 * y6 + (x4 * y7 + (x3 * y8 + x2 * y9))))), 19L,
                x1 * y0 + (x0 * y1 + (n >> 26)));
        t.limb1 = n1 & 0x1ffffffL;
        long n2 = LongMath.mulAdd(x9, y3, x7 * y5 + (x5 * y7 + x3 * y9), 38L,
                x1 * y1 * 2L + LongMath.mulAdd(x8, y4, x6 * y6 + x4 * y8, 19L, x2 * y0 + (x0 * y2 + (n1 >> 25))));
        t.limb2 = n2 & 0x3ffffffL;
        long n3 = LongMath.mulAdd(x9, y4, x8 * y5 + (x7 * y6 + (x6 * y7 + (x5 * y8 + x4 * y9))), 19L,
                x3 * y0 + (x2 * y1 + (x1 * y2 + (x0 * y3 + (n2 >> 26)))));
        t.limb3 = n3 & 0x1ffffffL;
        long n4 = LongMath.mulAdd(x9, y5, x7 * y7 + x5 * y9, 38L,
                LongMath.mulAdd(x3, y1, x1 * y3, 2L, LongMath.mulAdd(x8, y6, x6 * y8, 19L, x4 * y0 + (x2 * y2 + (x0 * y4 + (n3 >> 25))))));
        t.limb4 = n4 & 0x3ffffffL;
        long n5 = LongMath.mulAdd(x9, y6, x8 * y7 + (x7 * y8 + x6 * y9), 19L,
                x5 * y0 + (x4 * y1 + (x3 * y2 + (x2 * y3 + (x1 * y4 + (x0 * y5 + (n4 >> 26)))))));
        t.limb5 = n5 & 0x1ffffffL;
        long n6 = LongMath.mulAdd(x9, y7, x7 * y9, 38L,
                LongMath.mulAdd(x5, y1, x3 * y3 + x1 * y5, 2L, x8 * y8 * 19L + (x6 * y0 + (x4 * y2 + (x2 * y4 + (x0 * y6 + (n5 >> 25)))))));
        t.limb6 = n6 & 0x3ffffffL;
        long n7 = LongMath.mulAdd(x9, y8, x8 * y9, 19L,
                x7 * y0 + (x6 * y1 + (x5 * y2 + (x4 * y3 + (x3 * y4 + (x2 * y5 + (x1 * y6 + (x0 * y7 + (n6 >> 26)))))))));
        t.limb7 = n7 & 0x1ffffffL;
        // The carry out of limb 7 is added to limb 8's saved low bits. Limb 8's carry then goes
        // into limb 9 without a further mask, so limb 9 can end slightly above 25 bits, the case
        // isOverflow tests for.
        long l4 = (n7 >> 25) + l1;
        t.limb8 = l4 & 0x3ffffffL;
        t.limb9 = l3 + (l4 >> 26);
    }

    /**
     * Compares two arrays element by element with equals. Two null arrays are equal. A null and a
     * non-null array are not, nor are arrays of different lengths. A null element matches only a
     * null element, so {"a", null} equals {"a", null} but not {"a", ""}.
     */
    public static boolean arraysEqual(Object[] first, Object[] second) {
        if (first == null) {
            return second == null;
        }
        if (second != null && first.length == second.length) {
            for (int i = 0; i < first.length; i++) {
                Object o = first[i];
                Object o1 = second[i];
                if (o == null ? o1 != null : !o.equals(o1)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    // Multiplies a field element by a small scalar
    public static final void multiplySmall(FieldElement t, FieldElement t1, long factor) {
        // Limbs 8 and 9 are scaled first so that limb 9's carry can be folded into limb 0 times
        // 19. Each limb of t1 is read before the same limb of t is written, so t and t1 may be one
        // object. factor must be small enough that a limb times factor fits in a long.
        long l1 = t1.limb8 * factor;
        long l2 = l1 & 0x3ffffffL;
        long l3 = t1.limb9 * factor + (l1 >> 26);
        long l4 = l3 & 0x1ffffffL;
        // With factor 2 and limb9 = 0x1ffffff, l3 is 0x3fffffe. l3 >> 25 is 1, so 19 is added to
        // limb 0, and limb 9 keeps 0x1fffffe.
        long l5 = t1.limb0 * factor + (l3 >> 25) * 19L;
        t.limb0 = l5 & 0x3ffffffL;
        long l6 = t1.limb1 * factor + (l5 >> 26);
        t.limb1 = l6 & 0x1ffffffL;
        long l7 = t1.limb2 * factor + (l6 >> 25);
        t.limb2 = l7 & 0x3ffffffL;
        long l8 = t1.limb3 * factor + (l7 >> 26);
        t.limb3 = l8 & 0x1ffffffL;
        long l9 = t1.limb4 * factor + (l8 >> 25);
        t.limb4 = l9 & 0x3ffffffL;
        long l10 = t1.limb5 * factor + (l9 >> 26);
        t.limb5 = l10 & 0x1ffffffL;
        long l11 = t1.limb6 * factor + (l10 >> 25);
        t.limb6 = l11 & 0x3ffffffL;
        long l12 = t1.limb7 * factor + (l11 >> 26);
        t.limb7 = 0x1ffffffL & l12;
        // As in multiply, the last carry from limb 8 goes into limb 9 unmasked.
        long l13 = (l12 >> 25) + l2;
        t.limb8 = 0x3ffffffL & l13;
        t.limb9 = l4 + (l13 >> 26);
    }

    /**
     * Writes one page of a document handle to stream as text, HTML or an image, chosen by format
     * without regard to case. TXT and HTML/HTM copy the page's text or markup as UTF-8 bytes. Any
     * other format renders a width × height Bitmap. stream is closed on a normal return and when
     * writing fails. For a null handle nothing happens, and stream is not closed either.
     */
    public static void exportPage(Object handle, int page, int width, int height, OutputStream stream, String format) throws IOException {
        if (handle != null) {
            DocumentHandle documentHandle = (DocumentHandle) handle;
            boolean isText = "TXT".equalsIgnoreCase(format);
            DocumentRenderer renderer = documentHandle.renderer;
            l1: {
                if (isText) {
                    String text = renderer.getPageText(page);
                    InputStream input = new ByteInputStream(StrUtils.getBytes(text, SysUtils.UTF8));
                    try {
                        byte[] buffer = new byte[8192];
                        while (true) {
                            int read = input.read(buffer);
                            if (read == -1) {
                                // break l1 skips the HTML and image branches and goes straight to
                                // closing stream.
                                break l1;
                            }
                            stream.write(buffer, 0, read);
                        }
                    } catch (Throwable e) {
                        DocumentHandle.closeQuietly(stream);
                        throw e;
                    }
                }
                if ("HTML".equalsIgnoreCase(format) || "HTM".equalsIgnoreCase(format)) {
                    InputStream input = new ByteInputStream(StrUtils.getBytes(renderer.getPageHtml(page), SysUtils.UTF8));
                    try {
                        byte[] buffer = new byte[8192];
                        while (true) {
                            int read = input.read(buffer);
                            if (read == -1) {
                                break l1;
                            }
                            stream.write(buffer, 0, read);
                        }
                    } catch (Throwable e) {
                        DocumentHandle.closeQuietly(stream);
                        throw e;
                    }
                }
                // Unknown formats fall through to here, so anything other than TXT, HTML or HTM is
                // rendered as an image.
                Bitmap bitmap = renderer.renderPage((DocumentModel) renderer.document, page, width, height);
                try {
                    boolean isPng = "PNG".equalsIgnoreCase(format);
                    boolean isWebp = "WEBP".equalsIgnoreCase(format) && Platform.isWebpEncodingSupported();
                    // PNG uses quality 100 and every other format uses 80. WEBP is chosen only
                    // when Platform reports encoding support. Otherwise the output is JPEG, as it
                    // is for names like "JPG" or "BMP".
                    bitmap.compress(isPng ? Bitmap.CompressFormat.PNG
                            : isWebp ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.JPEG,
                            !isPng ? 80 : 100, stream);
                } catch (Throwable e) {
                    DocumentHandle.closeQuietly(stream);
                    throw e;
                }
            }
            DocumentHandle.closeQuietly(stream);
        }
    }

    /**
     * Extracts text body parts and attachments from a container file into dir. The source is
     * opened once for reading and parsed. Body parts of type 1 or 2 are written as whole strings,
     * and attachments are copied by seeking to their offsets in the same input. Each created file
     * is reported to the storage listener. Any Throwable, including the IOException for a bad
     * header or the InterruptedException for an interrupted thread, ends the run after input is
     * closed, and is then handed to rethrow, whose result is thrown.
     */
    public static void extractParts(Object request, String dir, String baseName) throws IOException, InterruptedException {
        try {
            if (!(request instanceof ExtractRequest)) {
                // Anything other than an ExtractRequest fails at once with a LocalizedException
                // that carries no arguments.
                throw new LocalizedException(new String[0]);
            }
            ExtractRequest extractRequest = (ExtractRequest) request;
            FileRef source = extractRequest.source;
            Thread thread = Thread.currentThread();
            RandomAccess input = null;
            // Control uses two labels. break l1 is the normal end, which closes input after the
            // block. break l2 carries a failure in e to the code that closes input and throws it.
            l1: {
                Throwable e;
                l2: {
                    Iterator iterator;
                    try {
                        input = ((StorageFile) source).open("r");
                        ContainerParser parser = new ContainerParser(input);
                        if (!parser.readHeader()) {
                            throw new IOException();
                        }
                        parser.parse();
                        if (extractRequest.extractBodies) {
                            parser.readBodies();
                            for (int i = 0; i < parser.bodyList.size(); i++) {
                                parser.loadBody(i);
                            }
                            for (BodyPart part : (ArrayList<BodyPart>) parser.bodies) {
                                int type = part.type;
                                if (type != 2 && type != 1) {
                                    continue;
                                }
                                String text = part.getText();
                                // Names pass through entryFileName, so a part name adds no '/' or
                                // '\\' to fileName.
                                String partName = entryFileName(part.name);
                                String prefix;
                                if (partName != null) {
                                    prefix = baseName + "." + partName.toLowerCase(Platform.LOCALE);
                                } else {
                                    prefix = baseName;
                                }
                                // With baseName "mail", a part named "Body" and an extension of
                                // "HTML", the file is "mail.body.html". A part without a name
                                // gives "mail.html". Two parts with the same name and type map to
                                // the same file.
                                String fileName = prefix + "." + BodyTypes.extension(part.type).toLowerCase(Platform.LOCALE);
                                StorageFile target = ((StorageFile) source).resolve(dir, fileName);
                                RandomAccess output = null;
                                String targetPath;
                                StorageFile storage;
                                try {
                                    output = target.open("rw");
                                    // text.getBytes() encodes with the platform default charset.
                                    output.write(text.getBytes());
                                    targetPath = target.getPath();
                                    storage = (StorageFile) source;
                                } catch (Throwable e1) {
                                    if (output != null) {
                                        output.close();
                                    }
                                    throw e1;
                                }
                                try {
                                    // The listener is called by reflection, and any failure there
                                    // is ignored so that one notification error does not stop the
                                    // extraction. output is closed only afterwards.
                                    Reflection.invoke(storage.listener, "notifyFileCreated", new Class[]{String.class}, new Object[]{targetPath});
                                } catch (Throwable e1) {}
                                output.close();
                            }
                        }
                        // With no attachment list in the header, extraction ends after the body
                        // parts.
                        if (extractRequest.header.attachmentList == null) {
                            break l1;
                        }
                        parser.readAttachments();
                        iterator = parser.attachments.iterator();
                    } catch (Throwable e1) {
                        e = e1;
                        break l2;
                    }
                    while (true) {
                        Attachment attachment;
                        String name;
                        try {
                            if (!iterator.hasNext()) {
                                break l1;
                            }
                            attachment = (Attachment) iterator.next();
                            name = entryFileName(attachment.name);
                        } catch (Throwable e1) {
                            e = e1;
                            break;
                        }
                        long offset = attachment.offset;
                        try {
                            input.seek(offset);
                            StorageFile target = ((StorageFile) source).resolve(dir, name);
                            RandomAccess output = null;
                            String targetPath;
                            StorageFile storage;
                            l5: {
                                try {
                                    output = target.open("rw");
                                    // The copy length is attachment.size, and the buffer is capped
                                    // at 262144 bytes. A 1,000,000-byte attachment therefore takes
                                    // three full reads and a fourth clipped to 213568 bytes.
                                    long end = attachment.size + offset;
                                    input.seek(offset);
                                    long length = end - offset;
                                    byte[] buffer = new byte[(int) Math.min(262144L, length)];
                                    long copied = 0L;
                                    while (true) {
                                        int read = input.read(buffer);
                                        if (read != -1) {
                                            // Interruption is checked once per chunk, so a cancel
                                            // leaves a partly written file. The catch below closes
                                            // output before the exception moves on.
                                            if (thread.isInterrupted()) {
                                                throw new InterruptedException();
                                            }
                                            // The last read may take bytes past the attachment's
                                            // end, so only what remains of length is written.
                                            if (read + copied > length) {
                                                read = (int) (length - copied);
                                            }
                                            output.write(buffer, 0, read);
                                            copied += (long) read;
                                            // The copy also stops if input reaches end of file
                                            // before length bytes have been read. That case is not
                                            // reported as an error.
                                            if (copied != length) {
                                                continue;
                                            }
                                        }
                                        targetPath = target.getPath();
                                        storage = (StorageFile) source;
                                        break l5;
                                    }
                                } catch (Throwable e1) {
                                    if (output != null) {
                                        output.close();
                                    }
                                    throw e1;
                                }
                            }
                            try {
                                Reflection.invoke(storage.listener, "notifyFileCreated", new Class[]{String.class}, new Object[]{targetPath});
                            } catch (Throwable e1) {}
                            output.close();
                        } catch (Throwable e1) {
                            e = e1;
                            break;
                        }
                    }
                }
                // On the failure path, input may still be null if opening the source failed.
                if (input != null) {
                    input.close();
                }
                throw e;
            }
            // On the normal end, all bodies and attachments are written and input is closed once.
            input.close();
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Reduces a name stored in a container to a single file name inside the output folder
    private static String entryFileName(String name) {
        if (name == null) {
            return null;
        }
        // Both separators become '_', so "docs/a.txt" gives "docs_a.txt" and the name stays a
        // single path segment.
        String fileName = name.replace('/', '_').replace('\\', '_');
        // A name that is exactly "." or ".." would refer to the folder itself or its parent, so it
        // becomes "_". Names such as "..." or ".a" are kept.
        if (fileName.equals(".") || fileName.equals("..")) {
            return "_";
        }
        return fileName;
    }

    /**
     * When Platform.isModernApi is true, ActivityHelper does the relaunch. Otherwise the intent
     * gets FLAG_ACTIVITY_CLEAR_TOP and is started, and only then does the current activity finish.
     */
    public static void relaunchActivity(Activity activity, Intent intent) {
        if (Platform.isModernApi()) {
            ActivityHelper.relaunch(activity, intent);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            activity.finish();
        }
    }

    /**
     * handle must be non-null, since unlike goToPage there is no null check. forward sets the
     * direction, and the third argument to DocumentView.search is always true.
     */
    public static void search(Object handle, boolean forward, String query) {
        ((DocumentView) ((DocumentHandle) handle).renderer.view).search(query, forward, true);
    }

    // Returns to the last page in the history, if any
    public static boolean goBack(Object handle) {
        boolean result = false;
        if (handle != null) {
            DocumentView view = (DocumentView) ((DocumentHandle) handle).renderer.view;
            // Locking pageHistory keeps the size check and the removal together when other code
            // changes the history under the same lock.
            synchronized (view.pageHistory) {
                int handled;
                try {
                    if (view.pageHistory.size() <= 0) {
                        handled = 0;
                    } else {
                        ArrayList list = view.pageHistory;
                        // The last entry is removed before showPage runs, so it is gone even when
                        // it is null or showPage throws. In both of those cases the method returns
                        // false.
                        Integer page = (Integer) list.remove(list.size() - 1);
                        if (page == null) {
                            handled = 0;
                        } else {
                            view.showPage(page, true);
                            handled = 1;
                        }
                    }
                } catch (Throwable e) {
                    handled = 0;
                }
                if (handled != 0) {
                    result = true;
                }
            }
        }
        return result;
    }

    // Collects the files whose names match the wildcard path into results
    public static void collectMatchingFiles(String path, ArrayList results) {
        StorageInfo storage = AppImpl.storageManager.findStorage(path);
        if (storage != null) {
            String root = storage.rootPath;
            if (StoragePaths.isChildOf(path, root)) {
                String parent = StrUtils.getParent(path);
                if (StoragePaths.isChildOf(parent, root)) {
                    // The regex is built from the whole path, not just its last segment.
                    Pattern pattern = Pattern.compile(StrUtils.wildcardToRegex(path, false, false));
                    ArrayList parents = new ArrayList<>();
                    FileEntry parentEntry = CoreUtils.findFile(parent);
                    if (parentEntry == null) {
                        collectMatchingFiles(parent, parents);
                    } else {
                        parents.add(parentEntry);
                    }
                    for (FileEntry entry : (ArrayList<FileEntry>) parents) {
                        entry.list(new PatternCollector((Serializable) pattern, (AbstractCollection) results, 4));
                    }
                }
            }
        }
    }

    /**
     * Only reads the handle's renderer. A handle whose renderer is null makes getClass throw
     * NullPointerException. A null handle is ignored.
     */
    public static void ensureRenderer(Object handle) {
        if (handle != null) {
            ((DocumentHandle) handle).renderer.getClass();
        }
    }

    // Finds the value attribute of the first OPF element whose key attribute matches
    public static String findOpfAttribute(Element element, String tagName, String keyAttribute, String keyValue, String valueAttribute) {
        // Searches all descendants of element in the OPF namespace, not just its children. For
        // tagName "meta", keyAttribute "name", keyValue "cover" and valueAttribute "content",
        // <meta name="COVER" content="img1"/> yields "img1", because the key is compared without
        // case. An element with an empty value is skipped and the search goes on. keyValue must
        // not be null.
        NodeList nodes = element.getElementsByTagNameNS("http://www.idpf.org/2007/opf", tagName);
        for (int i = 0; i < nodes.getLength(); i++) {
            Element child = (Element) nodes.item(i);
            if (keyValue.equalsIgnoreCase(child.getAttribute(keyAttribute)) && !Texts.isEmpty(child.getAttribute(valueAttribute))) {
                return child.getAttribute(valueAttribute);
            }
        }
        return null;
    }

    /**
     * Formats tag metadata as styled text. Each directory gets a bold "[name]" header, followed by
     * one "tag: value" line per entry with values in valueColor. A long value gets moreLabel as a
     * LinkSpan in linkColor that carries the full value for linkHandler. The input is wrapped in a
     * SizedInputStream with 262144, as in readTagMap.
     */
    public static Editable buildMetadataText(InputStream in, int valueColor, int linkColor, final String moreLabel, final TextHandler linkHandler) throws IOException, TagException {
        MediaLibraryItem metadata = EcUtils.readMetadata(new SizedInputStream(in, 262144));
        Editable result = Editable.Factory.getInstance().newEditable("");
        Iterator<?> itor = ((List<?>) metadata.directories).iterator();
        // Because lastDirName starts as "", a directory whose name is empty never gets a header
        // line.
        String lastDirName = "";
        while (itor.hasNext()) {
            TagDirectory sec = (TagDirectory) itor.next();
            for (Iterator<?> it = Collections.unmodifiableCollection(sec.entries).iterator(); it.hasNext();) {
                TagEntry entry = (TagEntry) it.next();
                String dirName = sec.getName();
                // A header is written only when the directory name changes. A directory with no
                // entries gets no header.
                if (!dirName.equals(lastDirName)) {
                    final String dirLabel = "[" + dirName + "]";
                    final SpannableStringBuilder sb = new SpannableStringBuilder(dirLabel);
                    sb.setSpan(new StyleSpan(Typeface.BOLD), 0, dirLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // The leading newline is skipped for the first header, so the text never
                    // starts with a blank line.
                    result.append(result.length() > 0 ? "\n" : "").append(sb).append("\n");
                    lastDirName = dirName;
                }
                int tagIdx = entry.tag;
                TagDirectory owner = entry.directory;

                // date/time tags are marked as UTC
                boolean isDateTag = (tagIdx == 306 || tagIdx == 36868 || tagIdx == 36867);
                // The tag name is joined by string concatenation, so a null name appears as
                // "null".
                result.append(owner.getTagName(tagIdx) + (isDateTag ? " (UTC) : " : ": "));

                String valueStr = owner.descriptor.getDescription(tagIdx);
                String shortValue;
                // Values over 100 chars are cut. A 250-char value shows its first 100 chars, an
                // ellipsis and a space.
                if (valueStr != null && valueStr.length() > 100) {
                    shortValue = valueStr.substring(0, 100) + "\u2026 ";
                } else {
                    shortValue = "";
                }
                // A null or empty value leaves only the tag name on its line.
                if (!StringUtils.isEmpty(valueStr)) {
                    if (StringUtils.isEmpty(shortValue)) {
                        final SpannableStringBuilder valueSpan = new SpannableStringBuilder(valueStr);
                        valueSpan.setSpan(new ForegroundColorSpan(valueColor), 0, valueStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        result.append(valueSpan);
                    } else {
                        // long values are cut and followed by a link that shows the full text
                        final SpannableStringBuilder combined = new SpannableStringBuilder(shortValue);
                        combined.setSpan(new ForegroundColorSpan(valueColor), 0, shortValue.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        result.append(combined);
                        SpannableString linkSpan;
                        // Any failure while building the link, such as a null label, is caught
                        // here.
                        try {
                            linkSpan = new SpannableString(moreLabel);
                            linkSpan.setSpan(new LinkSpan(linkColor, linkHandler, valueStr), 0, moreLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } catch (final Throwable t) {
                            linkSpan = null;
                        }
                        result.append(linkSpan);
                    }
                }
                result.append("\n");
            }
        }
        return result;
    }

    /**
     * Picks a reader for the file behind listener from its extension. ConfigListener is built with
     * 8 and supplies the extension once, and that value drives every branch as well as the
     * fallback in the catch. Each reader is returned as Object, so callers must know which reader
     * types to expect.
     */
    public static Object createMediaExtractor(Tagger.FileInfoListener listener) {
        ConfigListener source = new ConfigListener(8, listener);
        String ext = source.getExtension();

        try {
            if ("opus".equalsIgnoreCase(ext)) {
                return new FlvTagData(source);
            }
            if ("flv".equalsIgnoreCase(ext)) {
                return new Marker(source);
            }
            Locale locale = LocaleUtils.LOCALE;
            // Wrapping the name in commas matches whole names only. "mk" becomes ",mk," and does
            // not match ",mkv,". A null extension throws here and is rethrown by the catch.
            if (",mkv,mka,webm,mk3d,".contains("," + ext.toLowerCase(locale) + ",")) {
                return new LoadState(source);
            }
            if (",3g2,mov,3gp,m4v,".contains("," + ext.toLowerCase(locale) + ",")) {
                return new Closeable(source);
            }
            // These settings go on the shared ImageConfig instance before the factory reads the
            // file.
            ImageConfig.getInstance().readMode = 2;
            ImageConfig.getInstance().readDepth = 8;
            ImageConfig.getInstance().readLimit = 5;
            ImageConfig.getInstance().readFlags = 1;
            return TagReaderFactory.create(source);
        } catch (Throwable t) {
            // Only an unsupported format, or any failure on an "mp4" file, falls back to the
            // Closeable reader. Every other error propagates.
            if (!(t instanceof UnsupportedFormatException)
                    && !"mp4".equalsIgnoreCase(ext)) {
                throw t;
            }
            return new Closeable(source);
        }
    }

    /**
     * Reads document metadata through the book's PageCountCache. The document is opened with uri
     * and password, its PageInfo is read, and the document is closed again. The two dates go
     * through EcUtils.formatDate, and the other six fields are returned as stored.
     */
    public static String[] queryMetadataFields(Object book,
            Uri uri, String password) throws FileNotFoundException {
        // A missing book yields null, not an empty array.
        if (book == null) {
            return null;
        }
        PaintbrushImpl core = ((BookWrapper) book).core;
        PageCountCache cache = (PageCountCache) core.cache;
        // An empty string is passed to openDocument as null.
        if (StringUtils.isEmpty(password)) {
            password = null;
        }
        PageRef document = null;
        try {
            // If openDocument throws, document is still null and the finally block has nothing to
            // close.
            document = cache.openDocument((Context) core.context, uri, password);
            final PageInfo info = cache.getMeta(document);
            // Callers read the eight fields by position, so this order must stay fixed.
            return new String[]{info.title, info.author,
                    info.subject, info.keywords,
                    info.creator, info.producer, EcUtils.formatDate(info.creationDate),
                    EcUtils.formatDate(info.modDate)};
        } finally {
            // Close errors are swallowed so they never replace the returned array or the original
            // exception.
            if (document != null) {
                try {
                    cache.closeDocument(document);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Parses a TGA file into one int per pixel, as decodeTga passes them to Bitmap.createBitmap.
     * The 18-byte header is read first, and the image type then selects how the pixel bytes are
     * checked and unpacked. Types 2, 3 and 1 read pixels in place from in. Types 9, 10 and 11
     * first expand them with decodeTgaRle into a buffer that starts at 0. The descriptor byte goes
     * to the unpackers unchanged. Unsupported types and size mismatches raise IOException.
     */
    public static int[] decodeTgaPixels(byte[] in)
            throws IOException {
        // image header fields (TGA layout)
        if (in == null || in.length < 18) {
            throw new IOException("Invalid image header");
        }
        int imageType = in[2] & 255;
        // The 16-bit fields are little-endian. Bytes 0x80, 0x02 give 640.
        int colorMapStart = (in[3] & 255) | ((in[4] & 255) << 8);
        int colorMapLength = (in[5] & 255) | ((in[6] & 255) << 8);
        int colorMapEntrySize = in[7] & 255;
        int width = (in[12] & 255) | ((in[13] & 255) << 8);
        int height = (in[14] & 255) | ((in[15] & 255) << 8);
        int bitsPerPixel = in[16] & 255;
        int descriptor = in[17] & 255;
        // The image ID, whose length is the first byte, follows the 18-byte header.
        int origin = 18 + (in[0] & 255);

        int[] imageData;
        switch (imageType) {
        // Type 2 is uncompressed true-color. The bytes after the header and ID must cover width ×
        // height pixels.
        case 2:

            checkPixelData(width, height, bitsPerPixel, in.length - origin);
            imageData = unpackRgbPixels(width, height, bitsPerPixel,
                    in, origin, descriptor);
            break;
        // Type 3 is uncompressed grayscale and is checked the same way.
        case 3:

            checkPixelData(width, height, bitsPerPixel, in.length - origin);
            imageData = unpackGrayPixels(width, height, bitsPerPixel,
                    in, origin, descriptor);
            break;
        // Type 9 is run-length encoded and color-mapped. unpackIndexedPixels gets the expanded
        // index bytes, plus in and colorMapStart for the color map.
        case 9:

            // The color map table sits between the header and the pixels. With 24-bit entries and
            // a length of 256, origin moves 768 bytes forward.
            origin += (colorMapEntrySize + 7) / 8 * colorMapLength;
            if (origin > in.length) {
                throw new IOException("Invalid image header");
            }
            // Compressed data gives no bound on output size, so only overflow is caught here.
            // 65535 × 65535 × 4 bytes is about 17.2 billion, which is over Integer.MAX_VALUE and
            // is rejected.
            checkPixelData(width, height, bitsPerPixel, Integer.MAX_VALUE);
            byte[] unpacked = decodeTgaRle(width, height, bitsPerPixel, origin,
                    in);
            imageData = unpackIndexedPixels(width, height, colorMapEntrySize,
                    unpacked, 0, in, colorMapStart, descriptor);
            break;
        // Types 10 and 11 are the run-length forms of types 2 and 3 and are unpacked by the same
        // methods.
        case 10:

            checkPixelData(width, height, bitsPerPixel, Integer.MAX_VALUE);
            byte[] unpacked1 = decodeTgaRle(width, height, bitsPerPixel, origin,
                    in);
            imageData = unpackRgbPixels(width, height, bitsPerPixel,
                    unpacked1, 0, descriptor);
            break;
        case 11:

            checkPixelData(width, height, bitsPerPixel, Integer.MAX_VALUE);
            byte[] unpacked2 = decodeTgaRle(width, height, bitsPerPixel, origin,
                    in);
            imageData = unpackGrayPixels(width, height, bitsPerPixel,
                    unpacked2, 0, descriptor);
            break;
        // Type 1 is uncompressed and color-mapped. origin skips the color map as for type 9, and
        // the index bytes that follow must fit in what remains of in.
        case 1:

            origin += (colorMapEntrySize + 7) / 8 * colorMapLength;
            if (origin > in.length) {
                throw new IOException("Invalid image header");
            }
            checkPixelData(width, height, bitsPerPixel, in.length - origin);
            imageData = unpackIndexedPixels(width, height, colorMapEntrySize,
                    in, origin, in, colorMapStart, descriptor);
            break;
        default:

            throw new IOException("Unsupported image type: " + imageType);
        }
        return imageData;
    }

    private static void checkPixelData(int width, int height, int bitsPerPixel, int available)
            throws IOException {
        // The long product keeps large dimensions from overflowing int. Bytes per pixel round up,
        // so 15 bits takes 2 bytes. For example, 640 × 480 at 24 bits needs 921600 bytes.
        long needed = (long) width * height * ((bitsPerPixel + 7) / 8);
        if (needed > available) {
            throw new IOException("Invalid image data size");
        }
    }

    /**
     * Collects tag names and descriptions from every directory into one map, reading through the
     * same SizedInputStream wrapper with 262144 as buildMetadataText. Unlike that method, it keeps
     * no directory grouping, no order and no styling.
     */
    public static HashMap readTagMap(InputStream in)
            throws IOException, TagException {
        MediaLibraryItem metadata = EcUtils.readMetadata(new SizedInputStream(in, 262144));
        HashMap<String, String> tags = new HashMap<String, String>();
        for (Iterator<?> it = ((List<?>) metadata.directories).iterator(); it.hasNext(); ) {
            final TagDirectory directory = (TagDirectory) it.next();
            for (Iterator<?> iit = Collections.unmodifiableCollection(directory.entries).iterator(); iit.hasNext(); ) {
                final TagEntry entry = (TagEntry) iit.next();
                final String tagName = entry.directory.getTagName(entry.tag);
                final String tagValue = entry.directory.descriptor.getDescription(entry.tag);
                // Entries with an empty name or value are skipped. A name repeated in a later
                // directory overwrites the earlier value.
                if (!StringUtils.isEmpty(tagName)
                        && !StringUtils.isEmpty(tagValue)) {
                    tags.put(tagName, tagValue);
                }
            }
        }
        return tags;
    }

    /**
     * Namespace for every NCX lookup in parseNavPoints. content, navLabel and text are all found
     * as children in it.
     */
    private static final String NS_NCX = "http://www.daisy.org/z3986/2005/ncx/";

    /**
     * Builds TocEntry objects from NCX navPoint nodes, recursing into each kept point's child
     * nodes for nested entries. hrefToIndex maps a document path without its anchor to the
     * document's index, and opsPath is put in front of each src before normalizing. The result
     * keeps document order.
     */
    public static ArrayList parseNavPoints(
            NodeList navPoints, LinkedHashMap hrefToIndex, String opsPath) {
        // A null list gives an empty result.
        if (navPoints == null) {
            return new ArrayList();
        }
        ArrayList result = new ArrayList();
        for (int i = 0; i < navPoints.getLength(); i++) {
            final Node np = navPoints.item(i);
            // Whitespace text nodes and any element other than navPoint are skipped.
            if (np.getNodeType() == Node.ELEMENT_NODE
                    && "navPoint".equals(np.getLocalName())) {
                final Element e = (Element) np;
                final Element content = NodeTextExtractor.getChild(e, NS_NCX, "content");
                // The src is unescaped when LinkUtils.unescape returns a value, and used raw when
                // it returns null.
                String relHref = NodeTextExtractor.getAttribute(content, NS_NCX, "src");
                final String linked = LinkUtils.unescape(relHref);
                if (linked != null) {
                    relHref = linked;
                }
                // Paths are joined by plain concatenation, so opsPath needs its trailing
                // separator: "OEBPS/" + "ch1.html".
                String href = PathUtils
                        .normalize(opsPath + relHref);
                // hname, the path without its anchor, is the key looked up in hrefToIndex and is
                // stored in the entry.
                final String hname = PathUtils.removeAnchor(href);
                final Element navLabel = NodeTextExtractor.getChild(e, NS_NCX, "navLabel");
                final Element text = NodeTextExtractor.getChild(navLabel, NS_NCX,
                        "text");
                final Integer index = (Integer) hrefToIndex.get(hname);
                TocEntry root;
                // A navPoint whose file is not in hrefToIndex is dropped along with all of its
                // nested points.
                if (index != null) {
                    String title = NodeTextExtractor.getText(text);
                    // Children are parsed before this entry is built, using the same map and
                    // opsPath.
                    ArrayList children = BookUtils.parseNavPoints(e.getChildNodes(), hrefToIndex, opsPath);
                    // keep only the part after '#' as the anchor
                    if (!StringUtils.isEmpty(href)) {
                        // For "OEBPS/ch1.html#sec2" the stored anchor is "sec2". Without a '#' it
                        // is "", and an empty href stays as it is.
                        int hashPos = href.indexOf('#');
                        if (hashPos < 0) {
                            href = "";
                        } else {
                            href = href.substring(hashPos + 1);
                        }
                    }
                    root = new TocEntry(hname, title, null, children, href, index.intValue());
                } else {
                    root = null;
                }
                if (root != null) {
                    result.add(root);
                }
            }
        }
        return result;
    }
}
