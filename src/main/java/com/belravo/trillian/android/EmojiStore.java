/*
 * Loads the emoji catalogue from the emoticons.xml asset and serves emoticons parsed from it as
 * parsed SVG documents or animated images. The private constructor feeds the XML to an inner
 * handler, which fills the sorted emoticon lists, the alias sets, the groups and the skin tones.
 * It then queues preloadStaticImages on the task queue, which copies the compressed SVG pack to
 * disk, parses every button emoticon and writes a rendered bitmap file for each one. Later lookups
 * run a binary search on the sorted lists and cache results by offset (static) or by text plus
 * size (animated), until clearCaches empties both caches.
 */
package com.belravo.trillian.android;

import com.caverock.androidsvg.RenderOptions;
import com.caverock.androidsvg.SVG;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.Inflater;

/**
 * One lazily created instance holds every parsed emoticon; all the lists below are filled only
 * while the constructor's XML parse runs.
 */
public class EmojiStore {

    private static EmojiStore instance;
    /**
     * All emoticons that have a source tag, kept sorted by text so findStatic can binary-search
     * them.
     */
    private Vector<Emoticon> emoticons = new Vector<>();
    /**
     * Texts of emoticons whose imagePath received a map-based portion during parsing.
     */
    private HashSet<String> svgReplacedAliases = new HashSet<>();
    /**
     * Parsed static SVGs keyed by the emoticon's offset in the SVG pack, so entries that share an
     * offset share one parsed document.
     */
    private HashMap<Integer, StaticEmoticon> staticImages = new HashMap<>();
    /**
     * Emoticons with an animated_source, sorted by text for findAnimated.
     */
    private Vector<Emoticon> animatedEmoticons = new Vector<>();
    private HashSet<String> animatedAliases = new HashSet<>();
    /**
     * Animated images keyed by "text;x;y", so each requested pixel size of the same emoticon is
     * cached separately.
     */
    private HashMap<String, AnimatedImage> animatedImages = new HashMap<>();
    private Vector<EmoticonGroup> groups = new Vector<>();
    private Vector<SkinTone> skinTones = new Vector<>();
    Hashtable unpackedSvgOffsets = new  Hashtable();
    /**
     * Id under which the static-image preload is queued and flushed.
     */
    public static int loadTaskId = TaskQueue.getInstance().generateId();
    
    /**
     * Parses the whole catalogue before the instance is returned, so the first getInstance call
     * does this work on the calling thread.
     */
    private EmojiStore() {
    	String data;
    	InputStream inputStream2;
    	inputStream2 = null;
    	try {
    		Log.d("55555", "TrillianEmojiStore.ParseXML Begin");
    		inputStream2 = TrillianApplication.getInstance().getResources().getAssets().open("emoticons.xml");
      	      
  			// The asset bytes are decoded as UTF-8 before parsing, so emoticon texts keep their
  			// non-ASCII characters.
  			data = StringUtils.decodeString(StringUtils.readStream(inputStream2, 2202009), "UTF-8");
			// The handler writes straight into this instance's fields, so the lists are complete
			// once parse returns.
			new XmlParser().parse(data, new EmoticonXmlHandler());
      	   
 			// Preloading must come after parsing, because it walks the groups and button emoticons
 			// the handler has just built.
 			TaskQueue.getInstance().enqueue(loadTaskId, () -> {
				preloadStaticImages();
			});
    	    
            // Flushing under the same id hands the queued preload to the queue for execution.
            TaskQueue.getInstance().flush("TrillianEmojiStore_LoadSvg",loadTaskId);
            
            Log.d("55555", "TrillianEmojiStore.ParseXML End");
        } catch (Throwable _Throwable) {
        	// A failed parse is only logged, which leaves the store with whatever lists were
        	// filled before the error.
        	LogFile.GetInstance().Write("TrillianEmojiStore().Parse Exception: during parsing.  What(): " + _Throwable.toString());
        }
        finally
        {
            try { 
            	if (inputStream2 != null) 
                inputStream2.close();
            }
            catch (Throwable _t2) { 
            }
         }
     }
    
