/*
 * Loads the emoji catalogue from the emoticons.xml asset and serves emoji images from packed data
 * files. The constructor parses the XML with SAXHandler, which fills sorted lookup vectors, hash
 * sets, groups and skintones. It then queues PreloadStaticEmoticonSVGImage on the task queue.
 * Static emoji are raw-deflated SVG blobs located by dataOffset and dataSize in emojione.svg.dat
 * and cached as StaticSVGImage keyed by dataOffset; animated emoji are byte ranges of
 * emojione.animated.json.dat passed to RlottieLib and cached per emoji and size. Lookups by text
 * binary-search the sorted vectors, so they depend on the parse inserting entries in emoji order.
 */
package com.belravo.trillian.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.Log;

import com.caverock.androidsvg.RenderOptions;
import com.caverock.androidsvg.SVG;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.zip.Inflater;

public class TrillianEmojiStore {

	private static final boolean USE_UNPACKED_SVG_VERSION = false;
	/**
	 * Queue id shared by the constructor's enqueue and flush calls, so the preload task runs and
	 * is flushed under this one id.
	 */
	public static int TASK_QUEUE_ID__LoadSvg = TaskQueue.getInstance().generateId();
	/**
	 * When true, PreloadStaticEmoticonSVGImage opens the extracted emojione.svg.dat with a
	 * RandomAccessFile, which its buffered read loop then uses.
	 */
	private static final boolean USE_UNPACKED_SVG_VERSION_FILE_READER_CACHE = true;

	/**
	 * One parsed static emoji SVG plus the emoji text used to name its cached bitmaps; built by
	 * the loaders below and stored in staticImageCacheHashMap_.
	 */
	static public class StaticSVGImage {

		SVG svg = null;
		/**
		 * Decompressed SVG source; the preload and lookup paths clear it after parsing, while
		 * CreateBinaryOptimizedVesrionForSVGImages keeps it.
		 */
		String svgXml = null;
		String emoji = null;
		/**
		 * Reused by every CreateBitmap call on this image, so a viewPort or viewBox set by one
		 * call stays set for the next.
		 */
		RenderOptions renderOptions_ = new RenderOptions(); 

		/**
		 * Returns a bitmap of the requested size truncated to ints. It checks the in-memory
		 * GlobalBitmapCache first, then a PNG in the account temp dir, and only then renders the
		 * SVG. For example, width 31.7 and height 31.7 give the key static_emoji_<emoji>_31_31.
		 * Returns null when there is no parsed SVG or when either side is zero or negative.
		 */
		Bitmap CreateBitmap(float width, float height) {

			if(svg == null)
				return null;

			if(width <= 0.0f || height <= 0.0f)
				return null;

			String bmpCacheName = "static_emoji_" + emoji + "_" + (int) width + "_" + (int) height;
			Bitmap bmp = GlobalBitmapCache.GetBitmap(null, bmpCacheName);

			// A cached bitmap is reused only if its pixel size matches the truncated request.
			if(bmp != null && bmp.getWidth() == (int) width && bmp.getHeight() == (int) height)
			{
				return bmp;
			}

			try
			{
				// Same name pattern that PreloadStaticEmoticonSVGImage writes, with the emoji
				// Base64-encoded for the file name; any read failure falls through to rendering.
				String fileID = AstraAccountProfile.GetTempDir() + "static_emoji_" + Utils.EncodeBase64(emoji) + "_" + (int) width + "_" + (int) height;

				if(Utils.IsFileExist(fileID))
				{
					bmp = Utils.CreateResizedBitmap(Utils.FileContentRead(fileID), -1, -1);
					GlobalBitmapCache.AddBitmap(null, bmpCacheName, bmp);
					return bmp;
				}
			}
			catch(Throwable ex) {
			}

			// With a known document width, the viewBox maps the whole document onto the requested
			// viewport so the SVG scales to fit; otherwise only the viewport is set.
			if(svg.getDocumentWidth() > 0.0f)
			{
				renderOptions_.viewPort(0, 0, (float) width, (float) height);
				renderOptions_.viewBox(0, 0, (float) svg.getDocumentWidth(), (float) svg.getDocumentHeight());
			} else {
				renderOptions_.viewPort(0, 0, (float) width, (float) height);
			}

			bmp = Utils.CreateBitmapOptimal((int) width, (int) height, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bmp);
			svg.renderToCanvas(c, renderOptions_);

			// A freshly rendered bitmap goes only to the memory cache; the temp-dir PNG is written
			// by the preload.
			GlobalBitmapCache.AddBitmap(null, bmpCacheName, bmp);
			return bmp;
		}
	}

	/**
	 * One emoticon entry from emoticons.xml. dataOffset and dataSize locate its compressed SVG in
	 * emojione.svg.dat; animatedDataOffset and animatedDataSize locate its animation bytes in
	 * emojione.animated.json.dat.
	 */
	static public class TrillianEmoticon {

		public String emoji;
		public String replaceTo;
		public String display;
		public String nonTonedDisplay;
		public String fileName;
		public int dataOffset;
		public int dataSize;
		public String sound;
		public String skintone;
		public boolean button;
		public boolean animated;
		public String animationFileName;
		public int animatedDataOffset;
		public int animatedDataSize;
		/**
		 * Cell coordinates in an 18-unit grid, or -1 for both when either attribute is missing.
		 */
		public int mapX;
		public int mapY;
		public long lastUsage;
		public int numUsage;

		MessageContainer staticEmoticonSVGMessageContainer = null;

	}

	/**
	 * Emoticon group from a group element. emoticons holds only its button emoticons, in XML
	 * order, and the bgfn fields hold background portion strings for the flat, over and push
	 * states.
	 */
	static public class TrillianEmoticonGroup {

		public String name;
		public String displayName;
		public String bgfnFlat;
		public String bgfnOver;
		public String bgfnPush;
		public Vector<TrillianEmoticon> emoticons = new Vector<TrillianEmoticon>();

	}

	/**
	 * Skintone from a skintone element, with the file name or portion string and data range taken
	 * from its source element.
	 */
	static public class TrillianSkintone {

		public String name;
		public String fileName;

