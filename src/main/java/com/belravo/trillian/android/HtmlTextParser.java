/*
 * Converts a message's bytes into insertion calls on a MessageContainer. The bytes are HTML-like
 * markup, optionally followed by a BINARY block of embedded image data. parseWithSink or
 * parseWithHost load per-call state into fields, and setRawText decodes the bytes. flushText then
 * either hands a special media search request straight to the container or runs XmlParser with a
 * TagHandler, which tracks bold, italic and underline bits, groups IMG elements by ID in
 * imageVectors, and splits text into plain runs, @mentions and URLs. Afterwards flushText scans
 * the raw bytes for DATA items and feeds each one to the images registered under the same ID.
 */
package com.belravo.trillian.android;

import android.graphics.Typeface;
import android.util.SparseArray;

import com.belravo.trillian.android.MessageContainer.ImageElement;
import com.belravo.trillian.android.MessageWindows.MessageWindow;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Each parse call fills the fields below, and the parse methods and flushText clear most of them
 * again once the message has been processed.
 */
public class HtmlTextParser
{
	/**
	 * Lets a caller supply the container for each kind of insertion, and the chat, when
	 * parseWithHost is used instead of a fixed sink.
	 */
	public interface ParseHost
	{
		MessageContainer getSink(InsertAction action);
		MessageWindow getChat();
	}
	
	private XmlParser reader;
	/**
	 * baseStyle is the paint for the current style run and is rebuilt on every b, i or u tag.
	 * currentStyle is the caller's style that supplies color and shadow. underlineStyle is built
	 * on the first link and then kept.
	 */
	private StyledTextPaint baseStyle, currentStyle, altStyle, underlineStyle;
	private String baseUrl;
	private String text;
	private byte[] rawData; // originating byte data -- if it includes embedded image data
	/**
	 * Index of the <BINARY> marker in rawData, which is also the byte length of the markup decoded
	 * into text.
	 */
	private int dataOffset;
	private ParseHost host;
	private MessageContainer sink;
	private MessageWindow chat;
	private boolean useSmileys = true;
	private SparseArray imageVectors; // temp storage indexed vectors of image linked items (handles)
	
	TextRange  range = new TextRange();
	
	/**
	 * Tells a ParseHost which kind of insertion is about to happen, so getSink can pick a
	 * container per kind; a fixed sink ignores it.
	 */
	public enum InsertAction
	{
		AT_InsertString,
		AT_InsertURLString,
		AT_InsertMentionItem,
		AT_InsertImage,
		AT_InsertMediaServerObject,
		AT_UpdateImage,
		AT_InsertLineBreak,
		AT_OnCompleteParsing,
	};
	
	/**
	 * A fixed sink wins over the host; with neither, every call site sees null and skips the
	 * insertion.
	 */
	private MessageContainer getHandler(InsertAction a)
	{
		if (sink != null)
			return sink;
		if (host != null)
			return host.getSink(a);
		return null;
	}

	/**
	 * Same precedence as getHandler: the chat given to parseWithSink, else the host's chat, else
	 * null, which turns off mention matching in onText.
	 */
	private MessageWindow getChat()
	{
		if (chat != null)
			return chat;
		if (host != null)
			return host.getChat();
		return null;
	}

	
	public HtmlTextParser()
	{
		reader = new XmlParser();
	}

