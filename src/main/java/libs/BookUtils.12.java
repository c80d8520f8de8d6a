/*
 * Decodes raw palette-indexed, true-color and grayscale pixel buffers into packed ARGB int arrays,
 * and holds smaller helpers for book and PDF viewing. Each of the three unpack methods checks its
 * depth, calls checkPixelBounds before reading any byte, then fills the result in one of four
 * orders chosen by descriptor bits 0x10 and 0x20. The indexed decoder also reads colors through
 * paletteEntryOffset, which range-checks every entry. setupPdfView sizes static tile, cache and
 * quality settings from device memory and screen size, builds load parameters, wires them into a
 * new page view and starts an asynchronous load. The remaining helpers handle load state,
 * comma-separated records, menu titles, hashing and a task reset.
 */
package libs;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;

import com.mexplorer.silver.R;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * All methods here are static and read their inputs only from parameters and static fields, so
 * callers use them without an instance.
 */
public abstract class BookUtils implements PointOps
{
  /**
   * Supplies the per-channel shift amounts used to pack every output pixel, so the final int
   * layout depends on its blueShift, greenShift, redShift and alphaShift: those of an ARGB pixel.
   */
  public static final FieldType ARGB_LAYOUT = new FieldType(16, 8, 0, 24, 0);

  // Bit 0x10 of the descriptor mirrors each row, bit 0x20 stores rows top-down.
  public static
  int[] unpackIndexedPixels(int width, int height, int depth, byte[] pixels, int offset, byte[] palette, int firstIndex, int descriptor)
      throws IOException
  {
    // Palette entries start after the 18-byte header and the image ID, whose length is the
    // palette array's first byte.
    int paletteOffset = 18 + (palette[0] & 0xff);
    // Here depth is the size of a palette entry in bits, not of a pixel. Any other depth falls
    // through to the IOException at the end before any pixel or palette byte is read.
    if ((depth == 32) || (depth == 24))
    {
      // Palette entries are 3 bytes for depth 24 and 4 bytes for depth 32.
      int entrySize = depth / 8;
      // Each pixel is a single index byte whatever the palette depth, so the bounds check always
      // uses 8 bits per pixel.
      checkPixelBounds(width, height, 8, pixels, offset);
      int[] result = new int[width * height];
      // The four branches differ only in the destination index; the source index width * i + j +
      // offset always walks the buffer in order. With width 4 and height 3, source pixel (row 0,
      // col 0) lands at result[3] with both bits set, at result[11] with only 0x10, at result[0]
      // with only 0x20, and at result[8] with neither.
      if ((descriptor & 0x10) != 0)
      {
        if ((descriptor & 0x20) != 0)
        {
          // Mirrored, top-down: each row keeps its position but its columns are reversed.
          for (int i = 0; i < height; i += 1)
          {
            for (int j = 0; j < width; j += 1)
            {
              int nt = width * i + j + offset;
              // An index below firstIndex has no palette entry and becomes -1, which in this
              // layout packs as 0xFFFFFFFF, opaque white.
              int value = ((pixels[nt]) & 0xff) - firstIndex;
              if (value < 0) { result[width - j - 1 + width * i] = -1; }
              else
              {
                // For example, depth 24 with index 5, firstIndex 0 and no image ID reads palette
                // bytes 33 to 35 (5 * 3 + 18).
                int voff = paletteEntryOffset(palette, value, entrySize, paletteOffset);
                // Palette entries are stored blue, green, red, then alpha for depth 32; depth 24
                // entries get alpha 255. For example, entry bytes 0x10, 0x20, 0x30 at depth 24
                // pack to 0xFF302010.
                result[width - j - 1 + width * i] = (depth == 32)
                    ? ((palette[voff + 0]) & 0xff) << BookUtils.ARGB_LAYOUT.blueShift
                      | ((palette[voff + 1]) & 0xff) << BookUtils.ARGB_LAYOUT.greenShift
                      | ((palette[voff + 2]) & 0xff) << BookUtils.ARGB_LAYOUT.redShift
                      | ((palette[voff + 3]) & 0xff) << BookUtils.ARGB_LAYOUT.alphaShift
                    : ((palette[voff + 0]) & 0xff) << BookUtils.ARGB_LAYOUT.blueShift
                      | ((palette[voff + 1]) & 0xff) << BookUtils.ARGB_LAYOUT.greenShift
                      | ((palette[voff + 2]) & 0xff) << BookUtils.ARGB_LAYOUT.redShift
                      | 255 << BookUtils.ARGB_LAYOUT.alphaShift;
              }
            }
          }
        }
        else
        {
          // Mirrored and bottom-up: source row i goes to result row height - i - 1 with its
          // columns reversed.
          for (int i = 0; i < height; i += 1)
          {
            for (int j = 0; j < width; j += 1)
            {
              int nt = width * i + j + offset;
              int value = ((pixels[nt]) & 0xff) - firstIndex;
              if (value < 0) { result[width - j - 1 + width * (height - i - 1)] = -1; }
              else
              {
                int voff = paletteEntryOffset(palette, value, entrySize, paletteOffset);
                result[width - j - 1 + width * (height - i - 1)] = (depth == 32)
                    ? ((palette[voff + 0]) & 0xff) << BookUtils.ARGB_LAYOUT.blueShift
                      | ((palette[voff + 1]) & 0xff) << BookUtils.ARGB_LAYOUT.greenShift
                      | ((palette[voff + 2]) & 0xff) << BookUtils.ARGB_LAYOUT.redShift
                      | ((palette[voff + 3]) & 0xff) << BookUtils.ARGB_LAYOUT.alphaShift
                    : ((palette[voff + 0]) & 0xff) << BookUtils.ARGB_LAYOUT.blueShift
                      | ((palette[voff + 1]) & 0xff) << BookUtils.ARGB_LAYOUT.greenShift
                      | ((palette[voff + 2]) & 0xff) << BookUtils.ARGB_LAYOUT.redShift
                      | 255 << BookUtils.ARGB_LAYOUT.alphaShift;
              }
            }
          }
        }
      }
      else if ((descriptor & 0x20) != 0)
      {
        // Top-down without mirroring, so result[k] comes from pixels[k + offset].
        for (int i = 0; i < height; i += 1)
        {
          for (int j = 0; j < width; j += 1)
          {
            int nt = width * i + j + offset;
            int value = ((pixels[nt]) & 0xff) - firstIndex;
            if (value < 0) { result[j + width * i] = -1; }
            else
            {
              int voff = paletteEntryOffset(palette, value, entrySize, paletteOffset);
              result[j + width * i] = (depth == 32)
                  ? ((palette[voff + 0]) & 0xff) << BookUtils.ARGB_LAYOUT.blueShift
                    | ((palette[voff + 1]) & 0xff) << BookUtils.ARGB_LAYOUT.greenShift
                    | ((palette[voff + 2]) & 0xff) << BookUtils.ARGB_LAYOUT.redShift
                    | ((palette[voff + 3]) & 0xff) << BookUtils.ARGB_LAYOUT.alphaShift
                  : ((palette[voff + 0]) & 0xff) << BookUtils.ARGB_LAYOUT.blueShift
                    | ((palette[voff + 1]) & 0xff) << BookUtils.ARGB_LAYOUT.greenShift
                    | ((palette[voff + 2]) & 0xff) << BookUtils.ARGB_LAYOUT.redShift
                    | 255 << BookUtils.ARGB_LAYOUT.alphaShift;
            }
          }
        }
      }
      else
      {
        // Neither bit set: rows are stored bottom-up, so only the row order is reversed.
        for (int i = 0; i < height; i += 1)
        {
          for (int j = 0; j < width; j += 1)
          {
            int nt = width * i + j + offset;
            int value = ((pixels[nt]) & 0xff) - firstIndex;
            if (value < 0) { result[j + width * (height - i - 1)] = -1; }
            else
            {
              int voff = paletteEntryOffset(palette, value, entrySize, paletteOffset);
              result[j + width * (height - i - 1)] = (depth == 32)
                  ? ((palette[voff + 0]) & 0xff) << BookUtils.ARGB_LAYOUT.blueShift
                    | ((palette[voff + 1]) & 0xff) << BookUtils.ARGB_LAYOUT.greenShift
                    | ((palette[voff + 2]) & 0xff) << BookUtils.ARGB_LAYOUT.redShift
                    | ((palette[voff + 3]) & 0xff) << BookUtils.ARGB_LAYOUT.alphaShift
                  : ((palette[voff + 0]) & 0xff) << BookUtils.ARGB_LAYOUT.blueShift
                    | ((palette[voff + 1]) & 0xff) << BookUtils.ARGB_LAYOUT.greenShift
                    | ((palette[voff + 2]) & 0xff) << BookUtils.ARGB_LAYOUT.redShift
                    | 255 << BookUtils.ARGB_LAYOUT.alphaShift;
            }
          }
        }
      }
      return result;
    }
    throw new IOException("Unsupported depth:" + depth);
  }