		public int dataOffset;
		public int dataSize;
		
	}

	/**
	 * Offset and length of one decompressed SVG within the unpacked data written by
	 * CreateBinaryOptimizedVesrionForSVGImages.
	 */
	private class UnpackedSVGOffsetAndSize {
		int offset;
		int size;
	}

	/**
	 * All emoticons with a source element, kept sorted by emoji string so GetStaticEmoticon can
	 * binary-search the list.
	 */
	private Vector<TrillianEmoticon> allEmoticons_ = new Vector<TrillianEmoticon>();
	/**
	 * Holds only emoticons whose file is a .dat or .svg and that have map coordinates.
	 * ContainsStaticEmoticon checks this set, so it can return false for an emoji that
	 * GetStaticEmoticon finds.
	 */
	private HashSet<String> allStaticEmoticonsSearchSet_ = new HashSet<String>();
	/**
	 * Drops decoded images; later lookups re-read and inflate from the data files, and animated
	 * images are reloaded through RlottieLib.
	 */
	public void ClearCache() {
		staticImageCacheHashMap_.clear();
		animatedImageCacheHashMap_.clear();
	}
	/**
	 * Emoticons that share a dataOffset share one entry here.
	 */
	private HashMap<Integer,StaticSVGImage> staticImageCacheHashMap_ = new HashMap<Integer, StaticSVGImage>(); // keyed by dataOffset

	/**
	 * Emoticons with a usable animated_source, sorted by emoji for GetAnimatedEmoticon.
	 */
	private Vector<TrillianEmoticon> allAnimatedEmoticons_ = new Vector<TrillianEmoticon>();
	private HashSet<String> allAnimatedEmoticonsSearchSet_ = new HashSet<String>();

	/**
	 * Keyed by emoji;width;height, so each requested size of an animation is loaded and cached
	 * separately.
	 */
	private HashMap<String,AnimatedImage> animatedImageCacheHashMap_ = new HashMap<String, AnimatedImage>();
	private Vector<TrillianEmoticonGroup> groupedEmoticons_ = new Vector<TrillianEmoticonGroup>();
	private Vector<TrillianSkintone> skintones_ = new Vector<TrillianSkintone>();

	Hashtable<Integer, UnpackedSVGOffsetAndSize> unpackedSVGOffsetAndSizeHashtable_ = new Hashtable<Integer, UnpackedSVGOffsetAndSize>();

	private static TrillianEmojiStore sharedInstance_;

	/**
	 * The first call creates the store, which runs the XML parse and queues the preload.
	 */
	public static TrillianEmojiStore GetInstance()
	{
		if(sharedInstance_ == null)
			sharedInstance_ = new TrillianEmojiStore();
		return sharedInstance_;
	}

	private TrillianEmojiStore()
	{
		InputStream stream = null;
		try
		{
			Log.d("55555", "TrillianEmojiStore.ParseXML Begin");

			stream = TrillianApplication.GetTrillianAppInstance().getResources().getAssets().open("emoticons.xml");

			// The asset is read fully and decoded as UTF-8; SAXHandler fills the lists, sets and
			// groups during this parse.
			String xmlStringContent = Utils.ConvertToString(Utils.ReadInputStream(stream, 2202009), "UTF-8");
			new XMLSAXParser().Parse(xmlStringContent, new SAXHandler());

			// The preload is queued only after the parse has returned, so groupedEmoticons_ is
			// complete when the task walks it; flush is then called with the same id.
			TaskQueue.getInstance().enqueue(TASK_QUEUE_ID__LoadSvg, new Runnable()
				{
				@Override
				public void run()
				{
					PreloadStaticEmoticonSVGImage();
				}
				});
			TaskQueue.getInstance().flush("TrillianEmojiStore_LoadSvg", TASK_QUEUE_ID__LoadSvg);
			Log.d("55555", "TrillianEmojiStore.ParseXML End");
		} catch(Throwable ex) {
			LogFile.GetInstance().Write("TrillianEmojiStore().Parse Exception: during parsing.  What(): " + ex.toString());
		} finally {
			if(stream != null)
			{
				try {
					stream.close();
				} catch(Throwable ex) {
				}
			}
		}
	}

	/**
	 * Replaces each "&#x...;" hex reference with its code point and copies other chars.
	 * "&#x1F600;" becomes one code point stored as two chars. An empty input returns null, not "".
	 */
	private static String DecodeUnicodeChars(String text)
	{
		if(text == null)
			return null;
		String result = null;
		for(int i = 0; i < text.length(); )
		{
			if(text.startsWith("&#x", i))
			{
				int pos = text.indexOf(';', i);
				int pstart = i;
				i = pos + 1;
				if(pos >= 0 && pstart < pos)
				{
					pstart += 3;
					String cde = text.substring(pstart, pos);
					if(result == null)
						result = "";
					result += new String(Character.toChars(Integer.parseInt(cde, 16)));
				}
			} else {
				if(result == null)
					result = "";
				result += text.charAt(i);
				i++;
			}
		}
		return result;
	}

	/**
	 * Reports whether the animation for this exact text range is already decoded at this size,
	 * without loading it; returns false when the emoji has no animation data.
	 */
	public boolean HasCachedAnimatedEmoticonImage(String text, int textStart, int textEnd, Point imgDesiredSize)
	{
		TrillianEmoticon key = GetAnimatedEmoticon(text, textStart, textEnd);
		if(key == null || key.animationFileName == null || key.animatedDataSize <= 0)
			return false;

		String cacheName = key.emoji + ";" + imgDesiredSize.x + ";" + imgDesiredSize.y;
		return animatedImageCacheHashMap_.get(cacheName) != null;
	}

	/**
	 * Static images are cached per dataOffset regardless of size, so imgDesiredSize does not
	 * affect the answer.
	 */
	public boolean HasCachedStaticEmoticonImage(String text, int textStart, int textEnd, Point imgDesiredSize)
	{
		TrillianEmoticon key = GetStaticEmoticon(text, textStart, textEnd);
		if(key == null || key.fileName == null || key.dataSize <= 0)
			return false;

		int cacheName = key.dataOffset;
		return staticImageCacheHashMap_.get(cacheName) != null;
	}

