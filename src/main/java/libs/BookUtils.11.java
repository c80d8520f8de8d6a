package libs;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Xml;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.xmlpull.v1.XmlPullParser;

/**
 * Static helpers with no shared state, apart from the unused-here curveParams field: x-only scalar
 * multiplication on 32-byte little-endian coordinates with a ten-limb field element, tag-metadata
 * extraction into a fixed slot layout, reflective drawable inflation from serialized XML, and
 * comma-joined list formatting.
 */
public abstract class BookUtils implements PointOps {
    public static CurveParams curveParams;

    // Montgomery ladder: out = scalar * point (point == null means the base point u = 9)
    public static final void scalarMult(byte[] out, byte[] scalar, byte[] point) {
        // u keeps the input coordinate for the whole ladder, because every sum step multiplies by
        // it as the known difference of the two slots; tmp1 to tmp4 are scratch values that each
        // step overwrites.
        FieldElement u = new FieldElement();
        FieldElement tmp1 = new FieldElement();
        FieldElement tmp2 = new FieldElement();
        FieldElement tmp3 = new FieldElement();
        FieldElement tmp4 = new FieldElement();
        // Slot 0 starts as (X:Z) = (1:0) and slot 1 as (u:1), so slot 1 minus slot 0 equals the
        // input point; every step keeps that difference, which is what lets the sum formula use u.
        FieldElement[] xCoords = {new FieldElement(), new FieldElement()};
        FieldElement[] zCoords = {new FieldElement(), new FieldElement()};
        if (point != null) {
            // unpack the 32 little-endian bytes into ten limbs of alternating 26 and 25 bits
            int byte0 = point[0] & 0xff;
            int low0 = (point[1] & 0xff) << 8 | byte0 | (point[2] & 0xff) << 16;
            int byte3 = point[3] & 0xff;
            u.limb0 = low0 | (byte3 & 3) << 24;
            int low1 = (byte3 & ~3) >> 2 | (point[4] & 0xff) << 6 | (point[5] & 0xff) << 14;
            int byte6 = point[6] & 0xff;
            u.limb1 = low1 | (byte6 & 7) << 22;
            int low2 = (byte6 & ~7) >> 3 | (point[7] & 0xff) << 5 | (point[8] & 0xff) << 13;
            int byte9 = point[9] & 0xff;
            u.limb2 = low2 | (byte9 & 0x1f) << 21;
            int low3 = (byte9 & ~0x1f) >> 5 | (point[10] & 0xff) << 3 | (point[11] & 0xff) << 11;
            int byte12 = point[12] & 0xff;
            u.limb3 = low3 | (byte12 & 0x3f) << 19;
            u.limb4 = (byte12 & ~0x3f) >> 6 | (point[13] & 0xff) << 2 | (point[14] & 0xff) << 10 | (point[15] & 0xff) << 18;
            int low5 = point[16] & 0xff | (point[17] & 0xff) << 8 | (point[18] & 0xff) << 16;
            int byte19 = point[19] & 0xff;
            u.limb5 = low5 | (byte19 & 1) << 24;
            int low6 = (byte19 & ~1) >> 1 | (point[20] & 0xff) << 7 | (point[21] & 0xff) << 15;
            int byte22 = point[22] & 0xff;
            u.limb6 = low6 | (byte22 & 7) << 23;
            int low7 = (byte22 & ~7) >> 3 | (point[23] & 0xff) << 5 | (point[24] & 0xff) << 13;
            int byte25 = point[25] & 0xff;
            u.limb7 = low7 | (byte25 & 0xf) << 21;
            int low8 = (byte25 & ~0xf) >> 4 | (point[26] & 0xff) << 4 | (point[27] & 0xff) << 12;
            int byte28 = point[28] & 0xff;
            u.limb8 = low8 | (byte28 & 0x3f) << 20;
            u.limb9 = (byte28 & ~0x3f) >> 6 | (point[29] & 0xff) << 2 | (point[30] & 0xff) << 10 | (point[31] & 0xff) << 18;
        } else {
            setInt(u, 9);
        }
        setInt(xCoords[0], 1);
        setInt(zCoords[0], 0);
        xCoords[1].limb0 = u.limb0;
        xCoords[1].limb1 = u.limb1;
        xCoords[1].limb2 = u.limb2;
        xCoords[1].limb3 = u.limb3;
        xCoords[1].limb4 = u.limb4;
        xCoords[1].limb5 = u.limb5;
        xCoords[1].limb6 = u.limb6;
        xCoords[1].limb7 = u.limb7;
        xCoords[1].limb8 = u.limb8;
        xCoords[1].limb9 = u.limb9;
        setInt(zCoords[1], 1);
        // Walks the scalar from byte 31 down to byte 0 and, within each byte, from bit 7 down to
        // bit 0, so the little-endian scalar is read most significant bit first; it is always 256
        // steps, and no scalar bits are cleared or set here.
        for (int remaining = 32; remaining != 0; remaining--) {
            int next = remaining - 1;
            int byteIndex;
            // Both branches yield next, so byteIndex always equals remaining - 1.
            if (next == 0) {
                byteIndex = 0;
            } else {
                byteIndex = next;
            }
            for (int bitsLeft = 8; bitsLeft != 0; bitsLeft--) {
                int byteValue = scalar[byteIndex] & 255;
                // bit names the slot that is doubled and notBit names the slot that receives the
                // sum; because the two indices always differ, xa/za and xb/zb are distinct
                // objects. For example, with bit = 1, slot 1 becomes 2·slot1 and slot 0 becomes
                // slot0 + slot1, which keeps their difference equal to the input point.
                int bit = (byteValue >> (bitsLeft - 1)) & 1;
                int notBit = ((~byteValue) >> (bitsLeft - 1)) & 1;
                FieldElement xa = xCoords[notBit];
                FieldElement za = zCoords[notBit];
                FieldElement xb = xCoords[bit];
                FieldElement zb = zCoords[bit];
                // All four sums and differences are taken before either slot is written, since
                // both formulas below need the old values.
                add(tmp1, xa, za);
                subtract(tmp2, xa, za);
                add(tmp3, xb, zb);
                subtract(tmp4, xb, zb);
                // Sum step: the cross products (xa−za)(xb+zb) and (xa+za)(xb−zb) are combined so
                // that xa becomes their sum squared and za becomes u times their difference
                // squared.
                multiply(xa, tmp2, tmp3);
                multiply(za, tmp1, tmp4);
                add(tmp1, xa, za);
                subtract(tmp2, xa, za);
                square(xa, tmp1);
                square(tmp1, tmp2);
                multiply(za, tmp1, u);
                square(tmp1, tmp3);
                square(tmp2, tmp4);
                multiply(xb, tmp1, tmp2);
                subtract(tmp2, tmp1, tmp2);
                multiplySmall(zb, tmp2, 121665L);
                add(tmp1, tmp1, zb);
                multiply(zb, tmp1, tmp2);
            }
        }
        // Converts slot 0 from projective (X:Z) to the affine coordinate X/Z.
        invert(tmp1, zCoords[0]);
        multiply(u, xCoords[0], tmp1);
        // adjust is +1, −1 or 0. Adding 19 to limb0 and −2^25 to limb9 (weight 2^230) changes the
        // value by 19 − 2^255, so +1 subtracts 2^255 − 19 once and −1 adds it once.
        boolean needsReduction = isOverflow(u);
        long top = u.limb9;
        int adjust = (needsReduction ? 1 : 0) - (top < 0L ? 1 : 0);
        int topCorrection = (-33554432) * adjust;
        // Each accumulator emits four bytes, then carries its upper bits into the next one through
        // an arithmetic >> 32. Each limb is shifted by its weight minus the word's start bit; for
        // example, limb2 has weight 51, so in the word starting at bit 32 it is shifted by 19.
        long acc0 = adjust * 19 + u.limb0 + (u.limb1 << 26);
        out[0] = (byte) (int) acc0;
        out[1] = (byte) (int) (acc0 >> 8);
        out[2] = (byte) (int) (acc0 >> 16);
        out[3] = (byte) (int) (acc0 >> 24);
        long acc1 = (acc0 >> 32) + (u.limb2 << 19);
        out[4] = (byte) (int) acc1;
        out[5] = (byte) (int) (acc1 >> 8);
        out[6] = (byte) (int) (acc1 >> 16);
        out[7] = (byte) (int) (acc1 >> 24);
        long acc2 = (acc1 >> 32) + (u.limb3 << 13);
        out[8] = (byte) (int) acc2;
        out[9] = (byte) (int) (acc2 >> 8);
        out[10] = (byte) (int) (acc2 >> 16);
        out[11] = (byte) (int) (acc2 >> 24);
        long acc3 = (acc2 >> 32) + (u.limb4 << 6);
        out[12] = (byte) (int) acc3;
        out[13] = (byte) (int) (acc3 >> 8);
        out[14] = (byte) (int) (acc3 >> 16);
        out[15] = (byte) (int) (acc3 >> 24);
        long acc4 = (acc3 >> 32) + u.limb5 + (u.limb6 << 25);
        out[16] = (byte) (int) acc4;
        out[17] = (byte) (int) (acc4 >> 8);
        out[18] = (byte) (int) (acc4 >> 16);
        out[19] = (byte) (int) (acc4 >> 24);
        long acc5 = (acc4 >> 32) + (u.limb7 << 19);
        out[20] = (byte) (int) acc5;
        out[21] = (byte) (int) (acc5 >> 8);
        out[22] = (byte) (int) (acc5 >> 16);
        out[23] = (byte) (int) (acc5 >> 24);
        long acc6 = (acc5 >> 32) + (u.limb8 << 12);
        out[24] = (byte) (int) acc6;
        out[25] = (byte) (int) (acc6 >> 8);
        out[26] = (byte) (int) (acc6 >> 16);
        out[27] = (byte) (int) (acc6 >> 24);
        // Bits above the 256th that remain in acc7 after byte 31 are dropped.
        long acc7 = (acc6 >> 32) + (top + topCorrection << 6);
        out[28] = (byte) (int) acc7;
        out[29] = (byte) (int) (acc7 >> 8);
        out[30] = (byte) (int) (acc7 >> 16);
        out[31] = (byte) (int) (acc7 >> 24);
    }

