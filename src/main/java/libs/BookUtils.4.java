package libs;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import com.fenbemex.addons.Tagger;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class BookUtils implements PointOps {
	public static SharedState STATE;

	public static Editable buildMetadataText(InputStream in, int valueColor, int linkColor, final String moreLabel, final TextHandler linkHandler) throws IOException, TagException {
		MediaLibraryItem metadata = EcUtils.readMetadata(new SizedInputStream(in, 262144));
		Editable result = Editable.Factory.getInstance().newEditable("");
		Iterator<?> itor = ((List<?>) metadata.directories).iterator();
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
		case 2:

			checkPixelData(width, height, bitsPerPixel, in.length - origin);
			imageData = unpackRgbPixels(width, height, bitsPerPixel,
					in, origin, descriptor);
			break;
		case 3:

			checkPixelData(width, height, bitsPerPixel, in.length - origin);
			imageData = unpackGrayPixels(width, height, bitsPerPixel,
					in, origin, descriptor);
			break;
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

	private static final String NS_NCX = "http://www.daisy.org/z3986/2005/ncx/";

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
				String relHref = NodeTextExtractor.getAttribute(content, NS_NCX, "src");
				final String linked = LinkUtils.unescape(relHref);
				if (linked != null) {
					relHref = linked;
				}
				// Paths are joined by plain concatenation, so opsPath needs its trailing
				// separator: "OEBPS/" + "ch1.html".
				String href = PathUtils
						.normalize(opsPath + relHref);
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
					ArrayList children = BookUtils.parseNavPoints(e.getChildNodes(), hrefToIndex, opsPath);
					// keep only the part after '#' as the anchor
					if (!StringUtils.isEmpty(href)) {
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
