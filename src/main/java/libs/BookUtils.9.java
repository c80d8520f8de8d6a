/*
 * Writes edited metadata fields into whichever in-memory file model the caller passes, and clears
 * that metadata again. It also opens a dialog for editing a timestamp, resets a page preview and
 * builds an SSL context from a key stream. writeTags and clearTags test the object with instanceof
 * in a fixed order and handle only the first branch that matches. Each branch either changes a tag
 * map, frame map or frame tree in place, or hands the work to the object's own method. The other
 * helpers are independent static utilities that work through shared settings in AppImpl and
 * ResourceUtils.
 */
package libs;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import com.mexplorer.silver.R;
import com.fenbemex.AppImpl;
import com.fenbemex.addons.Tagger;
import com.fenbemex.widgets.MiEditText;
import com.fenbemex.widgets.MiTextView;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLContext;

/**
 * Holds only static helpers, so it is used through the class name and never needs an instance.
 */
public abstract class BookUtils implements PointOps {

	public static void writeTags(Object file, String[] values, Tagger.FileInfoListener listener,
			boolean overwrite, boolean removeArtwork, boolean setArtwork) throws Exception {
		// Artwork bytes, mime type and format come from this wrapper, which is null when no
		// listener is given.
		ConfigListener artworkSource = (listener != null ? new ConfigListener(8, listener) : null);
		// Stores each field under a text key in the tags map, trimmed except for date, track and
		// disc.
		if (file instanceof FlvTagData) {
			FlvTagData flvData = (FlvTagData) file;
			// The same guard repeats for every field. For example, "" with overwrite false is
			// skipped, while "" with overwrite true is stored as "".
			if ((!StringUtils.isEmpty(values[0])) || ((values[0] != null) && (overwrite))) {
				flvData.tags.put("Title", values[0].trim());
			}
			if ((!StringUtils.isEmpty(values[1])) || ((values[1] != null) && (overwrite))) {
				flvData.tags.put("Comment", values[1].trim());
			}
			if ((!StringUtils.isEmpty(values[2])) || ((values[2] != null) && (overwrite))) {
				flvData.tags.put("artist", values[2].trim());
			}
			if ((!StringUtils.isEmpty(values[3])) || ((values[3] != null) && (overwrite))) {
				flvData.tags.put("albumartist", values[3].trim());
			}
			if ((!StringUtils.isEmpty(values[4])) || ((values[4] != null) && (overwrite))) {
				flvData.tags.put("album", values[4].trim());
			}
			if ((!StringUtils.isEmpty(values[5])) || ((values[5] != null) && (overwrite))) {
				flvData.tags.put("genre", values[5].trim());
			}
			if ((!StringUtils.isEmpty(values[6])) || ((values[6] != null) && (overwrite))) {
				// A blank year becomes "1970" and is written back into the caller's array. The
				// stored date is the untrimmed year plus "-01-01", so "2004" gives "2004-01-01"
				// and a blank year gives "1970-01-01".
				if (values[6].trim().length() == 0) {
					values[6] = "1970";
				}
				flvData.tags.put("date", values[6] + "-01-01");
			}
			if ((!StringUtils.isEmpty(values[7])) || ((values[7] != null) && (overwrite))) {
				flvData.tags.put("composer", values[7].trim());
			}
			if ((!StringUtils.isEmpty(values[8])) || ((values[8] != null) && (overwrite))) {
				flvData.tags.put("organization", values[8].trim());
			}
			if ((!StringUtils.isEmpty(values[10])) || ((values[10] != null) && (overwrite))) {
				flvData.tags.put("encoded-by", values[10].trim());
			}
			if ((!StringUtils.isEmpty(values[11])) || ((values[11] != null) && (overwrite))) {
				flvData.tags.put("copyright", values[11].trim());
			}
			if ((!StringUtils.isEmpty(values[12])) || ((values[12] != null) && (overwrite))) {
				// A blank track number is stored as "0" and also replaces the caller's array slot.
				// Any other value is stored untrimmed.
				if (values[12].trim().length() == 0) {
					values[12] = "0";
				}
				flvData.tags.put("tracknumber", values[12]);
			}
			if ((!StringUtils.isEmpty(values[13])) || ((values[13] != null) && (overwrite))) {
				flvData.tags.put("lyrics", values[13].trim());
			}
			if ((!StringUtils.isEmpty(values[17])) || ((values[17] != null) && (overwrite))) {
				// The disc number follows the same rule as the track number: blank becomes "0" and
				// is written back into values[17].
				if (values[17].trim().length() == 0) {
					values[17] = "0";
				}
				flvData.tags.put("discnumber", values[17]);
			}
			// Removal takes precedence over setting when both flags are true.
			if (removeArtwork) {
				flvData.tags.entries.remove(MetaTags.key("metadata_block_picture"));
			} else if (setArtwork) {
				// A missing image throws before the try block, so this error reaches the caller
				// instead of being logged.
				if (artworkSource.getImage() == null) {
					throw new Exception("Image Null!");
				}
				try {
					byte[] image = artworkSource.getImage();
					String mimeType = (String) artworkSource.getTag("mimeType", null, null);
					// The picture is serialized by Artwork.toBytes, Base64 encoded and stored as a
					// string tag. Any failure here is logged under "OPUS" and swallowed, so the
					// text fields already put stay in place.
					flvData.tags.put("metadata_block_picture", String.copyValueOf(Base64Utils
							.encode(new Artwork(image, AudioReader.VERSION, mimeType, "", 0, 0).toBytes())));
				} catch (Throwable e) {
					Log.error("OPUS", StringUtils.stackTraceOf(e));
				}
			}
		} else if (file instanceof Marker) {
			// nothing is written for this type
		} else if (file instanceof AudioFile) {
			((AudioFile) file).applyTags(values, artworkSource, overwrite, removeArtwork, setArtwork);
		} else if (file instanceof Closeable) {
			// Frames are keyed by fixed integer ids. A value that is blank after trimming deletes
			// its frame, and anything else replaces it with a text block built by
			// ImageBlock.fromText.
			Closeable container = (Closeable) file;
			String title = values[0];
			if ((!StringUtils.isEmpty(title)) || ((title != null) && (overwrite))) {
				Map frames;
				if (title.trim().length() == 0) {
					frames = container.frames;
					frames.remove(Integer.valueOf(-1452383891));
				} else {
					frames = container.frames;
					frames.put(Integer.valueOf(-1452383891), ImageBlock.fromText(title));
				}
			}
			String comment = values[1];
			if ((!StringUtils.isEmpty(comment)) || ((comment != null) && (overwrite))) {
				Map frames;
				if (comment.trim().length() == 0) {
					frames = container.frames;
					frames.remove(Integer.valueOf(-1453101708));
				} else {
					frames = container.frames;
					frames.put(Integer.valueOf(-1453101708), ImageBlock.fromText(comment));
				}
			}
			String artist = values[2];
			if ((!StringUtils.isEmpty(artist)) || ((artist != null) && (overwrite))) {
				Map frames;
				if (artist.trim().length() == 0) {
					frames = container.frames;
					frames.remove(Integer.valueOf(-1455336876));
				} else {
					frames = container.frames;
					frames.put(Integer.valueOf(-1455336876), ImageBlock.fromText(artist));
				}
			}
			String albumArtist = values[3];
			if ((!StringUtils.isEmpty(albumArtist)) || ((albumArtist != null) && (overwrite))) {
				Map frames;
				if (albumArtist.trim().length() == 0) {
					frames = container.frames;
					frames.remove(Integer.valueOf(1631670868));
				} else {
					frames = container.frames;
					frames.put(Integer.valueOf(1631670868), ImageBlock.fromText(albumArtist));
				}
			}
			String album = values[4];
			if ((!StringUtils.isEmpty(album)) || ((album != null) && (overwrite))) {
				Map frames;
				if (album.trim().length() == 0) {
					frames = container.frames;
					frames.remove(Integer.valueOf(-1453233054));
				} else {
					frames = container.frames;
					frames.put(Integer.valueOf(-1453233054), ImageBlock.fromText(album));
				}
			}
			String genre = values[5];
			if ((!StringUtils.isEmpty(genre)) || ((genre != null) && (overwrite))) {
				Map frames;
				if (genre.trim().length() == 0) {
					frames = container.frames;
					frames.remove(Integer.valueOf(-1452841618));
				} else {
					frames = container.frames;
					frames.put(Integer.valueOf(-1452841618), ImageBlock.fromText(genre));
				}
			}
			String date = values[6];
			if ((!StringUtils.isEmpty(date)) || ((date != null) && (overwrite))) {
				Map frames;
				if (date.trim().length() == 0) {
					frames = container.frames;
					frames.remove(Integer.valueOf(-1453039239));
				} else {
					frames = container.frames;
					frames.put(Integer.valueOf(-1453039239), ImageBlock.fromText(date));
				}
			}
			String composer = values[7];
			if ((!StringUtils.isEmpty(composer)) || ((composer != null) && (overwrite))) {
				Map frames;
				if (composer.trim().length() == 0) {
					frames = container.frames;
					frames.remove(Integer.valueOf(-1451789708));
				} else {
					frames = container.frames;
					frames.put(Integer.valueOf(-1451789708), ImageBlock.fromText(composer));
				}
			}
			String organization = values[8];
			if ((!StringUtils.isEmpty(organization)) || ((organization != null) && (overwrite))) {
				Map frames;
				if (organization.trim().length() == 0) {
					frames = container.frames;
					frames.remove(Integer.valueOf(1870098034));
				} else {
					frames = container.frames;
					frames.put(Integer.valueOf(1870098034), ImageBlock.fromText(organization));
				}
			}
			String encodedBy = values[10];
			if ((!StringUtils.isEmpty(encodedBy)) || ((encodedBy != null) && (overwrite))) {
				Map frames;
				if (encodedBy.trim().length() == 0) {
					frames = container.frames;
					frames.remove(Integer.valueOf(-1451987089));
				} else {
					frames = container.frames;
					frames.put(Integer.valueOf(-1451987089), ImageBlock.fromText(encodedBy));
				}
			}
			String copyright = values[11];
			if ((!StringUtils.isEmpty(copyright)) || ((copyright != null) && (overwrite))) {
				Map frames;
				if (copyright.trim().length() == 0) {
					frames = container.frames;
					frames.remove(Integer.valueOf(1668313716));
				} else {
					frames = container.frames;
					frames.put(Integer.valueOf(1668313716), ImageBlock.fromText(copyright));
				}
			}
			String trackNumber = values[12];
			if ((!StringUtils.isEmpty(trackNumber)) || ((trackNumber != null) && (overwrite))) {
				if (trackNumber.trim().length() == 0) {
					container.frames.remove(Integer.valueOf(1953655662));
				} else {
					// Stored as a 4-byte big-endian integer in a type-21 block, so "7" becomes the
					// bytes 00 00 00 07. The digit test runs on the untrimmed text, so " 5" is
					// stored as 0. Integer.parseInt throws NumberFormatException for digit strings
					// past the int range.
					int number = TextUtils.isDigitsOnly(trackNumber) ? Integer.parseInt(trackNumber) : 0;
					byte[] bytes = new byte[4];
					ByteBuffer buffer = ByteBuffer.wrap(bytes);
					buffer.order(ByteOrder.BIG_ENDIAN);
					buffer.putInt(number);
					container.frames.put(Integer.valueOf(1953655662), new ImageBlock(21, 0, bytes));
				}
			}
			String lyrics = values[13];
			if ((!StringUtils.isEmpty(lyrics)) || ((lyrics != null) && (overwrite))) {
				Map frames;
				if (lyrics.trim().length() == 0) {
					frames = container.frames;
					frames.remove(Integer.valueOf(-1452508814));
				} else {
					frames = container.frames;
					frames.put(Integer.valueOf(-1452508814), ImageBlock.fromText(lyrics));
				}
			}
			String discNumber = values[17];
			if ((!StringUtils.isEmpty(discNumber)) || ((discNumber != null) && (overwrite))) {
				Map frames;
				if (discNumber.trim().length() == 0) {
					frames = container.frames;
					frames.remove(Integer.valueOf(757935405));
				} else {
					frames = container.frames;
					frames.put(Integer.valueOf(757935405), ImageBlock.fromText(discNumber));
				}
			}
			String season = values[18];
			if ((!StringUtils.isEmpty(season)) || ((season != null) && (overwrite))) {
				Map frames;
				if (season.trim().length() == 0) {
					frames = container.frames;
					frames.remove(Integer.valueOf(1953919854));
				} else {
					frames = container.frames;
					frames.put(Integer.valueOf(1953919854), ImageBlock.fromText(season));
				}
			}
			String episode = values[19];
			if ((!StringUtils.isEmpty(episode)) || ((episode != null) && (overwrite))) {
				Map frames;
				if (episode.trim().length() == 0) {
					frames = container.frames;
					frames.remove(Integer.valueOf(1953916270));
				} else {
					frames = container.frames;
					frames.put(Integer.valueOf(1953916270), ImageBlock.fromText(episode));
				}
			}
			// The artwork frame's block type depends on getFormat: 14 when it equals "png"
			// ignoring case, otherwise 13.
			if (removeArtwork) {
				container.frames.remove(Integer.valueOf(1668249202));
			} else if (setArtwork) {
				boolean isPng = "png".equalsIgnoreCase(artworkSource.getFormat());
				byte[] image = artworkSource.getImage();
				if (image == null) {
					throw new Exception("Image Null!");
				}
				container.frames.put(Integer.valueOf(1668249202), new ImageBlock(isPng ? 14 : 13, 0, image));
			}
		} else if (file instanceof LoadState) {
			// Values are spread over four target groups: show, season, episode and part. Which
			// group receives a field depends on whether season, episode and track numbers are
			// present.
			LoadState loadState = (LoadState) file;
			boolean skipParts = loadState.skipParts;
			FrameGroup seasonTarget = loadState.seasonTarget;
			FrameGroup episodeTarget = loadState.episodeTarget;
			boolean hasSeason = false;
			boolean hasEpisode = false;
			// With skipParts set, season and episode numbers are ignored entirely, so isComplete
			// stays false.
			if (!skipParts) {
				String seasonNumber = values[18];
				if ((!StringUtils.isEmpty(seasonNumber)) || ((seasonNumber != null) && (overwrite))) {
					if (seasonNumber.trim().length() != 0) {
						hasSeason = true;
						LoadState.setValue(new FrameGroup[] { seasonTarget }, "PART_NUMBER", seasonNumber);
					} else {
						LoadState.clearValue(new FrameGroup[] { seasonTarget }, "PART_NUMBER");
					}
				}
				String episodeNumber = values[19];
				if ((!StringUtils.isEmpty(episodeNumber)) || ((episodeNumber != null) && (overwrite))) {
					if (episodeNumber.trim().length() != 0) {
						hasEpisode = true;
						LoadState.setValue(new FrameGroup[] { episodeTarget }, "PART_NUMBER", episodeNumber);
					} else {
						LoadState.clearValue(new FrameGroup[] { episodeTarget }, "PART_NUMBER");
					}
				}
			}
			// Both a season and an episode number must be written in this call. Then the two
			// groups get SEASON and EPISODE markers through setSingle; otherwise both are pruned.
			boolean isComplete = (hasSeason) && (hasEpisode);
			if (isComplete) {
				LoadState.setSingle(seasonTarget, "SEASON");
				LoadState.setSingle(episodeTarget, "EPISODE");
			} else {
				LoadState.prune(seasonTarget);
				LoadState.prune(episodeTarget);
			}
			FrameGroup partTarget = loadState.partTarget;
			boolean hasPart = false;
			// Without a full season/episode pair, the disc number goes to the episode group and
			// the track number to the part group. A written track number sets hasPart.
			if (!isComplete) {
				String discNumber = values[17];
				if ((!StringUtils.isEmpty(discNumber)) || ((discNumber != null) && (overwrite))) {
					if (discNumber.trim().length() == 0) {
						LoadState.clearValue(new FrameGroup[] { episodeTarget }, "PART_NUMBER");
					} else {
						LoadState.setValue(new FrameGroup[] { episodeTarget }, "PART_NUMBER", discNumber);
					}
				}
				String trackNumber = values[12];
				if ((!StringUtils.isEmpty(trackNumber)) || ((trackNumber != null) && (overwrite))) {
					if (trackNumber.trim().length() != 0) {
						hasPart = true;
						LoadState.setValue(new FrameGroup[] { partTarget }, "PART_NUMBER", trackNumber);
					} else {
						LoadState.clearValue(new FrameGroup[] { partTarget }, "PART_NUMBER");
					}
				}
			}
			FrameGroup showTarget = loadState.showTarget;
			FrameGroup[] mainTargets = { (isComplete ? showTarget
					: hasPart ? episodeTarget : seasonTarget) };
			// Release-level fields (genre, year) go to the season group for a full pair, otherwise
			// to the episode group.
			FrameGroup[] releaseTargets = { (isComplete ? seasonTarget : episodeTarget) };
			// Per-item fields go to the part group only when a track number was written in this
			// call.
			FrameGroup[] itemTargets = { (hasPart ? partTarget : episodeTarget) };
			String album = values[4];
			if ((!StringUtils.isEmpty(album)) || ((album != null) && (overwrite))) {
				if (album.trim().length() == 0) {
					LoadState.clearValue(mainTargets, "TITLE");
				} else {
					LoadState.setValue(mainTargets, "TITLE", album);
				}
			}
			String albumArtist = values[3];
			if ((!StringUtils.isEmpty(albumArtist)) || ((albumArtist != null) && (overwrite))) {
				if (albumArtist.trim().length() == 0) {
					LoadState.clearValue(mainTargets, "ARTIST");
				} else {
					LoadState.setValue(mainTargets, "ARTIST", albumArtist);
				}
			}
			String genre = values[5];
			if ((!StringUtils.isEmpty(genre)) || ((genre != null) && (overwrite))) {
				if (genre.trim().length() == 0) {
					LoadState.clearValue(releaseTargets, "GENRE");
				} else {
					LoadState.setValue(releaseTargets, "GENRE", genre);
				}
			}
			// The year is written, or cleared, under both DATE_RELEASED and YEAR so the two stay
			// equal.
			String year = values[6];
			if ((!StringUtils.isEmpty(year)) || ((year != null) && (overwrite))) {
				if (year.trim().length() == 0) {
					LoadState.clearValue(releaseTargets, "DATE_RELEASED");
					LoadState.clearValue(releaseTargets, "YEAR");
				} else {
					LoadState.setValue(releaseTargets, "DATE_RELEASED", year);
					LoadState.setValue(releaseTargets, "YEAR", year);
				}
			}
			String publisher = values[8];
			if ((!StringUtils.isEmpty(publisher)) || ((publisher != null) && (overwrite))) {
				if (publisher.trim().length() == 0) {
					LoadState.clearValue(mainTargets, "PUBLISHER");
				} else {
					LoadState.setValue(mainTargets, "PUBLISHER", publisher);
				}
			}
			String copyright = values[11];
			if ((!StringUtils.isEmpty(copyright)) || ((copyright != null) && (overwrite))) {
				if (copyright.trim().length() == 0) {
					LoadState.clearValue(mainTargets, "COPYRIGHT");
				} else {
					LoadState.setValue(mainTargets, "COPYRIGHT", copyright);
				}
			}
			String director = values[20];
			if ((!StringUtils.isEmpty(director)) || ((director != null) && (overwrite))) {
				if (director.trim().length() == 0) {
					LoadState.clearValue(mainTargets, "DIRECTOR");
				} else {
					LoadState.setValue(mainTargets, "DIRECTOR", director);
				}
			}
			String writer = values[21];
			if ((!StringUtils.isEmpty(writer)) || ((writer != null) && (overwrite))) {
				if (writer.trim().length() == 0) {
					LoadState.clearValue(itemTargets, "WRITTEN_BY");
				} else {
					LoadState.setValue(itemTargets, "WRITTEN_BY", writer);
				}
			}
			String title = values[0];
			if ((!StringUtils.isEmpty(title)) || ((title != null) && (overwrite))) {
				if (title.trim().length() == 0) {
					LoadState.clearValue(itemTargets, "TITLE");
				} else {
					LoadState.setValue(itemTargets, "TITLE", title);
				}
			}
			String artist = values[2];
			if ((!StringUtils.isEmpty(artist)) || ((artist != null) && (overwrite))) {
				if (artist.trim().length() == 0) {
					LoadState.clearValue(itemTargets, "ARTIST");
				} else {
					LoadState.setValue(itemTargets, "ARTIST", artist);
				}
			}
			String comment = values[1];
			if ((!StringUtils.isEmpty(comment)) || ((comment != null) && (overwrite))) {
				if (comment.trim().length() == 0) {
					LoadState.clearValue(itemTargets, "COMMENT");
				} else {
					LoadState.setValue(itemTargets, "COMMENT", comment);
				}
			}
			String composer = values[7];
			if ((!StringUtils.isEmpty(composer)) || ((composer != null) && (overwrite))) {
				if (composer.trim().length() == 0) {
					LoadState.clearValue(itemTargets, "COMPOSER");
				} else {
					LoadState.setValue(itemTargets, "COMPOSER", composer);
				}
			}
			String encodedBy = values[10];
			if ((!StringUtils.isEmpty(encodedBy)) || ((encodedBy != null) && (overwrite))) {
				if (encodedBy.trim().length() == 0) {
					LoadState.clearValue(itemTargets, "ENCODED_BY");
				} else {
					LoadState.setValue(itemTargets, "ENCODED_BY", encodedBy);
				}
			}
			String lyrics = values[13];
			if ((!StringUtils.isEmpty(lyrics)) || ((lyrics != null) && (overwrite))) {
				if (lyrics.trim().length() == 0) {
					LoadState.clearValue(itemTargets, "LYRICS");
				} else {
					LoadState.setValue(itemTargets, "LYRICS", lyrics);
				}
			}
			// groups left without any value are detached from their parent
			if (seasonTarget.children.size() <= 1) {
				seasonTarget.parent.children.remove(seasonTarget);
			}
			if (showTarget.children.size() <= 1) {
				showTarget.parent.children.remove(showTarget);
			}
			if (episodeTarget.children.size() <= 1) {
				episodeTarget.parent.children.remove(episodeTarget);
			}
			if (partTarget.children.size() <= 1) {
				partTarget.parent.children.remove(partTarget);
			}
		} else if (file instanceof ProtectedItem) {
			((ProtectedItem) file).applyInfo(values, artworkSource, overwrite, removeArtwork, setArtwork);
		}
	}