	public AnimatedImage GetAnimatedEmoticonImage(String text, int textStart, int textEnd, Point imgDesiredSize)
	{
		return GetAnimatedEmoticonImageHelper(text, textStart, textEnd, imgDesiredSize);
	}

	/**
	 * Returns the cached animation for the emoji and size, or reads animatedDataSize bytes at
	 * animatedDataOffset from the animated asset and hands them to RlottieLib. A short skip or a
	 * single short read returns null without caching, and so does any exception.
	 */
	public AnimatedImage GetAnimatedEmoticonImageHelper(String text, int textStart, int textEnd, Point imgDesiredSize)
	{
		AnimatedImage result = null;
		TrillianEmoticon key = GetAnimatedEmoticon(text, textStart, textEnd);
		if(key == null || key.animationFileName == null || key.animatedDataSize <= 0)
			return null;
		String cacheName = key.emoji + ";" + imgDesiredSize.x + ";" + imgDesiredSize.y;
		result = animatedImageCacheHashMap_.get(cacheName);
		if(result == null)
		{
			InputStream stream = null;
			try
			{
				stream = TrillianApplication.GetTrillianAppInstance().getResources().getAssets().open("emojione.animated.json.dat");
				if(stream.skip(key.animatedDataOffset) != key.animatedDataOffset)
					return result;
				byte[] data = new byte[key.animatedDataSize];
				if(stream.read(data) != key.animatedDataSize)
					return result;
				// Serializes RlottieLib loads on this store's monitor; the cache put after it is
				// outside the lock.
				synchronized (this) {
					result = RlottieLib.loadAnimatedImage(key.emoji, data, imgDesiredSize);
				}

				if(result != null)
					animatedImageCacheHashMap_.put(cacheName, result);
			} catch(Throwable ex) {
				LogFile.GetInstance().Write("TrillianEmojiStore.GetAnimatedEmoticonImage Exception: What(): " + ex.toString());
			} finally {
				try {
					if(stream != null)
						stream.close();
				} catch(Throwable ex) {
				}
			}
		}
		return result;
	}

	/**
	 * Inflates the SVG of every button emoticon from the emojione.svg.dat asset, appends each
	 * distinct blob once to an in-memory buffer, and fills staticImageCacheHashMap_ as it goes. It
	 * then writes emojione.svg.unpacked.dat with the concatenated SVGs and
	 * emojione.svg.unpacked.offsets.map.dat with a count followed by key, offset and size triples.
	 * A failure inside the loop deletes both outputs and returns before anything is written.
	 */
	public void CreateBinaryOptimizedVesrionForSVGImages()
	{
		Log.d("55555", "CreateBinaryOptimizedVesrionForSVGImages START");
		try {
			// Old outputs are removed first, so a failed run leaves neither file behind.
			Utils.RemoveFile("emojione.svg.unpacked.dat");
		} catch(Throwable ex0) {
		}
		try {
			Utils.RemoveFile("emojione.svg.unpacked.offsets.map.dat");
		} catch(Throwable ex0) {
		}


		Vector<TrillianEmoticonGroup> groupedEmoticons_ = this.groupedEmoticons_;
		int totalEmojiButtonCount = 0;
		int totalCount = 0;
		ByteArrayOutputStream unpackedSVGData = new ByteArrayOutputStream();

		Hashtable<Integer, UnpackedSVGOffsetAndSize> unpackedSVGOffsetAndSizeHashtable = new Hashtable<Integer, UnpackedSVGOffsetAndSize>();

		InputStream stream = null;
		Inflater inflater = null;
		ByteArrayOutputStream baos = null;

		try
		{
			byte[] readbfr = new byte[16 * 1024];
			stream = TrillianApplication.GetTrillianAppInstance().getResources().getAssets().open("emojione.svg.dat");
			byte[] bfr = new byte[16 * 1024];
			baos = new ByteArrayOutputStream();
			inflater = new Inflater(true);

			for(TrillianEmoticonGroup grp : groupedEmoticons_)
			{
				if(grp.emoticons.size() <= 0)
					continue;
				for(TrillianEmoticon te : grp.emoticons)
				{
					if(!te.button)
						continue;
					totalEmojiButtonCount++;
					// Each entry is found by skipping dataOffset bytes after a reset of the
					// stream. An entry whose skip or read falls short is left out of both outputs
					// and the cache.
					stream.reset();
					if(stream.skip(te.dataOffset) != te.dataOffset)
						continue;
					// bfr grows to the largest compressed size seen and is never shrunk.
					if(bfr.length < te.dataSize)
					{
						bfr = new byte[te.dataSize];
					}
					if(stream.read(bfr, 0, te.dataSize) != te.dataSize)
						continue;
					baos.reset();
					inflater.reset();
					inflater.setInput(bfr, 0, te.dataSize);
					int n = -1;
					// The Inflater was created with nowrap true, so input is raw deflate. inflate
					// returns 0 once the input is used up or the stream ends, which stops the
					// loop.
					while(n != 0)
					{
						n = inflater.inflate(readbfr);
						baos.write(readbfr, 0, n);
					}


					// te.dataOffset is a unique key
					int key = te.dataOffset;
					totalCount += baos.size();

					// Entries that share a dataOffset are written once. For example, two emoticons
					// at offset 1200 produce one triple and one copy of the SVG; the second only
					// replaces the cache entry.
					UnpackedSVGOffsetAndSize thissvg = unpackedSVGOffsetAndSizeHashtable.get(te.dataOffset);

					if(thissvg == null)
					{
						thissvg = new UnpackedSVGOffsetAndSize();
						// The offset is the buffer length before this append, so blobs lie back to
						// back: sizes 400 then 250 give offsets 0 and 400.
						thissvg.offset = unpackedSVGData.size();
						thissvg.size = baos.size();
						unpackedSVGOffsetAndSizeHashtable.put(te.dataOffset, thissvg);
						unpackedSVGData.write(baos.toByteArray());
					}

					StaticSVGImage img = new StaticSVGImage();
					img.emoji = te.emoji;
					img.svgXml = baos.toString("UTF-8");
					img.svg = SVG.getFromString(img.svgXml);
					staticImageCacheHashMap_.put(key, img);
				}
			}
		} catch(Throwable ex) {
			LogFile.GetInstance().Write("CreateBinaryOptimizedVesrionForSVGImages Exception: What(): " + ex.toString());
			Log.d("55555", "CreateBinaryOptimizedVesrionForSVGImages Exception: What(): " + ex.toString());
			// Do not leave partially written output files behind
			try {
				Utils.RemoveFile("emojione.svg.unpacked.dat");
			} catch(Throwable ex1) {
			}
			try {
				Utils.RemoveFile("emojione.svg.unpacked.offsets.map.dat");
			} catch(Throwable ex1) {
			}
			return;
		} finally {
			try {
				if(stream != null)
					stream.close();
			} catch(Throwable ex) {
			}
			try {
				if(inflater != null)
					inflater.end();
			} catch(Throwable ex) {
			}
			try {
				if(baos != null)
					baos.close();
			} catch(Throwable ex) {
			}
			try {
				unpackedSVGData.close();
			} catch(Throwable ex) {
			}
		}

		Log.d("55555", "CreateBinaryOptimizedVesrionForSVGImages END totalCount = " + totalCount + " totalEmojiButtonCount = " + totalEmojiButtonCount + " allEmoticons_.size() = " + allEmoticons_.size());
		Log.d("55555", "CreateBinaryOptimizedVesrionForSVGImages END 2 unpackedSVGOffsetAndSizeHashtable.size() = " + unpackedSVGOffsetAndSizeHashtable.size());

		try {
			Utils.FileContentWrite("emojione.svg.unpacked.dat", unpackedSVGData.toByteArray(), false);
		} catch(Throwable ex1) {}

		StringBuilder sb = new StringBuilder();
		// Map layout is the entry count, then the key, offset and size of each entry, in Hashtable
		// iteration order.
		Utils.BinaryWriteInt32(sb, unpackedSVGOffsetAndSizeHashtable.size());
		for(Map.Entry<Integer, UnpackedSVGOffsetAndSize> thissvg : unpackedSVGOffsetAndSizeHashtable.entrySet())
		{
			Utils.BinaryWriteInt32(sb, thissvg.getKey());
			Utils.BinaryWriteInt32(sb, thissvg.getValue().offset);
			Utils.BinaryWriteInt32(sb, thissvg.getValue().size);
		}
		try {
			Utils.FileContentWrite("emojione.svg.unpacked.offsets.map.dat", Utils.GetBytesOfString(sb.toString(), "UTF-8"), false);
		} catch(Throwable ex) {}
		Log.d("55555", "CreateBinaryOptimizedVesrionForSVGImages END 3 sb.toString().length() = " + sb.toString().length());
	}