    /**
     * Only hexadecimal references ending in ';' are decoded. For example, "a&#x41;b" gives "aAb",
     * and code points above U+FFFF become a surrogate pair.
     */
    private static String decodeHexEntities(String input) {
        // A null input gives back null.
        if ( input == null) return null;
        // The result string is only created when the first character or decoded reference is
        // appended.
        String q = null;
        for (int x = 0; x < input.length();)
            if (input.startsWith("&#x", x))
            {
                // The reference runs from "&#x" to the next ';', and the hex digits between them
                // become one code point.
                int y = input.indexOf(';', x);
                if (y >= 0 && x < y)
                {
                    if (q == null) q = "";
                    // x is moved past "&#x" inside the substring call, so the digits parsed are
                    // only those between the prefix and the ';'.
                    q += new String(Character.toChars(Integer.parseInt(input.substring(x += 3, y), 16)));
                }
                // Resumes right after the ';' of the reference just decoded.
                x = y + 1;
            } else
            {
                if (q == null) q = "";
                // Any character outside a reference is copied unchanged, one at a time.
                q += input.charAt(x++);
            }
        return q;
    }
    
    /**
     * Creates the store on first call, which runs the full XML parse in the constructor.
     */
    public static EmojiStore getInstance() {
        if (instance == null)
            instance = new EmojiStore();
        return instance;
    }

    
    /**
     * Only the decoded-image caches are cleared; the parsed catalogue stays, so later requests
     * decode the images again from the data files.
     */
    public void clearCaches() {
        staticImages.clear();
        animatedImages.clear();
    }

    /**
     * strLen is the exclusive end index passed to substring, not a length; the same holds for
     * every method here taking strIndex and strLen.
     */
    public boolean hasAnimatedAlias(String value, int strIndex, int strLen) {
        return animatedAliases.contains(value.substring(strIndex, strLen));
    }

    public boolean hasSvgReplacement(String value, int strIndex, int strLen) {
        return svgReplacedAliases.contains(value.substring(strIndex, strLen));
    }

    /**
     * Finds the animated emoticon whose text equals chatMessageString[strIndex, strLen), or null.
     */
    public Emoticon findAnimated(String chatMessageString, int strIndex, int strLen) {
        if (chatMessageString == null)
            return null;
        if (strIndex < 0 || strLen > chatMessageString.length())
            return null;
        Emoticon key = new Emoticon();
        key.text = chatMessageString.substring(strIndex, strLen);
        // The comparator orders by text, the same order insertSorted keeps while parsing, which
        // the binary search depends on.
        int index = StringUtils.SortedList.binarySearch(animatedEmoticons, new Comparator<Emoticon>() {
            @Override
            public int compare(Emoticon value1, Emoticon value2) {
                return value1.text.compareTo(value2.text);
            }
        }, key);
        // The position is only accepted when its text equals the key, so a returned position that
        // is not an exact match gives null.
        if (index >= 0 && index < animatedEmoticons.size()) {
            if (key.text.compareTo(animatedEmoticons.get(index).text) == 0)
                return animatedEmoticons.get(index);
        }
        return null;
    }

    public AnimatedImage getAnimatedImage(String chatMessageString, int strIndex, int strLen, Point point) {
    	return loadAnimatedImage(chatMessageString, strIndex, strLen, point);
    }
    
    /**
     * Returns the cached image for this text and size when there is one; otherwise it reads the
     * emoticon's bytes from the animated data asset and builds the image.
     */
    public AnimatedImage loadAnimatedImage(String chatMessageString, int strIndex, int strLen, Point point) {
        Emoticon emoticon = findAnimated(chatMessageString, strIndex, strLen);
        if (emoticon == null)
            return null;
        // Emoticons without an animated_source were never given a path or size, so they have no
        // animation to load.
        if (emoticon.animationPath == null || emoticon.animatedSize <= 0)
            return null;
        // Example: text ":)" at point (64, 64) gives the key ":);64;64".
        final String key = emoticon.text + ";" + Integer.valueOf(point.x) + ";" + Integer.valueOf(point.y);
        AnimatedImage animatedImage = animatedImages.get(key);
        if (animatedImage != null)
            return animatedImage;
        InputStream assetFileStream = null;
        try {
            assetFileStream = TrillianApplication.getInstance().getResources().getAssets().open("emojione.animated.json.dat");
            // A short skip means the offset lies beyond the data, and then nothing is loaded and
            // null is returned.
            if (assetFileStream.skip(emoticon.animatedOffset) == emoticon.animatedOffset) 
            {
                byte[] buffer = new byte[emoticon.animatedSize];
                // One read call must fill the whole buffer; a shorter read leaves animatedImage
                // null.
                if (assetFileStream.read(buffer) == buffer.length) 
                {
                    // Calls into RlottieLib are serialised on this store's monitor.
                    synchronized (this) {
                        animatedImage = RlottieLib.loadAnimatedImage(emoticon.text, buffer, point);
                    }
                    // Only successful loads are cached, so a failed emoticon is tried again on the
                    // next call.
                    if (animatedImage != null)
                        animatedImages.put(key, animatedImage);
                }
            }
        } catch (Throwable _Throwable) {
        	LogFile.GetInstance().Write("TrillianEmojiStore.GetAnimatedEmoticonImage Exception: What(): " + _Throwable.toString());
        } finally {
            try {
                if (assetFileStream != null)
                    assetFileStream.close();
            } catch (Throwable _Throwable) {
            }            
        }
        return animatedImage;
    }