	private void flushText()
	{
		// Clears the image groups from the previous message, so a DATA item cannot update an
		// element inserted earlier under the same ID.
		if (null != imageVectors)
			imageVectors.clear();
    	// Must run before new TagHandler below, because the handler's field initializer reads the
    	// style flags from baseStyle.
    	baseStyle = currentStyle;
    	
    	// Text in the special media search request form bypasses markup parsing and becomes one
    	// media object; ranks come from the chat when one is available.
    	if (MediaServerDownloader.IsSpecialMediaUrlTenorSearchGifRequestStyle(text))
    	{
    		InsertAction act = InsertAction.AT_InsertMediaServerObject;
    		MessageContainer handler = getHandler(act);
    		if (null != handler)
    		{
    			handler.InsertMediaServerObject(text, baseStyle, altStyle, 
    					(null!=getChat())?getChat().GetTenorGifSearchRequestRanks():null,
    					useSmileys);
    		}
    	}
    	else
    	{
        	TagHandler hdlr = new TagHandler();
        	// The TagHandler callbacks emit content and fill imageVectors, and the embedded-data
        	// scan below depends on those groups.
        	reader.parseAndReturnPosition(text, hdlr);
        	// The scan starts 8 bytes past dataOffset, just after the 8-byte <BINARY> marker.
        	if (null != rawData)
        	{
        		// The raw data is attached as multipart variable
        		// XmlParser cuts everything off at </HTML>, so we'll look for embedded data here
           		for (int offs = dataOffset + 8, len = rawData.length; offs < len; ++offs)
           		{
           			// The scan jumps from tag to tag; only the /BINARY and DATA tags act, and any
           			// other tag is stepped over.
           			if (rawData[offs] == '<')
           			{
           				int n = StringUtils.indexOf(rawData, ">", offs+1); // end of tag
           				if (n < 0)
           					break;
           				if (StringUtils.regionMatches(rawData, "/BINARY", offs+1, true))
           					break; // no more data items
           				if (StringUtils.regionMatches(rawData, "DATA", offs+1, true))
           				{
           					int dsz = -1;
           					// v holds the DATA tag's attribute text, from just after '<DATA' up to
           					// the '>', decoded byte for byte as ISO-8859-1.
           					String v = StringUtils.decodeString(rawData, offs+5, n-(offs+5), "ISO-8859-1");
           					
           					String sz = "SIZE=\"";
           					int ix = v.indexOf(sz);
           					// SIZE gives the end of the data directly: with '>' at n=100 and
           					// SIZE="20", the data fills bytes 101..120 and dsz is 121. A size that
           					// runs past the array is ignored.
           					if (ix>0)
           					{
           						int e = v.indexOf('"', ix+sz.length());
           						int size = Integer.parseInt(v.substring(ix+sz.length(), e));
           						if (size >= 0 && size <= len - (n + 1))
           							dsz = size + n + 1; // add the data length to the position of the end tag
           					}
           					String id = "ID=\"";
           					ix = v.indexOf(id);
           					// Data is imported only for a DATA tag that has an ID; a tag without
           					// one is skipped like any other tag.
           					if (ix>0)
           					{
           						int e = v.indexOf('"', ix+id.length());
           						int idn = Integer.parseInt(v.substring(ix+id.length(), e));
               					Vector iv = null;
               					// These are the elements inserted for IMG tags with this ID. If
               					// there is no group, iv stays null and the data is passed over
               					// without any update.
               					if (null != imageVectors)
               						iv = (Vector)imageVectors.get(idn);
               					
           						// Advance the offset
           						offs = n + 1;
           						
           						// Without a usable SIZE, the data ends at the next </DATA>. If
           						// that is missing too, dsz stays negative and nothing is imported.
           						if (dsz < 0)
           							dsz = StringUtils.indexOf(rawData, "</DATA>", offs);
           						
           						// Import Data here in [offs..dsz)
		           				if (dsz >= 0)
		           				{
		           					if (iv != null && !iv.isEmpty())
		           					{
		           						ImageElement li = (ImageElement) iv.firstElement();
		           						String spec = li.GetFileName();
		           						// The cache file type comes from the extension of the
		           						// first element's file name; for example, 'smile.gif'
		           						// gives 'gif'. A name with no dot, or with a dot only at
		           						// index 0, keeps 'png'.
		           						String type = "png";
		           				    	
		           			        	if (null != spec)
		           			        	{
		           			        		int slash = spec.lastIndexOf('.');
		           			        		if (slash > 0)
		           			        			type = spec.substring(slash+1);
		           			        	}
		           			        	
		           						// if the data should be inserted as smiley
		           						// we need to write it out as a single file
		           						if (useSmileys)
		           						{
		           							// The data is written to the cache once, and every
		           							// element in the group gets the same file name.
		           							String fn = MediaFileCache.getInstance().saveImageToCache(rawData, offs, dsz-offs, type, true);
					           				    	
		           			        		int ct = iv.size();
		           			        		
		           			        		for (int j = 0; j < ct; ++j)
		           			        		{
		           			        			InsertAction act = InsertAction.AT_UpdateImage;
		           			        			MessageContainer handler =  getHandler(act);
		           			        			if (null != handler) {
			           			        			handler.ForceStartingUIPreparations();
			           			        			handler.UpdateImage((ImageElement)iv.elementAt(j), fn);
		           			        			}
		           			        		}
		           			        	}
		           			        	else
		           			        	{
		           			        		// Otherwise each element receives the byte range
		           			        		// itself instead of a file.
		           			        		int ct = iv.size();
	           			        			      
		           			        		for (int j = 0; j < ct; ++j)
		           			        		{
		           			        			InsertAction act = InsertAction.AT_UpdateImage;
	            			        			MessageContainer handler =  getHandler(act);
		           			        			if (null != handler) {
		           			        				handler.ForceStartingUIPreparations();
		           			        				handler.UpdateImage((ImageElement)iv.elementAt(j), rawData, offs, dsz-offs);
		           			        			}
		           			        		}
		           			        	}
		           					}
		           			        // The loop's ++offs then lands at dsz+7, just past the 7-byte
		           			        // </DATA>. When SIZE was given, this relies on the closing tag
		           			        // following the data directly.
		           			        offs = dsz + 6; // end	</DATA>
		           				}
		           				// Skips the offs = n step below, since offs has already moved past
		           				// the data or the tag.
		           				continue;
           					}
           				}
           				// The loop's ++offs then moves to the byte after '>'.
           				offs = n; // skip to the end of the tag
           			}
           		}
        		rawData = null;
        	}
        }
    	// Per-parse state is released so the next parse starts only from its own arguments.
    	this.text = null;
		if (null != imageVectors)
    		imageVectors.clear();
    	this.baseStyle = null;
    	this.currentStyle = null;
    	InsertAction act = InsertAction.AT_OnCompleteParsing;
    	MessageContainer handler =  getHandler(act);
    }
	
