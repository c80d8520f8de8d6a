package libs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import com.fenbemex.AppImpl;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Pattern;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class BookUtils implements UtilityBase {
    // Bit shifts of the red, green, blue and alpha channels in an ARGB pixel
    public static final ChannelLayout ARGB_LAYOUT;

    static {
        new FieldElement(0);
        ARGB_LAYOUT = new ChannelLayout(16, 8, 0, 24, 0);
    }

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
        return t.limb0 > 67108844L && (t.limb1 & t.limb3 & t.limb5 & t.limb7 & t.limb9) == 33554431L
                && (t.limb2 & t.limb4 & t.limb6 & t.limb8) == 67108863L
                || t.limb9 > 33554431L;
    }

    // Expands TGA run-length encoded pixel data starting at the given offset
    public static byte[] decodeTgaRle(int width, int height, int bitsPerPixel, int offset, byte[] data) {
        int bytesPerPixel = bitsPerPixel / 8;
        byte[] pixel = new byte[bytesPerPixel];
        int size = width * bytesPerPixel * height;
        byte[] out = new byte[size];
        int outPos = 0;
        while (outPos < size) {
            int pos = offset + 1;
            int header = data[offset] & 0xff;
            if ((header & 0x80) != 0) {
                // run packet: one pixel repeated
                int k = 0;
                while (k < bytesPerPixel) {
                    pixel[k] = data[pos];
                    k++;
                    pos++;
                }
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
                int count = header * bytesPerPixel;
                int k = 0;
                while (k < count) {
                    out[outPos] = data[pos];
                    k++;
                    outPos++;
                    pos++;
                }
            }
            offset = pos;
        }
        return out;
    }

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
        privateKey[31] = (byte) ((privateKey[31] &= 0x7f) | 0x40);
        privateKey[0] &= 0xf8;
        curve25519Core(publicKey, privateKey, null);
    }

    public static void startTask(int type, HashSet files, String destination, String mode, int option, String extraKey, String extraValue) {
        int taskId = AppImpl.taskManager.addTask(files, type, null, null, false);
        FileTask task = AppImpl.taskManager.getTask(taskId);
        task.automated = true;
        task.silent = true;
        task.noPrompt = true;
        task.option = option;
        try {
            if (StrUtils.isEmpty(mode)) {
                task.conflictMode = 5;
            } else {
                int l;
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
        if (task.conflictMode == 5) {
            task.folderConflictMode = 5;
        } else {
            task.folderConflictMode = 2;
        }
        TaskExtra extra = !StrUtils.isEmpty(extraKey) ? TaskExtras.create(((FileEntry) files.iterator().next()).getPath(), extraKey, extraValue) : null;
        FileProvider provider;
        if (!StrUtils.isEmpty(destination)) {
            provider = FileProviders.forPath(destination, null, true);
        } else {
            provider = null;
        }
        if (provider != null) {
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
        SysUtils.getHandler().postDelayed(new StartTaskRunnable(task, destination, provider, extraValue, extra), 200L);
    }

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

    public static void applyApi18Compat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Api18Compat.apply();
        }
    }

    // Field multiplication modulo 2^255 - 19 on 10-limb elements
    public static final void multiply(FieldElement t, FieldElement t1, FieldElement t3) {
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
        long l = x9 * y9 * 38L
                + LongMath.mulAdd(x7, y1, x5 * y3 + (x3 * y5 + x1 * y7), 2L, x8 * y0 + (x6 * y2 + (x4 * y4 + (x2 * y6 + x0 * y8))));
        long l1 = l & 0x3ffffffL;
        long l2 = x9 * y0 + (x8 * y1
                + (x7 * y2 + (x6 * y3 + (x5 * y4 + (x4 * y5 + (x3 * y6 + (x2 * y7 + (x1 * y8 + (x0 * y9 + (l >> 26))))))))));
        long l3 = l2 & 0x1ffffffL;
        long n = LongMath.mulAdd(x9, y1, x7 * y3 + (x5 * y5 + (x3 * y7 + x1 * y9)), 38L,
                LongMath.mulAdd(x8, y2, x6 * y4 + (x4 * y6 + (x2 * y8 + (l2 >> 25))), 19L, x0 * y0));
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
        long l4 = (n7 >> 25) + l1;
        t.limb8 = l4 & 0x3ffffffL;
        t.limb9 = l3 + (l4 >> 26);
    }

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
        long l1 = t1.limb8 * factor;
        long l2 = l1 & 0x3ffffffL;
        long l3 = t1.limb9 * factor + (l1 >> 26);
        long l4 = l3 & 0x1ffffffL;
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
        long l13 = (l12 >> 25) + l2;
        t.limb8 = 0x3ffffffL & l13;
        t.limb9 = l4 + (l13 >> 26);
    }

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
                Bitmap bitmap = renderer.renderPage((DocumentModel) renderer.document, page, width, height);
                try {
                    boolean isPng = "PNG".equalsIgnoreCase(format);
                    boolean isWebp = "WEBP".equalsIgnoreCase(format) && Platform.isWebpEncodingSupported();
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

    public static void extractParts(Object request, String dir, String baseName) throws IOException, InterruptedException {
        try {
            if (!(request instanceof ExtractRequest)) {
                throw new LocalizedException(new String[0]);
            }
            ExtractRequest extractRequest = (ExtractRequest) request;
            FileRef source = extractRequest.source;
            Thread thread = Thread.currentThread();
            RandomAccess input = null;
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
                                String partName = entryFileName(part.name);
                                String prefix;
                                if (partName != null) {
                                    prefix = baseName + "." + partName.toLowerCase(Platform.LOCALE);
                                } else {
                                    prefix = baseName;
                                }
                                String fileName = prefix + "." + BodyTypes.extension(part.type).toLowerCase(Platform.LOCALE);
                                StorageFile target = ((StorageFile) source).resolve(dir, fileName);
                                RandomAccess output = null;
                                String targetPath;
                                StorageFile storage;
                                try {
                                    output = target.open("rw");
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
                                    Reflection.invoke(storage.listener, "notifyFileCreated", new Class[]{String.class}, new Object[]{targetPath});
                                } catch (Throwable e1) {}
                                output.close();
                            }
                        }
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
                                    long end = attachment.size + offset;
                                    input.seek(offset);
                                    long length = end - offset;
                                    byte[] buffer = new byte[(int) Math.min(262144L, length)];
                                    long copied = 0L;
                                    while (true) {
                                        int read = input.read(buffer);
                                        if (read != -1) {
                                            if (thread.isInterrupted()) {
                                                throw new InterruptedException();
                                            }
                                            if (read + copied > length) {
                                                read = (int) (length - copied);
                                            }
                                            output.write(buffer, 0, read);
                                            copied += (long) read;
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
                if (input != null) {
                    input.close();
                }
                throw e;
            }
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
        String fileName = name.replace('/', '_').replace('\\', '_');
        if (fileName.equals(".") || fileName.equals("..")) {
            return "_";
        }
        return fileName;
    }

    public static void relaunchActivity(Activity activity, Intent intent) {
        if (Platform.isModernApi()) {
            ActivityHelper.relaunch(activity, intent);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            activity.finish();
        }
    }

    public static void search(Object handle, boolean forward, String query) {
        ((DocumentView) ((DocumentHandle) handle).renderer.view).search(query, forward, true);
    }

    // Returns to the last page in the history, if any
    public static boolean goBack(Object handle) {
        boolean result = false;
        if (handle != null) {
            DocumentView view = (DocumentView) ((DocumentHandle) handle).renderer.view;
            synchronized (view.pageHistory) {
                int handled;
                try {
                    if (view.pageHistory.size() <= 0) {
                        handled = 0;
                    } else {
                        ArrayList list = view.pageHistory;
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

    public static void ensureRenderer(Object handle) {
        if (handle != null) {
            ((DocumentHandle) handle).renderer.getClass();
        }
    }

    // Finds the value attribute of the first OPF element whose key attribute matches
    public static String findOpfAttribute(Element element, String tagName, String keyAttribute, String keyValue, String valueAttribute) {
        NodeList nodes = element.getElementsByTagNameNS("http://www.idpf.org/2007/opf", tagName);
        for (int i = 0; i < nodes.getLength(); i++) {
            Element child = (Element) nodes.item(i);
            if (keyValue.equalsIgnoreCase(child.getAttribute(keyAttribute)) && !Texts.isEmpty(child.getAttribute(valueAttribute))) {
                return child.getAttribute(valueAttribute);
            }
        }
        return null;
    }
}
