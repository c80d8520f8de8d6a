/*
 * Static helpers and an abstract base share this class. The helpers register an update manager in
 * the shared AppRegistry, escape a value as a distinguished-name string, match file names against
 * a filter and record where the match lies, vibrate the device, judge read-only objects by their
 * type, and write an encfs-style XML config into an archive through a temporary file. Subclasses
 * supply the connection, socket, message and button callbacks and the core point multiplication.
 * The multiply method wraps that core multiplication with sign and zero handling.
 */
package libs;

import android.content.Context;
import android.os.Vibrator;

import com.mexplorer.silver.R;
import com.fenbemex.activities.PreferenceActivity;
import com.fenbemex.widgets.MiButton;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.util.regex.Matcher;

public abstract class BookUtils implements PointMultiplier {

    /**
     * Mutable and public; no method in this class assigns it.
     */
    public static Defaults DEFAULTS;

    /**
     * Does nothing once AppRegistry.INSTANCE already holds an update manager, so repeated calls
     * keep the first manager that was stored.
     */
    public static void initUpdateManager(Context ctx, Reader ev) {
        AppRegistry registry = AppRegistry.INSTANCE;
        ctx.getApplicationContext();
        if (registry.updateManager == null && LocaleUtils.isFeatureAvailable() && LocaleUtils.isFeatureEnabled()) {
            UpdateManager manager = new UpdateManager(ctx, ev);
            // Whether or not requiresAvailability holds, the final isAvailable() term must also
            // pass, so an unavailable manager is never stored. The registry is checked for null
            // again just before assigning.
            if ((!LocaleUtils.requiresAvailability() || manager.isAvailable())
                    && registry.updateManager == null && manager.isAvailable()) {
                registry.updateManager = manager;
            }
        }
    }

    /**
     * String values that are not SpecialValue are escaped character by character. Any other value
     * becomes '#' followed by its DER encoding, one char per byte. Example: "#a,b" gets a leading
     * backslash to "\#a,b", then becomes "\#a\,b".
     */
    public static String toEscapedString(final AsnValue value) {

        StringBuffer buf = new StringBuffer();
        boolean prependHash = false;

        if (value instanceof StringValue && !(value instanceof SpecialValue)) {
            String s = ((StringValue) value).getString();
            if (s.length() > 0 && s.charAt(0) == '#') {
                prependHash = true;
            }
            buf.append(prependHash ? "\\" + s : s);
        } else {
            try {
                byte[] encoded = Codec.toBytes(value.getPrimitive().getEncoded("DER"));
                char[] chars = new char[encoded.length];
                for (int index = 0; index != chars.length; index++) {
                    // The mask stops sign extension, so byte 0xE9 becomes char 233 rather than a
                    // negative value.
                    chars[index] = (char) (encoded[index] & 0xff);
                }
                buf.append('#').append(new String(chars));
            } catch (IOException e) {
                // An encoding failure reaches callers as an unchecked IllegalArgumentException
                // rather than an IOException.
                throw new IllegalArgumentException("Other value has no encoded form");
            }
        }

        int end = buf.length();
        int start;

        // Escape '#' in first position
        if ((buf.length() < 2) || (buf.charAt(0) != '\\')
                || (buf.charAt(1) != '#')) {
            start = 0;
        } else {
            // Skips the backslash added before a leading '#' so that backslash is not escaped a
            // second time by the loop below.
            start = 2;
        }
        for (int index = start; index != end; index++) {
            if ((buf.charAt(index) == ',') || (buf.charAt(index) == '"')
                    || (buf.charAt(index) == '\\') || (buf.charAt(index) == '+')
                    || (buf.charAt(index) == '=') || (buf.charAt(index) == '<')
                    || (buf.charAt(index) == '>') || (buf.charAt(index) == ';')) {
                buf.insert(index, "\\");
                end++; // length of the buffer increases
                index++; // refer to the next character
            }
        }

        // escape ' ' in first and last position
        if (buf.length() > 0) {
            int i = 0;
            // Each insert pushes the space one place right, so i steps by two to reach the next
            // original character. Example: "  x" becomes "\ \ x".
            while (buf.length() > i && buf.charAt(i) == ' ') {
                buf.insert(i, "\\");
                i = i + 2;
            }
        }
        // Inserting at j moves the space to j+1, and j-- then looks at the character before it.
        // Example: "x  " becomes "x\ \ ".
        for (int j = buf.length() - 1; j >= 0 && buf.charAt(j) == ' '; j--) {
            buf.insert(j, '\\');
        }

        return buf.toString();
    }

    public static final void curve25519Core(byte[] out, final byte[] scalar, byte[] point) {
        // Passes the output buffer, scalar and point unchanged to scalarMult, which writes its
        // result into out.
        scalarMult(out, scalar, point);
    }