  /**
   * rowStride holds the bits per pixel, 24 or 32, so each pixel takes rowStride / 8 bytes and each
   * row width * rowStride / 8 bytes.
   */
  public static
  int[] unpackRgbPixels(int width, int height, int rowStride, byte[] pixels, int offset, int descriptor)
      throws IOException
  {
    if ((rowStride == 32) || (rowStride == 24))
    {
      // checkPixelBounds rejects width * rowStride beyond the int range, which keeps the row byte
      // count computed below from overflowing.
      checkPixelBounds(width, height, rowStride, pixels, offset);
      int[] result = new int[width * height];
      if ((descriptor & 0x10) != 0)
      {
        if ((descriptor & 0x20) != 0)
        {
          for (int row = 0; row < height; row += 1)
          {
            for (int col = 0; col < width; col += 1)
            {
              // For width 10 at 24 bits, row 2, col 3 starts at offset + 2 * 30 + 3 * 3 = offset +
              // 69.
              int baseOff = offset + row * (width * rowStride / 8) + col * (rowStride / 8);
              if (rowStride == 32)
              {
                // 32-bit pixels are stored blue, green, red, alpha; 24-bit pixels get a fixed
                // alpha of 255.
                result[width - col - 1 + width * row] = ((pixels[baseOff + 3]) & 0xff) << BookUtils.ARGB_LAYOUT.alphaShift | ((pixels[baseOff + 0]) & 0xff) << BookUtils.ARGB_LAYOUT.blueShift | ((pixels[baseOff + 1]) & 0xff) << BookUtils.ARGB_LAYOUT.greenShift | ((pixels[baseOff + 2]) & 0xff) << BookUtils.ARGB_LAYOUT.redShift;
              }
              else { result[width - col - 1 + width * row] = 255 << BookUtils.ARGB_LAYOUT.alphaShift | ((pixels[baseOff + 0]) & 0xff) << BookUtils.ARGB_LAYOUT.blueShift | ((pixels[baseOff + 1]) & 0xff) << BookUtils.ARGB_LAYOUT.greenShift | ((pixels[baseOff + 2]) & 0xff) << BookUtils.ARGB_LAYOUT.redShift; }
            }
          }
          // This branch returns here; the other three reach the shared return after the branches.
          return result;
        }
        else
        {
          for (int i = 0; i < height; i += 1)
          {
            for (int j = 0; j < width; j += 1)
            {
              int nt = offset + i * (width * rowStride / 8) + j * (rowStride / 8);
              if (rowStride == 32) { result[width - j - 1 + width * (height - i - 1)] = ((pixels[nt + 3]) & 0xff) << BookUtils.ARGB_LAYOUT.alphaShift | ((pixels[nt + 0]) & 0xff) << BookUtils.ARGB_LAYOUT.blueShift | ((pixels[nt + 1]) & 0xff) << BookUtils.ARGB_LAYOUT.greenShift | ((pixels[nt + 2]) & 0xff) << BookUtils.ARGB_LAYOUT.redShift; }
              else { result[width - j - 1 + width * (height - i - 1)] = 255 << BookUtils.ARGB_LAYOUT.alphaShift | ((pixels[nt + 0]) & 0xff) << BookUtils.ARGB_LAYOUT.blueShift | ((pixels[nt + 1]) & 0xff) << BookUtils.ARGB_LAYOUT.greenShift | ((pixels[nt + 2]) & 0xff) << BookUtils.ARGB_LAYOUT.redShift; }
            }
          }
        }
      }
      else if ((descriptor & 0x20) != 0)
      {
        for (int row = 0; row < height; row += 1)
        {
          for (int col = 0; col < width; col += 1)
          {
            int baseOff = offset + row * (width * rowStride / 8) + col * (rowStride / 8);
            if (rowStride == 32) { result[width * row + col] = ((pixels[baseOff + 3]) & 0xff) << BookUtils.ARGB_LAYOUT.alphaShift | ((pixels[baseOff + 0]) & 0xff) << BookUtils.ARGB_LAYOUT.blueShift | ((pixels[baseOff + 1]) & 0xff) << BookUtils.ARGB_LAYOUT.greenShift | ((pixels[baseOff + 2]) & 0xff) << BookUtils.ARGB_LAYOUT.redShift; }
            else { result[width * row + col] = 255 << BookUtils.ARGB_LAYOUT.alphaShift | ((pixels[baseOff + 0]) & 0xff) << BookUtils.ARGB_LAYOUT.blueShift | ((pixels[baseOff + 1]) & 0xff) << BookUtils.ARGB_LAYOUT.greenShift | ((pixels[baseOff + 2]) & 0xff) << BookUtils.ARGB_LAYOUT.redShift; }
          }
        }
      }
      else
      {
        for (int row = 0; row < height; row += 1)
        {
          for (int col = 0; col < width; col += 1)
          {
            int baseOff = offset + row * (width * rowStride / 8) + col * (rowStride / 8);
            if (rowStride == 32) { result[width * (height - row - 1) + col] = ((pixels[baseOff + 3]) & 0xff) << BookUtils.ARGB_LAYOUT.alphaShift | ((pixels[baseOff + 0]) & 0xff) << BookUtils.ARGB_LAYOUT.blueShift | ((pixels[baseOff + 1]) & 0xff) << BookUtils.ARGB_LAYOUT.greenShift | ((pixels[baseOff + 2]) & 0xff) << BookUtils.ARGB_LAYOUT.redShift; }
            else { result[width * (height - row - 1) + col] = 255 << BookUtils.ARGB_LAYOUT.alphaShift | ((pixels[baseOff + 0]) & 0xff) << BookUtils.ARGB_LAYOUT.blueShift | ((pixels[baseOff + 1]) & 0xff) << BookUtils.ARGB_LAYOUT.greenShift | ((pixels[baseOff + 2]) & 0xff) << BookUtils.ARGB_LAYOUT.redShift; }
          }
        }
      }
      return result;
    }
    throw new IOException("Unsupported depth:" + rowStride);
  }