    /**
     * Keeps the font size of the current run and changes only the style flags.
     */
    private void applyStyle(int style)
    {
    	newStyleRun(style, -1);
    }

    /**
     * A negative fontSize keeps the size of the previous run. Color and shadow always come from
     * the caller's currentStyle.
     */
    private void newStyleRun(int style, int fontSize)
    {
		int fontsize = fontSize;
		if (fontsize < 0)
			fontsize = baseStyle.getTextSizePx();
		baseStyle = new StyledTextPaint(
								fontsize, 
								currentStyle.getColor(), 
								style
							);
		baseStyle.copyShadowFrom(currentStyle);
    }	

    /**
     * Without a caller style the call returns before decoding, so nothing is inserted.
     */
    private void setRawText(byte[] data, int len)
    {
    	if (currentStyle == null)
    		return;
		if (data != null && len > 0) {
        	// A message carrying embedded binary data keeps the whole array in rawData, and only
        	// the bytes before <BINARY> are decoded as markup.
        	if (StringUtils.indexOfTag(data, "</BINARY>", -1, 5) >= 0) {
        		dataOffset = StringUtils.indexOf(data, "<BINARY>", 0);
        		this.text = StringUtils.decodeString(data, 0, dataOffset, "UTF-8");
        		rawData = data;
        	}
        	else {
        		// A plain message may end with a NUL byte, which is dropped before decoding; for
        		// example, len 6 with data[5]==0 decodes 5 bytes.
        		if (data[len-1] == '\0')
        			--len;
        		this.text = StringUtils.decodeString(data, 0, len, "UTF-8");
        		rawData = null;
        	}
		}
		else {
			// Null or empty input clears both fields and still goes through flushText.
			rawData = null;
			text = null;
		}
        flushText();
    }	
    