    public static String[] extractMetadataFields(Object obj) {
        if (obj instanceof FlvTagData) {
            HashMap fields = ((FlvTagData) obj).tag.fields;
            String title = null;
            String comment = null;
            String artist = null;
            String albumArtist = null;
            String album = null;
            String genre = null;
            String year = null;
            String composer = null;
            String organization = null;
            String encodedBy = null;
            String copyright = null;
            String trackNumber = null;
            String lyrics = null;
            String discNumber = null;
            // Only the first value under each key is used, and keys whose list is empty or starts
            // with null are skipped. "date" and "year" both write year, so when both are present
            // the HashMap iteration order decides which one wins.
            for (String key : (Set<String>) fields.keySet()) {
                List values = (List) fields.get(key);
                String value;
                if (values.size() > 0) {
                    value = (String) values.get(0);
                } else {
                    value = null;
                }
                if (value == null) {
                    continue;
                }
                // Keys match exactly and case-sensitively; any other key is ignored.
                switch (key) {
                    case "artist":
                        artist = value;
                        break;
                    case "lyrics":
                        lyrics = value;
                        break;
                    case "composer":
                        composer = value;
                        break;
                    case "encoded-by":
                        encodedBy = value;
                        break;
                    case "albumartist":
                        albumArtist = value;
                        break;
                    case "date":
                        year = AspectUtils.normalizeDate(value);
                        break;
                    case "year":
                        year = value;
                        break;
                    case "album":
                        album = value;
                        break;
                    case "genre":
                        genre = value;
                        break;
                    case "title":
                        title = value;
                        break;
                    case "discnumber":
                        discNumber = value;
                        break;
                    case "comment":
                        comment = value;
                        break;
                    case "organization":
                        organization = value;
                        break;
                    case "copyright":
                        copyright = value;
                        break;
                    case "tracknumber":
                        trackNumber = value;
                        break;
                    default:
                        break;
                }
            }
            // Slots 9, 14, 15 and 16 have no source in this format and stay null.
            return new String[]{title, comment, artist, albumArtist, album, genre, year, composer, organization, null, encodedBy, copyright, trackNumber, lyrics, null, null, null, discNumber};
        } else if (obj instanceof Marker) {
            // A Marker carries no metadata, so all 18 slots are null.
            return new String[]{null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null};
        } else {
            if (obj instanceof AudioFile) {
                AudioFile audioFile = (AudioFile) obj;
                // An ID3 tag is preferred over the frame fields; when the file has neither, all 40
                // slots are null.
                String[] result = new String[40];
                if (audioFile.hasId3Tag()) {
                    Id3Tag id3Tag = audioFile.id3Tag;
                    result[0] = id3Tag.getTitle();
                    result[1] = id3Tag.getComment();
                    result[2] = id3Tag.getArtist();
                    result[3] = id3Tag.getAlbumArtist();
                    result[4] = id3Tag.getAlbum();
                    result[5] = id3Tag.getGenre();
                    result[6] = AspectUtils.normalizeDate(id3Tag.getYear());
                    result[7] = id3Tag.getComposer();
                    result[8] = id3Tag.getPublisher();
                    result[9] = id3Tag.getSubtitle();
                    result[10] = id3Tag.getEncodedBy();
                    result[11] = id3Tag.getCopyright();
                    result[12] = id3Tag.getTrackNumber();
                    result[13] = id3Tag.getLyrics();
                    result[14] = id3Tag.getDescription();
                    result[15] = null;
                    // The extra bytes are decoded with the platform default charset.
                    result[16] = audioFile.extraData != null ? new String(audioFile.extraData) : null;
                    result[17] = id3Tag.getDiscNumber();
                } else if (audioFile.hasFrame()) {
                    Mp3Frame mp3Frame = audioFile.frame;
                    result[0] = mp3Frame.title;
                    result[1] = mp3Frame.comment;
                    result[2] = mp3Frame.artist;
                    result[3] = null;
                    result[4] = mp3Frame.album;
                    String genreName = "Unknown";
                    // An index outside the genre table, including a negative one, throws, and the
                    // throw is caught so that "Unknown" is kept.
                    try {
                        genreName = ImageScale.genreNames[mp3Frame.genreIndex];
                    } catch (ArrayIndexOutOfBoundsException unused) {
                    }
                    result[5] = genreName;
                    result[6] = mp3Frame.year;
                    result[7] = null;
                    result[8] = null;
                    result[9] = null;
                    result[10] = null;
                    result[11] = null;
                    result[12] = mp3Frame.track;
                    result[13] = null;
                    result[14] = null;
                    result[15] = null;
                    result[16] = null;
                    result[17] = null;
                }
                return result;
            } else if (obj instanceof Closeable) {
                Closeable closeable = (Closeable) obj;
                String[] result = new String[40];
                // Atoms are looked up by integer keys. Unlike the other branches, a missing atom
                // gives "" instead of null, while slots 9, 14 to 16 and 20 onward stay null.
                Map atoms = closeable.atoms;
                Object title = atoms.get(-1452383891);
                Object comment = atoms.get(-1453101708);
                Object artist = atoms.get(-1455336876);
                Object album = atoms.get(-1453233054);
                Object genre = atoms.get(-1452841618);
                String date = AspectUtils.normalizeDate("" + atoms.get(-1453039239));
                Object composer = atoms.get(-1451789708);
                Object encodedBy = atoms.get(-1451987089);
                Object albumArtist = atoms.get(1631670868);
                Object publisher = atoms.get(1870098034);
                Object copyright = atoms.get(1668313716);
                Object trackNumber = atoms.get(1953655662);
                Object lyrics = atoms.get(-1452508814);
                Object discNumber = atoms.get(757935405);
                Object season = atoms.get(1953919854);
                Object episode = atoms.get(1953916270);
                result[0] = title != null ? "" + title : "";
                result[1] = comment != null ? "" + comment : "";
                result[2] = artist != null ? "" + artist : "";
                result[3] = albumArtist != null ? "" + albumArtist : "";
                result[4] = album != null ? "" + album : "";
                result[5] = genre != null ? "" + genre : "";
                result[6] = date != null ? Strings.clean(date, "") : "";
                result[7] = composer != null ? "" + composer : "";
                result[8] = publisher != null ? "" + publisher : "";
                result[10] = encodedBy != null ? "" + encodedBy : "";
                result[11] = copyright != null ? "" + copyright : "";
                result[12] = trackNumber != null ? "" + trackNumber : "";
                result[13] = lyrics != null ? "" + lyrics : "";
                result[17] = discNumber != null ? "" + discNumber : "";
                // Slots 18 and 19 hold the season and episode atoms.
                result[18] = season != null ? "" + season : "";
                result[19] = episode != null ? "" + episode : "";
                return result;
            } else if (obj instanceof LoadState) {
                LoadState loadState = (LoadState) obj;
                String[] result = new String[40];
                FrameGroup albumTarget = loadState.albumTarget;
                // The album target's PART_NUMBER decides the layout. For example, if it is "2",
                // the album level is treated as a part: partNumber comes from partTarget, album
                // fields come from topTarget, and track and disc stay null. Otherwise partTarget
                // supplies the disc number and trackTarget the track number.
                String albumPart = LoadState.findTag(new FrameGroup[]{albumTarget}, "PART_NUMBER");
                boolean albumHasPart = albumPart != null && !TextUtil.isEmpty("" + albumPart);
                FrameGroup trackTarget = loadState.trackTarget;
                FrameGroup partTarget = loadState.partTarget;
                boolean trackHasPart;
                String trackNumber;
                String partNumber;
                String discNumber;
                if (albumHasPart) {
                    partNumber = LoadState.findTag(new FrameGroup[]{partTarget}, "PART_NUMBER");
                    trackHasPart = false;
                    discNumber = null;
                    trackNumber = null;
                } else {
                    discNumber = LoadState.findTag(new FrameGroup[]{partTarget}, "PART_NUMBER");
                    trackNumber = LoadState.findTag(new FrameGroup[]{trackTarget}, "PART_NUMBER");
                    trackHasPart = trackNumber != null && !TextUtil.isEmpty("" + trackNumber);
                    partNumber = null;
                }
                // mainTargets supplies album-level tags: topTarget when the album has a part,
                // otherwise partTarget when the track has a part, else albumTarget. itemTargets
                // supplies track-level tags from trackTarget only when the track has a part, and
                // dateTargets reads genre and date from partTarget unless the album has a part.
                FrameGroup[] mainTargets = {albumHasPart ? loadState.topTarget : trackHasPart ? partTarget : albumTarget};
                FrameGroup[] dateTargets = {!albumHasPart ? partTarget : albumTarget};
                FrameGroup[] itemTargets = {!trackHasPart ? partTarget : trackTarget};
                String albumTitle = LoadState.findTag(mainTargets, "TITLE");
                String albumArtist = LoadState.findTag(mainTargets, "ARTIST");
                String genre = LoadState.findTag(dateTargets, "GENRE");
                String date = AspectUtils.normalizeDate(LoadState.findTag(dateTargets, "DATE_RELEASED"));
                // When DATE_RELEASED is missing or empty after normalizing, YEAR from the same
                // target is tried.
                if (date == null || TextUtil.isEmpty("" + date)) {
                    date = AspectUtils.normalizeDate(LoadState.findTag(dateTargets, "YEAR"));
                }
                String publisher = LoadState.findTag(mainTargets, "PUBLISHER");
                String copyright = LoadState.findTag(mainTargets, "COPYRIGHT");
                String director = LoadState.findTag(mainTargets, "DIRECTOR");
                String title = LoadState.findTag(itemTargets, "TITLE");
                String artist = LoadState.findTag(itemTargets, "ARTIST");
                String comment = LoadState.findTag(itemTargets, "COMMENT");
                String composer = LoadState.findTag(itemTargets, "COMPOSER");
                String encodedBy = LoadState.findTag(itemTargets, "ENCODED_BY");
                String lyrics = LoadState.findTag(itemTargets, "LYRICS");
                String writtenBy = LoadState.findTag(itemTargets, "WRITTEN_BY");
                result[0] = title != null ? Strings.clean(title, "") : "";
                result[1] = comment != null ? Strings.clean(comment, "") : "";
                result[2] = artist != null ? Strings.clean(artist, "") : "";
                result[3] = albumArtist != null ? Strings.clean(albumArtist, "") : "";
                result[4] = albumTitle != null ? Strings.clean(albumTitle, "") : "";
                result[5] = genre != null ? Strings.clean(genre, "") : "";
                result[6] = date != null ? Strings.clean(date, "") : "";
                result[7] = composer != null ? Strings.clean(composer, "") : "";
                result[8] = publisher != null ? Strings.clean(publisher, "") : "";
                result[10] = encodedBy != null ? Strings.clean(encodedBy, "") : "";
                result[11] = copyright != null ? Strings.clean(copyright, "") : "";
                result[12] = trackNumber != null ? Strings.clean(trackNumber, "") : "";
                result[13] = lyrics != null ? Strings.clean(lyrics, "") : "";
                result[17] = discNumber != null ? Strings.clean(discNumber, "") : "";
                // Slot 18 is the album part number, 19 the part number, 20 the director and 21 the
                // written-by credit.
                result[18] = albumPart != null ? Strings.clean(albumPart, "") : "";
                result[19] = partNumber != null ? Strings.clean(partNumber, "") : "";
                result[20] = director != null ? Strings.clean(director, "") : "";
                result[21] = writtenBy != null ? Strings.clean(writtenBy, "") : "";
                return result;
            } else if (!(obj instanceof ApeTagItem)) {
                return null;
            } else {
                // Uses the 18-slot layout; slot 9 and slot 16 stay null.
                String[] result = new String[18];
                ApeTagItem apeTagItem = (ApeTagItem) obj;
                result[0] = apeTagItem.getTitle();
                result[1] = apeTagItem.getComment();
                result[2] = apeTagItem.getArtist();
                result[3] = apeTagItem.getAlbumArtist();
                result[4] = apeTagItem.getAlbum();
                result[5] = apeTagItem.getGenre();
                result[6] = AspectUtils.normalizeDate(apeTagItem.getYear());
                result[7] = apeTagItem.getComposer();
                result[8] = apeTagItem.getPublisher();
                result[9] = null;
                result[10] = apeTagItem.getEncodedBy();
                result[11] = apeTagItem.getCopyright();
                result[12] = apeTagItem.getTrackNumber();
                result[13] = apeTagItem.getLyrics();
                result[14] = apeTagItem.getDescription();
                result[15] = apeTagItem.getRating();
                apeTagItem.getArtwork();
                result[16] = null;
                result[17] = apeTagItem.getDiscNumber();
                return result;
            }
        }
    }