	/**
	 * Decodes the SVG of every button emoticon, in group order, from an extracted copy of
	 * emojione.svg.dat into staticImageCacheHashMap_. It then writes a square PNG of each at the
	 * reaction emoji size into the temp dir. The copy is made from the asset on first use. Reads
	 * go through a 3 MiB sliding buffer refilled sequentially from the file, which relies on
	 * entries coming in increasing dataOffset order and each compressed entry fitting in the
	 * buffer. Any exception stops the run and is logged; images already cached stay.
	 */
	public void PreloadStaticEmoticonSVGImage()
	{
		Log.d("55555", "PreloadStaticEmoticonSVGImage START");

		// Turns off AndroidSVG's expansion of internal XML entities before any SVG is parsed here.
		SVG.setInternalEntitiesEnabled(false);	

		Vector<TrillianEmoticonGroup> groupedEmoticons_ = this.groupedEmoticons_;
		int totalEmojiButtonCount = 0;
		int totalCount = 0;

		InputStream stream = null;
		RandomAccessFile stream_r = null;
		Inflater inflater = null;
		ByteArrayOutputStream baos = null;
		try
		{
			byte[] readbfr = new byte[16 * 1024];
			if(!Utils.IsFileExist("emojione.svg.dat"))
			{
				// Copy the packed SVG data out of the APK so it can be read with random access
				stream = TrillianApplication.GetTrillianAppInstance().getResources().getAssets().open("emojione.svg.dat");
				OutputStream os22 = Utils.OpenFileOutputStream("emojione.svg.dat");
				// A failed copy closes and deletes the partial file and rethrows, so the next run
				// copies again rather than reading a truncated file.
				try {
					Utils.FileStreamWrite(stream, os22);
					os22.close();
				} catch(Throwable ex) {
					try {
						os22.close();
					} catch(Throwable ex1) {
					}
					try {
						Utils.RemoveFile("emojione.svg.dat");
					} catch(Throwable ex1) {
					}
					throw ex;
				}
				stream.close();
			}
			if(USE_UNPACKED_SVG_VERSION_FILE_READER_CACHE)
				stream_r = new RandomAccessFile(Utils.OpenFile("emojione.svg.dat"), "r");
			byte[] bfr = new byte[3 * 1024 * 1024];
			baos = new ByteArrayOutputStream();
			inflater = new Inflater(true);

			int emojiBitmapSize = -1;

			// Buffer state: bfr[0..leftBufferCount) holds file bytes starting at file position
			// bufferMustStartBeforePos, and the reader sits at the end of that range.
			int leftBufferCount = 0;
			int bufferMustStartBeforePos = 0;

			for(TrillianEmoticonGroup grp : groupedEmoticons_)
			{
				if(grp.emoticons.size() <= 0)
					continue;
				for(TrillianEmoticon te : grp.emoticons)
				{
					if(!te.button)
						continue;
					totalEmojiButtonCount++;

					int te_datafile_dataOffset = te.dataOffset;
					int te_datafile_dataSize = te.dataSize;

					// Refill the buffer when this entry is not fully loaded, keeping the bytes from its offset onwards
					if(leftBufferCount + bufferMustStartBeforePos < te_datafile_dataOffset + te_datafile_dataSize)
					{
						// Counts the bytes of this entry already in the buffer, clamped to zero
						// when the entry starts past the buffer end. For example, with buffer
						// start 0, 3145728 bytes loaded and an entry at 3145000 of size 1000, 728
						// bytes move to the front, the start becomes 3145000, and up to 3145000
						// more bytes are read after them.
						int newMinAvailablePos = bufferMustStartBeforePos + leftBufferCount - te_datafile_dataOffset;

						newMinAvailablePos = Math.max(0, newMinAvailablePos);

						// shift newMinAvailablePos positions to the left;
						System.arraycopy(bfr, leftBufferCount - newMinAvailablePos, bfr, 0, newMinAvailablePos);

						// The new start is the old end minus the kept bytes, which equals the
						// entry offset whenever any bytes were kept.
						int bufferMustStartBeforePos2 = bufferMustStartBeforePos + leftBufferCount - newMinAvailablePos;

						leftBufferCount = newMinAvailablePos;
						bufferMustStartBeforePos = bufferMustStartBeforePos2;

						// Appends at the current file position, which is the old buffer end
						// because the file is only read sequentially.
						int readBytesCnt = stream_r.read(bfr, leftBufferCount, bfr.length - leftBufferCount);
						leftBufferCount += readBytesCnt;
					}

					if(USE_UNPACKED_SVG_VERSION_FILE_READER_CACHE) {
						if(te_datafile_dataOffset != (long)te_datafile_dataOffset) {
							continue;
						}
						if(te_datafile_dataSize != (long)te_datafile_dataSize) {
							continue;
						}
					}

					baos.reset();
					inflater.reset();
					// The input position is the entry offset relative to the buffer start.
					inflater.setInput(bfr, (int)(te_datafile_dataOffset - bufferMustStartBeforePos), (int)(te_datafile_dataSize));
					int n = -1;
					while(n != 0)
					{
						n = inflater.inflate(readbfr);
						baos.write(readbfr, 0, n);
					}

					// te.dataOffset is a unique key
					int key = te.dataOffset;
					totalCount += baos.size();

					StaticSVGImage img = new StaticSVGImage();
					img.emoji = te.emoji;
					img.svgXml = baos.toString("UTF-8");
					img.svg = SVG.getFromString(img.svgXml);
					// The source text is dropped once parsed; only the SVG object is kept.
					img.svgXml = null;

					staticImageCacheHashMap_.put(key, img);
				}
			}

			// Pre-render each loaded emoji at the reactions font size into the temp dir as PNG
			MessageContainer container = new MessageContainer(true);
			container.StopEmoticonAnimation(true);
			container.SetMaxLineWidth(10000);
			for(StaticSVGImage img : staticImageCacheHashMap_.values())
			{
				// The size is measured once, from the first image's emoji laid out in the
				// reactions font, and the larger side is taken so every PNG is square.
				if(emojiBitmapSize < 0)
				{
					container.InsertString(img.emoji, MessageWindowActivity.ReactionsGroup.emojiFont_, 0, false);
					container.ForceStartingUIPreparations(false);
					container.PrepareForUIRendering();
					container.GetCursor().RecalculateAtIndex(0);
					container.GetContentWidth();
					emojiBitmapSize = Math.max(container.GetContentWidth(), container.GetContentHeight());
				}
				// Same naming as CreateBitmap's disk lookup, so these PNGs are found there later;
				// existing files are not rewritten.
				String fileID = AstraAccountProfile.GetTempDir() + "static_emoji_" + Utils.EncodeBase64(img.emoji) + "_" + emojiBitmapSize + "_" + emojiBitmapSize;
				if(!Utils.IsFileExist(fileID))
				{
					// CreateBitmap also stores the rendered bitmap in GlobalBitmapCache.
					Utils.FileContentWrite(fileID, Utils.EncodeBitmap(img.CreateBitmap(emojiBitmapSize, emojiBitmapSize), Utils.IMAGE_FORMAT_PNG), false);
				}
			}
		} catch(Throwable ex) {
			LogFile.GetInstance().Write("PreloadStaticEmoticonSVGImage Exception: What(): " + ex.toString());
			Log.d("55555", "PreloadStaticEmoticonSVGImage Exception: What(): " + ex.toString());
		} finally {
			try {
				if(stream != null)
					stream.close();
			} catch(Throwable ex) {
			}
			try {
				if(inflater != null)
					inflater.end();
			} catch(Throwable ex) {
			}
			try {
				if(baos != null)
					baos.close();
			} catch(Throwable ex) {
			}
			try {
				if(stream_r != null)
					stream_r.close();
			} catch(Throwable ex) {
			}
		}

		Log.d("55555", "PreloadStaticEmoticonSVGImage END totalCount = " + totalCount + " totalEmojiButtonCount = " + totalEmojiButtonCount + " allEmoticons_.size() = " + allEmoticons_.size() + " unpackedSVGOffsetAndSizeHashtable_.size() = " + unpackedSVGOffsetAndSizeHashtable_.size());
	}