	/**
	 * Binds a fixed container and chat for this call only. Both are nulled afterwards, so a later
	 * host-based parse does not reuse them.
	 */
	public void parseWithSink(MessageContainer sink, MessageWindow chat, byte[] data, int len, StyledTextPaint currentStyle, StyledTextPaint altStyle, boolean useSmileys, String baseUrl)
    {
    	this.host = null;
    	this.sink = sink;
    	this.chat = chat;
    	this.currentStyle = currentStyle;
    	this.altStyle = altStyle;
    	this.baseUrl = baseUrl;
    	this.useSmileys = useSmileys;
    	setRawText(data, len);
    	this.chat = null;
    	this.sink = null;
    }

	/**
	 * Routes every insertion through host.getSink with its InsertAction. sink and chat are left
	 * null, so the host also supplies the chat used for mention matching.
	 */
	public void parseWithHost(ParseHost host, byte[] data, int len, StyledTextPaint currentStyle, StyledTextPaint altStyle, boolean useSmileys, String baseUrl)
    {
    	this.host = host;
    	this.sink = null;
    	this.currentStyle = currentStyle;
    	this.altStyle = altStyle;
    	this.baseUrl = baseUrl;
    	this.useSmileys = useSmileys;
    	setRawText(data, len);
    	this.chat = null;
    	this.sink = null;
    }

	/**
	 * start marks the first character not yet sent to the container; end is the scan cursor.
	 */
	class TextRange
	{
		int start;  // in text that is not formatted
		int end;
	}
	
	private final class TagHandler extends XmlParser.Handler2
	{
		String tagName;
		Hashtable tagAttributes;

		/**
		 * Read from baseStyle when the handler is built, so the style flags begin from the
		 * caller's style.
		 */
		int styleFlags = baseStyle.getStyleFlags();
		int defaultFlags = styleFlags;
		/**
		 * Both colors start equal and are set together from BODY BGCOLOR; every InsertString
		 * passes whether they differ.
		 */
		int fontColor = 0xffffff;
		int baseColor = 0xffffff;
		
    	@Override
		public void onStartTag(String tagName, Hashtable tagAttributes)
    	{
    		// The open tag is remembered so onText can treat text inside <a> as a single link.
    		this.tagName = tagName;
    		this.tagAttributes = tagAttributes;

    		if (tagName.compareToIgnoreCase("BODY")==0) {
    			String clr = (String)tagAttributes.get("BGCOLOR");

    			// Only a '#' followed by exactly six hex digits is accepted; for example,
    			// '#FF8000' gives 0xFF8000.
    			if (null != clr && clr.matches("#[0-9a-fA-F]{6}"))
    				fontColor = baseColor = Integer.parseInt(clr.substring(1), 16);
    		}
    		else if (tagName.compareToIgnoreCase("MEDIA")==0) {
    			String file = (String)tagAttributes.get("fnd");
    			String url = (String)tagAttributes.get("url");
    			
        		InsertAction act = InsertAction.AT_InsertMediaServerObject;
        		MessageContainer handler =  getHandler(act);
        		if (null != handler)
        			handler.InsertMediaServerObject(url, file, baseStyle, altStyle, true);
    		}
    		else if (tagName.compareToIgnoreCase("IMG")==0) {
    			String value = (String)tagAttributes.get("SRC");
    			String idv = (String)tagAttributes.get("ID");

    			// IMG elements are grouped by their numeric ID so that a later DATA item with the
    			// same ID can update every occurrence.
    			int idn = Integer.parseInt(idv);

    			if (null == imageVectors)
    				imageVectors = new SparseArray(3);
    			Vector iv = (Vector)imageVectors.get(idn);
    			if (iv == null) {
    				iv = new Vector();
    				imageVectors.put(idn, iv);
    			}

    			InsertAction act = InsertAction.AT_InsertImage;
    			MessageContainer handler =  getHandler(act);
    			if (null != handler)
    			{
	    			// The second argument tells the container whether embedded data for this image
	    			// is still to come.
	    			ImageElement li =  handler.InsertImage(value, null != rawData);
	
	    			iv.addElement(li);
    			}
    		}
    		else if (tagName.compareToIgnoreCase("br")==0) {
    			InsertAction act = InsertAction.AT_InsertLineBreak;
    			MessageContainer handler = getHandler(act);
    			if (null != handler) {
    				handler.InsertLineBreak();
    			}
    		}
    		else if (tagName.compareToIgnoreCase("font")==0) {
    		}
    		else if (tagName.compareToIgnoreCase("b")==0) {
    			// Each opening tag ORs its bit into styleFlags and starts a new style run.
    			// Typeface.BOLD is 1 and ITALIC is 2, which leaves bit 4 free for underline.
    			styleFlags = styleFlags | Typeface.BOLD;
    			applyStyle(styleFlags);
    		}
    		else if (tagName.compareToIgnoreCase("i")==0) {
    			styleFlags = styleFlags | Typeface.ITALIC;
    			applyStyle(styleFlags);
    		}
    		else if (tagName.compareToIgnoreCase("u")==0) {
    			styleFlags = styleFlags | 4; // underline
    			applyStyle(styleFlags);
    		}
    	}

