/*
 * Parses a MOBI e-book from a stream into a book object and a fixed-order array of metadata, and
 * also holds unrelated static helpers. parseMobiFile reads the database header and record table,
 * then the MOBI text header and its optional EXTH metadata block, then classifies every later
 * record by its index and leading bytes. It ends by pulling charset, title, cover, dates,
 * identifiers and text fields out of the EXTH records. parseTocList turns a nested HTML ordered
 * list into table-of-contents entries keyed through an anchor map. The other members are
 * field-element arithmetic, page-count lookups on a document holder, file-entry lookup and EXTH
 * record removal.
 */
package libs;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public abstract class BookUtils implements PointOps {
	public static Object[] parseMobiFile(InputStream input) throws IOException {
		// Every record below is sliced from this one array, so all record offsets and lengths must
		// fall inside it.
		byte[] header = StreamUtils.readFully(input, 4096);
		MobiHeader mobi = new MobiHeader();
		mobi.name = ByteReader.decode(null, ByteReader.slice(0, 32, header));
		mobi.attributes = ByteReader.readInt(32, 2, header);
		mobi.version = ByteReader.readInt(34, 2, header);
		mobi.creationDate = ByteReader.readUnsignedInt(36, header);
		mobi.modificationDate = ByteReader.readUnsignedInt(40, header);
		mobi.backupDate = ByteReader.readUnsignedInt(44, header);
		mobi.modificationNumber = ByteReader.readUnsignedInt(48, header);
		mobi.appInfoId = ByteReader.readUnsignedInt(52, header);
		mobi.sortInfoId = ByteReader.readUnsignedInt(56, header);
		mobi.type = ByteReader.readUnsignedInt(60, header);
		mobi.creator = ByteReader.readUnsignedInt(64, header);
		mobi.uniqueIdSeed = ByteReader.readUnsignedInt(68, header);
		mobi.nextRecordListId = ByteReader.readUnsignedInt(72, header);
		mobi.recordCount = ByteReader.readInt(76, 2, header);
		mobi.recordInfos = new ArrayList<MobiRecordInfo>(mobi.recordCount);
		for (int i = 0; i < mobi.recordCount; i++) {
			MobiRecordInfo recInfo = new MobiRecordInfo(header, i);
			mobi.recordInfos.add(recInfo);
		}
		// Record 0 holds the MOBI text header; its start and length come from the record table
		// just built.
		long start = mobi.getRecordInfo(0).getOffset();
		long end = RecordOffsets.getRecordLength(mobi, 0);
		MobiHeaderExt mobiExt = new MobiHeaderExt(header, start, end);
		mobiExt.compression = ByteReader.readInt(0, 2, mobiExt.data);
		mobiExt.reserved1 = ByteReader.readInt(2, 2, mobiExt.data);
		mobiExt.textLength = ByteReader.readInt(4, 4, mobiExt.data);
		mobiExt.recordCount = ByteReader.readInt(8, 2, mobiExt.data);
		mobiExt.recordSize = ByteReader.readInt(10, 2, mobiExt.data);
		mobiExt.encryptionType = ByteReader.readInt(12, 2, mobiExt.data);
		mobiExt.reserved2 = ByteReader.readInt(14, 2, mobiExt.data);
		String id = ByteReader.decode(null, ByteReader.slice(16, 4, mobiExt.data));
		// The text header must carry the MOBI identifier at byte 16, otherwise parsing stops with
		// an IOException.
		if (ByteReader.not(ByteReader.areEqual(id, "MOBI"))) {
			throw new IOException("Expected to find EXTH header identifier EXTH but got '" + id + "' instead");
		}
		int headerLen = ByteReader.readInt(20, 4, mobiExt.data);
		mobiExt.mobiType = ByteReader.readInt(24, 4, mobiExt.data);
		mobiExt.textEncoding = ByteReader.readInt(28, 4, mobiExt.data);
		mobiExt.uniqueId = ByteReader.readInt(32, 4, mobiExt.data);
		mobiExt.fileVersion = ByteReader.readInt(36, 4, mobiExt.data);
		mobiExt.orthographicIndex = ByteReader.readInt(40, 4, mobiExt.data);
		mobiExt.inflectionIndex = ByteReader.readInt(44, 4, mobiExt.data);
		mobiExt.indexNames = ByteReader.readInt(48, 4, mobiExt.data);
		mobiExt.indexKeys = ByteReader.readInt(52, 4, mobiExt.data);
		mobiExt.extraIndex0 = ByteReader.readInt(56, 4, mobiExt.data);
		mobiExt.extraIndex1 = ByteReader.readInt(60, 4, mobiExt.data);
		mobiExt.extraIndex2 = ByteReader.readInt(64, 4, mobiExt.data);
		mobiExt.extraIndex3 = ByteReader.readInt(68, 4, mobiExt.data);
		mobiExt.extraIndex4 = ByteReader.readInt(72, 4, mobiExt.data);
		mobiExt.extraIndex5 = ByteReader.readInt(76, 4, mobiExt.data);
		mobiExt.firstNonBookIndex = ByteReader.readInt(80, 4, mobiExt.data);
		mobiExt.fullNameOffset = ByteReader.readInt(84, 4, mobiExt.data);
		mobiExt.fullNameLength = ByteReader.readInt(88, 4, mobiExt.data);
		mobiExt.locale = ByteReader.readInt(92, 4, mobiExt.data);
		mobiExt.inputLanguage = ByteReader.readInt(96, 4, mobiExt.data);
		mobiExt.outputLanguage = ByteReader.readInt(100, 4, mobiExt.data);
		mobiExt.minVersion = ByteReader.readInt(104, 4, mobiExt.data);
		mobiExt.firstImageIndex = ByteReader.readInt(108, 4, mobiExt.data);
		mobiExt.huffmanRecordOffset = ByteReader.readInt(112, 4, mobiExt.data);
		mobiExt.huffmanRecordCount = ByteReader.readInt(116, 4, mobiExt.data);
		mobiExt.huffmanTableOffset = ByteReader.readInt(120, 4, mobiExt.data);
		mobiExt.huffmanTableLength = ByteReader.readInt(124, 4, mobiExt.data);
		mobiExt.exthFlags = ByteReader.readInt(128, 4, mobiExt.data);
		
		// Each optional field is read only when headerLen covers its bytes, and unread fields are
		// left as they were; for example headerLen 232 reads up to srcsCount at 228 but not
		// extraDataFlags at 240.
		if (headerLen >= 194) mobiExt.firstContentRecord = ByteReader.readInt(192, 2, mobiExt.data);
		if (headerLen >= 196) mobiExt.lastContentRecord = ByteReader.readInt(194, 2, mobiExt.data);
		if (headerLen >= 204) mobiExt.fcisRecord = ByteReader.readInt(200, 4, mobiExt.data);
		if (headerLen >= 208) mobiExt.fcisCount = ByteReader.readInt(204, 4, mobiExt.data);
		if (headerLen >= 212) mobiExt.flisRecord = ByteReader.readInt(208, 4, mobiExt.data);
		if (headerLen >= 216) mobiExt.flisCount = ByteReader.readInt(212, 4, mobiExt.data);
		if (headerLen >= 228) mobiExt.srcsRecord = ByteReader.readInt(224, 4, mobiExt.data);
		if (headerLen >= 232) mobiExt.srcsCount = ByteReader.readInt(228, 4, mobiExt.data);
		if (headerLen >= 244) mobiExt.extraDataFlags = ByteReader.readInt(240, 4, mobiExt.data);
		if (headerLen >= 248) mobiExt.indxRecord = ByteReader.readInt(244, 4, mobiExt.data);
		if (headerLen >= 256) mobiExt.fragmentIndex = ByteReader.readInt(252, 4, mobiExt.data);
		if (headerLen >= 264) mobiExt.skeletonIndex = ByteReader.readInt(260, 4, mobiExt.data);
		if (headerLen >= 268) mobiExt.guideIndex = ByteReader.readInt(264, 4, mobiExt.data);
		if (headerLen >= 276) mobiExt.guideIndex = ByteReader.readInt(272, 4, mobiExt.data);
		// Bit 0x40 of the flags marks an EXTH header after the MOBI header
		if ((mobiExt.exthFlags & 0x40) != 0) {
			// The EXTH block begins headerLen + 16 bytes into the record; its identifier and
			// record count are read through exth.position before any record is touched.
			ExthHeader exth = new ExthHeader(headerLen + 16, 0);
			byte[] content = mobiExt.data;
			String identifier = ByteReader.decode(null, ByteReader.slice(exth.position(0), 4, content));
			int count = ByteReader.toInt(ByteReader.slice(exth.position(8), 4, content));
			if (ByteReader.not(ByteReader.areEqual(identifier, "EXTH"))) {
				throw new IOException("Expected to find EXTH header identifier EXTH but got '" + identifier + "' instead");
			}
			// Each EXTH record needs at least 8 bytes of type and length, so a count above
			// content.length / 8 cannot fit and is rejected before the list is sized.
			if (count < 0 || count > content.length / 8) {
				throw new IOException("Invalid EXTH record count");
			}
			exth.records = new ArrayList<ExthRecord>(count);
			for (int i = 0; i < count; i++) {
				int offset = exth.recordOffset(i);
				checkRange(offset, 8, content);
				int type = ByteReader.readInt(offset, 4, content);
				DocumentContext context = (DocumentContext) DocumentContext.BY_CODE.get(type);
				// Known type codes are stored through their DocumentContext code and unknown ones
				// keep the raw value, so records of unknown types are kept rather than dropped.
				ExthRecord record = new ExthRecord(context == null ? type : context.code);
				// The stored length includes the 8-byte type and length fields; a length of 12
				// yields 4 data bytes starting at offset + 8, and anything under 8 is rejected.
				int len = ByteReader.readInt(offset + 4, 4, content);
				if (len < 8) {
					throw new IOException("Invalid EXTH record length");
				}
				offset += 8;
				len -= 8;
				checkRange(offset, len, content);
				record.data = ByteReader.slice(offset, len, content);
				exth.records.add(record);
			}
			mobiExt.exthHeader = exth;
		}
		// Extra data starts 280 bytes in, plus the EXTH size when that block is present, and runs
		// to the end of the record.
		int offset = mobiExt.exthHeader == null ? 0 : mobiExt.exthHeader.getSize();
		offset += 280;
		mobiExt.extraData = ByteReader.slice(offset, mobiExt.length - offset, mobiExt.data);
		ArrayList records = new ArrayList<>();
		records.add(mobiExt);
		final int recordCount = mobi.recordCount;
		// Indexing starts at 1 because record 0 is the text header added above.
		for (int idx = 1; idx < recordCount; idx++) {
			int recordStart = (int) mobi.getRecordInfo(idx).getOffset();
			int recordEnd = (int) RecordOffsets.getRecordLength(mobi, idx);
			byte[] recordData = ByteReader.slice(recordStart, recordEnd, header);
			// Records 1..recordCount of the text header hold the book text
			Integer rangeStart = 1;
			// When mobiExt.recordCount is 0 the two ends are swapped below, so the range becomes
			// 0..1 and record 1 is still typed as text.
			Integer rangeEnd = mobiExt.recordCount;
			if (rangeStart == null || rangeEnd == null) {
				throw new IllegalArgumentException("Elements in a range must not be null: element1=" + rangeStart
						+ ", element2=" + rangeEnd);
			}
			NaturalComparator comparator = NaturalComparator.INSTANCE;
			if (comparator.compare(rangeStart, rangeEnd) >= 1) {
				Integer swap = rangeEnd;
				rangeEnd = rangeStart;
				rangeStart = swap;
			}
			Integer index = idx;
			int type;
			// Checks run in a fixed order and the first match wins: indices in the text range are
			// type 2 whatever their bytes, INDX comes before the two-zero-byte marker that must
			// sit right after the last text record, cover and thumbnail are matched by their EXTH
			// offsets, and only then are image bytes inspected.
			if (!(index == null || comparator.compare(index, rangeStart) <= -1 || comparator.compare(index, rangeEnd) >= 1))
				type = 2;
			else if (ByteReader.startsWith(recordData, "INDX".getBytes()))
				type = 3;
			else if ((mobiExt.recordCount + 1 == idx) && (recordData.length == 2) && ByteReader.startsWith(recordData, new byte[]{0, 0}))
				type = 15;
			else if (ByteReader.startsWith(recordData, "TAGX".getBytes()))
				type = 4;
			else if (ByteReader.startsWith(recordData, "FLIS".getBytes()))
				type = 7;
			else if (ByteReader.startsWith(recordData, "FCIS".getBytes()))
				type = 8;
			else if (ByteReader.startsWith(recordData, "FDST".getBytes()))
				type = 9;
			else if (ByteReader.startsWith(recordData, "DATP".getBytes()))
				type = 10;
			else if (ByteReader.startsWith(recordData, "SRCS".getBytes()))
				type = 11;
			else if (ByteReader.startsWith(recordData, "CMET".getBytes()))
				type = 12;
			else if (ByteReader.startsWith(recordData, "AUDI".getBytes()))
				type = 13;
			else if (ByteReader.startsWith(recordData, "VIDE".getBytes()))
				type = 14;
			else if (ByteReader.matchesExthOffset(mobiExt, DocumentContext.COVER_OFFSET, idx))
				type = 16;
			else if (ByteReader.matchesExthOffset(mobiExt, DocumentContext.THUMBNAIL_OFFSET, idx))
				type = 17;
			else {
				// Image records are recognised by the magic bytes of their format
				boolean isImage;
				// Records of 4 bytes or fewer are never taken as images and fall to type 19.
				if (recordData.length > 4) {
					int first = ByteReader.readInt(0, 1, recordData);
					int second = ByteReader.readInt(1, 1, recordData);
					int third = ByteReader.readInt(2, 1, recordData);
					int fourth = ByteReader.readInt(3, 1, recordData);
					isImage = first == 71 && second == 73 || first == 137 && second == 80 || first == 255 && second == 216
							|| first == 255 && second == 217 || first == 66 && second == 77 || first == 77 && second == 77
							|| first == 73 && second == 73 || first == 56 && second == 66 || first == 80 && second == 49
							|| first == 80 && second == 52 || first == 80 && second == 50 || first == 80 && second == 53
							|| first == 80 && second == 51 || first == 80 && second == 54
							|| first == 151 && second == 74 && third == 66 && fourth == 50;
				} else {
					isImage = false;
				}
				type = isImage ? 18 : 19;
			}
			byte[] origData = ByteReader.slice(recordStart, recordEnd, header);
			// Only type 3 gets an IndexRecord; every other type, images included, becomes a
			// DataRecord that keeps its type code.
			Object record = type == 3 ? new IndexRecord(origData) : new DataRecord(origData, type);
			records.add(record);
		}
		MobiBook book = new MobiBook(mobi, mobiExt, records);
		int codePage = mobiExt.textEncoding;
		String charsetName = null;
		// Code pages 1252, 65001 and 65002 map to named charsets; any other value falls back to
		// UTF-8 in charset below.
		if (codePage == 1252) {
			charsetName = "Cp1252";
		} else if (codePage == 65001) {
			charsetName = "UTF-8";
		} else if (codePage == 65002) {
			charsetName = "UTF-16";
		}
		String charset = charsetName == null ? "UTF-8" : charsetName;
		BookContent content = book.content;
		CharsetInfo charsetInfo = content.getCharsetInfo();
		// With no charset info record the encoding string is "en".
		String encoding = charsetInfo != null
				? ByteReader.decode(null, charsetInfo.record.data)
				: "en";
		// The full-name range is checked against the header record before slicing, so a bad offset
		// or length throws an IOException instead of reading past the array.
		checkRange(mobiExt.fullNameOffset, mobiExt.fullNameLength, mobiExt.data);
		byte[] titleData = ByteReader.slice(mobiExt.fullNameOffset, mobiExt.fullNameLength, mobiExt.data);
		// The title is decoded with the same code-page mapping as above, but an unknown code page
		// passes null instead of falling back to UTF-8.
		String title = ByteReader.decode(mobiExt.textEncoding == 1252
				? "Cp1252"
				: mobiExt.textEncoding == 65001
				? "UTF-8"
				: mobiExt.textEncoding == 65002
				? "UTF-16"
				: null,  titleData);
		// Cover and thumbnail bytes are null when no record was typed 16 or 17.
		DataRecord coverImg = book.findRecord(16);
		byte[] imageBytes = coverImg != null ? coverImg.data : null;
		DataRecord thumbImg = book.findRecord(17);
		byte[] thumbImageBytes = thumbImg != null ? thumbImg.data : null;
		ArrayList<ExthRecord> dateRecords = EcUtils.findRecords(content.getRecords(), DocumentContext.PUBLISHING_DATE);
		ArrayList<PublishingDate> dates = new ArrayList<PublishingDate>(dateRecords.size());
		for (ExthRecord record : dateRecords)
			dates.add(new PublishingDate(record));
		Date date = null;
		Iterator<PublishingDate> iterator = dates.iterator();
		// Only the first publishing date is parsed
		parse:
		if (iterator.hasNext()) {
			String str = ByteReader.decode("UTF_8", iterator.next().record.data);
			String[] formats = PublishingDate.FORMATS;
			TimeZone timeZone = TimeZone.getDefault();
			Locale locale = Locale.getDefault();
			ParsePosition pos = new ParsePosition(0);
			// Each of the 33 formats is tried in turn, and a result counts only when parsing
			// consumed the whole string; a format that stops partway moves pos without a match.
			for (int i = 0; i < 33; i++) {
				SimpleDateFormat sdf = new SimpleDateFormat(formats[i], locale);
				sdf.setTimeZone(timeZone);
				sdf.setLenient(true);
				try {
					Date parsed = sdf.parse(str, pos);
					if (pos.getIndex() == str.length()) {
						date = parsed;
						break parse;
					}
				} catch (IllegalArgumentException error) {
				}
				// Resetting pos is needed because a partial parse leaves its index advanced, which
				// would make the next format start mid-string.
				pos.setIndex(0);
			}
		}
		ArrayList<ExthRecord> isbnRecords = EcUtils.findRecords(content.getRecords(), DocumentContext.ISBN);
		ArrayList<IsbnEntry> isbns = new ArrayList<IsbnEntry>(isbnRecords.size());
		for (ExthRecord record : isbnRecords)
			isbns.add(new IsbnEntry(record));
		ArrayList<String> isbnsStr = new ArrayList<String>();
		for (IsbnEntry entry : isbns)
			isbnsStr.add(ByteReader.decode("UTF_8", entry.record.data));
		// All ISBN records are decoded and joined with ", ", giving an empty string when there are
		// none; ASINs below are handled the same way.
		String isbnString = TextUtils.join(", ", isbnsStr);
		ArrayList<ExthRecord> asinRecords = EcUtils.findRecords(content.getRecords(), DocumentContext.ASIN);
		ArrayList<AsinEntry> asins = new ArrayList<AsinEntry>(asinRecords.size());
		for (ExthRecord record : asinRecords)
			asins.add(new AsinEntry(record));
		ArrayList<String> asinsStr = new ArrayList<String>();
		for (AsinEntry asin : asins)
			asinsStr.add(ByteReader.decode("UTF_8", asin.record.data));
		String asinString = TextUtils.join(", ", asinsStr);

		// Callers depend on these positions: 0 book, 1 content, 2 charset, 3 title, 4 cover bytes,
		// 5 thumbnail bytes, 6 encoding, 7 date, 8 ISBNs, 9 ASINs, 10 to 18 the joined text fields
		// in the order listed, and 19 CharsetInfo.DEFAULT.
		return new Object[]{book, content, charset, title, imageBytes, thumbImageBytes, encoding, date, isbnString, asinString,
				resolveAndJoin(charset, EcUtils.findValues(content.getRecords(), DocumentContext.AUTHOR)),
				resolveAndJoin(charset, EcUtils.findValues(content.getRecords(), DocumentContext.SUBJECT)),
				resolveAndJoin(charset, EcUtils.findValues(content.getRecords(), DocumentContext.DESCRIPTION)),
				resolveAndJoin(charset, EcUtils.findValues(content.getRecords(), DocumentContext.CONTRIBUTOR)),
				resolveAndJoin(charset, EcUtils.findValues(content.getRecords(), DocumentContext.PUBLISHER)),
				resolveAndJoin(charset, EcUtils.findValues(content.getRecords(), DocumentContext.REVIEW)),
				resolveAndJoin(charset, EcUtils.findValues(content.getRecords(), DocumentContext.RIGHTS)),
				resolveAndJoin(charset, EcUtils.findValues(content.getRecords(), DocumentContext.SOURCE)),
				resolveAndJoin(charset, EcUtils.findValues(content.getRecords(), DocumentContext.IMPRINT)),
				CharsetInfo.DEFAULT,
		};
	}
	private static void checkRange(int offset, int length, byte[] data) throws IOException {
		// Comparing offset with data.length - length avoids the int overflow offset + length could
		// hit; with a 100-byte array, offset 96 and length 8 fail since 96 > 92.
		if (offset < 0 || length < 0 || offset > data.length - length) {
			throw new IOException("Record data out of range");
		}
	}

	/**
	 * Builds entries for the li children of one list, recursing into nested lists; returns null
	 * for a list without children, and any exception thrown anywhere discards the whole result as
	 * null.
	 */
	public static ArrayList parseTocList(Node ol, LinkedHashMap anchors, String section) {
		try {
			NodeList listChildren = ol.getChildNodes();
			if (listChildren == null || listChildren.getLength() <= 0)
				return null;
			ArrayList list = new ArrayList();
			for (int i = 0; i < listChildren.getLength(); i++) {
				Node node = listChildren.item(i);
				if (!(node instanceof Element))
					continue;
				Element item = (Element) node;
				String itemName = item.getLocalName();
				if (!itemName.equalsIgnoreCase("li"))
					continue;
				// getElementsByTagName searches all descendants in document order, so the first
				// link anywhere under the item is the one used.
				NodeList links = item.getElementsByTagName("a");
				if (links == null || links.getLength() <= 0)
					continue;
				node = links.item(0);
				if (!(node instanceof Element))
					continue;
				Element link = (Element) node;
				if (!link.hasAttribute("href"))
					continue;
				String tocTitle = null;
				String tocDesc = "";
				NodeList linkChildren = node.getChildNodes();
				// The first non-blank child text, with whitespace normalized, becomes the title;
				// later non-blank texts are joined with newlines into the description as they
				// stand.
				for (int j = 0; j < linkChildren.getLength(); j++) {
					node = linkChildren.item(j);
					String str;
					if (node instanceof Element) {
						str = NodeTextExtractor.getText(node);
					} else if (node.getNodeType() == Node.TEXT_NODE) {
						Text text = (Text) node;
						str = text.getData();
					} else {
						str = null;
					}
					if (PathUtils.isBlank(str)) continue;
					if (tocTitle == null) {
						tocTitle = StringUtils.normalizeSpace(str);
					} else {
						if (tocDesc.length() > 0)
							tocDesc += "\n";
						tocDesc += str;
					}
				}
				if (tocTitle == null)
					continue;
				String referencedFile = link.getAttribute("href");
				// The decoded href is used when decoding succeeds, else the raw one; it is joined
				// to section and normalized, and its key must be in anchors or the item is
				// skipped.
				String decoded = LinkUtils.decode(referencedFile);
				String id = decoded != null ? decoded : referencedFile;
				referencedFile = PathUtils.normalize(section + id);
				String name = PathUtils.toKey(referencedFile);
				Integer position = (Integer) anchors.get(name);
				if (position == null) continue;
				NodeList sublistElements = item.getElementsByTagName("ol");
				ArrayList<TocEntry> subtoc = null;
				// Only the first nested ol is parsed, and subtoc stays null when there is none.
				if (sublistElements != null && sublistElements.getLength() > 0) {
					ol = sublistElements.item(0);
					subtoc = parseTocList(ol, anchors, section);
				}
				list.add(new TocEntry(name, tocTitle, tocDesc, subtoc, null, position));
			}
			return list;
		} catch (Throwable throwable) {
			return null;
		}
	}

	// Adds two field elements limb by limb
	public static final void add(FieldElement result, FieldElement left, FieldElement right) {
		// Limbs are added with no carry or reduction, so the result limbs can exceed the range of
		// the inputs. Each limb is read before it is written, so result may be the same object as
		// left or right.
		result.limb0 = left.limb0 + right.limb0;
		result.limb1 = left.limb1 + right.limb1;
		result.limb2 = left.limb2 + right.limb2;
		result.limb3 = left.limb3 + right.limb3;
		result.limb4 = left.limb4 + right.limb4;
		result.limb5 = left.limb5 + right.limb5;
		result.limb6 = left.limb6 + right.limb6;
		result.limb7 = left.limb7 + right.limb7;
		result.limb8 = left.limb8 + right.limb8;
		result.limb9 = left.limb9 + right.limb9;
	}

	public static int getPageCount(Object holder) {
		// A null holder yields 0; otherwise the holder must be a DocumentHolder whose engine pager
		// is a Pager, or the casts throw.
		return holder != null ? ((Pager) ((DocumentHolder) holder).engine.pager).getPageCount() : 0;
	}

	// Computes z^(2^255 - 21), the inverse of z modulo 2^255 - 19
	public static final void invert(FieldElement out, FieldElement z) {
		FieldElement t0 = new FieldElement();
		FieldElement t1 = new FieldElement();
		FieldElement t2 = new FieldElement();
		FieldElement t3 = new FieldElement();
		FieldElement t4 = new FieldElement();
		// The paired squarings in each loop plus the squarings just before it give 10, 20, 10, 50,
		// 100 and 50 squarings in turn, each followed by a multiply that joins the partial powers.
		square(t1, z);
		square(t2, t1);
		square(t0, t2);
		multiply(t2, t0, z);
		multiply(t0, t2, t1);
		square(t1, t0);
		multiply(t3, t1, t2);
		square(t1, t3);
		square(t2, t1);
		square(t1, t2);
		square(t2, t1);
		square(t1, t2);
		multiply(t2, t1, t3);
		square(t1, t2);
		square(t3, t1);
		for (int j = 1; j < 5; j++) {
			square(t1, t3);
			square(t3, t1);
		}
		multiply(t1, t3, t2);
		square(t3, t1);
		square(t4, t3);
		for (int j = 1; j < 10; j++) {
			square(t3, t4);
			square(t4, t3);
		}
		multiply(t3, t4, t1);
		for (int k = 0; k < 5; k++) {
			square(t1, t3);
			square(t3, t1);
		}
		multiply(t1, t3, t2);
		square(t2, t1);
		square(t3, t2);
		for (int k = 1; k < 25; k++) {
			square(t2, t3);
			square(t3, t2);
		}
		multiply(t2, t3, t1);
		square(t3, t2);
		square(t4, t3);
		for (int i = 1; i < 50; i++) {
			square(t3, t4);
			square(t4, t3);
		}
		multiply(t3, t4, t2);
		for (int j = 0; j < 25; j++) {
			square(t4, t3);
			square(t3, t4);
		}
		multiply(t2, t3, t1);
		square(t1, t2);
		square(t2, t1);
		square(t1, t2);
		square(t2, t1);
		square(t1, t2);
		// out is written only in this last step and z is read only at the start, so out may be the
		// same object as z.
		multiply(out, t1, t0);
	}

	public static LinkedHashSet findEntries(String path, String displayName, boolean wildcard) {
		LinkedHashSet set = new LinkedHashSet<>();
		// In wildcard mode the path becomes a regex and is matched against the entries under its
		// parent; otherwise exactly one resolved entry is added, and nothing when it resolves to
		// null.
		if (wildcard) {
			String parent = StringUtils.getParent(path);
			Pattern pattern = Pattern.compile(StringUtils.toRegex(path, false, false));
			collectMatches(set, EntryResolver.resolve(parent), parent, pattern);
		} else {
			FileEntry entry = EntryResolver.resolve(path);
			if (entry != null) {
				// An empty displayName leaves the resolved entry's own name in place.
				if (!StringUtils.isEmpty(displayName)) {
					entry.displayName = displayName;
				}
				set.add(entry);
			}
		}
		return set;
	}

	public static int getPageCountFor(Object holder, Object part) {
		int pageCount;
		if (holder != null) {
			Renderer renderer = (Renderer) ((DocumentHolder) holder).engine.renderer;
			DocumentPart documentPart = (DocumentPart) part;
			// The page-count call on the renderer core runs while holding the shared
			// Renderer.LOCK, so it does not overlap other code that locks on it.
			synchronized (Renderer.LOCK) {
				pageCount = renderer.core.getPageCount(documentPart.handle);
			}
		} else {
			pageCount = 0;
		}
		return pageCount;
	}

	public static void removeRecords(BookContent content, DocumentContext type) {
		ArrayList list = new ArrayList<>();
		for (ExthRecord record : (List<ExthRecord>) content.getRecords()) {
			if ((DocumentContext) DocumentContext.BY_CODE.get(record.type) == type) {
				list.add(record);
			}
		}
		// Matches are gathered first and removed in a second pass, so removal never happens during
		// the iteration over getRecords(); each matched record is removed from the header's record
		// list.
		for (ExthRecord record : (ExthRecord[]) list.toArray(new ExthRecord[list.size()])) {
			content.header.getRecordList().remove(record);
		}
	}
}