	/**
	 * Looks up the emoji for the text range and returns its SVG image, loading it if needed.
	 */
	public StaticSVGImage GetStaticEmoticonSVGImage(String text, int textStart, int textEnd)
	{
		return GetStaticEmoticonSVGImage(GetStaticEmoticon(text, textStart, textEnd));
	}
	/**
	 * Returns the cached image for the emoticon's dataOffset. Otherwise it reads dataSize bytes at
	 * that offset from the extracted emojione.svg.dat, or from the asset when no extracted copy
	 * exists, then raw-inflates them and parses the SVG. Returns null for a null entry, a missing
	 * file name or size, a short seek or read, or any exception. Failures are not cached, so a
	 * later call tries again.
	 */
	public StaticSVGImage GetStaticEmoticonSVGImage(TrillianEmoticon teiter)
	{
		if(teiter == null)
			return null;
		StaticSVGImage result = null;
		TrillianEmoticon key = teiter;
		if(key == null || key.fileName == null || key.dataSize <= 0)
			return null;
		int cacheName = key.dataOffset;
		result = staticImageCacheHashMap_.get(cacheName);
		if(result == null)
		{
			InputStream stream = null;
			RandomAccessFile stream_f = null;
			try
			{
				if(!Utils.IsFileExist("emojione.svg.dat"))
				{
					stream = TrillianApplication.GetTrillianAppInstance().getResources().getAssets().open("emojione.svg.dat");
				} else {
					stream_f = new RandomAccessFile(Utils.OpenFile("emojione.svg.dat"), "r");
				}
				// skipOrSeek first carries the position reached and then the read count; each must
				// equal the expected value for the load to continue.
				long skipOrSeek = -1;
				if(stream != null)
				{
					skipOrSeek = stream.skip(key.dataOffset);
				} else
				if(stream_f != null) {
					skipOrSeek = key.dataOffset;
					stream_f.seek(skipOrSeek);
				}
				if(skipOrSeek != key.dataOffset)
					return result;
				byte[] data = new byte[key.dataSize];
				if(stream != null)
				{
					skipOrSeek = stream.read(data, 0, data.length);
				} else
				if(stream_f != null) {
					skipOrSeek = stream_f.read(data, 0, data.length);
				}
				if(skipOrSeek != key.dataSize)
					return result;

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] bfr = new byte[16 * 1024];
				boolean USE_RAW = true;
				Inflater inflater = new Inflater(USE_RAW);
				inflater.setInput(data, 0, data.length);
				int n = -1;
				while(n != 0)
				{
					n = inflater.inflate(bfr);
					baos.write(bfr, 0, n);
				}
				inflater.end();

				result = new StaticSVGImage();
				result.emoji = key.emoji;
				result.svgXml = baos.toString("UTF-8");
				result.svg = SVG.getFromString(result.svgXml);
				result.svgXml = null;

				baos.close();
				staticImageCacheHashMap_.put(cacheName, result);
			} catch(Throwable ex) {
				LogFile.GetInstance().Write("TrillianEmojiStore.GetStaticEmoticonImage Exception: What(): " + ex.toString());
			} finally {
				try {
					if(stream != null)
						stream.close();
				} catch(Throwable ex) {
				}
				try {
					if(stream_f != null)
						stream_f.close();
				} catch(Throwable ex) {
				}
			}
		}
		return result;
	}

	/**
	 * Binary-searches the sorted animated list for the exact substring [emoticonIndex,
	 * emoticonEnd). The index from IndexOfInAscent is range-checked and the emoji compared again,
	 * so only an exact match is returned. An emoticonIndex greater than emoticonEnd makes
	 * substring throw.
	 */
	public TrillianEmoticon GetAnimatedEmoticon(String emojiText, int emoticonIndex, int emoticonEnd)
	{
		if(emojiText == null || emoticonIndex < 0 || emoticonEnd > emojiText.length())
			return null;
		TrillianEmoticon dummySearchAnimatedEmoticonObject_ = new TrillianEmoticon();
		dummySearchAnimatedEmoticonObject_.emoji = emojiText.substring(emoticonIndex, emoticonEnd);
		int idx = Utils.SortUtils.IndexOfInAscent(allAnimatedEmoticons_, new Comparator<TrillianEmoticon>() {
			@Override
			public int compare(TrillianEmoticon object1, TrillianEmoticon object2) {
				return object1.emoji.compareTo(object2.emoji);
			}
		}, dummySearchAnimatedEmoticonObject_);
		if(idx < 0 || idx >= allAnimatedEmoticons_.size())
			return null;
		if(dummySearchAnimatedEmoticonObject_.emoji.compareTo(allAnimatedEmoticons_.get(idx).emoji) != 0)
			return null;
		return allAnimatedEmoticons_.get(idx);
	}

	/**
	 * Same search over allEmoticons_, which holds every emoticon that had a source element.
	 */
	public TrillianEmoticon GetStaticEmoticon(String emojiText, int emoticonIndex, int emoticonEnd)
	{
		if(emojiText == null || emoticonIndex < 0 || emoticonEnd > emojiText.length())
			return null;
		TrillianEmoticon dummySearchStaticEmoticonObject_ = new TrillianEmoticon();
		dummySearchStaticEmoticonObject_.emoji = emojiText.substring(emoticonIndex, emoticonEnd);
		int idx = Utils.SortUtils.IndexOfInAscent(allEmoticons_, new Comparator<TrillianEmoticon>() {
			@Override
			public int compare(TrillianEmoticon object1, TrillianEmoticon object2) {
				return object1.emoji.compareTo(object2.emoji);
			}
		}, dummySearchStaticEmoticonObject_);
		if(idx < 0 || idx >= allEmoticons_.size())
			return null;
		if(dummySearchStaticEmoticonObject_.emoji.compareTo(allEmoticons_.get(idx).emoji) != 0)
			return null;
		return allEmoticons_.get(idx);
	}

	/**
	 * Hash lookup of the substring with no bounds check; a bad range makes substring throw.
	 */
	public boolean ContainsAnimatedEmoticon(String emojiText, int emoticonIndex, int emoticonEnd)
	{
		return allAnimatedEmoticonsSearchSet_.contains(emojiText.substring(emoticonIndex, emoticonEnd));
	}

	public boolean ContainsStaticEmoticon(String emojiText, int emoticonIndex, int emoticonEnd)
	{
		return allStaticEmoticonsSearchSet_.contains(emojiText.substring(emoticonIndex, emoticonEnd));
	}

	/**
	 * Returns the live vector, not a copy.
	 */
	public Vector<TrillianEmoticonGroup> GetTrillianEmoticonGroups()
	{
		return groupedEmoticons_;
	}

	/**
	 * Writes the animated list as a count, then emoji, animation file name, offset and size for
	 * each entry. InitializeWithData reads in the same order, so both must change together.
	 */
	private void AppendDataToXML(StringBuilder sb)
	{
		Utils.BinaryWriteInt32(sb, allAnimatedEmoticons_.size());
		for(TrillianEmoticon ecTmp : allAnimatedEmoticons_)
		{
			Utils.BinaryWriteSmallString(sb, ecTmp.emoji);
			Utils.BinaryWriteSmallString(sb, ecTmp.animationFileName);
			Utils.BinaryWriteInt32(sb, ecTmp.animatedDataOffset);
			Utils.BinaryWriteInt32(sb, ecTmp.animatedDataSize);
		}
	}

	/**
	 * Replaces the animated list and set with entries read from data. pos is a one-element array
	 * passed to every Utils.BinaryRead call as the shared read cursor; entries keep their stored
	 * order, which AppendDataToXML writes sorted.
	 */
	private void InitializeWithData(String data)
	{
		int[] pos = new int[1];
		pos[0] = 0;
		allAnimatedEmoticons_.clear();
		allAnimatedEmoticonsSearchSet_.clear();
		int emoticonCount = Utils.BinaryReadInt32(data, pos);
		for(int i = 0; i < emoticonCount; i++)
		{
			TrillianEmoticon ecTmp = new TrillianEmoticon();
			ecTmp.emoji = Utils.BinaryReadSmallStringOrNull(data, pos);
			ecTmp.animationFileName = Utils.BinaryReadSmallStringOrNull(data, pos);
			ecTmp.animatedDataOffset = Utils.BinaryReadInt32(data, pos);
			ecTmp.animatedDataSize = Utils.BinaryReadInt32(data, pos);
			allAnimatedEmoticons_.add(ecTmp);
			allAnimatedEmoticonsSearchSet_.add(ecTmp.emoji);
		}
	}

	/**
	 * Builds the store's lists during the parse. bitmap and sound elements register names used by
	 * later elements. background, skintone, group and emoticon open a context that EndElement
	 * clears, and source and animated_source attach data to whichever context is open.
	 */
	private final class SAXHandler extends XMLSAXParser.Handler {

		/**
		 * Bitmaps are accepted only with no scale attribute or with exactly this scale; others are
		 * ignored.
		 */
		double parsingScale_ = 2.0;
		double parsingSVGScale_ = 1.0;
		private HashMap<String,String> parsingBitmaps_ = new HashMap<String,String>();
		/**
		 * True for bitmaps that had a positive scale, which puts parsingScale_ into their portion
		 * strings instead of 1.0.
		 */
		private HashMap<String,Boolean> parsingBitmapsScale_ = new HashMap<String,Boolean>();
		private HashMap<String,String> parsingBitmapsAnimations_ = new HashMap<String, String>();
		private HashMap<String,String> parsingBackgrounds_ = new HashMap<String,String>();
		private HashMap<String,String> parsingSounds_ = new HashMap<String,String>();
		private String parsingCurrentBackground_;
		private TrillianSkintone parsingCurrentSkintone_;
		private String parsingCurrentGroup_;
		private TrillianEmoticon parsingCurrentEmoticon_;

		@Override
		public void StartParsing() {
		}
		@Override
		public void StartElement(String tagName, Hashtable<String,String> attrs) {
			if(tagName.compareTo("bitmap") == 0)
			{
				String scaleStr = attrs.get("scale");
				double scale = 0;
				if(scaleStr != null)
					scale = Double.parseDouble(scaleStr);
				// For example, scale 1 entries are skipped while scale 2 or unscaled ones are
				// registered; a later bitmap with the same name overwrites the earlier one.
				if(scale == 0 || scale == parsingScale_)
				{
					String fn = attrs.get("file");
					parsingBitmaps_.put(attrs.get("name"), fn);
					parsingBitmapsScale_.put(attrs.get("name"), scale > 0);
					if(attrs.get("animation_file") != null)
					{
						fn = attrs.get("animation_file");
						parsingBitmapsAnimations_.put(attrs.get("name"), fn);
					}
				}
			} else if(tagName.compareTo("sound") == 0) {
				String fn = attrs.get("file");
				parsingSounds_.put(attrs.get("name"), fn);
			} else if(tagName.compareTo("background") == 0) {
				// The key is name;state, matching the name;flat, name;over and name;push lookups
				// made when a group starts.
				parsingCurrentBackground_ = attrs.get("name") + ";" + attrs.get("state");
			} else if(tagName.compareTo("skintone") == 0) {
				parsingCurrentSkintone_ = new TrillianSkintone();
				parsingCurrentSkintone_.name = attrs.get("name");
			} else if(tagName.compareTo("group") == 0) {
				parsingCurrentGroup_ = attrs.get("text");
				TrillianEmoticonGroup emoticonGrp = new TrillianEmoticonGroup();
				emoticonGrp.name = parsingCurrentGroup_;
				emoticonGrp.displayName = Utils.ConvertFromXML(emoticonGrp.name);
				String bgName = attrs.get("background");
				// Backgrounds must appear before the group that names them; a missing one leaves
				// the field null.
				emoticonGrp.bgfnFlat = parsingBackgrounds_.get(bgName + ";flat");
				emoticonGrp.bgfnOver = parsingBackgrounds_.get(bgName + ";over");
				emoticonGrp.bgfnPush = parsingBackgrounds_.get(bgName + ";push");
				groupedEmoticons_.add(emoticonGrp);
			} else if(tagName.compareTo("emoticon") == 0) {
				parsingCurrentEmoticon_ = new TrillianEmoticon();
				// The text attribute's &#x references are decoded into the emoji string used as
				// the sort and search key.
				parsingCurrentEmoticon_.emoji = DecodeUnicodeChars(attrs.get("text"));
				parsingCurrentEmoticon_.replaceTo = attrs.get("replace");
				parsingCurrentEmoticon_.display = attrs.get("display");
				parsingCurrentEmoticon_.skintone = attrs.get("skintone");
				String soundName = attrs.get("sound");
				if(soundName != null)
				{
					parsingCurrentEmoticon_.sound = parsingSounds_.get(soundName);
				}
				String isButton = attrs.get("button");
				parsingCurrentEmoticon_.button = isButton != null && Utils.strEqualIgnoreCase(isButton, "yes");
				String mapXStr = attrs.get("mapX");
				String mapYStr = attrs.get("mapY");
				if(mapXStr == null || mapYStr == null)
				{
					parsingCurrentEmoticon_.mapX = parsingCurrentEmoticon_.mapY = -1;
				} else {
					parsingCurrentEmoticon_.mapX = Integer.parseInt(mapXStr);
					parsingCurrentEmoticon_.mapY = Integer.parseInt(mapYStr);
				}
			} else if(tagName.compareTo("source") == 0) {
				// Missing or unparsable attributes become 0 through ParseInt.
				int left = ParseInt(attrs.get("left"));
				int top = ParseInt(attrs.get("top"));
				int right = ParseInt(attrs.get("right"));
				int bottom = ParseInt(attrs.get("bottom"));
				int offset = ParseInt(attrs.get("offset"));
				int size = ParseInt(attrs.get("size"));
				boolean isHighRes = parsingBitmapsScale_.get(attrs.get("name")) != null ? parsingBitmapsScale_.get(attrs.get("name")) : false;
				// Only one context receives the source, checked in the order background, skintone,
				// emoticon.
				if(parsingCurrentBackground_ != null)
				{
					// The portion string is file?portion=left,top,right,bottom,scale; for example,
					// a high-res bitmap gives ...?portion=0,0,64,64,2.0.
					String bgFileBitmapName = parsingBitmaps_.get(attrs.get("name")) + "?portion=" + left + "," + top + "," + right + "," + bottom + "," + (isHighRes ? parsingScale_ : 1.0);
					parsingBackgrounds_.put(parsingCurrentBackground_, bgFileBitmapName);
				} else if(parsingCurrentSkintone_ != null) {
					// A zero right or bottom means no sub-rectangle, so the plain file name is
					// used.
					if(right != 0 && bottom != 0)
					{
						parsingCurrentSkintone_.fileName = parsingBitmaps_.get(attrs.get("name")) + "?portion=" + left + "," + top + "," + right + "," + bottom + "," + (isHighRes ? parsingScale_ : 1.0);
					} else {
						parsingCurrentSkintone_.fileName = parsingBitmaps_.get(attrs.get("name"));
					}
					parsingCurrentSkintone_.dataOffset = offset;
					parsingCurrentSkintone_.dataSize = size;
					skintones_.add(parsingCurrentSkintone_);
				} else if(parsingCurrentEmoticon_ != null) {
					if(right != 0 && bottom != 0)
					{
						parsingCurrentEmoticon_.fileName = parsingBitmaps_.get(attrs.get("name")) + "?portion=" + left + "," + top + "," + right + "," + bottom + "," + (isHighRes ? parsingScale_ : 1.0);
					} else {
						parsingCurrentEmoticon_.fileName = parsingBitmaps_.get(attrs.get("name"));
					}
					parsingCurrentEmoticon_.dataOffset = offset;
					parsingCurrentEmoticon_.dataSize = size;
					// Inserted in emoji order so the binary search in GetStaticEmoticon keeps
					// working.
					Utils.SortUtils.AddInAscent(allEmoticons_, new Comparator<TrillianEmoticon>() {
						@Override
						public int compare(TrillianEmoticon object1, TrillianEmoticon object2) {
							return object1.emoji.compareTo(object2.emoji);
						}
					}, parsingCurrentEmoticon_);
					// Only button emoticons join a group, which is matched by reference to the
					// name String stored when that group started.
					if(parsingCurrentGroup_ != null && parsingCurrentEmoticon_.button)
					{
						for(TrillianEmoticonGroup grp : groupedEmoticons_)
						{
							if(grp.name == parsingCurrentGroup_)
							{
								grp.emoticons.add(parsingCurrentEmoticon_);
							}
						}
					}
					// SVG-backed entries with map coordinates get an 18-unit cell portion and join
					// allStaticEmoticonsSearchSet_; for example, mapX 3 and mapY 2 append
					// ?portion=54,36,72,54,1.0.
					if(parsingCurrentEmoticon_ != null && parsingCurrentEmoticon_.fileName != null && (parsingCurrentEmoticon_.fileName.endsWith(".dat") || parsingCurrentEmoticon_.fileName.endsWith(".svg")))
					{
						int mapX = parsingCurrentEmoticon_.mapX;
						int mapY = parsingCurrentEmoticon_.mapY;
						if(mapX >= 0 && mapY >= 0)
						{
							int offsetX = mapX * 18;
							int offsetY = mapY * 18;
							parsingCurrentEmoticon_.fileName = parsingCurrentEmoticon_.fileName + "?portion=" + (offsetX + 0) + "," + (offsetY + 0) + "," + (offsetX + 18) + "," + (offsetY + 18) + "," + (parsingSVGScale_);
							allStaticEmoticonsSearchSet_.add(parsingCurrentEmoticon_.emoji);
						}
					}
				}
			} else if(tagName.compareTo("animated_source") == 0) {
				int offset = ParseInt(attrs.get("offset"));
				int size = ParseInt(attrs.get("size"));
				// An animated_source with a zero offset or size, or one outside an emoticon, is
				// ignored.
				if(parsingCurrentEmoticon_ != null && offset != 0 && size != 0)
				{
					String bgFileBitmapName = parsingBitmaps_.get(attrs.get("name"));
					parsingCurrentEmoticon_.animationFileName = bgFileBitmapName;
					parsingCurrentEmoticon_.animated = true;
					parsingCurrentEmoticon_.animatedDataOffset = offset;
					parsingCurrentEmoticon_.animatedDataSize = size;
					Utils.SortUtils.AddInAscent(allAnimatedEmoticons_, new Comparator<TrillianEmoticon>() {
						@Override
						public int compare(TrillianEmoticon object1, TrillianEmoticon object2) {
							return object1.emoji.compareTo(object2.emoji);
						}
					}, parsingCurrentEmoticon_);
					allAnimatedEmoticonsSearchSet_.add(parsingCurrentEmoticon_.emoji);
				}
			}
		}
		@Override
		public void EndElement(String tagName) {
			// Closing a context tag clears that context so later source elements do not attach to
			// it.
			if(tagName.compareTo("background") == 0) {
				parsingCurrentBackground_ = null;
			} else if(tagName.compareTo("skintone") == 0) {
				parsingCurrentSkintone_ = null;
			} else if(tagName.compareTo("group") == 0) {
				parsingCurrentGroup_ = null;
			} else if(tagName.compareTo("emoticon") == 0) {
				parsingCurrentEmoticon_ = null;
			}
		}

		/**
		 * Returns 0 for null or unparsable text, so absent attributes read as 0.
		 */
		public int ParseInt(String s)
		{
			if(s == null)
				return 0;
			try {
				return Integer.parseInt(s);
			} catch(Throwable ex) {
				return 0;
			}
		}

	}

}