    // filterType: 1 starts with, 2 ends with, 3 whole name, 4 regular expression,
    // otherwise keywords where '|' separates alternatives and '&' joins required parts
    public static boolean matchesFilter(String name, String filter, Matcher pattern, int filterType, FileItem fi) {

        // An empty name never matches, even when the filter is empty too.
        if (StringUtils.isEmpty(name)) {
            return false;
        }

        if (StringUtils.isEmpty(filter)) {
            return true;
        }

        int matchStart = 0, matchLength = 0, nameLength = name.length(), filterLength = filter.length();

        switch (filterType) {

            case 1:
                if (!name.toLowerCase(LocaleUtils.locale).startsWith(filter.toLowerCase(LocaleUtils.locale))) {
                    return false;
                } else {
                    matchStart = 0;
                    matchLength = filterLength;
                }
                break;

            case 2:
                if (!name.toLowerCase(LocaleUtils.locale).endsWith(filter.toLowerCase(LocaleUtils.locale))) {
                    return false;
                } else {
                    // Example: name "song.mp3" with filter ".MP3" gives start 8 - 4 = 4 and length
                    // 4.
                    matchStart = nameLength - filterLength;
                    matchLength = filterLength;
                }
                break;

            case 4:
                if (pattern == null) {
                    return false;
                }
                // The caller's Matcher is reused by rebinding it to this name. Only the first
                // find() is recorded.
                pattern.reset(name);
                if (pattern.find()) {
                    matchStart = pattern.start();
                    matchLength = pattern.end() - matchStart;
                } else {
                    return false;
                }
                break;

            case 3:
                if (name.equalsIgnoreCase(filter)) {
                    matchStart = 0;
                    matchLength = filterLength;
                } else {
                    return false;
                }
                break;

            default:
                filter = filter.toLowerCase(LocaleUtils.locale);
                name = name.toLowerCase(LocaleUtils.locale);
                // Starts at the full filter length and is overwritten only when a part is found.
                matchLength = filter.length();
                matchStart = -1;
                // Example: filter "foo&bar|baz" with name "xbazy". Part "foo" is missing, so the
                // first alternative fails. "baz" is found at index 1, which gives start 1 and
                // length 3. When every part of an alternative matches, the last part's position is
                // the one recorded.
                for (String alternative : StringUtils.split('|', 0, 0, filter)) {
                    for (String part : StringUtils.split('&', 0, 0, alternative.trim())) {
                        part = part.trim();
                        // An empty part, such as in "a&&b", counts as not found and fails its
                        // alternative.
                        matchStart = (part.length() > 0 ? name.indexOf(part) : -1);
                        if (matchStart < 0) {
                            break;
                        }
                        matchLength = part.length();
                    }
                    if (matchStart >= 0) {
                        break;
                    }
                }
                if (matchStart < 0) {
                    return false;
                }
        }

        // fi is optional. With null, callers get only the boolean result.
        if (fi != null) {
            fi.matchStart = matchStart;
            fi.matchLength = matchLength;
        }

        return true;
    }

    public static void vibrate(final int time) {
        // Looks up the service through the static AppContext.context, so that context must be set
        // before this is called.
        Vibrator v = (Vibrator) AppContext.context.getSystemService(Context.VIBRATOR_SERVICE);

        if (LocaleUtils.isNewerDevice()) {
            v.vibrate(VibrationPattern.create(time));
        } else {
            // Older devices take the duration directly through the platform's vibrate(long), in
            // milliseconds.
            v.vibrate(time);
        }
    }

    public static void logServer2(String msg) {
        AppLog.d("SERVER", msg);
    }

    public static boolean isReadOnly(Object obj) {
        // Marker and Id3Tag2 objects are always read-only. AsfTagMap uses its own flag, a
        // MediaItemInfo is read-only when it is not hidden, and any other object, including null,
        // is not read-only.
        if (obj instanceof Marker) {
            return true;
        } else if (obj instanceof Id3Tag2) {
            return true;
        } else if (obj instanceof AsfTagMap) {
            AsfTagMap tag = (AsfTagMap) obj;
            return tag.readOnly;

        } else if (obj instanceof MediaItemInfo) {
            MediaItemInfo tag = (MediaItemInfo) obj;
            return !tag.hidden;

        }
        return false;
    }