    /**
     * Same lookup as findAnimated, but over every emoticon that has a static source.
     */
    public Emoticon findStatic(String value, int strIndex, int strLen) {
        if (value == null)
            return null;
        if (strIndex < 0 || strLen > value.length())
            return null;
        Emoticon key = new Emoticon();
        key.text = value.substring(strIndex, strLen);
        int index = StringUtils.SortedList.binarySearch(emoticons, new Comparator<Emoticon>() {
            @Override
            public int compare(Emoticon value1, Emoticon value2) {
                return value1.text.compareTo(value2.text);
            }
        }, key);
        if (index >= 0 && index < emoticons.size()) {
            if (key.text.compareTo(emoticons.get(index).text) == 0)
                return emoticons.get(index);
        }
        return null;
    }

    /**
     * Reads size compressed bytes at the emoticon's offset, inflates them and parses the SVG,
     * caching the result under the offset.
     */
    public StaticEmoticon loadStaticImage(Emoticon emoticon) {
        if (emoticon == null)
            return null;
        // Size zero means no source tag gave a size, so there is nothing to read.
        if (emoticon.imagePath == null || emoticon.size <= 0)
            return null;
        final int key = emoticon.offset;
        StaticEmoticon staticImage = staticImages.get(key);
        if (staticImage != null)
            return staticImage;

        InputStream assetFileStream = null;
        RandomAccessFile diskFile = null;
        try {
            long skip = -1;
            // The disk copy written by preloadStaticImages is used when it exists; otherwise the
            // bundled asset is read.
            if (!StringUtils.fileExists("emojione.svg.dat")) {
                assetFileStream = TrillianApplication.getInstance().getResources().getAssets().open("emojione.svg.dat");
            } else {
                diskFile = new RandomAccessFile(StringUtils.getFile("emojione.svg.dat"), "r");
            }
            int offset = emoticon.offset;
            int size = emoticon.size;
            // An asset stream can only skip forward from the start, while the disk file can seek
            // straight to the offset.
            if (assetFileStream != null) {
                skip = assetFileStream.skip(offset);
            } else if (diskFile != null) {
                skip = offset;
                diskFile.seek(skip);
            }

            // Unless the stream reached exactly the entry's offset, the bytes would belong to
            // another entry, so nothing is decoded.
            if (skip == offset) {
                byte[] buffer = new byte[size];
                if (assetFileStream != null) {
                    skip = assetFileStream.read(buffer,0,size);
                } else if (diskFile != null) {
                    skip = diskFile.read(buffer,0,size);
                }
                
                
                // A short read leaves staticImage null and nothing is cached.
                if (skip == size) {
                    byte[] inflateBuffer = new byte[16384];
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    int len = -1;
                    // nowrap mode reads a raw deflate stream with no zlib header or checksum.
                    Inflater inflater = new Inflater(true);
                    inflater.setInput(buffer, 0, size);
                    // inflate returns 0 once the input is used up (or more input is needed), which
                    // ends the loop.
                    while (len != 0) {
                        len = inflater.inflate(inflateBuffer);
                        outputStream.write(inflateBuffer, 0, len);
                    }
                    inflater.end();
                    staticImage = new StaticEmoticon();
                    staticImage.name = emoticon.text;
                    staticImage.svgData = outputStream.toString("UTF-8");
                    // The SVG string is only kept while it is parsed and is dropped next, so only
                    // the parsed document stays cached.
                    staticImage.svgDocument = SVG.getFromString(staticImage.svgData);
                    staticImage.svgData = null;
                    outputStream.close();
                    staticImages.put(key, staticImage);
                }
            }
        } catch (Throwable _Throwable) {
        	LogFile.GetInstance().Write("TrillianEmojiStore.GetStaticEmoticonImage Exception: What(): " + _Throwable.toString());
        } finally {
            try {
                if (assetFileStream != null)
                    assetFileStream.close();
            } catch (Throwable _Throwable) {
            }
            try {
                if (diskFile != null)
                    diskFile.close();
            } catch (Throwable _Throwable) {
            }
        }
        return staticImage;
    }