	/**
	 * A null wrapper is ignored. Otherwise the wrapper must be a BookWrapper whose holder's
	 * pageView is a PageCounter, or the casts throw.
	 */
	public static void resetPreview(Object wrapper) {
		if (wrapper != null) {
			PageCounter pageCounter = (PageCounter) ((BookWrapper) wrapper).holder.pageView;
			// The loader is emptied and the current page dropped before invalidate, so the redraw
			// starts from an empty, non-dirty state.
			pageCounter.loader.clear();
			pageCounter.dirty = false;
			pageCounter.currentPage = null;
			pageCounter.invalidate();
		}
	}

	/**
	 * Opens a dialog whose text field holds time formatted for display, with buttons that open
	 * date and time pickers. All of these share one Calendar. The dialog is shown without waiting,
	 * and runnable is handed only to the DateWatcher.
	 */
	public static void showDateTimePicker(final Activity activity, final int icon, long time, TaskRunnable runnable,
			final ViewClickDispatcher listener, int caption, final int titleRes, boolean autoDismiss) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		SimpleDateFormat dateFormat;
		// The date format from the settings takes priority; ResourceUtils.dateFormat(false, false)
		// is only the fallback.
		if (AppImpl.settings.getDateFormat() != null) {
			dateFormat = AppImpl.settings.getDateFormat();
		} else {
			dateFormat = ResourceUtils
					.dateFormat(false, false);
		}
		// The raw pattern becomes the input's hint and the source of the digit mask.
		String original = dateFormat.toPattern();
		String dateText;
		// In relative mode the text is the relative phrase, a space and the HH:mm:ss time. The
		// time format is built once, cached on ResourceUtils and reused by later calls.
		if (ResourceUtils.useRelativeDates) {
			StringBuilder builder = new StringBuilder()
					.append(new RelativeDate(time).format()).append(" ");
			if (ResourceUtils.timeFormat == null) {
				ResourceUtils.timeFormat = new SimpleDateFormat(
						"HH:mm:ss", ResourceUtils.locale);
				ResourceUtils.timeFormat
						.setNumberFormat(ResourceUtils.numberFormat());
			}
			dateText = builder.append(ResourceUtils.timeFormat
					.format(Long.valueOf(time))).toString();
		} else {
			dateText = dateFormat.format(Long.valueOf(time));
		}
		final DialogBuilder dialog = new DialogBuilder(
				0, activity, ResourceUtils.getText(titleRes,
						null), "\n" + dateText);
		dialog.setIcon(icon);
		dialog.setCancelable(true);
		// input mask: every date/time letter of the pattern becomes a digit slot
		String mask = original.toLowerCase(ApiLevel.locale)
				.replace('d', '#').replace('m', '#').replace('y', '#')
				.replace('h', '#').replace('s', '#');
		// The field is filled with dateText and the cursor placed at its end, since both selection
		// arguments are dateText.length(). Its width is the screen width minus five units.
		MiEditText dateInput = dialog.addTextInput(R.string.date, original, true,
				-1, dateText, null, null, dateText.length(),
				dateText.length(), true, FileSizeFormatter.screenWidth - FileSizeFormatter.unit * 5,
				null, false, false);
		dateInput.setTextSize(0, FileSizeFormatter.textSize);
		dateInput.setTypeface(Typeface.MONOSPACE);
		// Typing is limited by DateKeyListener, and the monospace font keeps the mask positions
		// aligned.
		dateInput.setKeyListener(new DateKeyListener());
		ViewStyler.apply(dateInput, 0);
		dialog.finishInputs();
		// The date and time helpers receive the same calendar, format and input field, so a value
		// picked in either picker is written back into the one text field.
		ClickListener dateClick = new ClickListener(activity, new DateChangeHelper(calendar, dateFormat, dateInput), calendar,
				22);
		dialog.setPositive(
				R.string.date_picker, ResourceUtils.getText(
						R.string.date_picker, null), dateClick);
		ClickListener timeClick = new ClickListener(activity, new TimeChangeHelper(calendar, dateFormat, dateInput), calendar,
				23);
		dialog.setNegative(R.string.time_picker, ResourceUtils.getText(
				R.string.time_picker, null),
				1001, timeClick,
				null, null, 0, 0,
				0, 5, FileSizeFormatter.screenWidth / 2);
		dialog.dismissListener = null;
		// The preview starts with ResourceUtils.describe(time) and is refreshed by the watcher
		// added below.
		MiTextView preview = dialog.addPreview(
				R.string.preview, -1, ResourceUtils.describe(time),
				true);
		preview.setTypeface(Typeface.DEFAULT_BOLD);
		final View allView = dialog.addCheckBox(
				R.string.all, false, null);
		// The "All" checkbox only shows when autoDismiss is true.
		if (!autoDismiss) {
			allView.setVisibility(View.GONE);
		}
		// The mask is the pattern lowercased with d, m, y, h and s replaced by '#'. For example,
		// "dd/MM/yyyy HH:mm" becomes "##/##/#### ##:##".
		TextWatcher watcher = new PreviewWatcher(mask, preview, dateInput, dateFormat, calendar);
		dateInput.addTextChangedListener(watcher);
		dialog.textWatcher = new DateWatcher(dateInput, runnable, dateFormat, allView, dialog,
				6);
		// The caption and cancel listener are applied only when a listener is given; otherwise
		// caption is ignored.
		if (listener != null) {
			dialog.setTitleRes(caption);
			dialog.cancelListener = new ItemListener(10, listener);
		}
		// Set to false whatever autoDismiss was. The parameter only decides whether the "All"
		// checkbox is visible.
		dialog.autoDismiss = false;
		dialog.show(false);
	}

	/**
	 * Empties the object's metadata and rebuilds or resets it so the empty state takes effect.
	 * Every Throwable raised inside is passed to rethrow and the result thrown.
	 */
	public static void clearTags(Object file) {
		try {
			if (file instanceof FlvTagData) {
				FlvTagData flvData = (FlvTagData) file;
				// Entries are cleared before reset, so reset works from an empty tag map.
				flvData.tags.entries.clear();
				flvData.reset();
			} else if (file instanceof Marker) {
				// nothing to clear for this type
			} else if (file instanceof AudioFile) {
				AudioFile audioFile = (AudioFile) file;
				// Both tag data and artwork are set to null before reset.
				audioFile.tagData = null;
				audioFile.artwork = null;
				audioFile.reset();
			} else if (file instanceof Closeable) {
				Closeable closeable = (Closeable) file;
				// The frame list and the frame map are both emptied before rebuild, so neither
				// holds old frames.
				closeable.frameList.clear();
				closeable.frames.clear();
				closeable.rebuild();
			} else if (file instanceof LoadState) {
				LoadState tree = (LoadState) file;
				// keep only the first tag group per target id; drop its child entries
				ArrayList<Long> seenUids = new ArrayList<Long>();
				Iterator<Frame> iterator = tree.tree.root.children.iterator();
				while (iterator.hasNext()) {
					Frame node = iterator.next();
					// Only TAG groups with no TARGET_LINK under their targets are examined. A
					// group whose TARGET_UID is missing or is not a VarLongBuffer is left as it
					// is.
					if ((node instanceof FrameGroup) && node.type == FrameType.TAG
							&& FrameType.find(node, new FrameType[] { FrameType.TAG, FrameType.TARGETS,
									FrameType.TARGET_LINK }) == null) {
						Frame uidBlock = FrameType.find(node,
								new FrameType[] { FrameType.TAG, FrameType.TARGETS, FrameType.TARGET_UID });
						if (uidBlock instanceof VarLongBuffer) {
							long uid = ((VarLongBuffer) uidBlock).readLong();
							// With uids 5, 5 and 7, the second group with uid 5 is removed. The
							// first group with 5 and the group with 7 stay, but lose their
							// SIMPLE_TAG children.
							if (seenUids.contains(uid)) {
								iterator.remove();
							} else {
								seenUids.add(uid);
								Iterator<Frame> it2 = ((FrameGroup) node).children.iterator();
								while (it2.hasNext()) {
									if (it2.next().type == FrameType.SIMPLE_TAG) {
										it2.remove();
									}
								}
							}
						}
					}
				}
				tree.rebuild();
			} else {
				// Every type not matched above is cast to ProtectedItem. Any other type fails the
				// cast, and the error leaves through rethrow.
				ProtectedItem item = (ProtectedItem) file;
				// The handler registry is created on first use and then shared through
				// ItemHandlers.instance.
				if (ItemHandlers.instance == null)
					ItemHandlers.instance = new ItemHandlers();
				ItemHandlers handlers = ItemHandlers.instance;
				String format = ((ConfigListener) item.config).getFormat().toLowerCase(ApiLevel.locale);
				// Handlers are looked up by the item's format in lowercase, so "MP3" and "mp3"
				// find the same handler. An unknown format throws TagException with error 103.
				ItemHandler handler = (ItemHandler) handlers.handlers.get(format);
				if (handler == null) {
					throw new TagException(ErrorText.format(103, format));
				}
				handler.clear(item);
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Returns null when disabled, and also when anything fails, because errors are logged under
	 * "SERVERS" and not thrown. Password and alias are read from the builders as char arrays.
	 */
	public static SSLContext createSslContext(boolean enabled, String[] args, StringBuilder password,
			StringBuilder alias) {
		if (!enabled) {
			return null;
		}
		SSLContext context = null;
		try {
			InputStream input = openServerKeyStream(args, password, alias).openStream(0L);
			// A stream without mark support is wrapped in MarkableStream with a 32768 buffer, so
			// the same stream can be handed to readHeader and then createContext.
			if (!input.markSupported()) {
				input = new MarkableStream(input, 32768);
			}
			context = KeyStoreUtils.createContext(input, BookLoader.readHeader(input),
					CharUtils.toStr(password).toCharArray(), CharUtils.toStr(alias).toCharArray());
		} catch (Throwable error) {
			Log.error("SERVERS", StringUtils.stackTraceOf(error));
		}
		return context;
	}


}