  public static
  int[] unpackGrayPixels(int width, int height, int rowStride, byte[] pixels, int offset, int descriptor)
      throws IOException
  {
    // 8-bit pixels hold only a gray byte; 16-bit pixels hold gray followed by alpha. Any other
    // value throws without reading the buffer.
    if ((rowStride == 8) || (rowStride == 16))
    {
      checkPixelBounds(width, height, rowStride, pixels, offset);
      int[] result = new int[width * height];
      if ((descriptor & 0x10) != 0)
      {
        if ((descriptor & 0x20) != 0)
        {
          for (int row = 0; row < height; row += 1)
          {
            for (int col = 0; col < width; col += 1)
            {
              int baseOff = offset + row * (width * rowStride / 8) + col * (rowStride / 8);
              if (rowStride == 16)
              {
                // The gray byte is copied into blue, green and red alike. For example, bytes 0x80,
                // 0x40 pack to 0x40808080, and an 8-bit 0x80 packs to 0xFF808080.
                result[width - col - 1 + width * row] = ((pixels[baseOff]) & 0xff) << BookUtils.ARGB_LAYOUT.blueShift | ((pixels[baseOff]) & 0xff) << BookUtils.ARGB_LAYOUT.greenShift | ((pixels[baseOff]) & 0xff) << BookUtils.ARGB_LAYOUT.redShift | ((pixels[baseOff + 1]) & 0xff) << BookUtils.ARGB_LAYOUT.alphaShift;
              }
              else { result[width - col - 1 + width * row] = ((pixels[baseOff]) & 0xff) << BookUtils.ARGB_LAYOUT.blueShift | ((pixels[baseOff]) & 0xff) << BookUtils.ARGB_LAYOUT.greenShift | ((pixels[baseOff]) & 0xff) << BookUtils.ARGB_LAYOUT.redShift | 255 << BookUtils.ARGB_LAYOUT.alphaShift; }
            }
          }
          return result;
        }
        else
        {
          for (int row = 0; row < height; row += 1)
          {
            for (int col = 0; col < width; col += 1)
            {
              int baseOff = offset + row * (width * rowStride / 8) + col * (rowStride / 8);
              if (rowStride == 16)
              {
                result[width - col - 1 + width * (height - row - 1)] = ((pixels[baseOff]) & 0xff) << BookUtils.ARGB_LAYOUT.blueShift | ((pixels[baseOff]) & 0xff) << BookUtils.ARGB_LAYOUT.greenShift | ((pixels[baseOff]) & 0xff) << BookUtils.ARGB_LAYOUT.redShift | ((pixels[baseOff + 1]) & 0xff) << BookUtils.ARGB_LAYOUT.alphaShift;
              }
              else { result[width - col - 1 + width * (height - row - 1)] = ((pixels[baseOff]) & 0xff) << BookUtils.ARGB_LAYOUT.blueShift | ((pixels[baseOff]) & 0xff) << BookUtils.ARGB_LAYOUT.greenShift | ((pixels[baseOff]) & 0xff) << BookUtils.ARGB_LAYOUT.redShift | 255 << BookUtils.ARGB_LAYOUT.alphaShift; }
            }
          }
        }
      }
      else if ((descriptor & 0x20) != 0)
      {
        for (int row = 0; row < height; row += 1)
        {
          for (int col = 0; col < width; col += 1)
          {
            int baseOff = offset + row * (width * rowStride / 8) + col * (rowStride / 8);
            if (rowStride == 16) { result[width * row + col] = ((pixels[baseOff]) & 0xff) << BookUtils.ARGB_LAYOUT.blueShift | ((pixels[baseOff]) & 0xff) << BookUtils.ARGB_LAYOUT.greenShift | ((pixels[baseOff]) & 0xff) << BookUtils.ARGB_LAYOUT.redShift | ((pixels[baseOff + 1]) & 0xff) << BookUtils.ARGB_LAYOUT.alphaShift; }
            else { result[width * row + col] = ((pixels[baseOff]) & 0xff) << BookUtils.ARGB_LAYOUT.blueShift | ((pixels[baseOff]) & 0xff) << BookUtils.ARGB_LAYOUT.greenShift | ((pixels[baseOff]) & 0xff) << BookUtils.ARGB_LAYOUT.redShift | 255 << BookUtils.ARGB_LAYOUT.alphaShift; }
          }
        }
      }
      else
      {
        for (int row = 0; row < height; row += 1)
        {
          for (int col = 0; col < width; col += 1)
          {
            int baseOff = offset + row * (width * rowStride / 8) + col * (rowStride / 8);
            if (rowStride == 16) { result[width * (height - row - 1) + col] = ((pixels[baseOff]) & 0xff) << BookUtils.ARGB_LAYOUT.blueShift | ((pixels[baseOff]) & 0xff) << BookUtils.ARGB_LAYOUT.greenShift | ((pixels[baseOff]) & 0xff) << BookUtils.ARGB_LAYOUT.redShift | ((pixels[baseOff + 1]) & 0xff) << BookUtils.ARGB_LAYOUT.alphaShift; }
            else { result[width * (height - row - 1) + col] = ((pixels[baseOff]) & 0xff) << BookUtils.ARGB_LAYOUT.blueShift | ((pixels[baseOff]) & 0xff) << BookUtils.ARGB_LAYOUT.greenShift | ((pixels[baseOff]) & 0xff) << BookUtils.ARGB_LAYOUT.redShift | 255 << BookUtils.ARGB_LAYOUT.alphaShift; }
          }
        }
      }
      return result;
    }
    throw new IOException("Unsupported depth:" + rowStride);
  }

