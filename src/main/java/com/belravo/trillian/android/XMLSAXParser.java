/*
 * Walks an XML or HTML string one character at a time and reports its structure through callbacks
 * on a Handler: StartParsing first, then StartElement, Characters and EndElement in document
 * order, then FinishParsing. Tag and attribute names lose any namespace prefix, and processing
 * instructions and comments are skipped; nothing checks that tags nest or match. Parse treats
 * stray text between elements as an error, while ParseHTML reports any text as characters and
 * tolerates an unterminated comment. Both methods share the position and parsing fields, so a
 * callback can call StopParsing to end the walk, and one instance can run only one parse at a
 * time.
 */
package com.belravo.trillian.android;

import java.util.Hashtable;

public class XMLSAXParser {
    /**
     * Index of the next character to read; each parse resets it to zero, and StopParsing and
     * ParseHTML's result read it back.
     */
    private int position;
    /**
     * Each parse sets this before its loop and tests it only at the top of the outer loop, so a
     * construct in progress finishes before a stop takes effect; it starts false, so
     * HasParsingBeenStopped reports true until a parse begins.
     */
    private boolean parsing;
    
    public XMLSAXParser() {
        position = 0;
    }
    
    /**
     * Throws on text outside tags or an unterminated comment, and the finally block still calls
     * FinishParsing; on null input FinishParsing is called without StartParsing.
     */
    public void Parse(String feed, Handler handler) throws Exception {
        if (feed == null) {
            handler.FinishParsing();
            return;
        }
        try {
            handler.StartParsing();
            
            char startOfEndTag = '/';
            int start;
            char attributeChar;
            String endOfDocumentEncodingTag = "?>";
            String endOfEndOfCommentTag = "-->";
            char columnChar = ':';
            // One table is reused for every element and cleared before each start tag is read, so
            // a handler that keeps attributes after StartElement returns must copy them.
            Hashtable<String, String> attributes = new Hashtable<String, String>(7);
            String tag;
            String attributeName;
            String attributeValue;
            int feedLength = feed.length();
            parsing = true;
            position = 0;
            // Dispatches on the current character: '<' opens a tag, whitespace between tags is
            // skipped, and anything else is a syntax error.
            while (position < feedLength && parsing) {
                if (feed.charAt(position) == '<') {
                    // might be a start or an end character
                    if (feed.charAt(++position) == '?') {
                        // document encoding tag
                        position++;
                        while (feed.charAt(position) != '?') {
                            position++;
                        }
                        // The scan stops at the first '?', so adding two steps over that '?' and
                        // the following '>'; for "<?xml version=\"1.0\"?>" position lands just
                        // after '>'.
                        position += endOfDocumentEncodingTag.length();    // skip '?>'
                    } else if (feed.charAt(position) == '!') {
                        // The comment block
                        int endOfComment = feed.indexOf(endOfEndOfCommentTag, position);
                        if (endOfComment < 0) {
                            throw new Exception("XML syntax error! Position of character: " + Integer.toString(position));
                        }
                        position = endOfComment + endOfEndOfCommentTag.length();
                    } else if (feed.charAt(position) == startOfEndTag) {
                        start = ++position;
                        // end of element
                        while ((attributeChar = feed.charAt(position)) != '>') {
                            position++;
                            // A colon moves start past itself, so "</ns:item>" yields the tag
                            // "item".
                            if (attributeChar == columnChar) {
                                // skip the namespace prefix
                                start = position;
                            }
                        }
                        // The post-increment steps over '>' once the name has been cut.
                        tag = feed.substring(start, position++);
                        
                        handler.EndElement(tag);
                    } else {
                        // The name ends at a space character, '/' or '>', with the same prefix
                        // stripping as end tags.
                        start = position;
                        // beginning of element
                        while (!Character.isSpaceChar(attributeChar = feed.charAt(position)) && attributeChar != '/' && attributeChar != '>') {
                            position++;
                            if (attributeChar == columnChar) {
                                // skip the namespace prefix
                                start = position;
                            }
                        }
                        tag = feed.substring(start, position);
                        
                        // reset the attributes
                        attributes.clear();
                        
                        // Each pass handles exactly one thing: a self-closing end, a '>' end, or
                        // one attribute.
                        while (position < feedLength) {
                            while (Character.isSpaceChar(feed.charAt(position))) {
                                position++;
                            }
                            attributeChar = feed.charAt(position);
                            // For "<br/>" both StartElement and EndElement fire with the same
                            // table and no Characters call.
                            if (attributeChar == '/') {
                                // simple element end
                                position += 2;    // skip '/>'
                                handler.StartElement(tag, attributes);
                                handler.EndElement(tag);
                                break;
                            } else if (attributeChar == '>') {
                                // start element
                                handler.StartElement(tag, attributes);
                                
                                // after we find the element's end tag, look for the next element's start tag
                                ++position;
                                // Space characters right after '>' are dropped from the text,
                                // while any before the next '<' stay inside the reported range.
                                while (Character.isSpaceChar(feed.charAt(position))) {
                                    position++;
                                }
                                start = position;
                                
                                // loop until we get to the next start tag (we can't just use text as a trigger because the element might only have other elements for children)
                                while (feed.charAt(position) != '<') {
                                    // Text runs to the next '<' whatever tag it opens, so for
                                    // "<a>x<b/>" the range covers just "x".
                                    position++;
                                }
                                
                                // make sure that our substring isn't empty, we don't care about Characters calls that have no characters
                                if (position > start) {
                                    // The handler gets the whole feed with start inclusive and end
                                    // exclusive, end being the index of the next '<', rather than
                                    // a substring.
                                    handler.Characters(feed, start, position);
                                }
                                
                                break;
                            } else {
                                // attribute
                                start = position;
                                // The name ends at '=' or '>'; a name with no '=', such as
                                // "checked" in "<input checked>", is not stored, and the next pass
                                // sees '>'.
                                while ((attributeChar = feed.charAt(position)) != '=' && attributeChar != '>') {
                                    position++;
                                    if (attributeChar == columnChar) {
                                        // skip the namespace prefix
                                        start = position;
                                    }
                                }
                                
                                if (attributeChar == '=') {
                                    attributeName = feed.substring(start, position);
                                    // Whatever character follows '=' becomes the closing
                                    // delimiter, so for id='7' the delimiter is the apostrophe,
                                    // the value is "7" and position ends past the closing
                                    // apostrophe.
                                    attributeChar = feed.charAt(++position);
                                    start = ++position;
                                    while (feed.charAt(position) != attributeChar) {
                                        position++;
                                    }
                                    attributeValue = feed.substring(start, position);
                                    position++;
                                    // A repeated attribute name replaces the earlier entry, so the
                                    // last value wins.
                                    attributes.put(attributeName, attributeValue);
                                }
                            }
                        }
                    }
                } else if (Character.isSpaceChar(feed.charAt(position)) || feed.charAt(position) == '\r' || feed.charAt(position) == '\n' || feed.charAt(position) == '\t') {
                    // we got whitespace. just skip it
                    while (position < feedLength && (Character.isSpaceChar(feed.charAt(position)) || feed.charAt(position) == '\r' || feed.charAt(position) == '\n' || feed.charAt(position) == '\t')) {
                        // Character.isSpaceChar matches only Unicode space separators, not control
                        // characters such as '\n' or '\t', which is why this test lists them
                        // separately.
                        position++;
                    }
                } else {
                    // Any other character outside a tag, such as plain text between elements, ends
                    // the parse with an exception giving its index.
                    throw new Exception("XML syntax error! Position of character: " + Integer.toString(position));
                }
            }
        } finally {
            handler.FinishParsing();
        }
    }
    
