/*
 * Scans an XML or HTML string in one pass and reports what it finds to a Handler2 as callbacks:
 * start and end of document, each start tag with its attributes, each end tag, and runs of text.
 * Both parse methods walk the string through the shared position field and leave their main loop
 * once running turns false, which a handler can bring about by calling stop() from inside a
 * callback. Tag and attribute names keep only the part after the last colon. XmlHandler adapts
 * these callbacks to SAX-style methods.
 */
package com.belravo.trillian.android;

import java.util.Hashtable;

/**
 * XML+HTML parser
 */
public class XmlParser
{
	/**
	 * XML+HTML parser handler
	 *
	 */
	public static abstract class Handler2
	{
		public void onEndDocument()
		{
		}

		public void onStartDocument()
		{
		}

		/**
		 * Receives the parser's single Hashtable, which is cleared and refilled for every start
		 * tag, so a handler that needs the attributes later must copy them.
		 */
		public abstract void onStartTag(String name, Hashtable attrs);

		public void onEndTag(String name)
		{
		}

		/**
		 * Text arrives as the whole input plus a half-open range from start to end, not as a
		 * substring.
		 */
		public void onText(String text, int start, int end)
		{
		}
	}

	/**
	 * Handler2 under the SAX-style names the history parsers use: startElement with the tag's
	 * attributes, endElement, characters with the text itself, startDocument, endDocument. The
	 * parser reports no errors, so error() is never called by it.
	 */
	public static abstract class XmlHandler extends Handler2
	{
		@SuppressWarnings("unchecked")
		public final void onStartTag(String name, Hashtable attrs)
		{
			// The parser only puts String keys and String values into the table, so this unchecked
			// cast holds.
			startElement(name, (Hashtable<String, String>) attrs);
		}

		public final void onEndTag(String name)
		{
			endElement(name);
		}

		public final void onText(String text, int start, int end)
		{
			// Copies the start to end range out, so characters receives only the text run.
			characters(text.substring(start, end));
		}

		public final void onStartDocument()
		{
			startDocument();
		}

		public final void onEndDocument()
		{
			endDocument();
		}

		public abstract void startElement(String name, Hashtable<String, String> attributes);

		public void endElement(String name)
		{
		}

		public void characters(String text)
		{
		}

		public void startDocument()
		{
		}

		public void endDocument()
		{
		}
	}

	/**
	 * Index of the next character to read; both parse methods advance it, and stop() returns it.
	 */
	private int position=0;
	/**
	 * Checked before each top-level step; stop() clears it to end a parse early.
	 */
	private boolean running=false;

	/**
	 * XmlParser() ctor
	 */
	public XmlParser()
	{
		super();
	}

	/**
	 * isRunning()
	 * @return true if no parse is in progress
	 */
	public boolean isRunning()
	{
		return !running;
	}

	/**
	 * parse()
	 * Parse an xml string
	 *
	 * @param xml String
	 * @param handler XML Handler
	 *
	 * @throws Exception
	 */
	public void parse(String xml, Handler2 handler) throws Exception
	{
		if (xml==null)
		{
			// With no input only onEndDocument runs; onStartDocument is not called.
			handler.onEndDocument();
			return;
		}

		try
		{
			handler.onStartDocument();

			Hashtable attrs = new Hashtable(7);
			int length = xml.length();

			running = true;
			// Resetting here lets one instance be reused for several documents.
			position = 0;

			while ((position<length) && (running==true))
			{
				int ch = (int)xml.charAt(position);

				if (ch == (int)'<')
				{
					ch = xml.charAt(++position);

					if (ch == (int)'?')
					{
						position++;
						while (xml.charAt(position) != '?')
						{
							position++;
						}

						// Assumes the '?' found is followed by '>', as in a declaration ending
						// "?>".
						position += 2; // skip "?>"
					}
					else if (ch == (int)'!')
					{
						int end = xml.indexOf("-->", position);
						// Skips to just past the next "-->", or to the end if there is none; every
						// "<!" construct is handled this way.
						position = (end < 0) ? length : end + 3;
					}
					else if (ch == (int)'/')
					{
						int start = ++position;

						while (true)
						{
							ch = xml.charAt(position);
							if (ch == (int)'>')
							{
								break;
							}
							position++;
							if (ch == (int)':')
							{
								// A colon moves the name start past it, so "</ns:item>" yields
								// "item".
								start = position;
							}
						}

						String name = xml.substring(start, position);
						position++;

						handler.onEndTag(name);
					}
					else
					{
						int start = position;

						while (true)
						{
						ch = xml.charAt(position);
						if (Character.isSpaceChar((char)ch) || (ch == (int)'/') || (ch == (int)'>'))
							{
								break;
							}
							position++;
							if (ch == (int)':')
							{
								start = position;
							}
						}

						String name = xml.substring(start, position);
						attrs.clear();

						while (position<length)
						{
							while (Character.isSpaceChar(xml.charAt(position)))
							{
								position++; //Skip spaces.
							}

							ch = xml.charAt(position);
							if (ch == (int)'/')
							{
								// Skips "/>" and reports an empty element as a start tag
								// immediately followed by its end tag.
								position += 2;
								handler.onStartTag(name, attrs);
								handler.onEndTag(name);
								break;
							}
							else if (ch == (int)'>')
							{
								handler.onStartTag(name, attrs);

								position++;
								// Only text directly after a start tag is reported, with leading
								// spaces dropped: for "<b> hi</b>" onText gets the range of "hi".
								while (Character.isSpaceChar(xml.charAt(position)))
								{
									position++; //Skip spaces.
								}
								start = position;

								while ((xml.charAt(position) != (int)'<'))
								{
									position++;
								}

								int end = position;
								if (end > start)
								{
									handler.onText(xml, start, end);
								}
								break;
							}
							else
							{
								start = position;

								while (true)
								{
								ch = xml.charAt(position);
								if ((ch == (int)'=') || (ch == (int)'>'))
									{
										break;
									}
									position++;
									if (ch == (int)':')
									{
										start = position;
									}
								}

								if (ch == (int)'=')
								{
									String key = xml.substring(start, position);
									// The character after '=' is taken as the quote, so single and
									// double quotes both work: a='x' stores key "a" with value
									// "x".
									char quote = xml.charAt(position + 1);
									position += 2;        // skip '=' and the opening quote
									start = position;

									while (xml.charAt(position) != quote)
									{
										position++;
									}

									String value = xml.substring(start, position);
									position++;          // skip the closing quote
									attrs.put(key, value);
								}
							}
						}
					}
				}
				else if (Character.isSpaceChar((char)ch) || (ch == (int)'\r') || (ch == (int)'\n') || (ch == (int)'\t'))
				{
					// Skip space array
					while (position<length)
					{
						ch = xml.charAt(position);
						// Character.isSpaceChar does not count \r, \n or \t, hence the explicit
						// checks.
						if (Character.isSpaceChar((char)ch) || (ch == (int)'\r') || (ch == (int)'\n') || (ch == (int)'\t'))
						{
							// still space characters
						}
						else
						{
							break;
						}

						position++;
					}
				}
				else
				{
					// Any other character outside a tag, such as text after an end tag, is
					// rejected; onEndDocument still runs in the finally block.
					throw new Exception("XML syntax error! Position of character: "+String.valueOf(position));
				}
			}
		}
		finally
		{
			handler.onEndDocument();
		}
	}