    public static void createEncfsConfig(Archive loc, EncfsConfig config) throws IOException, ConfigException {
        String name = loc.getName();

        // Refuses to overwrite an existing entry with the location's name and throws
        // ConfigException instead.
        if (loc.exists(name)) {
            throw new ConfigException("Config file already exists");
        }

        String header = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
                + "<!DOCTYPE boost_serialization>\n"
                + "<boost_serialization signature=\"serialization::archive\" version=\"7\">\n"
                + " <cfg class_id=\"0\" tracking_level=\"0\" version=\"20\">\n"
                + "\t<version>20100713</version>\n"
                + "\t<creator>FenbeMex-" + PreferenceActivity.getStringRes(ContextProvider.get(), R.string.version) + "</creator>\n"
                + "\t<cipherAlg class_id=\"1\" tracking_level=\"0\" version=\"0\">\n"
                + "\t\t<name>ssl/aes</name>\n"
                + "\t\t<major>3</major>\n"
                + "\t\t<minor>0</minor>\n"
                + "\t</cipherAlg>\n"
                + "\t<nameAlg>\n";

        String nameCodec = null;
        // Maps nameAlgorithm 0, 1 and 2 to the block, block32 and stream codecs. Any other value
        // selects the null codec.
        switch (config.nameAlgorithm) {
            case 0:
                nameCodec = "nameio/block";
                break;
            case 1:
                nameCodec = "nameio/block32";
                break;
            case 2:
                nameCodec = "nameio/stream";
                break;
            default:
                nameCodec = "nameio/null";
        }

        StringBuilder sb = new StringBuilder();
        sb.append(header);
        sb.append("\t\t<name>").append(nameCodec).append("</name>\n");
        // The major version is 4 for both block codecs, 2 for stream and 1 for null. The minor
        // version is 1 only for stream.
        sb.append("\t\t<major>").append(config.nameAlgorithm == 0 || config.nameAlgorithm == 1 ? 4 : (config.nameAlgorithm == 2 ? 2 : 1)).append("</major>\n");
        sb.append("\t\t<minor>").append(config.nameAlgorithm == 2 ? 1 : 0).append("</minor>\n");
        sb.append("\t</nameAlg>\n");
        sb.append("\t<keySize>").append(config.keySize).append("</keySize>\n");
        sb.append("\t<blockSize>").append(config.blockSize).append("</blockSize>\n");
        sb.append("\t<uniqueIV>").append(config.uniqueIv ? "1" : "0").append("</uniqueIV>\n");
        sb.append("\t<chainedNameIV>").append(config.chainedNameIv ? "1" : "0").append("</chainedNameIV>\n");
        sb.append("\t<externalIVChaining>").append(config.externalIvChaining ? "1" : "0").append("</externalIVChaining>\n");
        sb.append("\t<blockMACBytes>").append(config.blockMacBytes).append("</blockMACBytes>\n");
        sb.append("\t<blockMACRandBytes>").append(config.blockMacRandBytes).append("</blockMACRandBytes>\n");
        sb.append("\t<allowHoles>").append(config.allowHoles ? "1" : "0").append("</allowHoles>\n");
        sb.append("\t<encodedKeySize>").append(config.encodedKeySize).append("</encodedKeySize>\n");
        // The key data is followed by a newline before its closing tag, and salt data gets the
        // same layout.
        sb.append("\t<encodedKeyData>").append(config.encodedKeyData).append("\n</encodedKeyData>\n");
        sb.append("\t<saltLen>").append(config.saltLen).append("</saltLen>\n");
        sb.append("\t<saltData>").append(config.saltData).append("\n</saltData>\n");
        sb.append("\t<kdfIterations>").append(config.kdfIterations).append("</kdfIterations>\n");
        sb.append("\t<desiredKDFDuration>500</desiredKDFDuration>\n");
        sb.append("  </cfg>\n");
        sb.append("</boost_serialization>\n");

        String xml = sb.toString();

        // The XML is staged in a fixed-name file in the config directory and then copied into the
        // archive.
        File cfgFile = new File(PathUtils.getConfigDir(), ".encfs6.xml");
        ByteSource2 input = new ByteSource2(xml.getBytes());
        try {
            StreamUtils.copy(input, FileOps2.openOutput(cfgFile, false), 8192);

            Transfer item = new Transfer(new FileDataSource(1, cfgFile));
            // Writes the staged file into the archive under the location's name and passes the
            // writer's result to Archive.check.
            Archive.check(((Holder) loc.holder).reader.write(item, 0L, name, null, null, true));

        } catch (Throwable e) {
            // Any failure, checked or not, is rethrown as an IOException that carries only the
            // original exception's text.
            throw new IOException(e.toString());
        } finally {
            IoUtils.closeQuietly(input);
            // The staged file is deleted whether or not the write succeeded.
            FileOps2.delete(cfgFile);
        }
    }

    public abstract int connectTo(InetAddress host, int port);

    public abstract Socket getSocket();

    public abstract void onMessage(String msg);

    public abstract String getDescription();

    public abstract int getFlags(boolean checked);

    /**
     * Called by multiply only with a nonzero, positive k and a point that is not at infinity.
     */
    public abstract ECPoint multiplyPoint(ECPoint p, BigInteger k);

    @Override
    public ECPoint multiply(ECPoint p, BigInteger k) {
        // Example: k = -3 calls multiplyPoint(p, 3) and negates the result. k = 0 or a point at
        // infinity returns the curve's infinity without calling the subclass.
        int sign = k.signum();

        if (sign == 0 || p.isInfinity()) {
            return p.curve.getInfinity();
        }

        ECPoint positive = multiplyPoint(p, k.abs());
        ECPoint result = sign > 0 ? positive : positive.negate();

        // Every nonzero result passes through EcUtils.normalize before it is returned.
        EcUtils.normalize(result);
        return result;
    }

    public abstract void refresh();

    public abstract void setButtonState(MiButton lb, int type);

    public abstract void reset();

    /**
     * Default handler that reports the touch as not handled. Subclasses may override it.
     */
    public boolean onButtonTouch(MiButton lb, int tag) {
        return false;
    }

    /**
     * Empty hook for subclasses to override.
     */
    public void onResume() {
    }

}