    /**
     * Resolves the text to an emoticon and loads its SVG; a missing emoticon gives null through
     * loadStaticImage's null check.
     */
    public StaticEmoticon getStaticImage(String value, int strIndex, int strLen) {
        return loadStaticImage(findStatic(value, strIndex, strLen));
    }

    /**
     * The live list is returned, so callers see the handler's groups in XML order.
     */
    public Vector<EmoticonGroup> getGroups() {
        return groups;
    }
    
    /**
     * Reports whether loadAnimatedImage has already cached this text at this size, without loading
     * anything.
     */
    public boolean isAnimatedLoaded(String chatMessageString, int strIndex, int strLen, Point point) {
        Emoticon emoticon = findAnimated(chatMessageString, strIndex, strLen);
        if (emoticon == null)
            return false;
        if (emoticon.animationPath == null || emoticon.animatedSize <= 0)
            return false;
        // Plain concatenation of point.x and point.y yields the same key string as
        // loadAnimatedImage builds.
        String key = emoticon.text + ";" + point.x + ";" + point.y;
        AnimatedImage animatedImage = animatedImages.get(key);
        if (animatedImage != null)
            return true;
        return false;
    }
    
    /**
     * Runs on the task queue: it parses the SVG of every button emoticon into staticImages and
     * writes one bitmap file per cached entry at a single measured size.
     */
    public void preloadStaticImages() {
    	Log.d("55555", "PreloadStaticEmoticonSVGImage START");
        int totalCount = 0;
        int totalEmojiButtonCount = 0;
        // Internal XML entity expansion is switched off for every later SVG parse.
        SVG.setInternalEntitiesEnabled(false);
        InputStream assetFileStream = null;
        RandomAccessFile diskFile = null;
        Inflater inflater = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        Vector<EmoticonGroup> groups = this.groups;        
        try {
        	
        	// On the first run the asset is copied to a disk file, so this method and
        	// loadStaticImage can then read it with random access.
        	if (!StringUtils.fileExists("emojione.svg.dat")) {
                assetFileStream = TrillianApplication.getInstance().getResources().getAssets().open("emojione.svg.dat");
                OutputStream outputStream = StringUtils.openOutputFile("emojione.svg.dat");
                try {
                    StringUtils.copyStream(assetFileStream, outputStream);
                } catch (Throwable _Throwable) {
                    // A failed copy removes the partial file so the next run copies again, and
                    // rethrows so the outer handler logs it.
                    outputStream.close();
                    StringUtils.deleteFile("emojione.svg.dat");
                    throw _Throwable;
                }
                assetFileStream.close();
                outputStream.close();
            }
        	
        	diskFile = new RandomAccessFile(StringUtils.getFile("emojione.svg.dat"), "r");
        	
        	byte[] inflateBuffer = new byte[16384];
                        
            // The buffer size fixes how many bytes of the pack are read from disk at once.
            int diskFileSize = 3 * 1024 * 1024;
            byte[] cache = new byte[diskFileSize];
             
            int cacheStart = 0;
            int filled = 0;
            byteArrayOutputStream = new ByteArrayOutputStream();
            // One inflater and one output stream are reused for all entries and reset before each
            // entry.
            inflater = new Inflater(true);

            // group.emoticons only ever receives button emoticons during parsing, so the hasButton
            // check below repeats that filter.
            for (EmoticonGroup group : groups) {
            	if (group.emoticons.size() <= 0)
                    continue;
            	for (Emoticon emoticon : group.emoticons) {
            		if (!emoticon.hasButton)
                        continue;
            		++totalEmojiButtonCount;
                    int offset = emoticon.offset;
                    int size = emoticon.size;
                    int cacheEnd = cacheStart + filled;
                    // Refill the cache when this entry ends past the buffered range, keeping the overlapping tail
                    if (cacheEnd < (offset + size)) {
                        // Example: with cacheStart 0, filled 1000, offset 950 and size 100,
                        // cacheEnd is 1000, kept is 50, bytes 950..999 move to the front,
                        // cacheStart becomes 950 and the read fills from index 50.
                        int kept = Math.max(0, cacheEnd - offset);
                        System.arraycopy(cache, filled - kept, cache, 0, kept);
                        cacheStart = cacheEnd - kept;
                        // The disk file is only read in sequence, so the new window starts where
                        // the last read ended minus the kept tail; this works only while entries
                        // come in rising offset order and each fits in the buffer.
                        filled = diskFile.read(cache, kept, diskFileSize - kept) + kept;
                    }
                    // Position of the entry inside the buffer; in the example above it is 950 -
                    // 950 = 0.
                    int inputOffset = offset - cacheStart;
                    byteArrayOutputStream.reset();
                    inflater.reset();
                    inflater.setInput(cache, inputOffset, size);
                    int len = -1;
                    while (len != 0) {
                        len = inflater.inflate(inflateBuffer);
                        byteArrayOutputStream.write(inflateBuffer, 0, len);
                    }
                    // Keyed by offset like loadStaticImage, so a later loadStaticImage call for
                    // this emoticon hits the cache.
                    int emoKey = emoticon.offset;
                    totalCount += byteArrayOutputStream.size();
                    StaticEmoticon staticEmoticon = new StaticEmoticon();
                    staticEmoticon.name = emoticon.text;                    
                    staticEmoticon.svgData = byteArrayOutputStream.toString("UTF-8");
                    staticEmoticon.svgDocument = SVG.getFromString(staticEmoticon.svgData);
                    staticEmoticon.svgData = null;
                    staticImages.put(emoKey, staticEmoticon);
            	}
            }
            
            // An off-screen message container, with animation stopped and a very wide line limit,
            // is used only to measure how big one emoji lays out.
            MessageContainer bubbleView = new MessageContainer(true);
            bubbleView.StopEmoticonAnimation(true);
            bubbleView.SetMaxLineWidth(10000);
            // Measured once from the first entry and used as both width and height for every saved
            // bitmap.
            int standardSize = -1;
            for (StaticEmoticon eachStaticEmoticon : staticImages.values()) {
            	if (standardSize < 0) 
            	{
            		bubbleView.InsertString(eachStaticEmoticon.name,MessageWindowActivity.ReactionsGroup.T,0,false);
            		bubbleView.ForceStartingUIPreparations(false);
            		bubbleView.PrepareForUIRendering();
            		bubbleView.GetCursor().RecalculateAtIndex(0);
            		bubbleView.GetContentWidth();
            		// The larger of the two dimensions gives a square size that fits the laid-out
            		// emoji.
            		standardSize = Math.max(bubbleView.GetContentWidth(), bubbleView.GetContentHeight());            		
            	}
            	// This path is built the same way as the one StaticEmoticon.render checks, so
            	// render can later load these files instead of drawing the SVG.
            	String name =  MediaFileCache.getTmpPath() + "static_emoji_" + StringUtils.sanitize(eachStaticEmoticon.name) + "_"+standardSize+"_"+standardSize;                            		
             	// Files already written by an earlier run are kept and not rendered again.
             	if (!StringUtils.fileExists(name))
             	{
             		Bitmap thisImage = eachStaticEmoticon.render(standardSize, standardSize);
             		byte[] array = StringUtils.encodeBitmap(thisImage, StringUtils.defaultFormat);
             		StringUtils.saveBitmap(name, array, false);
             	}
            	
            }
            
        } catch (Throwable _Throwable) {
        	LogFile.GetInstance().Write("PreloadStaticEmoticonSVGImage Exception: What(): " + _Throwable.toString());
        	Log.d("55555","PreloadStaticEmoticonSVGImage Exception: What(): " + _Throwable.toString());
        } finally {
        	try {
        		if (assetFileStream != null)
        			assetFileStream.close();
        	} catch (Throwable _Throwable) {
            }
        	if (inflater != null) { 
        		try {
        			inflater.end();
        		}
                catch (Throwable _t2) { 
                }
        	}
        	
        	try {
        		if (byteArrayOutputStream != null)
        			byteArrayOutputStream.close();
        	} catch (Throwable _Throwable) {
            }
        	
        	try {
                if (diskFile != null)
                    diskFile.close();
            } catch (Throwable _Throwable) {
            }
        }
        
        Log.d("55555","PreloadStaticEmoticonSVGImage END" + 		" totalCount = " + 
    			totalCount + " totalEmojiButtonCount = " + totalEmojiButtonCount+				
    			" allEmoticons_.size() = " + emoticons.size() + " unpackedSVGOffsetAndSizeHashtable_.size() = " +
    			unpackedSvgOffsets.size());
    }
    	

