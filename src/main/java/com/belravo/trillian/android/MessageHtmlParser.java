/*
 * Turns one chat message, given as UTF-8 HTML that may be followed by a <BINARY> section of
 * embedded image data, into a series of inserts on a MessageContainer: text runs, links, mentions,
 * images, media objects and line breaks. A public ParseMessage stores the target (a fixed
 * container and window, or a ParserEvents callback that picks a container per action) and the
 * fonts in fields. UpdateMessage then splits the bytes into htmlPart_ and binaryPart_, and the
 * private ParseMessage runs the SAX handler over the HTML. After that pass, DATA blocks in the
 * binary section are matched by ID to the IMG elements recorded in images_. All per-message state
 * lives in fields, so calls on one instance must run one at a time.
 */
package com.belravo.trillian.android;

import android.os.Build;
import android.util.SparseArray;

import java.util.Hashtable;
import java.util.Vector;

public class MessageHtmlParser {

	/**
	 * Window for the first overload only; every public overload nulls it when parsing ends.
	 */
	private MessageWindows.MessageWindow wnd_;
	/**
	 * When non-null, this container takes every action and parserEvents_ is not consulted.
	 */
	private MessageContainer messageContainer_;
	private ParserEvents parserEvents_;
	/**
	 * Decoded HTML text, or only the bytes before the "<BINARY>" tag when a binary section is
	 * present.
	 */
	private String htmlPart_;
	/**
	 * Holds the whole original array rather than a slice, so indexes into it are absolute.
	 */
	private byte binaryPart_[];
	/**
	 * Offset of the "<BINARY>" tag itself; the data scan starts 8 bytes later, after the tag's
	 * eight characters.
	 */
	private int binaryPartStartIndex_;
	private FontPaint defaultFont_;
	private FontPaint defaultFontUrlLinks_;
	/**
	 * Built lazily the first time a link is met, as the link font (or the current font) plus
	 * underline, and never reset afterwards.
	 */
	private FontPaint finalUrlLinksFont_;
	/**
	 * Maps an IMG ID to every image element inserted with that ID, so one DATA block can update
	 * several IMG tags that share an ID.
	 */
	private SparseArray<Vector<Object>> images_;
	/**
	 * Tracks the b/i/u style of the text being parsed; set to defaultFont_ when parsing starts and
	 * nulled when it ends.
	 */
	private FontPaint curFont_;

	private String medium_;

	/**
	 * True saves DATA bytes to the file cache and updates images with the file name; false hands
	 * the raw byte range to the image.
	 */
	private boolean cacheImages_ = true;

	ParserIntIterators parserIntIterators_ = new ParserIntIterators();
	/**
	 * Kept in a field so the handler can stop it on the closing HTML tag.
	 */
	private XMLSAXParser parser_ = new XMLSAXParser(); 
	
	/**
	 * Lets a caller route each kind of insert to a different container; AT_OnCompleteParsing is
	 * also sent through it, with the result ignored, as a completion signal.
	 */
	public static interface ParserEvents
	{
		public MessageContainer GetContainerForAction(ActionType action);
		public MessageWindows.MessageWindow GetMessageWindow();
	}

	public static enum ActionType
	{ 
		AT_InsertString,
		AT_InsertURLString,
		AT_InsertMentionItem,
		AT_InsertImage,
		AT_InsertMediaServerObject,
		AT_UpdateImage,
		AT_InsertLineBreak,
		AT_OnCompleteParsing
	};

	/**
	 * Sends every insert to one fixed container; parserEvents_ is cleared so GetContainerForAction
	 * cannot fall back to a callback left from an earlier call.
	 */
	public void ParseMessage(MessageContainer messageContainer, MessageWindows.MessageWindow wnd, byte binMessage[], int length, FontPaint defaultFont, FontPaint defaultFontUrlLinks, boolean cacheImages, String medium)
	{
		this.parserEvents_ = null;
		this.messageContainer_ = messageContainer;
		this.wnd_ = wnd;
		this.defaultFont_ = defaultFont;
		defaultFontUrlLinks_ = defaultFontUrlLinks;
		this.medium_ = medium;

		this.cacheImages_ = cacheImages;

		UpdateMessage(binMessage, length);

		this.wnd_ = null;
		this.messageContainer_ = null;
	}