  /**
   * Throws IOException rather than letting a bad size reach the array allocation or an index out
   * of range. Products are formed in long so that large inputs fail the checks instead of
   * wrapping.
   */
  private static
  void checkPixelBounds(int width, int height, int bitsPerPixel, byte[] pixels, int offset)
      throws IOException
  {
    if ((width < 0) || (height < 0) || (offset < 0) || ((long) width * bitsPerPixel > Integer.MAX_VALUE))
    {
      throw new IOException("Invalid image size");
    }
    // For width 10, height 5 at 24 bits this is 150 bytes, so an offset of 18 needs a buffer of at
    // least 168 bytes.
    long required = (long) width * (bitsPerPixel / 8) * height;
    // width * height must fit an int because it becomes the length of the result array.
    if (((long) width * height > Integer.MAX_VALUE) || (offset + required > pixels.length))
    {
      throw new IOException("Image data truncated");
    }
  }

  /**
   * Callers pass only non-negative values, since negative indices are turned into -1 before this
   * call. The check covers the whole entry, not just its first byte: index 5 of a 3-byte palette
   * at paletteOffset 18 needs a palette array of at least 36 bytes.
   */
  private static
  int paletteEntryOffset(byte[] palette, int value, int entrySize, int paletteOffset)
      throws IOException
  {
    long voff = (long) value * entrySize + paletteOffset;
    if (voff + entrySize > palette.length)
    {
      throw new IOException("Palette index out of range");
    }
    return (int) voff;
  }

