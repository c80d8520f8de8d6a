/*
 * Builds positional Object arrays of stream properties from several kinds of parsed media objects,
 * and also loads a server key store, maps menu codes to menu resources and compares track sets.
 * toInfoArray picks a branch by the runtime type of its argument, and each branch reads only what
 * its parser exposes. Durations become whole milliseconds rounded up, and several branches turn a
 * channel count of 2 into code 0 and 1 into code 3. loadServerKeyStore first calls
 * openServerKeyStream, which either resolves a given path and fills the password and alias
 * builders, or writes a new key store file from them. Media and key-store failures are caught and
 * turned into null or a default array rather than thrown.
 */
package libs;

import android.util.SparseArray;

import com.mexplorer.silver.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.KeyStore;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class BookUtils implements UtilContract {

    public static FieldType ARGB_LAYOUT;

    /**
     * Returns an array whose length and slot meanings depend on the branch taken (7, 10 or 12
     * slots), or null when source matches none of the handled types or a container channel cannot
     * be opened or parsed. Slots 0 to 4 hold a multiple-streams flag, a channel value, the sample
     * rate, a bitrate-like number and the duration in milliseconds; later slots hold codec names,
     * frame rate, resolution and aspect where the branch provides them.
     */
    public static Object[] toInfoArray(Object source) {
        if (source instanceof FlvTagData) {
            FlvTagData tag = (FlvTagData) source;
            double bitrate;
            long durationMs;
            try {
                FlvDurationReader reader = new FlvDurationReader(tag);
                reader.scan();
                double byteCount = reader.byteCount;
                double totalBits = byteCount * 8.0;
                double seconds = reader.seconds;
                // Bitrate in kbit/s, truncated through the long cast: 480,000 bytes over 30 s
                // gives 3,840,000 bits, 128,000 bit/s, so 128.
                bitrate = (long) (totalBits / seconds / 1000.0);
                // Rounded up to whole milliseconds: 12.3456 s becomes ceil(12345.6) = 12346.
                durationMs = (long) Math.ceil(seconds * 1000.0);
            } catch (Throwable th) {
                bitrate = 0.0;
                durationMs = 0L;
            }
            FrameHeader header = tag.header;
            int mode = header.channelMode;
            Object[] arr = new Object[7];
            arr[0] = Boolean.FALSE;
            // Channel mode 2 maps to 0, 1 maps to 3, anything else to -1
            arr[1] = mode == 2 ? 0 : mode == 1 ? 3 : -1;
            arr[2] = (int) header.sampleRate;
            arr[3] = bitrate;
            arr[4] = durationMs;
            // Slot 5 joins version and layer with a dot, and slot 6 repeats the version alone.
            arr[5] = header.version + "." + header.layer;
            arr[6] = header.version;
            return arr;
        }
        if (source instanceof ContainerMarker) {
            ContainerMarker container = (ContainerMarker) source;
            ChannelReader channel = null;
            try {
                // The channel is reached by invoking "getChannel" on the object returned by
                // open("r"); if opening fails, the whole call returns null.
                channel = new ChannelReader((FileChannel) ((LocalFile) container.file).open("r").invoke("getChannel", null, null));
            } catch (Throwable th) {
                StreamUtils.closeQuietly(channel);
                return null;
            }
            try {
                FlvTagParser parser = new FlvTagParser(channel);
                double sampleRate = 0.0;
                double duration = 0.0;
                FlvTagRecord lastVideoTag = null;
                FlvTagRecord lastAudioTag = null;
                String audioCodec = "";
                String videoCodec = "";
                String resolution = "";
                int channels = -1;
                int frameRate = 0;
                double bytesPerSample = 0.0;
                // Reads tags until parser.next() returns null; Integer.MAX_VALUE only bounds the
                // loop count.
                for (int i = 0; i < Integer.MAX_VALUE; i++) {
                    FlvTagRecord tag2 = parser.next();
                    if (tag2 == null) {
                        break;
                    }
                    int type = tag2.type;
                    int timestamp = tag2.timestamp;
                    TagPayload payload = tag2.payload;
                    if (type == 1) {
                        // The first type-1 tag is only remembered; each later one moves duration
                        // to its own timestamp.
                        if (lastVideoTag != null) {
                            // Each tag of a type overwrites duration with its timestamp, the
                            // milliseconds since the stream's start, in seconds, so whichever tag
                            // or metadata entry is processed last decides the final value.
                            duration = timestamp / 1000.0;
                            VideoPayload videoPayload = (VideoPayload) payload;
                        }
                        lastVideoTag = tag2;
                    } else if (type == 2) {
                        // The first audio tag is only remembered; from the second on, each tag
                        // refreshes duration and the audio header fields.
                        if (lastAudioTag != null) {
                            duration = timestamp / 1000.0;
                            try {
                                AudioPayload audioPayload = (AudioPayload) payload;
                                PayloadHeader header = audioPayload.header;
                                sampleRate = header.sampleRate;
                                audioCodec = ((CodecInfo) audioPayload.codec).name;
                                channels = header.channels;
                                // Sample size in bits becomes bytes: 16 >> 3 = 2. Errors here are
                                // logged under "FLV" and the scan goes on.
                                bytesPerSample = header.sampleSize >> 3;
                            } catch (Throwable th2) {
                                AppLog.error("FLV", TextHelper.stackTrace(th2));
                            }
                        }
                        lastAudioTag = tag2;
                    } else if (payload instanceof VideoPayload) {
                        VideoPayload videoPayload = (VideoPayload) payload;
                    } else if (payload instanceof AudioPayload) {
                        try {
                            AudioPayload audioPayload2 = (AudioPayload) payload;
                            PayloadHeader header2 = audioPayload2.header;
                            sampleRate = header2.sampleRate;
                            audioCodec = ((CodecInfo) audioPayload2.codec).name;
                            channels = header2.channels;
                            bytesPerSample = header2.sampleSize >> 3;
                        } catch (Throwable th2) {
                            AppLog.error("FLV", TextHelper.stackTrace(th2));
                        }
                    } else if (type == 3) {
                        // Script tag: the onMetaData map carries the stream properties
                        ByteBuffer buffer = tag2.data.duplicate();
                        Map metadata;
                        // The map is read from the same buffer only when the first value read
                        // equals "onMetaData".
                        if ("onMetaData".equals(FlvTagParser.readValue(buffer, -1))) {
                            metadata = (Map) FlvTagParser.readValue(buffer, -1);
                        } else {
                            metadata = null;
                        }
                        if (metadata != null) {
                            for (String key : (Set<String>) metadata.keySet()) {
                                switch (key) {
                                    case "videocodecid": {
                                        double codecId = (Double) metadata.get(key);
                                        // The Double code id is truncated to index videoCodecs; an
                                        // index outside the table throws, which the outer catch
                                        // turns into a null result.
                                        CodecInfo info = FlvTagParser.videoCodecs[(int) codecId];
                                        if (info != null) {
                                            videoCodec = info.name;
                                            if ("SORENSON".equals(videoCodec)) {
                                                videoCodec = "H.263";
                                            }
                                        }
                                        break;
                                    }
                                    case "duration":
                                        // The metadata duration is already in seconds and replaces
                                        // any value taken from timestamps.
                                        duration = (Double) metadata.get(key);
                                        break;
                                    case "width":
                                        // Width is appended with a trailing "x" and height without
                                        // one, giving "640x480" when width is visited before
                                        // height.
                                        resolution = resolution + (int) ((Double) metadata.get(key)).doubleValue() + "x";
                                        break;
                                    case "height":
                                        resolution = resolution + (int) ((Double) metadata.get(key)).doubleValue();
                                        break;
                                    case "framerate":
                                        frameRate = (int) ((Double) metadata.get(key)).doubleValue();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
                // Ten slots; here slot 1 holds the raw channel count (-1 if no audio header was
                // read) and slot 3 holds bytes per sample, while aspect is left empty.
                Object[] arr = new Object[]{Boolean.FALSE, channels, (int) sampleRate, (int) bytesPerSample,
                        (long) Math.ceil(duration * 1000.0), audioCodec, videoCodec, frameRate, resolution, ""};
                StreamUtils.closeQuietly(channel);
                return arr;
            } catch (Throwable th) {
                StreamUtils.closeQuietly(channel);
                return null;
            }
        }
        if (source instanceof AudioFile) {
            AudioFile audioFile = (AudioFile) source;
            Object[] arr = new Object[12];
            SparseArray streams = audioFile.streams;
            // True when the file holds more than one stream.
            arr[0] = streams.size() > 1;
            arr[1] = audioFile.channelMode;
            arr[2] = audioFile.sampleRate;
            int bitrate = audioFile.bitrate;
            // Falls back to the nominal bitrate when the measured one is zero or negative.
            arr[3] = bitrate > 0 ? (double) bitrate : audioFile.nominalBitrate;
            arr[4] = audioFile.duration();
            arr[5] = audioFile.codec();
            arr[6] = null;
            arr[7] = null;
            arr[8] = null;
            arr[9] = null;
            String streamIds;
            if (streams.size() <= 1) {
                streamIds = null;
            } else {
                // Space-separated keys of all streams
                streamIds = "";
                for (int j = 0; j < streams.size(); j++) {
                    streamIds = streamIds + streams.keyAt(j);
                    if (j < streams.size() - 1) {
                        streamIds = streamIds + " ";
                    }
                }
            }
            arr[10] = streamIds;
            // Gives the selected stream's index when hasSelection() reports one; otherwise the
            // second hasSelection() test decides the value.
            arr[11] = audioFile.hasSelection() ? audioFile.selectedStream.index
                    : audioFile.hasSelection() ? audioFile.defaultStream.source == null ? 0 : 1 : -1;
            return arr;
        }
        if (source instanceof Mp4Media) {
            Mp4Media mp4 = (Mp4Media) source;
            long fileSize;
            Mp4Parser mp4Parser;
            try {
                // The channel is closed as soon as the size and parser are obtained; everything
                // below reads only from mp4Parser.
                ChannelReader channel2 = new ChannelReader((FileChannel) ((LocalFile) mp4.source).open("r").invoke("getChannel", null, null));
                try {
                    fileSize = channel2.size();
                    mp4Parser = new Mp4Parser(channel2);
                } finally {
                    StreamUtils.closeQuietly(channel2);
                }
            } catch (Throwable th) {
                // An open or parse failure returns a seven-slot default with -1 channels and empty
                // codec.
                return new Object[]{Boolean.FALSE, -1, 0, 0, 0L, "", -1};
            }
            String resolution2 = "";
            String aspect = "";
            String codecVideo = "";
            double duration2 = 0.0;
            int frameRate = 0;
            int bitrate2 = 0;
            try {
                MediaTrack videoTrack = mp4Parser.videoTrack();
                TrackInfo videoTrackInfo;
                if (videoTrack != null && (videoTrackInfo = videoTrack.info()) != null) {
                    SampleEntry videoSampleEntry = videoTrackInfo.sampleEntry;
                    Dimensions videoDimensions;
                    if (videoSampleEntry != null && (videoDimensions = videoSampleEntry.dimensions) != null
                            && videoDimensions.width > 0 && videoDimensions.height > 0) {
                        resolution2 = videoDimensions.width + "x" + videoDimensions.height;
                        aspect = AspectUtils.ratio(videoDimensions.width, videoDimensions.height);
                    }
                    CodecInfo videoCodecInfo = videoTrackInfo.codec;
                    if (videoCodecInfo != null) {
                        codecVideo = videoCodecInfo.name;
                    } else {
                        codecVideo = "";
                    }
                    duration2 = videoTrackInfo.duration;
                    double sampleCount = videoTrackInfo.sampleCount;
                    // Samples per second rounded up: 1,500 samples over 60 s gives 25.
                    frameRate = (int) Math.ceil(sampleCount / duration2);
                    double totalBits = 8L * fileSize;
                    // Whole-file bitrate on a 1024 base: 7,680,000 bytes over 60 s gives
                    // 61,440,000 bits divided by 61,440, so 1000.
                    bitrate2 = (int) (totalBits / (1024.0 * duration2));
                }
            } catch (Throwable th8) {
                duration2 = 0.0;
                frameRate = 0;
                bitrate2 = 0;
            }
            String codecAudio = "";
            double sampleRate2 = 0.0;
            int audioChannels = 0;
            try {
                MediaTrack audioTrack = null;
                // The first track whose info type is 2 is taken as the audio track.
                Iterator it = mp4Parser.tracks.iterator();
                while (it.hasNext()) {
                    MediaTrack track = (MediaTrack) it.next();
                    if (track.info() != null && track.info().type == 2) {
                        audioTrack = track;
                        break;
                    }
                }
                TrackInfo audioTrackInfo;
                if (audioTrack != null && (audioTrackInfo = audioTrack.info()) != null) {
                    TrackMetadata metaData = audioTrackInfo.metadata;
                    if (metaData != null) {
                        sampleRate2 = metaData.sampleRate;
                        audioChannels = metaData.channelCount;
                        // Only when the video pass left no positive bitrate is it computed again,
                        // the same way, from the audio track's duration.
                        if (bitrate2 <= 0) {
                            double totalBits = fileSize * 8L;
                            bitrate2 = (int) (totalBits / (audioTrackInfo.duration * 1024.0));
                        }
                    }
                    CodecInfo audioCodecInfo = audioTrackInfo.codec;
                    if (audioCodecInfo != null) {
                        codecAudio = audioCodecInfo.name;
                    }
                }
            } catch (Throwable th9) {
                sampleRate2 = 0.0;
                audioChannels = 0;
                codecAudio = "";
            }
            // Ten slots; channel count 2 maps to 0, 1 to 3, any other to -1.
            return new Object[]{Boolean.FALSE, audioChannels == 2 ? 0 : audioChannels == 1 ? 3 : -1, (int) sampleRate2,
                    bitrate2, (long) Math.ceil(duration2 * 1000.0), codecAudio, codecVideo, frameRate, resolution2, aspect};
        }
        if (source instanceof LoadState) {
            LoadState mkvParser = (LoadState) source;
            double duration3;
            String codecAudio2;
            double sampleRate3;
            int channels3;
            String codecVideo2;
            int frameRate3;
            String resolution3;
            String aspect3;
            try {
                // The segment duration is divided by 1000, treating it as milliseconds and giving
                // seconds.
                duration3 = mkvParser.segmentInfo.duration / 1000.0;
                // findTrack(false) is used for audio values and findTrack(true) for video values
                // below.
                StreamDetails audioTrack2 = mkvParser.findTrack(false);
                if (audioTrack2 != null) {
                    codecAudio2 = audioTrack2.codecId + "";
                    sampleRate3 = audioTrack2.sampleRate;
                    channels3 = audioTrack2.channels;
                } else {
                    channels3 = 0;
                    sampleRate3 = 0.0;
                    codecAudio2 = "";
                }
                StreamDetails videoTrack2 = mkvParser.findTrack(true);
                if (videoTrack2 == null) {
                    frameRate3 = 0;
                    resolution3 = "";
                    codecVideo2 = "";
                    aspect3 = "";
                } else {
                    codecVideo2 = "" + videoTrack2.codecId;
                    double frames = 0;
                    frameRate3 = (int) Math.ceil(frames / duration3);
                    // A positive stored aspect is used first, then replaced by the computed ratio
                    // when width and height are both positive.
                    aspect3 = videoTrack2.aspect > 0 ? "" + videoTrack2.aspect : "";
                    int width3 = videoTrack2.width;
                    int height3;
                    if (width3 > 0 && (height3 = videoTrack2.height) > 0) {
                        aspect3 = AspectUtils.ratio(width3, height3);
                        resolution3 = videoTrack2.width + "x" + videoTrack2.height;
                    } else {
                        resolution3 = "";
                    }
                }
            } catch (Throwable th11) {
                th11.printStackTrace();
                return new Object[]{Boolean.FALSE, -1, 0, 0, 0, "", -1};
            }
            // Codec ids lose their "A_" or "V_" prefix, so "A_AAC" becomes "AAC".
            return new Object[]{Boolean.FALSE, channels3 == 2 ? 0 : channels3 == 1 ? 3 : -1, (int) sampleRate3, 0,
                    (long) Math.ceil(duration3 * 1000.0), codecAudio2.replace("A_", ""), codecVideo2.replace("V_", ""),
                    frameRate3, resolution3, aspect3};
        }
        if (source instanceof MediaItemInfo) {
            Object[] arr2 = new Object[12];
            MediaItemInfo item = (MediaItemInfo) source;
            arr2[0] = item.details.hasMultipleTracks();
            arr2[1] = item.details.getChannelMode();
            arr2[2] = item.details.getSampleRate();
            arr2[3] = item.details.getBitrate();
            // Seconds from the details become milliseconds.
            arr2[4] = item.details.getDurationSeconds() * 1000L;
            arr2[5] = item.details.getAudioCodec();
            arr2[6] = item.details.getVideoCodec();
            arr2[7] = item.details.getFrameRate();
            // Resolution is filled only when the height is positive; the aspect slot is computed
            // regardless.
            arr2[8] = item.details.getHeight() > 0 ? item.details.getWidth() + "x" + item.details.getHeight() : "";
            arr2[9] = AspectUtils.ratio(item.details.getWidth(), item.details.getHeight());
            arr2[10] = item.details.getStreamIds();
            StreamSelector selector;
            byte selectedIndex;
            // A selected index is read only from a DecodedMediaItem with a selector, widened from
            // byte to int; all other items give -1.
            if (source instanceof DecodedMediaItem && (selector = ((DecodedMediaItem) source).selector) != null) {
                selectedIndex = selector.selectedIndex();
            } else {
                selectedIndex = -1;
            }
            arr2[11] = (int) selectedIndex;
            return arr2;
        }
        return null;
    }

    /**
     * A non-null argument that is not a BookWrapper throws ClassCastException; null passes without
     * effect.
     */
    public static void verifyCast(Object obj) {
        if (obj != null) {
            BookWrapper wrapper = (BookWrapper) obj;
        }
    }

    /**
     * With args, args[0] is the key store path, args[1] the password and args[2] the alias, so at
     * least three elements are needed; non-empty values are appended to the builders before the
     * path is resolved. Without args, a key store file named "server_key" is created from the
     * builders' current text and returned as an item.
     */
    public static BookItem openServerKeyStream(String[] args, StringBuilder password, StringBuilder alias) throws IOException {
        if (args != null) {
            String passwordText = args[1];
            String aliasText = args[2];
            if (!TextHelper.isEmpty(passwordText)) {
                password.append(passwordText);
            }
            if (!TextHelper.isEmpty(aliasText)) {
                alias.append(aliasText);
            }
            return BookLoader.resolve(args[0]);
        }
        File keyFile = PathUtils.getFile("server_key");
        BookLoader.createKeyStore(keyFile, ViewUtils.textOf(password).toCharArray(), ViewUtils.textOf(alias).toCharArray());
        return FileOps.toItem(keyFile);
    }

    /**
     * Returns null when HTTPS is not requested or when any step fails, logging the failure under
     * "SERVERS".
     */
    public static KeyStore loadServerKeyStore(boolean httpsRequested, String[] args, StringBuilder password, StringBuilder alias) {
        if (httpsRequested) {
            try {
                InputStream inputStream = openServerKeyStream(args, password, alias).openStream(0L);
                // Ensures mark and reset are available on the stream that detectType and then
                // loadKeyStore both read, wrapping it with a 32768 buffer when needed.
                if (!inputStream.markSupported()) {
                    inputStream = new MarkSupportStream(inputStream, 32768);
                }
                String storeType = BookLoader.detectType(inputStream);
                // The password is read from the builder after openServerKeyStream, so a password
                // passed in args is included.
                return BookLoader.loadKeyStore(inputStream, ViewUtils.textOf(password).toCharArray(), storeType);
            } catch (Throwable th) {
                AppLog.error("SERVERS", TextHelper.stackTrace(th));
                return null;
            }
        }
        return null;
    }

    /**
     * Codes 1 to 22 map to their menu resources; any other value, including 0 and negatives, gives
     * main_menu.
     */
    public static int menuResourceFor(int menuType) {
        switch (menuType) {
            case 1:
                return R.menu.navbar_menu;
            case 2:
                return R.menu.tab_menu;
            case 3:
                return R.menu.tool_bar;
            case 4:
                return R.menu.action_bar;
            case 5:
                return R.menu.action_menu;
            case 6:
                return R.menu.add_menu;
            case 7:
                return R.menu.dotfile_menu;
            case 8:
                return R.menu.sort_menu;
            case 9:
                return R.menu.view_menu;
            case 10:
                return R.menu.select_menu;
            case 11:
                return R.menu.servers_menu;
            case 12:
                return R.menu.bookmark_menu;
            case 13:
                return R.menu.settings_list;
            case 14:
                return R.menu.editor_text_menu;
            case 15:
                return R.menu.gallery_menu;
            case 16:
                return R.menu.player_menu;
            case 17:
                return R.menu.reader_menu;
            case 18:
                return R.menu.viewer_html;
            case 19:
                return R.menu.net_list;
            case 20:
                return R.menu.hashes;
            case 21:
                return R.menu.key_bar;
            case 22:
                return R.menu.breadcrumb_menu;
            default:
                return R.menu.main_menu;
        }
    }

    /**
     * Two sequences are equal when they have the same length and each pair at the same position
     * passes areEqual; two non-sequences compare their single elements; a sequence and a
     * non-sequence are never equal.
     */
    public static boolean tracksEqual(TrackSet set1, TrackSet set2) {
        if (set1.isSequence()) {
            if (set2.isSequence()) {
                TrackNode[] nodes1 = set1.elements();
                TrackNode[] nodes2 = set2.elements();
                if (nodes1.length != nodes2.length) {
                    return false;
                }
                for (int i = 0; i != nodes1.length; i++) {
                    if (!areEqual(nodes1[i], nodes2[i])) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
        if (!set2.isSequence()) {
            return areEqual(set1.element(), set2.element());
        }
        return false;
    }

}