	/**
	 * wnd_ is not set here, and every overload nulls it on exit, so GetMessageWindow falls through
	 * to the callback.
	 */
	public void ParseMessage(ParserEvents parserEvents, byte binMessage[], int length, FontPaint defaultFont, FontPaint defaultFontUrlLinks, boolean cacheImages, String medium)
	{
		this.parserEvents_ = parserEvents;
		this.messageContainer_ = null;
		this.defaultFont_ = defaultFont;
		defaultFontUrlLinks_ = defaultFontUrlLinks;
		this.medium_ = medium;

		this.cacheImages_ = cacheImages;

		UpdateMessage(binMessage, length);

		this.wnd_ = null;
		this.messageContainer_ = null;
	}

	public void ParseMessage(MessageContainer messageContainer, MessageWindows.MessageWindow wnd, String htmlMessage, FontPaint defaultFont, FontPaint defaultFontUrlLinks, String medium)
	{
		// Image caching is always off for string input.
		byte binMessage[] = Utils.GetBytesOfString(htmlMessage, "UTF-8");
		ParseMessage(messageContainer, wnd, binMessage, binMessage.length, defaultFont, defaultFontUrlLinks, false, medium);
	}

	private void UpdateMessage(byte binMessage[], int length)
	{
		// Without a default font nothing is parsed or inserted, and no completion action is sent.
		if (this.defaultFont_ == null)
			return; // nothing to update

		if (binMessage != null && length > 0)
		{
			// A message with binary data keeps only the bytes before "<BINARY>" as HTML; the rest
			// is scanned later by offset.
			if (Utils.AnsiFindSubStringReverse(binMessage, "</BINARY>", -1, 5) >= 0)
			{
				// The first part of the message is as string and the rest binary
				// find the start point of the binary part
				int i = Utils.AnsiFindSubString(binMessage, "<BINARY>", 0);

				this.htmlPart_ = Utils.ConvertToString(binMessage, 0, i, "UTF-8");
				this.binaryPart_ = binMessage;
				this.binaryPartStartIndex_ = i;
			}
			else
			{
				// A trailing NUL terminator is dropped: 6 bytes "hello\0" decode as the 5
				// characters "hello".
				if (binMessage[length - 1] == (byte)'\0')
					this.htmlPart_ = Utils.ConvertToString(binMessage, 0, length - 1, "UTF-8");
				else
					this.htmlPart_ = Utils.ConvertToString(binMessage, 0, length, "UTF-8");
				
				this.binaryPart_ = null;
			}
		}
		else
		{
			// Null or empty input still runs ParseMessage, with htmlPart_ null.
			this.htmlPart_ = null;
			this.binaryPart_ = null;
		}

		ParseMessage();
	}
	/**
	 * Keeps the current height and changes only the style.
	 */
	private void UpdateFont(int fontStyle)
	{
		UpdateFont(fontStyle, -1);
	}

	/**
	 * A negative size means keep curFont_'s height. Colour and shadow always come from the default
	 * font, so only style and size change from run to run.
	 */
	private void UpdateFont(int fontStyle, int size)
	{
		if (size < 0)
			size = this.curFont_.getHeight();

		this.curFont_ = new FontPaint(size, this.defaultFont_.getColor(), fontStyle);
		
		this.curFont_.setShadowLayer(this.defaultFont_);
	}

	/**
	 * A fixed container wins over the callback; with neither set it returns null, and every caller
	 * then skips its insert.
	 */
	private MessageContainer GetContainerForAction(ActionType action)
	{
		MessageContainer c;

		if (this.messageContainer_ != null)
		{
			c = this.messageContainer_;
		}
		else if (this.parserEvents_ != null)
		{
			c = this.parserEvents_.GetContainerForAction(action);
		}
		else
		{
			return null;
		}
		
		return c;
	}

	/**
	 * Same precedence as GetContainerForAction: the stored window first, then the callback, else
	 * null.
	 */
	private MessageWindows.MessageWindow GetMessageWindow()
	{
		MessageWindows.MessageWindow wnd;

		if (this.wnd_ != null)
		{
			wnd = this.wnd_;
		}
		else if (this.parserEvents_ != null)
		{
			wnd = this.parserEvents_.GetMessageWindow();
		}
		else
		{
			return null;
		}

		return wnd;
	}

	/**
	 * Created for each parse. fontStyle is the bitmask of open b/i/u tags. Colours start at
	 * 0x00FFFFFF, and every insert passes whether the current colour differs from the body colour.
	 */
	private final class SAXHandler extends XMLSAXParser.Handler
	{
		int fontStyle;
		int defaultStyle;
		int backColor;
		int bodyBackColor;
		String tagLocalName_;
		Hashtable<String, String> attributes_;
		