  public static
  boolean hasPendingLoad(Object o)
  {
    // False for null or any other type, because instanceof fails. Otherwise true while loading is
    // set or once the request holds a non-null result.
    return (o instanceof LoadState) && (((LoadState)o).loading || (((LoadState)o).request.result != null));
  }

  public static
  void addEntries(BookContent content, DocumentContext context, Object value, String key)
      throws UnsupportedEncodingException
  {
    // Runs first on every call, even when value is null or empty and no new entries follow.
    removeRecords(content, context);
    ArrayList<PdfTask> results = new ArrayList<PdfTask>();
    // A non-null value must be a String, because it is cast before splitting.
    if ((value != null) && !StringHelper.isEmpty("" + value))
    {
      // "a, b" yields the entries "a" and "b" after trimming. Per String.split, trailing empty
      // items are dropped but an empty item in the middle, as in "a,,b", still becomes an entry.
      for (String item : ((String)value).split(","))
      {
        item = item.trim();
        EcUtils.checkEntry(context, item);
        ExthRecord rec = new ExthRecord(context.encoding);
        PdfTask task = new PdfTask(rec);
        task.set(item, key);
        results.add(task);
      }
    }
    // Tasks reach content only after every item has been checked and built, so an exception while
    // building adds none of them.
    for (PdfTask task : results)
    {
      content.add(task);
    }
  }