    public static final void subtract(FieldElement result, FieldElement left, FieldElement right) {
        result.limb0 = left.limb0 - right.limb0;
        result.limb1 = left.limb1 - right.limb1;
        result.limb2 = left.limb2 - right.limb2;
        result.limb3 = left.limb3 - right.limb3;
        result.limb4 = left.limb4 - right.limb4;
        result.limb5 = left.limb5 - right.limb5;
        result.limb6 = left.limb6 - right.limb6;
        result.limb7 = left.limb7 - right.limb7;
        result.limb8 = left.limb8 - right.limb8;
        result.limb9 = left.limb9 - right.limb9;
    }

    public static Object loadFromUri(Object obj, Comparable comparable) {
        Object result;
        // A null obj gives Integer 0 rather than null. Otherwise obj must be a BookWrapper.
        if (obj != null) {
            ViewHost viewHost = ((BookWrapper) obj).host;
            // Throws NullPointerException at this point if the wrapper has no host.
            viewHost.getClass();
            // This cast sits outside the try, so a non-Uri argument throws ClassCastException to
            // the caller.
            Uri uri = (Uri) comparable;
            result = null;
            try {
                // Any Throwable from the loader is swallowed and the method returns null.
                result = ((UriLoader) viewHost.loader).load((Context) viewHost.context, uri, null);
            } catch (Throwable th) {
            }
        } else {
            result = 0;
        }
        return result;
    }