		public SAXHandler()
		{
			// Reads curFont_, so ParseMessage must set it before it builds the handler.
			this.fontStyle = this.defaultStyle = MessageHtmlParser.this.curFont_.getFontStyle();
			this.backColor = this.bodyBackColor = 0x00FFFFFF;
		}

		@Override
		public void StartParsing()
		{
			this.tagLocalName_ = null;
		}

		@Override
		public void StartElement(String tagLocalName, Hashtable<String, String> attributes)
		{
			// Remembered so Characters knows whether its text sits inside an <a> tag; EndElement
			// clears it on any closing tag.
			this.tagLocalName_ = tagLocalName;
			this.attributes_ = attributes;

			if (tagLocalName.compareToIgnoreCase("BODY") == 0)
			{
				// The whole BODY tag where message is placed
				// Get any attributes that we interested in and use them
				String backColorStr = attributes.get("BGCOLOR");
				// Only #rrggbb is accepted: "#1A2B3C" becomes 0x1A2B3C, while "#abc" or "red"
				// leave the colours unchanged.
				if (backColorStr != null && backColorStr.matches("#[0-9a-fA-F]{6}"))
				{
					// We accept colors only in #rrggbb form
					this.bodyBackColor = this.backColor = Integer.parseInt(backColorStr.substring(1), 16);
				}
			}
			else if (tagLocalName.compareToIgnoreCase("MEDIA") == 0)
			{
				// Hashtable lookups are case-sensitive, so these keys must match the case the
				// parser reports.
				String fnd = attributes.get("fnd");
				String src = attributes.get("url");

				MessageContainer messageContainer = GetContainerForAction(ActionType.AT_InsertMediaServerObject);
				if (messageContainer != null)
				{
					messageContainer.InsertMediaServerObject(src, fnd, curFont_, defaultFontUrlLinks_, true);
				}
			}
			else if (tagLocalName.compareToIgnoreCase("IMG") == 0)
			{
				String src = attributes.get("SRC");
				// ID must be a decimal integer; a missing or non-numeric ID makes parseInt throw
				// NumberFormatException.
				int imageNumber = Integer.parseInt(attributes.get("ID"));

				// Add the image with the requested number to the temporarily list
				// to resolve them further
				if (images_ == null)
				{
					images_ = new SparseArray<Vector<Object>>(3);
				}

				// The list is created even when no container takes the image, so a later DATA
				// block with this ID finds it empty and is skipped.
				Vector<Object> images = images_.get(imageNumber);
				if (images == null)
				{
					images = new Vector<Object>();
					images_.put(imageNumber, images);
				}

				MessageContainer messageContainer = GetContainerForAction(ActionType.AT_InsertImage);
				if (messageContainer != null)
				{
					// The flag tells the container whether binary image data follows in this
					// message.
					MessageContainer.ImageElement image = messageContainer.InsertImage(src, binaryPart_ != null);
					images.addElement(image);
				}
			}
			else if (tagLocalName.compareToIgnoreCase("br") == 0)
			{
				// Add the line break objects
				MessageContainer messageContainer = GetContainerForAction(ActionType.AT_InsertLineBreak);
				if (messageContainer != null)
				{
					messageContainer.InsertLineBreak();
				}
			}
			else if (tagLocalName.compareToIgnoreCase("font") == 0)
			{
			}
			else if (tagLocalName.compareToIgnoreCase("b") == 0)
			{
				// The style is a bitmask, not a counter: with nested <b><b>, the first </b>
				// already clears bold.
				this.fontStyle |= FontPaint.FS_Bold;
				UpdateFont(this.fontStyle);
			}
			else if (tagLocalName.compareToIgnoreCase("i") == 0)
			{
				this.fontStyle |= FontPaint.FS_Italic;
				UpdateFont(this.fontStyle);
			}
			else if (tagLocalName.compareToIgnoreCase("u") == 0)
			{
				this.fontStyle |= FontPaint.FS_Underlined;
				UpdateFont(this.fontStyle);
			}
		}