  /**
   * A null argument does nothing. Otherwise it throws ClassCastException unless the argument is a
   * BookWrapper whose host view is a PageCounter, and NullPointerException if that view is null.
   */
  public static
  void requireViewer(Object o)
  {
    if (o != null)
    {
      ((PageCounter)((BookWrapper)o).host.view).getClass();
    }
  }

  public static
  String getMenuTitle(int menuId)
  {
    // Ids 1 to 22 each map to their own string; any other id, including 0 and negatives, gets the
    // main menu title.
    switch (menuId)
    {
      case 1: return AppResources.getString(R.string.navbar_menu, null);
      case 2: return AppResources.getString(R.string.tab_menu, null);
      case 3: return AppResources.getString(R.string.tool_bar, null);
      case 4: return AppResources.getString(R.string.action_bar, null);
      case 5: return AppResources.getString(R.string.action_menu, null);
      case 6: return AppResources.getString(R.string.add, null);
      case 7: return AppResources.getString(R.string.dotfile, null);
      case 8: return AppResources.getString(R.string.sort, null);
      case 9: return AppResources.getString(R.string.view, null);
      case 10: return AppResources.getString(R.string.select, null);
      case 11: return AppResources.getString(R.string.servers, null);
      case 12: return AppResources.getString(R.string.bookmarks, null);
      case 13: return AppResources.getString(R.string.settings, null);
      case 14: return AppResources.getString(R.string.editor_text, null);
      case 15: return AppResources.getString(R.string.image_viewer, null);
      case 16: return AppResources.getString(R.string.media_player, null);
      case 17: return AppResources.getString(R.string.ebook_reader, null);
      case 18: return AppResources.getString(R.string.html_viewer, null);
      case 19: return AppResources.getString(R.string.clouds, null);
      case 20: return AppResources.getString(R.string.checksum, null);
      case 21: return AppResources.getString(R.string.key_bar, null);
      case 22: return AppResources.getString(R.string.settings_show_breadcrumb, null);
      default: return AppResources.getString(R.string.main_menu, null);
    }
  }