    /**
     * One catalogue entry; the handler fills it from an emoticon tag and its source and
     * animated_source children.
     */
    public static class Emoticon {
        public String text;
        public String imagePath;
        public String animationPath;
        public String replacement;
        public String displayText;
        public String skinTone;
        public String sound;
        public boolean animated;
        public boolean hasButton;
        /**
         * offset and size locate the compressed SVG in emojione.svg.dat; offset is also the
         * staticImages key.
         */
        public int offset;
        public int size;
        public int animatedOffset;
        public int animatedSize;
        /**
         * Grid cell taken from the mapX and mapY attributes, or -1 for both when either is
         * missing.
         */
        public int mapX;
        public int mapY;
        MessageContainer animation = null;
    }

    /**
     * A skin tone from a skintone tag, with its image path and data location taken from its source
     * tag.
     */
    public static class SkinTone {
        public String name;
        public String imagePath;
        public int offset;
        public int size;
    }

    /**
     * A group from a group tag; its background fields are looked up from background definitions
     * parsed earlier.
     */
    public static class EmoticonGroup {
        public String text;
        public String label;
        public String flatBackground;
        public String overBackground;
        public String pushBackground;
        public Vector<Emoticon> emoticons = new Vector<>();
    }

    /**
     * A parsed SVG plus its name, which both names the bitmap cache key and, sanitised, the bitmap
     * file.
     */
    public static class StaticEmoticon {
        SVG svgDocument = null;
        String svgData = null;
        String name = null;
        /**
         * One viewport object per emoticon, set again before each render.
         */
        RenderOptions viewport = new RenderOptions();