		@Override
		public void Characters(String str, int start, int length)
		{
			// Nickname and member lists are fetched for each text run; empty lists become null, so
			// the mention check in ParseElementObject is skipped when there are no names.
			Vector<MessageWindows.MessageWindow.Nickname> nicknameList = null;
			Vector<String> groupMembersList = null;

			MessageWindows.MessageWindow wnd = GetMessageWindow();
			if (wnd != null)
			{
				nicknameList = wnd.GetNicknameList();
				if (wnd.GetRemoteContact() != null && wnd.GetRemoteContact().isGroupChat())
					groupMembersList = wnd.GetRemoteContact().getMemberNames();

				if (nicknameList != null && nicknameList.isEmpty())
					nicknameList = null;
				if (groupMembersList != null && groupMembersList.isEmpty())
					groupMembersList = null;
			}

			// Decodes XML entities in the [start, start+length) slice of the parser's buffer.
			String newStr = Utils.ConvertFromXML(str, start, length);

			// Check if Libemoji will handle emojis for us, or will we have to do it
			boolean needToDoEmojiConversion = false;
			// Only one direction runs: on API level 20 or lower without the compat library, emoji
			// become emoticon text; otherwise emoticon names become emoji.
			if (!TrillianApplication.UseEmojiCompatLib() && (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH))
				needToDoEmojiConversion = true;

			if (needToDoEmojiConversion)
				newStr = Utils.ReplaceEmojiWithTrillianEmoticonsText(newStr);

			// Otherwise replace Trillian emoticon names with emoji
			if (!needToDoEmojiConversion)
				newStr = EmojiHelper.ReplaceTrillianEmoticonsWithEmoji(newStr);

			if (newStr != null)
				newStr = newStr.replace('\t', ' ');

			// Inside <a>, the whole text run becomes one link that keeps its href. The action is
			// AT_InsertImage when the text or the href is a special media link for medium_.
			if (Utils.strEqualIgnoreCase(this.tagLocalName_, "a"))
			{
				String href = this.attributes_.get("href");

				// Shared with ParseElementObject; whichever first meets a link builds the font.
				if (finalUrlLinksFont_ == null)
				{
					if (defaultFontUrlLinks_ != null)
					{
						finalUrlLinksFont_ = defaultFontUrlLinks_.derive(defaultFontUrlLinks_.getFontStyle() | FontPaint.FS_Underlined);
						finalUrlLinksFont_.setShadowLayer(defaultFontUrlLinks_);
					}
					else
					{
						finalUrlLinksFont_ = curFont_.derive(curFont_.getFontStyle() | FontPaint.FS_Underlined);
						finalUrlLinksFont_.setShadowLayer(curFont_);
					}
				}

				MessageContainer messageContainer = GetContainerForAction(MessageContainer.IsSpecialMediaURLLink(newStr, medium_)|| MessageContainer.IsSpecialMediaURLLink(href, medium_) ? ActionType.AT_InsertImage : ActionType.AT_InsertURLString);
				if (messageContainer != null)
				{
					messageContainer.InsertURLLinkString(newStr, finalUrlLinksFont_, curFont_, backColor, bodyBackColor != backColor, cacheImages_, href);
				}
			}
			else
			{
				// Detect when something looks like a regular http:// or www. or file:// type of link and try to convert it to
				// a link-string object
				// When found, create a specified object and insert into the list;
				// Don't forget to insert anything else in front of the link that was not a link.
				ParserIntIterators iterators = new ParserIntIterators();
				// lastP marks where the plain text not yet inserted begins. ParseElementObject
				// moves i past links and lastP past inserted elements, and the loop's i++ then
				// goes on from there.
				iterators.lastP = 0;

				iterators.i = 0;
				int strLen = newStr.length();
				for (; iterators.i < strLen; iterators.i++)
				{
					ParseElementObject(newStr, strLen, iterators, nicknameList, groupMembersList);
				}

				// Add the rest of the string to the list
				if (iterators.lastP < strLen)
				{
					// A trailing NUL is left out: "ab\0" with lastP 0 inserts "ab", and a lone
					// "\0" inserts nothing.
					if (newStr.charAt(strLen - 1) == '\0')
					{
						if (iterators.lastP < strLen - 1)
						{
							MessageContainer messageContainer = GetContainerForAction(ActionType.AT_InsertString);
							if (messageContainer != null)
							{
								String plainText = newStr.substring(iterators.lastP, strLen - 1);
								messageContainer.InsertString(plainText, MessageHtmlParser.this.curFont_, this.backColor, this.bodyBackColor != this.backColor);
							}
						}
					}
					else
					{
						MessageContainer messageContainer = GetContainerForAction(ActionType.AT_InsertString);
						if (messageContainer != null)
						{
							String plainText = newStr.substring(iterators.lastP, strLen);
							messageContainer.InsertString(plainText, MessageHtmlParser.this.curFont_, this.backColor, this.bodyBackColor != this.backColor);
						}
					}
				}
			}
		}