  public static
  int combineHash(int hash, Serializable value)
  {
    // Multiplies by 37 and adds the value's hash, with null counting as 0, and wraps on int
    // overflow. For example, combineHash(1, "a") is 37 + 97 = 134.
    return (hash * 37) + (value != null ? value.hashCode() : 0);
  }

  public static
  void resetAutoTasks()
  {
    AppLog.d("TASKER", "Reset Auto Tasks...");
    AutoTaskScheduler.reset();
  }

  public static
  void setupPdfView(Object book, Comparable uri, Drawable loadingDrawable, int pageNum, PdfOptions pdfOptions, String password, boolean nightMode, ColorDrawable overlay, Drawable br1, Drawable br2)
  {
    // A null book leaves every static setting and view untouched.
    if (book == null) { return; }
    BookWrapper bookWrapper = (BookWrapper)book;
    bookWrapper.options = pdfOptions;
    ViewHost bookView = bookWrapper.host;
    Context context = (Context) bookView.context;
    PageCounter pdfView = new PageCounter(context, br1, br2);
    // The new view replaces whatever host.view held before, and every later step configures it
    // through bookView.view.
    bookView.view = pdfView;
    ViewUtils.applyBackground(pdfView, overlay);
    ((PageCounter) bookView.view).highQuality = true;
    int apiLevel = ApiLevel.level();
    long maxMemory = ApiLevel.maxMemory();
    // The large cache needs a supported API level of at least 4 and more than 96 MiB (100663296
    // bytes) of maximum memory.
    boolean useLargeCache = ApiLevel.isSupported() && (apiLevel >= 4) && (maxMemory > 100663296L);
    ((PageCounter) bookView.view).largeCache = useLargeCache;
    // High-end needs the large cache plus API level 8 and at least 400 MiB (0x19000000 bytes) of
    // maximum memory.
    boolean isHighEndDevice = useLargeCache && (apiLevel >= 8) && (maxMemory >= 0x19000000L);
    // tileSize is static, so each call changes it for every user of ImageScale, as the cache sizes
    // and qualityFactor below do for theirs.
    ImageScale.tileSize = isHighEndDevice ? 512.0f : 256.0f;
    // If reading the display metrics throws, both sizes stay 0 and the cache size falls back to
    // 80. For 1080 by 1920 with 256-pixel tiles there are 1 + 5 = 6 columns and 1 + 8 = 9 rows,
    // giving 2 * 9 + 6 * 9 = 72 slots.
    int screenWidth = 0;
    int screenHeight = 0;
    try
    {
      DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
      screenWidth = displayMetrics.widthPixels;
      screenHeight = displayMetrics.heightPixels;
    }
    catch (Throwable t)
    {
      screenWidth = 0;
      screenHeight = 0;
    }
    // Enough cache slots for the tiles covering the screen plus a border around it
    EcUtils.cacheSize = (screenWidth <= 200 || screenHeight <= 200)
        ? 80
        : ((2 * Math.max(1 + (int) Math.ceil(screenWidth / ImageScale.tileSize),
                         1 + (int) Math.ceil(screenHeight / ImageScale.tileSize)))
           + ((1 + (int) Math.ceil(screenHeight / ImageScale.tileSize))
              * (1 + (int) Math.ceil(screenWidth / ImageScale.tileSize))));
    EcUtils.smallCacheSize = 8;
    // Tile size and quality factor come from the same flag: 512 with 0.7 on high-end devices, 256
    // with 0.3 otherwise.
    ImageScale.qualityFactor = isHighEndDevice ? 0.7f : 0.3f;
    // uri must be a Uri, or this cast throws ClassCastException.
    bookView.params = new PdfLoadParams((Uri) uri);
    PdfThumbView thumbView = new PdfThumbView(context);
    thumbView.viewContext = thumbView.getContext();
    thumbView.icon = loadingDrawable;
    // The thumbnail is laid out but hidden at first.
    thumbView.setVisibility(View.INVISIBLE);
    PdfLoadParams loadParams = (PdfLoadParams)bookView.params;
    loadParams.cache = (PageCountCache)bookView.cache;
    loadParams.page = pageNum;
    // Extended mode needs both the high-end flag and ApiLevel.isModern().
    loadParams.extendedMode = isHighEndDevice && ApiLevel.isModern();
    loadParams.highQuality = true;
    loadParams.thumbView = thumbView;
    loadParams.password = password;
    loadParams.compactMode = false;
    loadParams.gravity = Gravity.CENTER;
    loadParams.nightMode = nightMode;
    // The same bookWrapper object fills all six listener slots here and again in the view's
    // callbacks below.
    loadParams.onPageChange = bookWrapper;
    loadParams.onLoad = bookWrapper;
    loadParams.onError = bookWrapper;
    loadParams.onRender = bookWrapper;
    loadParams.onTap = bookWrapper;
    loadParams.onDraw = bookWrapper;
    PageCounter pageView = (PageCounter) bookView.view;
    pageView.prepare();
    // callbacks is read only after prepare() has run, and gets each listener copied from
    // loadParams.
    ViewCallbacks callbacks = pageView.callbacks;
    callbacks.onLoad = loadParams.onLoad;
    callbacks.onError = loadParams.onError;
    callbacks.onPageChange = loadParams.onPageChange;
    callbacks.onRender = loadParams.onRender;
    callbacks.onTap = loadParams.onTap;
    callbacks.onDraw = loadParams.onDraw;
    callbacks.pageHandler = new PageListener(15, pageView);
    pageView.setSwipeEnabled(true);
    pageView.setNightMode(loadParams.nightMode);
    pageView.configured = true;
    // Page, thumbnail, gravity and compact mode are applied from the loadParams values set above,
    // so a change to those fields alters what the view receives.
    PageCounter.applyPage(pageView, loadParams.page);
    pageView.highQuality = loadParams.highQuality;
    PageCounter.applyThumbView(pageView, loadParams.thumbView);
    pageView.thumbReady = true;
    pageView.extendedMode = loadParams.extendedMode;
    PageCounter.applyGravity(pageView, loadParams.gravity);
    PageCounter.applyCompactMode(pageView, loadParams.compactMode);
    pageView.setPageSnap(false);
    pageView.setPageFling(false);
    // A load is allowed only on a recycled view. The flag is cleared before the task is created,
    // so a second load on this view without recycling throws IllegalStateException.
    if (!pageView.recycled) { throw new IllegalStateException("Don't call load on a PDF View without recycling it first."); }
    pageView.recycled = false;
    // The task receives the uri, cache and password from loadParams and is stored on the view
    // before it is run through AsyncRunner.
    pageView.loadTask = new PdfLoadTask(loadParams.uri, loadParams.cache, pageView, loadParams.password);
    AsyncRunner.execute(pageView.loadTask, new Void[0]);
  }
}