	/**
	 * parseAndReturnPosition()
	 *
	 * @param xml String
	 * @param handler XML Handler
	 *
	 * @return the position
	 */
	public int parseAndReturnPosition(String xml, Handler2 handler)
	{
		if (xml==null)
		{
			// Returns 0 without making any callbacks.
			return 0;
		}

		handler.onStartDocument();

		Hashtable attrs = new Hashtable(7);
		int length = xml.length();

		running = true;
		position = 0;

		while ((position<length) && (running==true))
		{
			int ch = (int)xml.charAt(position);

			if (ch == '<')
			{
				ch = (int)xml.charAt(++position);

				if (ch == '?')
				{
					position++;
					while (xml.charAt(position) != (int)'?')
					{
						position++;
					}

					position += 2; // skip "?>"
				}
				else if (ch == '!')
				{
					int end = xml.indexOf("-->", position);
					position = (end < 0) ? length : end + 3;
				}
				else if (ch == '/')
				{
					int start = ++position;

					while (true)
					{
						ch = xml.charAt(position);
						if (ch == '>')
						{
							break;
						}
                        position++;
						if (ch == (int)':')
						{
							start = position;
						}
					}

					String name = xml.substring(start, position);
					position++;

					handler.onEndTag(name);
				}
				else
				{
					int start = position;

					while (true)
					{
						ch = (int)xml.charAt(position);
						if (Character.isSpaceChar((char)ch) || (ch == (int)'/') || (ch == (int)'>'))
						{
							break;
						}
                        position++;
						if (ch == (int)':')
						{
							start = position;
						}
					}

					String name = xml.substring(start, position);
					attrs.clear();

					while (position<length)
					{
						while (Character.isSpaceChar(xml.charAt(position)))
						{
							position++; //Skip spaces.
						}

						ch = (int)xml.charAt(position);
						if (ch == '/')
						{
							position += 2;
							handler.onStartTag(name, attrs);
							handler.onEndTag(name);
							break;
						}
						else if (ch == '>')
						{
							// Unlike parse, no text is read here; the next top-level step picks it
							// up.
							position++;
							handler.onStartTag(name, attrs);
							break;
						}
						else
						{
							start = position;

							while (true)
							{
								ch = (int)xml.charAt(position);
								if ((ch == (int)'=') || (ch == (int)'>'))
								{
									break;
								}
                                position++;
								if (ch == (int)':')
								{
									start = position;
								}
							}

							if (ch == '=')
							{
								String key = xml.substring(start, position);
								char quote = xml.charAt(position + 1);
								position += 2;        // skip '=' and the opening quote
								start = position;

								while (xml.charAt(position) != quote)
								{
									position++;
								}

								String value = xml.substring(start, position);
								position++;          // skip the closing quote
								attrs.put(key, value);
							}
						}
					}
				}
			}
			else
			{
				// Every run of characters up to the next '<', whitespace included, is reported as
				// text, so nothing outside a tag throws here.
				int start = position;
				while ((position < length) && (xml.charAt(position) != (int)'<'))
				{
					position++;
				}

				int end = position;
				if (end > start)
				{
					handler.onText(xml, start, end);
				}
			}
		}

		// Not in a finally block, so an exception such as charAt running past the end of truncated
		// input skips onEndDocument.
		handler.onEndDocument();

		// Equals the input length after a full parse, or the point reached when a handler called
		// stop().
		return position;
	}

	/**
	 * stop()
	 * @return position
	 */
	public int stop()
	{
		// Takes effect at the next top-level step, so the tag being processed is finished first.
		running = false;
		return position;
	}
}
