/*
 * Static helpers for a reader app. They turn tracked key/value nodes into query-style text, read
 * the page index, offset and size from a wrapped book object, and rewrite metadata for three book
 * formats before serializing each book to a stream. The page helpers cast the opaque book argument
 * to BookWrapper and reach the PageCounter, renderer, source and context held by its host. The
 * three writers take a positional Object[] whose index meanings are fixed per method, replace null
 * arguments with empty defaults, and then write the whole book to the output. The remaining
 * helpers handle tracing, resource-path cleanup and resolving an activity's parent Intent.
 */
package libs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.Build;
import android.os.Trace;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class BookUtils implements PointOps
{
	public static CurveParams curveParams;
	
	/**
	 * Writes every node of the set as name=value and puts '+' between pairs when the set holds
	 * several nodes, so nodes a=1 and b=2 give "a=1+b=2". A set with only a single node writes
	 * that one pair, and a set with neither appends nothing.
	 */
	public static void appendValues( StringBuffer builder, TrackSet values, Hashtable names )
	{
		if ( values.hasMultiple() )
		{
			TrackNode[] fields = values.getNodes();
			
			// The flag puts a separator only between pairs and never before the first, so three
			// nodes produce exactly two '+' characters.
			boolean first = true;

			for ( int i = 0; i != fields.length; i++ )
			{
				if ( first )
				{
					first = false;
				}
				else
				{
					builder.append( '+' );
				}

				TrackNode field = fields[i];

				appendPair( builder, field, names );
			}
		}
		else if ( values.getSingle() != null )
		{
			TrackNode field = values.getSingle();
			appendPair( builder, field, names );
		}
	}
	
	/**
	 * Returns 0 when book is null or its host has no page counter, and otherwise the counter's
	 * current page. Any non-null argument that is not a BookWrapper fails the cast.
	 */
	public static int getPageIndex( Object book )
	{
		int index = 0;
		
		if ( book != null)
		{
			BookWrapper b = (BookWrapper)book;

			PageCounter count = (PageCounter)b.host.pageCounter;

			if ( count != null )
			{
				index = count.getCurrentPage();
			}
		}
		
		return index;
	}
	
	/**
	 * Strips each leading prefix at most once, in the order "/", "./", "../", and then cuts off
	 * the fragment from the first '#'. For example "/./ch1.html#p3" becomes "./ch1.html#p3", then
	 * "ch1.html#p3", then "ch1.html". Since each check runs once, "../../a" only becomes "../a".
	 */
	public static String normalizeResourcePath( String path )
	{
		if ( path.startsWith( "/" ) )
		{
			path = path.substring( 1 );
		}
		
		if ( path.startsWith( "./" ) )
		{
			path = path.substring( 2 );
		}

		if ( path.startsWith( "../" ) )
		{
			path = path.substring( 3 );
		}
		
		int hash = path.indexOf( "#" );
		
		if ( hash >= 0 )
		{
			path = path.substring( 0, hash );
		}

		return path;
	}
	
	/**
	 * The display name comes from names keyed by the node's key and falls back to key.name. The
	 * value goes through toEscapedString, the same form areEqual compares.
	 */
	public static void appendPair( StringBuffer builder, TrackNode field, Hashtable names )
	{
		String name = (String)names.get( field.key );
		
		builder.append( name == null ? field.key.name : name );
		
		builder.append( '=' );
		builder.append( toEscapedString( field.value ) );
	}
	
	/**
	 * A null book gives (0,0). A non-null book must have a page counter, because the counter is
	 * used without a null check. A missing layout also gives a zero offset; otherwise the layout's
	 * PointFloat for the current page is copied into an Android PointF.
	 */
	public static PointF getPageOffset( Object book )
	{
		PointF offset;
		
		if ( book != null)
		{
			PageCounter pc = (PageCounter)((BookWrapper)book).host.pageCounter;
			
			int index = pc.getCurrentPage();
			
			PageLayout layout = pc.layout;
			
			PointFloat off;
			
			if ( layout == null )
			{
				off = new PointFloat( 0.0F, 0.0F );
			}
			else
			{
				off = layout.getPageOffset( index );
			}
			
			offset = new PointF( off.x, off.y );
		}
		else
		{
			offset = new PointF();
		}
		
		return offset;
	}
	
	/**
	 * Params: 0 book, 1 title, 2 to 5 author, subject, contributor and publisher lists via
	 * splitToList, 6 and 7 identifiers and links via splitToItems, 8 to 10 created, modified and
	 * published dates, 11 to 14 genres, reviews, rights and the custom map, and an optional 15
	 * with cover bytes.
	 */
	public static void writeBookWithMetadata( Object[] params, OutputStream output ) throws IOException
	{
		BookData book = (BookData)params[0];
		
		MetadataBlock meta = book.metadata;
		
		// Attaching a fresh block keeps book.metadata non-null for the writer and for every
		// assignment below.
		if ( meta == null )
		{
			meta = new MetadataBlock();
			
			book.metadata = meta;
		}
		
		Object title_value = params[1];
		meta.title = title_value == null ? "" : (String)title_value;

		meta.authors = splitToList( params[2] );
		
		meta.subjects = splitToList( params[3] );
		
		meta.contributors = splitToList( params[4] );
		
		meta.publishers = splitToList( params[5] );
		
		meta.identifiers = splitToItems( params[6] );
		
		meta.links = splitToItems( params[7] );

		Object created_value = params[8];
		Object modified_value = params[9];
		Object published_value = params[10];
		
		Date created = created_value == null ? null : (Date)created_value;
		Date modified = modified_value == null ? null : (Date)modified_value;
		Date published = published_value == null ? null: (Date)published_value;
		
		// Only non-null dates are added, tagged 1, 2 and 3 in that order. When all three are null
		// the empty list still replaces any earlier dates.
		ArrayList dates = new ArrayList();
		
		if ( created != null )
		{
			dates.add( new DateEntry( created, 1 ));
		}

		if ( modified != null )
		{
			dates.add( new DateEntry( modified, 2 ));
		}
		
		if ( published != null )
		{
			dates.add( new DateEntry( published, 3 ));
		}
		
		meta.dates = dates;
		
		Object genres_value = params[11];
		
		// A null argument becomes a new empty collection, so these fields are always overwritten
		// rather than left with earlier values.
		meta.genres = genres_value != null ? (List)genres_value : new ArrayList();
		
		Object reviews_value = params[12];
		
		meta.reviews = reviews_value != null ? (List)reviews_value : new ArrayList();
		
		Object rights_value = params[13];
		
		meta.rights = rights_value != null ? (List)rights_value : new ArrayList();
		
		Object custom_value = params[14];
		
		meta.custom = custom_value != null ? (Map)custom_value : new HashMap();
		
		// The cover is touched only when the array has more than 15 entries, so a 15-element array
		// leaves book.cover as it was. With bytes and no cover, a new cover.jpg entry with id
		// "cover-image" is built. Null bytes clear the data of an existing cover but keep the
		// cover object.
		if ( params.length > 15 )
		{
			CoverImage cover = book.cover;
			
			if ( params[15] != null )
			{
				if ( cover == null )
				{
					cover = new CoverImage( null, new byte[0], "cover.jpg", MimeTypes.fromFileName( "cover.jpg") );
					
					cover.id = "cover-image";
					cover.refName = "cover";
				}
				
				cover.data = (byte[])params[15];
			}
			else if ( cover != null )
			{
				cover.data = null;
			}
			
			book.setCover( cover );
		}

		BookWriter writer = new BookWriter();
		
		// The finally block closes the output whether the write succeeds or throws.
		try
		{
			writer.write( book, output );
		}
		finally
		{
			AsyncRunner.closeQuietly( output );
		}
	}
	
	/**
	 * The slice always starts at offset 0 of the source and covers the given length.
	 */
	public static ByteSlice createSlice( ByteSource source, long length )
	{
		return new ByteSlice( source, 0L, length );
	}
	
	/**
	 * Opens the PDF from the host's file descriptor and password, asks the native core for the
	 * page size at the renderer's density, and then closes the document. It returns null if
	 * opening or the size query fails, and (0,0) when book is null.
	 */
	public static PointF getPageSize( int page, Object book )
	{
		PointF size;
		
		if ( book != null )
		{
			ObjectHolder host = ((BookWrapper)book).host;
			
			Object renderer = host.renderer;
			
			size = null;
			
			PdfDocumentHandle document;
			
			try
			{
				PdfSource source = (PdfSource)host.source;
				
				document = ((PdfCore)renderer).openDocument( (Context)host.context, source.fileDescriptor, source.password );
			}
			catch ( Throwable e )
			{
				return size;
			}
			
			try
			{
				PdfCore core = (PdfCore)renderer;
				
				int[] page_size;
				
				// Native calls are serialized on the shared static PdfCore.LOCK, so two callers
				// never enter the native core at the same time.
				synchronized ( PdfCore.LOCK )
				{
					page_size = core.nativeCore.getPageSize( document.pointer, page, core.density );
				}
				
				size = new PointF( page_size[0], page_size[1] );
			}
			catch ( Throwable e )
			{
			}
			
			// If the size query threw, size stays null but the opened document is still closed.
			// Errors during close are ignored.
			if ( document == null )
			{
				return size;
			}
			
			try
			{
				((PdfCore)renderer).closeDocument( document );
			}
			catch ( Throwable e )
			{
			}
		}
		else
		{
			size = new PointF();
		}
		
		return size;
	}
	
	/**
	 * Params: 0 MobiFile, 1 EXTH header, 3 full name, 4 cover bytes, 5 thumbnail bytes, 6 language
	 * code, 7 publishing date, 8 comma-separated ISBNs, 9 comma-separated ASINs, 10 to 18 string
	 * record values. The EXTH records are rebuilt, then the full name and images, and finally the
	 * PDB header, record table and records are written.
	 */
	public static void writeMobiWithMetadata( Object[] params, OutputStream output ) throws IOException
	{
		MobiFile mobi = (MobiFile)params[0];
		
		ExthHeader exth = (ExthHeader)params[1];
		
		int encoding_code = mobi.header.textEncoding;
		
		String encoding = "Cp1252";
		
		String charset;
		
		// Header encoding 1252 maps to Cp1252, 65001 to UTF-8 and 65002 to UTF-16. Any other value
		// falls back to UTF-8 below, and the result is the charset used for the string records.
		if ( encoding_code == 1252 )
		{
			charset = "Cp1252";
		}
		else if ( encoding_code == 65001 )
		{
			charset = "UTF-8";
		}
		else if ( encoding_code == 65002 )
		{
			charset = "UTF-16";
		}
		else
		{
			charset = null;
		}
		
		if ( charset == null )
		{
			charset = "UTF-8";
		}
		
		ExthLanguage language = exth.getLanguage();
		
		String language_code = (String)params[6];
		
		if ( language_code == null )
		{
			throw new IllegalArgumentException( "Language code must no be null." );
		}
		
		String matched = null;
		
		// The stored bytes come from the matching list entry, not from the caller's text. An
		// unknown code throws before the EXTH header or the MobiFile has been changed.
		for ( String code : (ArrayList<String>)ExthLanguage.CODES )
		{
			if ( BinaryUtils.sameText( language_code, code ) )
			{
				matched = code;
				
				break;
			}
		}
		
		if ( matched == null )
		{
			throw new IllegalArgumentException( "Invalid language code ".concat( language_code ) );
		}
		
		language.entry.value = matched.getBytes();
		
		// ---
		
		Object date_value = params[7];
		
		// Old publishing-date records are removed first, so the new date replaces them instead of
		// adding to them. If converting the date throws, the exception is swallowed and the book
		// ends up with no publishing date.
		removeRecords( exth, ExthType.PUBLISHING_DATE );
		
		ArrayList date_records = new ArrayList();
		
		if ( date_value != null )
		{
			try
			{
				date_records.add( ExthFactory.fromDate( (Date)date_value ) );
			}
			catch ( Exception e )
			{
			}
		}
		
		for ( ExthRecord record : (ArrayList<ExthRecord>)date_records )
		{
			exth.addRecord( record );
		}
		
		// ---
		
		Object isbn_value = params[8];
		
		removeRecords( exth, ExthType.ISBN );
		
		ArrayList isbns = new ArrayList();
		
		// Each comma-separated part is trimmed and must match one of the two patterns. The
		// separator captured in \1 must repeat, so "0-306-40615-2" and "978-0-306-40615-7" pass.
		// An invalid part throws after the old ISBN records are already gone.
		if ( isbn_value != null && !StringChecks.isBlank( "" + isbn_value ) )
		{
			String[] parts = ((String)isbn_value).split( "," );
			
			for ( String part : parts )
			{
				String isbn = part.trim();
				
				ExthFactory.checkValue( ExthType.ISBN, isbn );
				
				IsbnRecord record = new IsbnRecord( new RecordType( 104 ) );
				
				try
				{
					if ( !Pattern.compile( "\\d{1,5}([- ]?)\\d{1,7}\\1\\d{1,6}\\1(\\d|X)" ).matcher( isbn ).matches()
							&& !Pattern.compile( "97(?:8|9)([ -]?)\\d{1,5}\\1\\d{1,7}\\1\\d{1,6}\\1\\d" ).matcher( isbn ).matches() )
					{
						throw new IllegalArgumentException( "The isbn " + isbn + " is not a valid isbn number." );
					}
					
					record.setValue( isbn, "UTF_8" );
				}
				catch ( UnsupportedEncodingException e )
				{
					throw new RuntimeException( "Failed to set isbn ".concat( isbn ), e );
				}
				
				isbns.add( record );
			}
		}
		
		for ( IsbnRecord record : (ArrayList<IsbnRecord>)isbns )
		{
			exth.addRecord( record );
		}
		
		// ---
		
		Object asin_value = params[9];
		
		removeRecords( exth, ExthType.ASIN );
		
		ArrayList asins = new ArrayList();
		
		if ( asin_value != null && !StringChecks.isBlank( "" + asin_value ) )
		{
			String[] parts = ((String)asin_value).split( "," );
			
			for ( String part : parts )
			{
				String asin = part.trim();
				
				ExthFactory.checkValue( ExthType.ASIN, asin );
				
				AsinRecord record = new AsinRecord( new RecordType( 113 ) );
				
				try
				{
					// An ASIN must be exactly ten ASCII letters or digits. As with ISBNs, a bad
					// entry throws after the earlier ASIN records were removed.
					if ( !Pattern.compile( "[a-zA-Z0-9]{10}" ).matcher( asin ).matches() )
					{
						throw new IllegalArgumentException( "The asin " + asin + " is not a valid asin number." );
					}
					
					record.setValue( asin, "UTF_8" );
				}
				catch ( UnsupportedEncodingException e )
				{
					throw new RuntimeException( "Failed to set asin ".concat( asin ), e );
				}
				
				asins.add( record );
			}
		}
		
		for ( AsinRecord record : (ArrayList<AsinRecord>)asins )
		{
			exth.addRecord( record );
		}
		
		// ---
		
		addStringRecords( exth, ExthType.AUTHOR, params[10], charset );
		// Together with the AUTHOR call above, params 10 to 18 each feed one EXTH type, encoded in
		// the charset chosen earlier.
		addStringRecords( exth, ExthType.SUBJECT, params[11], charset );
		addStringRecords( exth, ExthType.DESCRIPTION, params[12], charset );
		addStringRecords( exth, ExthType.CONTRIBUTOR, params[13], charset );
		addStringRecords( exth, ExthType.PUBLISHER, params[14], charset );
		addStringRecords( exth, ExthType.REVIEW, params[15], charset );
		addStringRecords( exth, ExthType.RIGHTS, params[16], charset );
		addStringRecords( exth, ExthType.SOURCE, params[17], charset );
		addStringRecords( exth, ExthType.IMPRINT, params[18], charset );
		
		// ---
		
		String full_name = (String)params[3];
		
		MobiHeader header = mobi.header;
		
		int header_encoding = header.textEncoding;
		
		// This uses the same mapping as charset, except that an unknown encoding leaves null here,
		// so the name uses the platform default getBytes instead of UTF-8.
		if ( header_encoding != 1252 )
		{
			if ( header_encoding == 65001 )
			{
				encoding = "UTF-8";
			}
			else if ( header_encoding == 65002 )
			{
				encoding = "UTF-16";
			}
			else
			{
				encoding = null;
			}
		}
		
		byte[] name_bytes;
		
		if ( encoding != null )
		{
			name_bytes = full_name.getBytes( encoding );
		}
		else
		{
			name_bytes = full_name.getBytes();
		}
		
		int length = name_bytes.length;
		
		header.fullNameLength = length;
		
		// the name is zero terminated and padded to a multiple of four bytes
		int rest = ( length + 2 ) % 4;
		
		// Worked example: a 5-byte name gives rest (5+2)%4 = 3, so 1 pad byte and padded = 1+2+5 =
		// 8. A 6-byte name gives rest 0 and padded 8. The total is always a multiple of four with
		// at least two zero bytes after the name.
		int padded = ( rest != 0 ? 4 - rest : rest ) + 2 + length;
		
		byte[] name_field = new byte[padded];
		
		System.arraycopy( name_bytes, 0, name_field, 0, length );
		
		// A new Java array is already zero-filled; the loop spells out the terminator and padding
		// from fullNameLength onward.
		for ( int i = header.fullNameLength; i < padded; i++ )
		{
			name_field[i] = 0;
		}
		
		header.fullName = name_field;
		
		ExthBlock block = header.exth;
		
		int exth_size;
		
		if ( block == null )
		{
			exth_size = 0;
		}
		else
		{
			exth_size = block.size();
		}
		
		// The offset depends on the EXTH block size, so it must be computed after all the EXTH
		// record changes above.
		header.fullNameOffset = exth_size + 280;
		
		// ---
		
		byte[] cover = (byte[])params[4];
		
		// Non-null cover bytes that are not exactly one byte long replace the data of record 16 if
		// it exists; otherwise they are added as a new image record at index 0.
		if ( cover != null && cover.length != 1 )
		{
			PdbRecord record = mobi.findRecord( 16 );
			
			if ( record != null )
			{
				record.data = cover;
			}
			else
			{
				mobi.addImageRecord( ExthType.COVER_OFFSET, 0, cover );
			}
		}
		
		byte[] thumbnail = (byte[])params[5];
		
		if ( thumbnail != null && thumbnail.length != 1 )
		{
			PdbRecord record = mobi.findRecord( 17 );
			
			if ( record != null )
			{
				record.data = thumbnail;
			}
			else
			{
				PdbRecord cover_record = mobi.findRecord( 16 );
				
				// The thumbnail goes to index 1 when record 16 exists with data, and to index 0
				// otherwise.
				int index = ( cover_record != null ? cover_record.data : null ) != null ? 1 : 0;
				
				mobi.addImageRecord( ExthType.THUMBNAIL_OFFSET, index, thumbnail );
			}
		}
		
		// ---
		
		PdbHeader pdb = mobi.pdbHeader;
		
		// The fixed header is a 32-byte name, two 2-byte fields and ten 4-byte ints, which is 76
		// bytes, or 78 with the record count. With 8 bytes per table entry and the 2 gap bytes
		// written later, the first record starts at 80 + 8n; for n = 3 that is 104.
		BinaryUtils.writeFixed( 32, output, pdb.name );
		BinaryUtils.writeNumber( pdb.attributes, 2, output );
		BinaryUtils.writeNumber( pdb.version, 2, output );
		BinaryUtils.writeInt( pdb.creationDate, output );
		BinaryUtils.writeInt( pdb.modificationDate, output );
		BinaryUtils.writeInt( pdb.lastBackupDate, output );
		BinaryUtils.writeInt( pdb.modificationNumber, output );
		BinaryUtils.writeInt( pdb.appInfoId, output );
		BinaryUtils.writeInt( pdb.sortInfoId, output );
		BinaryUtils.writeInt( pdb.type, output );
		BinaryUtils.writeInt( pdb.creator, output );
		BinaryUtils.writeInt( pdb.uniqueIdSeed, output );
		BinaryUtils.writeInt( pdb.nextRecordListId, output );
		
		List records = mobi.records;
		
		int count = records.size();
		
		byte[] count_bytes = new byte[2];
		
		BinaryUtils.putInt( count, count_bytes );
		BinaryUtils.writeBytes( 2, output, count_bytes );
		
		int record_count = records.size();
		
		int offset = record_count * 8 + 80;
		
		ArrayList entries = new ArrayList( record_count );
		
		byte[] first_offset = new byte[4];
		
		BinaryUtils.putInt( offset, first_offset );
		
		byte[] first_attributes = { 0 };
		
		byte[] first_id = new byte[3];
		
		BinaryUtils.putInt( 0, first_id );
		
		entries.add( new RecordInfo( first_offset, first_attributes, first_id ) );
		
		// The first step uses the MOBI header size as the length of record 0. After that, each
		// entry's offset is the previous offset plus the previous record's size: with a first
		// offset of 104 and a 500-byte header, record 1 starts at 604.
		int size = header.size();
		
		for ( int i = 1; i < records.size(); i++ )
		{
			offset += size;
			
			size = ((PdbRecord)records.get( i )).size();
			
			byte[] offset_bytes = new byte[4];
			
			BinaryUtils.putInt( offset, offset_bytes );
			
			byte[] attributes = { 0 };
			
			byte[] id = new byte[3];
			
			// The 3-byte unique id is the record's list index.
			BinaryUtils.putInt( i, id );
			
			entries.add( new RecordInfo( offset_bytes, attributes, id ) );
		}
		
		for ( RecordInfo entry : (ArrayList<RecordInfo>)entries )
		{
			BinaryUtils.writeBytes( 4, output, entry.offset );
			BinaryUtils.writeBytes( 1, output, entry.attributes );
			BinaryUtils.writeBytes( 3, output, entry.uniqueId );
		}
		
		BinaryUtils.writeBytes( 2, output, new byte[2] );
		
		byte[] last = null;
		
		// Records are written in list order. The end marker is appended only when the bytes
		// returned by the last record's write differ from it.
		for ( PdbRecord record : (List<PdbRecord>)records )
		{
			last = record.write( output );
		}
		
		byte[] end = MobiConstants.END_MARKER;
		
		if ( !BinaryUtils.sameBytes( last, end ) )
		{
			output.write( end );
		}
		
		AsyncRunner.closeQuietly( output );
	}
	
	/**
	 * The same reference, including both null, counts as equal, and a single null does not. Keys
	 * must be equal, and values are compared after escaping and canonicalizing, so values that
	 * differ only in what canonicalize removes count as equal.
	 */
	public static boolean areEqual( TrackNode first, TrackNode second )
	{
		if ( first == second )
		{
			return true;
		}
		
		if ( first == null )
		{
			return false;
		}
		
		if ( second == null )
		{
			return false;
		}
		
		if ( !first.key.equals( second.key ) )
		{
			return false;
		}
		
		if ( !canonicalize( toEscapedString( first.value ) ).equals( canonicalize( toEscapedString( second.value ) ) ) )
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Any Throwable from the host lookup is swallowed and gives null, the same result as a null
	 * book.
	 */
	public static String getString( Object book, Object arg, int index )
	{
		if ( book != null )
		{
			BookWrapper b = (BookWrapper)book;
			
			try
			{
				return b.host.getString( index, arg );
			}
			catch ( Throwable e )
			{
			}
		}
		
		return null;
	}
	
	/**
	 * Params: 0 PdfDocument, 1 XmpWriter, 2 authors, 3 subjects, 4 and 5 Calendar dates, 6 title,
	 * 7 description, 8 creator tool, 9 producer, 10 keywords, 11 author. The XMP packet is
	 * serialized into a new stream set as the catalog's metadata, the same values are mirrored
	 * into the Info dictionary, and then the document is saved and closed.
	 */
	public static void writeXmpMetadata( Object[] params, OutputStream output ) throws IOException, XmpException 
	{
		PdfDocument document = (PdfDocument)params[0];
		
		XmpWriter writer = (XmpWriter)params[1];

		List authors = splitToList( params[2] );
		writer.setCreators( authors );
		
		List subjects = splitToList( params[3] );
		
		writer.setSubjects( subjects );
		
		Object start_value = params[4];
		
		if ( start_value != null )
		{
			writer.setCreateDate((Calendar)start_value);
		}
		
		Object mod_value = params[5];
		
		if ( mod_value != null )
		{
			writer.setModifyDate((Calendar)mod_value);
		}
		
		Object title_value = params[6];
		
		String title = title_value == null ? "" : (String)title_value;
		
		XmpMeta xmp = writer.meta;
		
		xmp.setText( "title", "x", title );
		
		writer.refresh();
		
		Object description_value = params[7];
		
		String description = description_value == null ? "" : (String)description_value;
		
		xmp.setText( "description", "x", description );
		
		writer.refresh();
		
		Object creator_tool_value = params[8];
		
		String creator_tool = creator_tool_value == null ? "" : (String)creator_tool_value;
		
		writer.setProperty( "http://ns.adobe.com/xap/1.0/", "CreatorTool", creator_tool );
		
		Object producer_value = params[9];
		
		String producer = producer_value == null ? "" : (String)producer_value;
		
		writer.setProperty( "http://ns.adobe.com/pdf/1.3/", "Producer", producer );
		
		Object keywords_value = params[10];
		
		String keywords = keywords_value == null ? "" : (String)keywords_value;
		
		writer.setProperty( "http://ns.adobe.com/pdf/1.3/", "Keywords", keywords );
		
		Object creator_value = params[11];
		
		String creator = creator_value == null ? "" : (String)creator_value;
		
		writer.setProperty( "http://ns.adobe.com/pdf/1.3/", "Author", creator );

		// ----
		
		ByteBuf buffer = new ByteBuf();
		
		SerializeOptions options = new SerializeOptions();
		
		options.setOption( 128, true );
		
		ObjectHolder registry = XmpMetaFactory.registry;
		
		if ( !(xmp instanceof XmpMeta) )
		{
			throw new UnsupportedOperationException( "The serializing service works onlywith the XMPMeta implementation of this library" );
		}
		
		if ( options.getOption( 8192 ) )
		{
			xmp.tree.sort();
		}
		
		XmpSerializer serializer = new XmpSerializer();
		
		try
		{
			serializer.countStream = new CountingStream( buffer );
			
			// The low two bits of the options choose the writer encoding: 2 gives UTF-16BE, 3
			// gives UTF-16LE, and anything else gives UTF-8.
			int encoding_bits = options.options & 3;
			
			serializer.writer = new OutputStreamWriter( serializer.countStream,
					encoding_bits == 2 ? "UTF-16BE" : encoding_bits == 3 ? "UTF-16LE" : "UTF-8" );
			
			serializer.meta = xmp;
			serializer.options = options;
			serializer.padding = options.padding;
			
			int encoding_bits2 = options.options & 3;
			
			serializer.writer = new OutputStreamWriter( serializer.countStream,
					encoding_bits2 == 2 ? "UTF-16BE" : encoding_bits2 == 3 ? "UTF-16LE" : "UTF-8" );
			
			serializer.checkOptions();
			
			String rdf = serializer.serializeAsRdf();
			
			serializer.writer.flush();
			
			serializer.addPadding( rdf.length() );
			serializer.write( rdf );
			
			serializer.writer.flush();
			serializer.countStream.close();
		}
		catch ( IOException e )
		{
			// Any IOException during serialization is rethrown as an XmpException with code 0.
			throw new XmpException( "Error writing to the OutputStream", 0 );
		}
		
		// The buffered packet bytes are copied into a new stream object bound to the document,
		// which then becomes the catalog's METADATA entry.
		PageListener meta_stream = new PageListener(document);
		
		byte[] bytes = buffer.toByteArray();
		
		OutputBuffer b = ((PdfStreamWriter)meta_stream.base).createOutputStream(null);
		
		b.write(bytes);
		b.close();

		((PdfDictionary)document.getCatalog().base).setItem( PdfKeys.METADATA, meta_stream );
		
		// ---
		
		PageListener pdf_info = document.getInfo();
		
		// The Info dictionary is updated only if the document has one. Here params[3] is cast to
		// String, while the XMP path passed it through splitToList, so it must be a String or
		// null.
		if ( pdf_info != null )
		{
			Object creator_tool_value2 = params[8];
			
			String creator_tool2 = creator_tool_value2 == null ? "" : (String)creator_tool_value2;
	    	
	    	((PdfDictionary)pdf_info.base).setString( PdfKeys.CREATOR, creator_tool2 );
	    	
			// ---
			
			Object subjects_value2 = params[3];
			
			String subjects2 = subjects_value2 == null ? "" : (String)subjects_value2;
	    	
	    	((PdfDictionary)pdf_info.base).setString( PdfKeys.SUBJECT, subjects2 );
			
			// ---

			Object start_value2 = params[4];
			
			if ( start_value2 != null )
	    	{
		    	Calendar start = (Calendar)start_value2;
		    	
				((PdfDictionary)pdf_info.base).setDate( PdfKeys.CREATION_DATE, start );
	    	}
			
			// ---
			
			Object mod_value2 = params[5];
	    	
	    	if ( mod_value2 != null )
	    	{
		    	Calendar mod = (Calendar)mod_value2;
		    	
				((PdfDictionary)pdf_info.base).setDate( PdfKeys.MOD_DATE, mod );
	    	}
	    	
			// ---

			Object title_value2 = params[6];
			
			String title2 = title_value2 == null ? "" : (String)title_value2;
	    	
	    	((PdfDictionary)pdf_info.base).setString( PdfKeys.TITLE, title2 );
	    	
			// ---

			Object producer_value3 = params[9];
			
			String producer3 = producer_value3 == null ? "" : (String)producer_value3;
	    	
	    	((PdfDictionary)pdf_info.base).setString( PdfKeys.PRODUCER, producer3 );
	    	
			// ---

			Object keywords_value2 = params[10];
			
			String keywords2 = keywords_value2 == null ? "" : (String)keywords_value2;
	    	
	    	((PdfDictionary)pdf_info.base).setString( PdfKeys.KEYWORDS, keywords2 );
	    	
			// ---

			Object creator_value2 = params[11];
			
			String creator2 = creator_value2 != null ? (String)creator_value2 : "";
	    	
	    	((PdfDictionary)pdf_info.base).setString( PdfKeys.AUTHOR, creator2 );
	    	
			// ---
		}
		
		// The document is closed even when save throws.
		try
		{
			document.save( output );
		}
		finally
		{
			document.close();
		}
	}
    
	/**
	 * Below API 18 this does nothing, because Trace.beginSection is not called.
	 */
	public static void beginTrace( String text )
	{
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 )
		{
			Trace.beginSection( text );
		}
	}

	/**
	 * Tries the platform's parent Intent first when ApiLevel allows it. Otherwise it resolves the
	 * parent name from the manifest: if the parent has no parent of its own,
	 * ActivityUtils.createParentIntent builds the Intent, else a plain component Intent. A missing
	 * entry for this activity throws IllegalArgumentException, while a missing parent entry
	 * returns null.
	 */
	public static Intent getParentIntent( Activity activity )
	{
        if ( ApiLevel.hasParentActivityIntent() )
        {
            Intent parentActivity = activity.getParentActivityIntent();
            
            if ( parentActivity != null )
            {
            	return parentActivity;
            }
        }
        
        if ( ApiLevel.hasParentActivityName() )
        {
        	String name;
        	
        	try
        	{
        		name = getParentActivityName( activity, activity.getComponentName() );
        	}
        	catch ( PackageManager.NameNotFoundException e )
        	{
        		throw new IllegalArgumentException( e );
        	}
        	
            if ( name == null )
            {
            	return null;
            }
            
            ComponentName target = new ComponentName( activity, name );
            
            try
            {
            	if ( getParentActivityName( activity, target ) == null )
            	{
            		return ActivityUtils.createParentIntent( target );
            	}
            	else
            	{
            		return new Intent().setComponent( target );
            	}
            }
            catch (PackageManager.NameNotFoundException e)
            {
                return null;
            }
        }
        
    	// When neither ApiLevel check passes, the parent is addressed by class name within the
    	// activity's own package context, and null is returned if no parent is declared.
    	String name;
    	
    	try
    	{
    		name = getParentActivityName( activity, activity.getComponentName() );
    	}
    	catch ( PackageManager.NameNotFoundException e )
    	{
    		throw new IllegalArgumentException( e );
    	}

        if ( name == null )
        {
        	return null;
        }

        return new Intent().setClassName( activity, name );
	}
}