        /**
         * Returns a bitmap of the requested size, looking first in the bitmap cache, then in the
         * file written by preloadStaticImages, and drawing the SVG only when neither has it.
         */
        Bitmap render(float width, float height) {        	
            // A missing document or a size of zero or less gives null.
            if (svgDocument != null && !(width <= 0) && !(height <= 0)) {
                String key = "static_emoji_" + name + "_"+(int) width +"_"+(int) height;
                Bitmap bitmap = BitmapCache.getBitmap(null, key);
                if (bitmap  != null) 
                {
                	// A cached bitmap of another size is ignored and replaced further down.
                	if ((bitmap.getWidth() == (int) width) && (bitmap.getHeight() == (int) height ) )
                		return bitmap;
                }                      
                try
                {                	
                	// Any failure while reading this file is swallowed, and the SVG is then drawn
                	// instead.
                	String path =  MediaFileCache.getTmpPath() + "static_emoji_" + StringUtils.sanitize(name) + "_"+(int) width+"_"+(int) height;
                	if (StringUtils.fileExists(path))
                	{
                		byte[] array = StringUtils.readFileBytes(path);
                		bitmap = StringUtils.decodeBitmap(array, -1, -1);                	
                		BitmapCache.putBitmap(null, key, bitmap);
                		return  bitmap;
                	}
                }
                catch (Throwable ex)
                {
                	
                }
                // When the document declares a width, the viewBox maps its full size onto the
                // target viewport, scaling the SVG to width by height.
                if (svgDocument.getDocumentWidth() > 0) {
                    viewport.viewPort(0, 0, (int) width, (int) height);
                    viewport.viewBox(0, 0, svgDocument.getDocumentWidth(), svgDocument.getDocumentHeight());
                } else {
                    viewport.viewPort(0, 0, (int) width, (int) height);
                }

                // The new bitmap goes into the cache under the unsanitised name, while files use
                // the sanitised name.
                bitmap = StringUtils.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                svgDocument.renderToCanvas(canvas, viewport);
                BitmapCache.putBitmap(null, key, bitmap);
                return bitmap;
            }
            return null;
        }
    }
	    
    /**
     * Builds the catalogue from parser callbacks; tags that come first (bitmap, sound, background)
     * fill lookup maps used by tags that come later.
     */
    private final class EmoticonXmlHandler extends XmlParser.Handler2 {
        /**
         * Written into the portion of map-based emoticon paths.
         */
        double normalScale = 1.0d;
        /**
         * The only non-zero bitmap scale accepted, and the scale written into portions of sources
         * whose bitmap was scaled.
         */
        double largeScale = 2.0d;
        /**
         * Bitmap name to file, used to resolve the name attribute of source and animated_source
         * tags.
         */
        private HashMap<String, String> sourceFiles = new HashMap<>();
        /**
         * Bitmap name to whether its tag gave a positive scale.
         */
        private HashMap<String, Boolean> scaledFlags = new HashMap<>();
        /**
         * Filled from animation_file attributes but not read by this handler.
         */
        private HashMap<String, String> animationFiles = new HashMap<>();
        private HashMap<String, String> backgroundFiles = new HashMap<>();
        private HashMap<String, String> soundFiles = new HashMap<>();
        /**
         * Set while inside a background tag as "name;state"; while set, a source tag defines a
         * background instead of an emoticon image.
         */
        private String backgroundKey;
        /**
         * Open emoticon or skin tone; each is cleared by its end tag, so a source tag outside any
         * context is ignored.
         */
        private Emoticon currentEmoticon;
        private SkinTone currentSkinTone;
        private String groupName;