		/**
		 * Called from onText for each cursor position. It emits nothing unless a mention or URL
		 * starts at range.end; in that case it flushes the pending text, emits the special item
		 * and moves range.start past it.
		 */
		private void scanSegment(String text, int upperBound, TextRange range, Vector participants, Vector groupMembers)
		{
			if (range.end < upperBound)
			{
				boolean scanSpecial = false;
				boolean markFound = false;
				// Mentions are scanned only when the chat has participants or group members.
				if (participants != null || groupMembers != null) // challenge anything that comes with @
				{
					// only at the start of the text or after a space character
					if (text.charAt(range.end) == '@' && (range.end == 0 || Character.isSpaceChar(text.charAt(range.end-1))))
					{
						scanSpecial = true;
						int stop = range.end+1;
						// The name runs up to whitespace or a listed punctuation mark. '.', '-',
						// '_' and '+' are not in the list, so they stay in the name.
						while (stop < upperBound &&	!Character.isWhitespace(text.charAt(stop))
								&& "!\"#$%&'()*,/:;<=>?@[\\]^`{|}~".indexOf(text.charAt(stop)) < 0)
						{
							++stop;
						}
						// special names
						String dstNick = text.substring(range.end+1, stop);
						if (groupMembers != null && groupMembers.size() > 0)
						{
							String fullNick = dstNick;

							// In group chats a bare name is completed to a full address before
							// lookup: the account's domain for business accounts, otherwise the
							// fixed domain when the first member is an address.
							if (fullNick.indexOf('@') < 0)
							{
								if (TrillianAPI.GetInstance().IsBusinessAccount())
									fullNick += "@" + TrillianAPI.GetInstance().GetDomainOfAccount();
								else
								{
									String toJid = (String) groupMembers.firstElement();
									if (toJid.indexOf('@') > 0)
										fullNick += "@trillian.im";
								}
							}
							
							if (groupMembers.contains(fullNick))
								markFound = true;
						}
						else if (participants != null) // we require the MessageWindow parameter
						{
							// Without group members, names are matched case-insensitively against
							// the participants' display names.
							for (int k = 0; k < participants.size(); ++k)
							{
								MessageWindow.Participant part = (MessageWindow.Participant)participants.elementAt(k);
								
								if (StringUtils.equalsIgnoreCase(part.displayName, dstNick))
								{
									markFound = true;
									break;
								}
							}
						}
						// mentioning all group chat members
						if (StringUtils.equalsIgnoreCase(dstNick, "all"))
							markFound = true;

						if (scanSpecial && markFound)
						{
							// p is just past the name. For 'hey @ann ok', the '@' at index 4 gives
							// p = 4+3+1 = 8, and 'hey ' is flushed first.
							int p = range.end + dstNick.length() + 1;
							if (range.start < range.end)
							{
								// If a terminating 0 is included, subtract it except 
								// when that is the only character in string (original text is whitespace)
								if ((text.charAt(range.end - 1) == 0))
								{
									if (range.start < range.end-1)
									{
										InsertAction act = InsertAction.AT_InsertString;
										MessageContainer handler = getHandler(act); 
										if (null != handler)
											handler.InsertString(text.substring(range.start, range.end - 1), baseStyle, fontColor, baseColor != fontColor);
									}
								}
								else
								{
									InsertAction act = InsertAction.AT_InsertString;
									MessageContainer  handler = getHandler(act); 
									if (null != handler)
										handler.InsertString(text.substring(range.start, range.end), baseStyle, fontColor, baseColor != fontColor);
								}
							}

							// We want this to display like an embedded link
							InsertAction act = InsertAction.AT_InsertMentionItem;
							MessageContainer handler = getHandler(act); 
							if (null != handler) {
								handler.InsertMentionItem("@" + dstNick, baseStyle, 0);
							}
							// Only start moves. The outer loop keeps stepping end through the
							// name, and those characters are not emitted again as text.
							range.start = p;
							return;
						}
						// An unmatched '@' stays in the pending text, and URL detection is skipped
						// at this position.
						return;
					}
				}
				// Look for urls tags 
				boolean urlFound = false;
				if (range.end+6 < upperBound) {
					if (text.charAt(range.end) == 'h' && text.charAt(range.end+1) == 't' && text.charAt(range.end+2) == 't' && text.charAt(range.end+3) == 'p') {

						if (text.charAt(range.end+4) == ':' && text.charAt(range.end+5) == '/' && text.charAt(range.end+6) == '/') {
							urlFound = true;
						}
						else if (range.end+7 < upperBound) {
							if (text.charAt(range.end+4) == 's' && text.charAt(range.end+5) == ':' && text.charAt(range.end+6) == '/' && text.charAt(range.end+7) == '/') {
								urlFound = true;
							}
						}
					}
					if (!urlFound && text.charAt(range.end) == 'w' && text.charAt(range.end+1) == 'w' && text.charAt(range.end+2) == 'w' && text.charAt(range.end+3) == '.') {
						urlFound = true;
					}
				}
				// <file:// and <content:// tags
				if (!urlFound)
				{
					if (range.end + 6 < upperBound)
					{
						if (text.charAt(range.end) == 'f' && text.charAt(range.end+1) == 'i' && text.charAt(range.end+2) == 'l' && text.charAt(range.end+3) == 'e')
						{
							if (text.charAt(range.end+4) == ':' && text.charAt(range.end+5) == '/' && text.charAt(range.end+6) == '/')
								urlFound = true;
						}
					}
					if (range.end + 10 < upperBound)
					{
						if (text.charAt(range.end) == 'c' && text.charAt(range.end+1) == 'o' && text.charAt(range.end+2) == 'n' && text.charAt(range.end+3) == 't')
						{
							if (text.charAt(range.end+4) == 'e' && text.charAt(range.end+5) == 'n' && text.charAt(range.end+6) == 't')
							{
								if (text.charAt(range.end+7) == ':' && text.charAt(range.end+8) == '/' && text.charAt(range.end+9) == '/')
									urlFound = true;
							}
						}
					}
				}
				// With no recognised start, the character simply stays in the pending text.
				if (!urlFound)
					return;
				// have a url start -> flush the preceding text
				if (range.start < range.end)
				{
					// If a terminating 0 is included, subtract it except 
					// when that is the only character in string (original text is whitespace)
					if ((text.charAt(range.end - 1) == 0))
					{
						if (range.start < range.end-1)
						{
							InsertAction act = InsertAction.AT_InsertString;
							MessageContainer handler = getHandler(act); 
							if (null != handler)
								handler.InsertString(text.substring(range.start, range.end -1), baseStyle, fontColor, baseColor != fontColor);
						}
					}
					else
					{
						InsertAction act = InsertAction.AT_InsertString;
						MessageContainer handler = getHandler(act); 
						if (null != handler)
							handler.InsertString(text.substring(range.start, range.end), baseStyle, fontColor, baseColor != fontColor);
					}
				}
				// From here this method advances range.end itself, stopping at the first
				// whitespace or quote, which is left to the markup handler.
				range.start = range.end;
				
				// find next whitespace or quote character
				// We want to handle terminating quote in 'XML/HTML' handler
				while (range.end < upperBound && 
						!(Character.isWhitespace(text.charAt(range.end))
								|| ( text.charAt(range.end) == '"')
										|| ( text.charAt(range.end)== '\''))) {
					range.end++;
				}

				// The link style is built on first need from altStyle, else from baseStyle, with
				// bit 4 added, and is then kept in the field.
				if (null == underlineStyle)
				{
					if (null != altStyle)
						underlineStyle = altStyle.withStyle(altStyle.getStyleFlags() | 4);
					else
						underlineStyle = baseStyle.withStyle(baseStyle.getStyleFlags() | 4);
					
					underlineStyle.copyShadowFrom(altStyle != null?altStyle:baseStyle);
				}

				int p = range.end;
				// A trailing NUL just before the stop is left out of the link text.
				if (text.charAt(range.end - 1) == 0)
					p = range.end - 1;
				if (range.start < p)
				{
					String str = text.substring(range.start, p);
					// Media URLs become media objects. File and content URIs become media objects
					// only if they pass validation, with any exception counting as invalid, and
					// are otherwise plain text. Everything else becomes a link drawn with
					// underlineStyle.
					if (MediaServerDownloader.IsTrillianMediaUrl(str) || MediaServerDownloader.IsGeneralTrillianMediaUrl(str, baseUrl))
					{
						InsertAction act = InsertAction.AT_InsertMediaServerObject;
						MessageContainer handler = getHandler(act); 
						if (null != handler)
							handler.InsertMediaServerObject(str, baseStyle, altStyle, useSmileys);
					}
					else if (str.startsWith("file:/") || str.startsWith("content:/"))
					{
						boolean valid = false;
						try
						{
							valid = StringUtils.isValidUri(str);
						}
						catch (Throwable t)
						{
						}
						if (valid)
						{
							InsertAction act = InsertAction.AT_InsertMediaServerObject;
							MessageContainer handler = getHandler(act); 
							if (null != handler)
								handler.InsertMediaServerObject(str, baseStyle, altStyle, useSmileys);
						}
						else
						{
							// treat this text as regular text, it is a local file start string
							InsertAction act = InsertAction.AT_InsertString;
							MessageContainer handler = getHandler(act); 
							if (null != handler)
								handler.InsertString(str, baseStyle, fontColor, baseColor != fontColor);
						}
					}
					else
					{
						InsertAction act = InsertAction.AT_InsertURLString;
						MessageContainer handler = getHandler(act); 
						if (null != handler)
							handler.InsertURLLinkString(str, underlineStyle, baseStyle, fontColor, baseColor != fontColor, useSmileys);
					}
				}
				// start is left on the terminator, and the loop's ++range.end steps past it, so
				// the terminator itself stays pending as ordinary text.
				range.start = range.end;
			}
		}
		