    /**
     * Works like Parse but suits HTML: it returns the index where the walk ended, returns 0 with
     * no callbacks for null, and has no finally block, so FinishParsing runs only when the loop
     * ends normally.
     */
    public int ParseHTML(String html, Handler handler)
    {
        if (html == null) {
            return 0;
        }
        
        handler.StartParsing();
        
        char startOfEndTag = '/';
        String endOfDocumentEncodingTag = "?>";
        String endOfEndOfCommentTag = "-->";
        char columnChar = ':';
        Hashtable<String, String> attributes = new Hashtable<String, String>(7);
        String tag;
        String attributeName;
        int start;
        char attributeChar;
        String attributeValue;
        int htmlLength = html.length();
        parsing = true;
        position = 0;
        while (position < htmlLength && parsing) {
            if (html.charAt(position) == '<') {
                // might be a start or an end character
                if (html.charAt(++position) == '?') {
                    // document encoding tag
                    position++;
                    while (html.charAt(position) != '?') {
                        position++;
                    }
                    position += endOfDocumentEncodingTag.length();    // skip '?>'
                } else if (html.charAt(position) == '!') {
                    // The comment block
                    int endOfComment = html.indexOf(endOfEndOfCommentTag, position);
                    // An unterminated comment consumes the rest of the input instead of throwing.
                    position = endOfComment < 0 ? htmlLength : endOfComment + endOfEndOfCommentTag.length();
                } else if (html.charAt(position) == startOfEndTag) {
                    start = ++position;
                    // end of element
                    while ((attributeChar = html.charAt(position)) != '>') {
                        position++;
                        if (attributeChar == columnChar) {
                            // skip the namespace prefix
                            start = position;
                        }
                    }
                    tag = html.substring(start, position++);
                    
                    handler.EndElement(tag);
                } else {
                    start = position;
                    // beginning of element
                    while (!Character.isSpaceChar(attributeChar = html.charAt(position)) && attributeChar != '/' && attributeChar != '>') {
                        position++;
                        if (attributeChar == columnChar) {
                            // skip the namespace prefix
                            start = position;
                        }
                    }
                    tag = html.substring(start, position);
                    
                    // reset the attributes
                    attributes.clear();
                    
                    while (position < htmlLength) {
                        while (Character.isSpaceChar(html.charAt(position))) {
                            position++;
                        }
                        attributeChar = html.charAt(position);
                        if (attributeChar == '/') {
                            // simple element end
                            position += 2;    // skip '/>'
                            handler.StartElement(tag, attributes);
                            handler.EndElement(tag);
                            break;
                        } else if (attributeChar == '>') {
                            // start element
                            position++;
                            // Unlike Parse, no text is gathered here; text after '>' comes through
                            // the outer loop's text branch.
                            handler.StartElement(tag, attributes);
                            break;
                        } else {
                            // attribute
                            start = position;
                            while ((attributeChar = html.charAt(position)) != '=' && attributeChar != '>') {
                                position++;
                                if (attributeChar == columnChar) {
                                    // skip the namespace prefix
                                    start = position;
                                }
                            }
                            
                            if (attributeChar == '=') {
                                attributeName = html.substring(start, position);
                                attributeChar = html.charAt(++position);
                                start = ++position;
                                while (html.charAt(position) != attributeChar) {
                                    position++;
                                }
                                attributeValue = html.substring(start, position);
                                position++;
                                attributes.put(attributeName, attributeValue);
                            }
                        }
                    }
                }
            } else {
                // Any character that does not open a tag, whitespace included, starts a text run
                // up to the next '<' or the end; for "a <b>" the range 0 to 2 covers "a ".
                start = position;
                // everything else is text
                while (position < htmlLength && html.charAt(position) != '<') {
                    position++;
                }
                if (position > start) {
                    handler.Characters(html, start, position);
                }
            }
        }
        handler.FinishParsing();
        
        // After a full walk of well-formed input this equals the input length; after StopParsing
        // it is where the walk halted.
        return position;
    }
    
    public int StopParsing() {
        // Only the flag changes; the running loop notices it at its next top-level check.
        parsing = false;
        // Returns the index reached so far, which can be read from inside a callback.
        return position;
    }
    
    public boolean HasParsingBeenStopped() {
        return !parsing;
    }
    
    /**
     * Callback base class whose methods all do nothing, so a subclass overrides only the events it
     * needs.
     */
    public static class Handler
    {
        public void StartParsing()
        {
            
        }
        
        public void FinishParsing()
        {
            
        }
        
        /**
         * attributes is the parser's shared table, emptied again when the next start tag is read.
         */
        public void StartElement(String tag, Hashtable<String, String> attributes)
        {
            
        }
        
        /**
         * text is the whole input and end is exclusive, so the content is text.substring(start,
         * end).
         */
        public void Characters(String text, int start, int end)
        {
            
        }
        
        /**
         * Also called right after StartElement for a self-closing tag.
         */
        public void EndElement(String tag)
        {
            
        }
    }
}