        @Override
        public void onStartDocument() {
        }

        @Override
        public void onStartTag(String name, Hashtable attrs) {
            // Example: no scale attribute keeps the bitmap as unscaled, scale="2" keeps it as
            // scaled, and scale="1.5" drops it.
            if (name.compareTo("bitmap") == 0) {
                double scale = 0.0d;
                String scaleValue = (String) attrs.get("scale");
                if (scaleValue != null)
                    scale = Double.parseDouble(scaleValue);
                if (scale != 0.0d && scale != largeScale)
                    return;
                String fileName = (String) attrs.get("file");
                sourceFiles.put((String) attrs.get("name"), fileName);
                scaledFlags.put((String) attrs.get("name"), scale > 0 ? true : false);
                if (attrs.get("animation_file") != null) {
                    String animationFile = (String) attrs.get("animation_file");
                    animationFiles.put((String) attrs.get("name"), animationFile);
                }
            } else if (name.compareTo("sound") == 0) {
                String fileName = (String) attrs.get("file");
                soundFiles.put((String) attrs.get("name"), fileName);
            } else if (name.compareTo("background") == 0) {
                // Example: name="tab" state="over" gives "tab;over", the same form a group uses to
                // look up its backgrounds.
                backgroundKey = (String) attrs.get("name") + ";" + (String) attrs.get("state");
            } else if (name.compareTo("skintone") == 0) {
                currentSkinTone = new SkinTone();
                currentSkinTone.name = (String) attrs.get("name");
            } else if (name.compareTo("group") == 0) {
                groupName = (String) attrs.get("text");
                EmoticonGroup group = new EmoticonGroup();
                group.text = groupName;
                group.label = StringUtils.toLabel(group.text);
                // Background definitions must come before the group in the XML; otherwise these
                // lookups give null.
                String prefix = (String) attrs.get("background");
                group.flatBackground = backgroundFiles.get(prefix + ";" + "flat");
                group.overBackground = backgroundFiles.get(prefix + ";" + "over");
                group.pushBackground = backgroundFiles.get(prefix + ";" + "push");
                groups.add(group);
            } else if (name.compareTo("emoticon") == 0) {
                currentEmoticon = new Emoticon();
                // Texts are stored with their &#x...; references decoded, so lookups use the real
                // characters.
                currentEmoticon.text = decodeHexEntities((String) attrs.get("text"));
                currentEmoticon.replacement = (String) attrs.get("replace");
                currentEmoticon.displayText = (String) attrs.get("display");
                currentEmoticon.skinTone = (String) attrs.get("skintone");
                String soundName = (String) attrs.get("sound");
                if (soundName != null)
                    currentEmoticon.sound = soundFiles.get(soundName);
                String button = (String) attrs.get("button");
                // Only the attribute value "yes", in any case, makes a button.
                currentEmoticon.hasButton = button != null && StringUtils.equalsIgnoreCase(button, "yes");
                String mapXValue = (String) attrs.get("mapX");
                String mapYValue = (String) attrs.get("mapY");
                // Both coordinates must be present; one alone is treated as no coordinates.
                if (mapXValue != null && mapYValue != null) {
                    currentEmoticon.mapX = Integer.parseInt(mapXValue);
                    currentEmoticon.mapY = Integer.parseInt(mapYValue);
                } else {
                    currentEmoticon.mapX = currentEmoticon.mapY = -1;
                }
            } else if (name.compareTo("source") == 0) {
                // Missing or non-numeric attributes count as 0.
                int left = parseIntOrZero((String) attrs.get("left"));
                int top = parseIntOrZero((String) attrs.get("top"));
                int right = parseIntOrZero((String) attrs.get("right"));
                int bottom = parseIntOrZero((String) attrs.get("bottom"));
                int offset = parseIntOrZero((String) attrs.get("offset"));
                int size = parseIntOrZero((String) attrs.get("size"));
                boolean scaled = false;
                if (scaledFlags.get(attrs.get("name")) != null)
                    scaled = scaledFlags.get(attrs.get("name"));

                // The open context decides what a source defines, checked in order: background,
                // then skin tone, then emoticon.
                if (backgroundKey != null) {
                    String path = sourceFiles.get(attrs.get("name"));
                    path += "?portion=" + left + "," + top + "," + right + "," + bottom + "," + (scaled ? largeScale : 1.0d);
                    backgroundFiles.put(backgroundKey, path);
                } else if (currentSkinTone != null) {
                    // Skin Tone
                    if (right != 0 && bottom != 0) {
                        // A portion is only appended when right and bottom are both non-zero;
                        // otherwise the whole file is the image.
                        currentSkinTone.imagePath = sourceFiles.get(attrs.get("name"));
                        currentSkinTone.imagePath += "?portion=" + left + "," + top + "," + right + "," + bottom + "," + (scaled ? largeScale : 1.0d);
                    } else {
                        currentSkinTone.imagePath = sourceFiles.get(attrs.get("name"));
                    }
                    currentSkinTone.offset = offset;
                    currentSkinTone.size = size;
                    skinTones.add(currentSkinTone);
                } else if (currentEmoticon != null) {
                    if (right != 0 && bottom != 0) {
                        currentEmoticon.imagePath = sourceFiles.get(attrs.get("name"));
                        currentEmoticon.imagePath += "?portion=" + left + "," + top + "," + right + "," + bottom + "," + (scaled ? largeScale : 1.0d);
                    } else {
                        currentEmoticon.imagePath = sourceFiles.get(attrs.get("name"));
                    }
                    currentEmoticon.offset = offset;
                    currentEmoticon.size = size;

                    // Each source tag inside an emoticon inserts that emoticon into the sorted
                    // list.
                    StringUtils.SortedList.insertSorted(emoticons, new Comparator<Emoticon>() {
                        @Override
                        public int compare(Emoticon value1, Emoticon value2) {
                            return value1.text.compareTo(value2.text);
                        }
                    }, currentEmoticon);

                    // Non-button emoticons stay out of all groups and so are never preloaded.
                    if (groupName != null && currentEmoticon.hasButton) {
                        for (EmoticonGroup group : groups) {
                            // group.text holds the same reference as groupName, set when the
                            // enclosing group tag was read, so this identity test picks out that
                            // group.
                            if (group.text == groupName)
                                group.emoticons.add(currentEmoticon);
                        }
                    }

                    // Only .dat or .svg paths with grid coordinates get the map portion below.
                    if (currentEmoticon.imagePath == null ||
                            (!currentEmoticon.imagePath.endsWith(".dat") && !currentEmoticon.imagePath.endsWith(".svg")) ||
                            currentEmoticon.mapX < 0 || currentEmoticon.mapY < 0)
                        return;

                    // Example: mapX 2 and mapY 3 give the portion 36,54,54,72 at normalScale.
                    left = currentEmoticon.mapX * 18;
                    top = currentEmoticon.mapY * 18;
                    right = left + 18;
                    bottom = top + 18;

                    currentEmoticon.imagePath += "?portion=" + left + "," + top + "," + right + "," + bottom + "," + normalScale;
                    svgReplacedAliases.add(currentEmoticon.text);
                }
            } else if (name.compareTo("animated_source") == 0) {
                // An animated source with a zero or missing offset or size is ignored, so the
                // emoticon stays non-animated.
                int offset = parseIntOrZero((String) attrs.get("offset"));
                int size = parseIntOrZero((String) attrs.get("size"));
                if (currentEmoticon != null && offset != 0 && size != 0) {
                    currentEmoticon.animationPath = sourceFiles.get(attrs.get("name"));
                    currentEmoticon.animated = true;
                    currentEmoticon.animatedOffset = offset;
                    currentEmoticon.animatedSize = size;

                    // The emoticon object already in the static list is shared, so both lists
                    // refer to the same entry.
                    StringUtils.SortedList.insertSorted(animatedEmoticons, new Comparator<Emoticon>() {
                        @Override
                        public int compare(Emoticon value1, Emoticon value2) {
                            return value1.text.compareTo(value2.text);
                        }
                    }, currentEmoticon);

                    animatedAliases.add(currentEmoticon.text);
                }
            }

        }

        @Override
        public void onEndTag(String strName) {
            // Closing a context tag clears its state so later source tags are not attached to it.
            if (strName.compareTo("background") == 0) {
                backgroundKey = null;
            } else if (strName.compareTo("skintone") == 0) {
                currentSkinTone = null;
            } else if (strName.compareTo("group") == 0) {
                groupName = null;
            } else if (strName.compareTo("emoticon") == 0) {
                currentEmoticon = null;
            }
        }

        /**
         * Returns 0 for null or unparsable text.
         */
        public int parseIntOrZero(String s) {
            try {
                if (s == null)
                    return 0;
                return Integer.parseInt(s);
            } catch (Throwable e) {
            }
            return 0;
        }

    }

}