		/**
		 * Looks at position i for a mention or a link. On a match it first inserts the pending
		 * plain text [lastP, i) and then the element, and moves lastP past the element; with no
		 * match nothing changes.
		 */
		private void ParseElementObject(String str, int strLen, ParserIntIterators iterators, Vector<MessageWindows.MessageWindow.Nickname> nicknameList, Vector<String >groupMembersList)
		{
			if (iterators.i >= strLen)
				return;

			// '@' counts only at the start of the text or after a space character, so "a@b" is
			// never a mention.
			if ((nicknameList != null || groupMembersList != null) && str.charAt(iterators.i) == '@' && (iterators.i == 0 || Character.isSpaceChar(str.charAt(iterators.i - 1))))
			{
				// Find the end of the current nickname string
				int i = iterators.i + 1;
				// The name ends at whitespace or at any listed punctuation; '.', '-', '_' and '+'
				// are not listed, so they stay in the name. "@bob, hi" gives "bob".
				for (; i < strLen && !Character.isWhitespace(str.charAt(i)) && "!\"#$%&'()*,/:;<=>?@[\\]^`{|}~".indexOf((int)str.charAt(i)) < 0; i++);

				// Match the actual mention string
				String mentionStrTrimmed = str.substring(iterators.i + 1, i);
				String mentionStr = mentionStrTrimmed;

				boolean nicknameMatches = false;

				// For group chats a bare name is turned into an address before exact,
				// case-sensitive matching: "anna" gets the account's domain on business accounts,
				// or a fixed domain when the first member looks like an address.
				if (groupMembersList != null && groupMembersList.size() > 0)
				{
					// Do email address based matching of nicknames against group members
					if (mentionStrTrimmed.indexOf('@') < 0)
					{
						if (TrillianAPI.GetInstance().IsBusinessAccount())
							mentionStr = mentionStrTrimmed + "@" + TrillianAPI.GetInstance().GetDomainOfAccount();
						else if (groupMembersList.firstElement().indexOf('@') > 0)
							mentionStr = mentionStrTrimmed + "@trillian.im";
					}
					if (groupMembersList.contains(mentionStr))
						nicknameMatches = true;
				}
				else
				{
					// Do matching against local nicknames
					for (int j = 0; nicknameList != null && j < nicknameList.size(); j++)
					{
						if (Utils.strEqualIgnoreCase(nicknameList.elementAt(j).nick,  mentionStr))
						{
							nicknameMatches = true;
							break;
						}
					}
				}

				// "@all" always counts as a mention.
				if (Utils.strEqualIgnoreCase(mentionStrTrimmed, "all"))
					nicknameMatches = true;

				// If we have a match of a currently active nickname, then add an object for that nickname
				if (nicknameMatches)
				{
					// Index just past the mention: i = 3 with "@bob" gives 3 + 3 + 1 = 7.
					int orig_i = iterators.i + mentionStrTrimmed.length() + 1;
					if (iterators.lastP < iterators.i)
					{
						// A NUL just before the mention is left out of the plain text.
						if (str.charAt(iterators.i - 1) == '\0')
						{
							if (iterators.lastP < iterators.i - 1)
							{
								MessageContainer messageContainer = GetContainerForAction(ActionType.AT_InsertString);
								if (messageContainer != null)
								{
									String plainText = str.substring(iterators.lastP, iterators.i - 1);
									messageContainer.InsertString(plainText, MessageHtmlParser.this.curFont_, this.backColor, this.bodyBackColor != this.backColor);
								}
							}
						}
						else
						{
							MessageContainer messageContainer = GetContainerForAction(ActionType.AT_InsertString);
							if (messageContainer != null)
							{
								String plainText = str.substring(iterators.lastP, iterators.i);
								messageContainer.InsertString(plainText, MessageHtmlParser.this.curFont_, this.backColor, this.bodyBackColor != this.backColor);
							}
						}
					}
					
					MessageContainer messageContainer = GetContainerForAction(ActionType.AT_InsertMentionItem);
					if (messageContainer != null)
					{
						messageContainer.InsertMentionItem("@" + mentionStrTrimmed, curFont_, 0);
					}

					// i is not moved, so the outer loop keeps stepping through the mention's
					// characters, which are already behind lastP.
					iterators.lastP = orig_i;
				}
			}
			else if (iterators.i + 6 < strLen && 
					((str.charAt(iterators.i) == 'h' && str.charAt(iterators.i + 1) == 't' && str.charAt(iterators.i + 2) == 't' && str.charAt(iterators.i + 3) == 'p' && (
							(str.charAt(iterators.i + 4) == ':' && str.charAt(iterators.i + 5) == '/' && str.charAt(iterators.i + 6) == '/') || 
							(iterators.i + 7 < strLen &&str.charAt(iterators.i + 4) == 's' && str.charAt(iterators.i + 5) == ':' && str.charAt(iterators.i + 6) == '/' && str.charAt(iterators.i + 7) == '/'))) ||
					(str.charAt(iterators.i) == 'w' && str.charAt(iterators.i + 1) == 'w' && str.charAt(iterators.i + 2) == 'w' && str.charAt(iterators.i + 3) == '.') ||
					(iterators.i + 6 < strLen && str.charAt(iterators.i) == 'f' && str.charAt(iterators.i + 1) == 'i' && str.charAt(iterators.i + 2) == 'l' && str.charAt(iterators.i + 3) == 'e' && str.charAt(iterators.i + 4) == ':' && str.charAt(iterators.i + 5) == '/' && str.charAt(iterators.i + 6) == '/') ||
					(iterators.i + 10 < strLen && str.charAt(iterators.i) == 'c' && str.charAt(iterators.i + 1) == 'o' && str.charAt(iterators.i + 2) == 'n' && str.charAt(iterators.i + 3) == 't' && str.charAt(iterators.i + 4) == 'e' && str.charAt(iterators.i + 5) == 'n' && str.charAt(iterators.i + 6) == 't' && str.charAt(iterators.i + 7) == ':' && str.charAt(iterators.i + 8) == '/' && str.charAt(iterators.i + 9) == '/')))
			{
				if (iterators.lastP < iterators.i)
				{
					if (str.charAt(iterators.i - 1) == '\0')
					{
						if (iterators.lastP < iterators.i - 1)
						{
							MessageContainer messageContainer = GetContainerForAction(ActionType.AT_InsertString);
							if (messageContainer != null)
							{
								String plainText = str.substring(iterators.lastP, iterators.i - 1);
								messageContainer.InsertString(plainText, MessageHtmlParser.this.curFont_, this.backColor, this.bodyBackColor != this.backColor);
							}
						}
					}
					else
					{
						MessageContainer messageContainer = GetContainerForAction(ActionType.AT_InsertString);
						if (messageContainer != null)
						{
							String plainText = str.substring(iterators.lastP, iterators.i);
							messageContainer.InsertString(plainText, MessageHtmlParser.this.curFont_, this.backColor, this.bodyBackColor != this.backColor);
						}
					}
				}

				// The link starts here; pending text up to this point has already been inserted.
				iterators.lastP = iterators.i;

				// Find the end of the link
				for (; iterators.i < strLen;iterators.i++)
				{

					// The link stops at whitespace or a quote, and i is left on that character, or
					// at strLen.
					if (Character.isWhitespace(str.charAt(iterators.i)))
						break;
					// It got to the closing quote or tick mark.  This might happen in HTML
					// with something in an href value.  Break the link there.
					else if (str.charAt(iterators.i) == '"' || str.charAt(iterators.i) == '\'')
						break;
				}

				if (finalUrlLinksFont_ == null)
				{
					if (defaultFontUrlLinks_ != null)
					{
						finalUrlLinksFont_ = defaultFontUrlLinks_.derive(defaultFontUrlLinks_.getFontStyle() | FontPaint.FS_Underlined);
						finalUrlLinksFont_.setShadowLayer(defaultFontUrlLinks_);
					}
					else
					{
						finalUrlLinksFont_ = curFont_.derive(curFont_.getFontStyle() | FontPaint.FS_Underlined);
						finalUrlLinksFont_.setShadowLayer(curFont_);
					}
				}

				// If the character before the end is a NUL, it is left out of the link.
				int orig_i = iterators.i;

				// Do not include the final null-terminated character
				if (str.charAt(iterators.i - 1) == '\0')
					--orig_i;
				if (iterators.lastP < orig_i)
				{
					String url = str.substring(iterators.lastP, orig_i);
					// Media-server URLs become media objects; file: and content: URLs become media
					// objects only if the file exists, otherwise plain text; anything else becomes
					// a clickable link.
					if (!MediaServerDownloader.IsTrillianMediaUrl(url) && !MediaServerDownloader.IsGeneralTrillianMediaUrl(url, medium_))
					{
						if (url.startsWith("file:/") || url.startsWith("content:/"))
						{
							boolean exists = false;
							try {
								// Any error while checking counts as a missing file.
								exists = Utils.IsFileExist(url);
							} catch (Throwable e) {}
							if (exists)
							{
								MessageContainer messageContainer = GetContainerForAction(ActionType.AT_InsertMediaServerObject);
								if (messageContainer != null)
								{
									messageContainer.InsertMediaServerObject(url, curFont_, defaultFontUrlLinks_, cacheImages_);
								}
							}
							else
							{
								// Just add this local link no matter that it doesn't exist
								MessageContainer messageContainer = GetContainerForAction(ActionType.AT_InsertString);
								if (messageContainer != null)
								{
									messageContainer.InsertString(url, MessageHtmlParser.this.curFont_, this.backColor, this.bodyBackColor != this.backColor);
								}
							}
						}
						else
						{
							MessageContainer messageContainer = GetContainerForAction(ActionType.AT_InsertURLString);
							if (messageContainer != null)
							{
								messageContainer.InsertURLLinkString(url, finalUrlLinksFont_, curFont_, backColor, bodyBackColor != backColor, cacheImages_);
							}
						}
					}
					else
					{
						MessageContainer messageContainer = GetContainerForAction(ActionType.AT_InsertMediaServerObject);
						if (messageContainer != null)
						{
							messageContainer.InsertMediaServerObject(url, curFont_, defaultFontUrlLinks_, cacheImages_);
						}

					}
				}

				// lastP points at the stopping whitespace or quote, so that character begins the
				// next plain-text run even though the loop's i++ steps past it.
				iterators.lastP = iterators.i;
			}
		}