    public static Drawable createDrawableFromXml(Context context, PdTask pdTask) {
        try {
            // Serializes the task to bytes, then parses them as compiled binary XML through the
            // platform's hidden XmlBlock class reached by reflection; any failure, from
            // serializing, reflection, parsing or inflating, returns null.
            ByteBuf byteBuf = new ByteBuf();
            AsyncRunner.write(pdTask, byteBuf);
            byteBuf.flush();
            byte[] bytes = byteBuf.toByteArray();
            Class<?> cls = Class.forName("android.content.res.XmlBlock");
            Method declaredMethod = cls.getDeclaredMethod("newParser");
            declaredMethod.setAccessible(true);
            Constructor<?> constructor = cls.getConstructor(byte[].class);
            constructor.setAccessible(true);
            XmlPullParser xmlPullParser = (XmlPullParser) declaredMethod.invoke(constructor.newInstance(new Object[]{bytes}));
            // When native XML drawables are supported, the platform inflater takes the parser at
            // the document start; otherwise the local vector implementation is inflated.
            if (ApiLevel.supportsNativeXml()) {
                return Drawable.createFromXml(context.getResources(), xmlPullParser);
            }
            // The attribute set reads from the same parser, so after the loop below it reflects
            // the root element's attributes.
            AttributeSet attributes = Xml.asAttributeSet(xmlPullParser);
            // The fallback inflater expects the parser on the root element, so the loop skips
            // ahead to the first START_TAG.
            while (xmlPullParser.next() != XmlPullParser.START_TAG) {
            }
            Resources resources = context.getResources();
            VectorDrawableImpl vectorDrawable = new VectorDrawableImpl();
            vectorDrawable.inflate(resources, xmlPullParser, attributes, null);
            return vectorDrawable;
        } catch (Throwable th) {
            return null;
        }
    }

    public static String joinWithComma(List list) {
        // A null list gives "", and elements are joined by their toString with ", ".
        return list == null ? "" : TextUtils.join(", ", list);
    }

    public static BookWrapper createLoader(Context context) {
        return new BookWrapper(context);
    }

    public static void releaseHandle(Object obj) {
        // Only casts and dereferences obj; a null obj does nothing, while a wrong type or a null
        // host throws.
        if (obj != null) {
            ((PageCounter) ((BookWrapper) obj).host.pageCounter).getClass();
        }
    }

    public static String resolveAndJoin(String charset, ArrayList list) {
        // Each element must be a PdfTask. Its source name is resolved with the charset, and the
        // results are joined in list order; an empty list gives "".
        ArrayList resolved = new ArrayList<>();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            resolved.add(ByteReader.resolve(charset, ((PdfTask) it.next()).source.name));
        }
        return TextUtils.join(", ", resolved);
    }
}