		@Override
		public void onText(String text, int start, int len)
		{
			// Participants and members are fetched for each text run; empty vectors become null so
			// that scanSegment skips mention scanning.
			MessageWindow chatSession = getChat();
			TextRange range = new TextRange();
			// If no ChatSession is available these remain null.
			Vector participantsJids = null;
			Vector groupChatParticipants = null;
			int upperBound;
			if (null != chatSession)
			{
				participantsJids = chatSession.getParticipants();
				
				Vector members = null;
				if (null != chatSession.getContact() && chatSession.getContact().isGroupChat())
					members = chatSession.getContact().getMemberNames();

				if (null != participantsJids)
				{
					if (participantsJids.isEmpty())
						participantsJids = null;
				}

				if (members != null) {
					if (members.isEmpty() == false) {
						groupChatParticipants = members;
					}
				}
			}
			
			String value = StringUtils.substring(text, start, len);
			// translate custom emoji
			TrillianApplication.ensureEmojiLoaded();
			// Emoticon codes are replaced before scanning, so every range position refers to the
			// converted text; tabs then become spaces.
			value = EmojiHelper.ReplaceTrillianEmoticonsWithEmoji(value);
			// substitute '\t' -> ' ' whitespace
			if (null != value)
				value = value.replace('\t', ' ');
			
			int p;
			
			// Text inside an <a> element is emitted whole as one link carrying the href, with no
			// URL or mention scanning.
			if (StringUtils.equalsIgnoreCase(tagName, "a")) {
				String href = (String)tagAttributes.get("href");
				
				{
					if (null == underlineStyle)
					{
						if (null != altStyle)
							underlineStyle = altStyle.withStyle(altStyle.getStyleFlags() | 4);
						else
							underlineStyle = baseStyle.withStyle(baseStyle.getStyleFlags() | 4);
						
						underlineStyle.copyShadowFrom(altStyle != null?altStyle:baseStyle);
					}
	
					// The action only steers which container a host returns; both outcomes call
					// InsertURLLinkString.
					InsertAction act = (!MessageContainer.IsSpecialMediaURLLink(value, baseUrl) && !MessageContainer.IsSpecialMediaURLLink(href, baseUrl))? 
								InsertAction.AT_InsertURLString : InsertAction.AT_InsertImage;
	    			MessageContainer handler = getHandler(act);
					if (null != handler)
						handler.InsertURLLinkString(value, underlineStyle, baseStyle, fontColor, baseColor != fontColor, useSmileys, href);
				}
			}
			else
			{
				range.start = 0;
				range.end = 0;
				
				for (upperBound = value.length();
					range.end < upperBound;
					++range.end) {
					
					scanSegment(value, upperBound, range, participantsJids, groupChatParticipants);
				}
				// leftover text at the end of string
				if (range.start < upperBound)
				{
					// The last character is dropped if it is a NUL, and a leftover that is only a
					// NUL emits nothing.
					p = upperBound - 1;
					// If a terminating 0 is included, subtract it except 
					// when that is the only character in string (original text is whitespace)
					if ((value.charAt(p) == 0))
					{
						if (range.start < p)
						{
							InsertAction act = InsertAction.AT_InsertString;
							MessageContainer handler = getHandler(act); 
							if (null != handler)
								handler.InsertString(value.substring(range.start, p), baseStyle, fontColor, baseColor != fontColor);
						}
					}
					else
					{
						InsertAction act = InsertAction.AT_InsertString;
						MessageContainer handler = getHandler(act); 
						if (null != handler)
							handler.InsertString(value.substring(range.start, upperBound), baseStyle, fontColor, baseColor != fontColor);
					}
				}
			}
		}