		@Override
		public void EndElement(String localName)
		{
			// Each closing b/i/u clears its style bit whatever the nesting, and the font is
			// rebuilt.
			if (localName.compareToIgnoreCase("b") == 0)
			{
				this.fontStyle &= ~FontPaint.FS_Bold;
				UpdateFont(this.fontStyle);
			}
			else if (localName.compareToIgnoreCase("i") == 0)
			{
				this.fontStyle &= ~FontPaint.FS_Italic;
				UpdateFont(this.fontStyle);
			}
			else if (localName.compareToIgnoreCase("u") == 0)
			{
				this.fontStyle &= ~FontPaint.FS_Underlined;
				UpdateFont(this.fontStyle);
			}
			else if (localName.compareToIgnoreCase("HTML") == 0)
			{
				parser_.StopParsing();
			}
			
			// Any closing tag ends <a> handling, so text after a nested tag inside a link is
			// treated as plain text.
			this.tagLocalName_ = null;
		}

		@Override
		public void FinishParsing()
		{
			this.tagLocalName_ = null;
			// Drops the last tag's attributes so the handler keeps no reference to them.
			this.attributes_ = null;
		}

	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////////

	class ParserIntIterators
	{
		int i;
		int lastP;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////

	private void ParseMessage()
	{
		// Cleared first so IDs from an earlier message cannot receive this message's DATA blocks.
		if (this.images_ != null)
		{
			this.images_.clear();
		}

		// Must come before new SAXHandler, whose constructor reads the style from curFont_.
		this.curFont_ = this.defaultFont_;

		// A GIF search request is inserted whole as one media object, along with the window's
		// ranks when a window exists; no HTML parsing or binary scan happens.
		if (MediaServerDownloader.IsSpecialMediaUrlTenorSearchGifRequestStyle(this.htmlPart_))
		{
			// A Tenor GIF search request is inserted as a media server object
			MessageContainer messageContainer = GetContainerForAction(ActionType.AT_InsertMediaServerObject);
			if (messageContainer !=null)
			{
				messageContainer.InsertMediaServerObject(this.htmlPart_, this.curFont_, defaultFontUrlLinks_, GetMessageWindow() != null ? GetMessageWindow().GetTenorGifSearchRequestRanks() : null, cacheImages_);
			}
		}
		else
		{
			SAXHandler handler = new SAXHandler();
			parser_.ParseHTML(this.htmlPart_, handler);

			// Go further to resolve all images
			if (this.binaryPart_ != null)
			{
				// Skips the 8-character "<BINARY>" tag.
				int i = this.binaryPartStartIndex_ + 8;
				int iEnd = this.binaryPart_.length;

				for (; i < iEnd; i++)
				{
					// Each '<' starts a tag whose '>' is at k; the scan stops if no '>' remains or
					// at the closing binary tag.
					if (this.binaryPart_[i] == '<')
					{
						// Take the tag and check if it is a binary data tag
						int j = i + 1;
						int k;
						k = Utils.AnsiFindSubString(this.binaryPart_, ">", j);
						if (k < 0)
							break;

						if (Utils.AnsiMatchString(this.binaryPart_, "/BINARY", j, true))
							break; // The end of the binary part of the message
						
						if (Utils.AnsiMatchString(this.binaryPart_, "DATA", j, true))
						{
							int rawDataEnd = -1;
	
							// Found 'DATA' tag, find out what binary data it tag holds
							// Get the parameters of the image
							String tagParams = Utils.ConvertToString(this.binaryPart_, j + 4, k - (j + 4), "ISO-8859-1");
							
							int n = tagParams.indexOf("SIZE=\"");
							// For <DATA ID="2" SIZE="1024">, tagParams is ' ID="2" SIZE="1024"'
							// and the data ends at k + 1 + 1024 if that fits in the array; a
							// missing or too-large SIZE means searching for "</DATA>" instead.
							if (n > 0)
							{
								n += 6;
								int n1 = tagParams.indexOf('"', n);
								int size = Integer.parseInt(tagParams.substring(n, n1));
								if (size >= 0 && size <= iEnd - (k + 1))
									rawDataEnd = k + 1 + size;
							}
							
							n = tagParams.indexOf("ID=\"");
							// A DATA tag without an ID falls through to i = k and its content is
							// scanned as ordinary bytes.
							if (n > 0)
							{
								// Get object's ID
								n += 4;
								int n1 = tagParams.indexOf('"', n);
								int imageIdInt = Integer.parseInt(tagParams.substring(n, n1));
	
								int rawStart = k + 1;
								i = rawStart;
								// rawEnd is the index of the first byte after the data.
								int rawEnd = rawDataEnd >= 0 ? rawDataEnd : Utils.AnsiFindSubString(this.binaryPart_, "</DATA>", rawStart);
								if (rawEnd >= 0)
								{
									// Find if we have already parsed an image with this ID
									Vector<Object> images = null;
									if (images_ != null)
									{
										images = images_.get(imageIdInt);
									}
		
									// An ID with no recorded IMG is skipped, but the scan still
									// moves past its data.
									if (images != null && !images.isEmpty())
									{
										// This image has been previously parsed and its attributes are known
										// Find the file exension if we have the source specified (get from the first image entry)
										String extension = "png";
										// The extension comes from the first image's file name:
										// "pic.jpeg" gives "jpeg"; with no name or no dot it stays
										// "png".
										String imageSource = ((MessageContainer.ImageElement)images.firstElement()).GetFileName();
										if (imageSource != null)
										{
											int ext = imageSource.lastIndexOf('.');
											if (ext > 0)
											{
												extension = imageSource.substring(ext + 1);
											}
										}
		
										// Create the file in the cache if it has not yet been done
										if (cacheImages_)
										{
											// The bytes are saved once, and the same file name
											// goes to every image with this ID.
											String localFileName = AstraAccountProfile.GetInstance().SaveImageToFileCache(binaryPart_, rawStart, rawEnd - rawStart, extension, true);
											for(int n2 = 0, nEnd = images.size(); n2 < nEnd; n2++)
											{
												MessageContainer messageContainer = GetContainerForAction(ActionType.AT_UpdateImage);
												if (messageContainer !=null)
												{
													messageContainer.ForceStartingUIPreparations();
													messageContainer.UpdateImage((MessageContainer.ImageElement)images.elementAt(n2), localFileName);
												}
											}
										}
										else
										{
											for(int n2 = 0, nEnd = images.size(); n2 < nEnd; n2++)
											{
												MessageContainer messageContainer = GetContainerForAction(ActionType.AT_UpdateImage);
												if (messageContainer !=null)
												{
													messageContainer.ForceStartingUIPreparations();
													messageContainer.UpdateImage((MessageContainer.ImageElement)images.elementAt(n2), binaryPart_, rawStart, rawEnd - rawStart);
												}
											}
										}
									}
		
									// Set the parser further, past the closing '</DATA>' tag (the loop adds one more)
									i = rawEnd + 6;
								}
								// Skips i = k, which would move the scan back to the tag's '>' and
								// into the data bytes.
								continue;
							}
						}

						// Continue after the end of the tag
						i = k;
					}
				}

				// Releases the message bytes once every DATA block has been handled.
				this.binaryPart_ = null;
			}
		}

		// Clean current message temporary data
		this.htmlPart_ = null;
		if (this.images_ != null)
		{
			this.images_.clear();
		}
		
		// defaultFont_ is nulled as well, so the next parse must go through a public ParseMessage
		// that sets it again.
		this.curFont_ = null;
		this.defaultFont_ = null;
		
		// Sent only as a notification, and its result is ignored; with a fixed container it does
		// nothing.
		GetContainerForAction(ActionType.AT_OnCompleteParsing);
	}	

}