		@Override
		public void onEndDocument()
		{
			// Cleared so that no tag from a finished document applies to later text callbacks.
			tagName = null;
			tagAttributes = null;
		}

		@Override
		public void onEndTag(String tagName)
		{
    		if (tagName.compareToIgnoreCase("b")==0) {
    			// Closing tags clear the bit outright: in <b><b>x</b>y</b> the inner close already
    			// removes bold, so 'y' is not bold.
    			styleFlags &= ~Typeface.BOLD;
    			applyStyle(styleFlags);
    		}
    		else if (tagName.compareToIgnoreCase("i")==0) {
    			styleFlags &= ~Typeface.ITALIC;
    			applyStyle(styleFlags);
    		}
    		else if (tagName.compareToIgnoreCase("u")==0) {
    			styleFlags &= ~4; // underline
    			applyStyle(styleFlags);
    		}	
    		else if (tagName.compareToIgnoreCase("HTML")==0) {
    			// Parsing ends at </HTML>; embedded data after it is read by flushText from the
    			// raw bytes instead.
    			reader.stop();
    		}

    		// After any closing tag, following text is handled as ordinary text rather than as
    		// link content.
    		this.tagName = null;
		}

		@Override
		public void onStartDocument()
		{
			// Each document starts with no open tag, so its first text run is scanned normally.
			tagName = null;
		}
	};
}
