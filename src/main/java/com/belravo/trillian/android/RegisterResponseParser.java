/*
 * Parses an XML reply carrying captcha, challenge, img and gatekeeper success or failure elements
 * into plain fields. parse clears earlier results and feeds the string to a new XMLSAXParser with
 * one reused ResponseHandler, whose callbacks write straight into the outer fields. The handler
 * remembers the latest start tag so that character data can be routed to the img, challenge or
 * failure field. A parse error is logged and leaves whatever fields were set before it.
 */
package com.belravo.trillian.android;

import java.util.Hashtable;

class RegisterResponseParser
{
    private final class ResponseHandler extends XMLSAXParser.Handler
    {

        @Override
        public void Characters(String s, int i, int j)
        {
            // Text before any start tag is ignored. Because currentTag changes only on start tags,
            // text after a nested element closes still goes to that element's field.
            if(currentTag == null)
                return;
            if(currentTag.compareTo("img") == 0)
                imageUrl = StringUtils.extract(s, i, j);
            else
            if(currentTag.compareTo("challenge") == 0)
                challenge = StringUtils.extract(s, i, j);
            else
            if(currentTag.compareTo("failure") == 0)
                failure = StringUtils.extract(s, i, j);
        }

        @Override
        public void StartElement(String s, Hashtable hashtable)
        {
        	try 
        	{
        		// The captcha mode comes from the element's mode attribute.
        		if(s.compareTo("captcha") == 0)
              	  captchaMode = (String)hashtable.get("mode");
        		else
        			if(s.compareTo("success") == 0 && currentTag.compareTo("gatekeeper") == 0)
              	  	success = true;
        				else
        				if(s.compareTo("failure") == 0 && currentTag.compareTo("gatekeeper") == 0)
        				{
        					success = false;
        					// A failure can carry an ask attribute, exposed through getAsk.
        					ask = (String)hashtable.get("ask");
        				}
        		currentTag = s;
        	} 
        	catch (Throwable e) 
        	{
        	}
        }

        private String currentTag;

        public ResponseHandler()
        {
        }
    }


    public RegisterResponseParser()
    {
        handler = new ResponseHandler();
    }

    private void reset()
    {
        challenge = null;
        imageUrl = null;
        captchaMode = null;
        failure = null;
        ask = null;
        success = false;
    }

    public String getAsk()
    {
        return ask;
    }

    public String getFailure()
    {
        return failure;
    }

    public boolean isSuccess()
    {
        return success;
    }

    public void parse(String s)
    {
        try
        {
            // reset clears the result fields but not the handler's currentTag, which carries over
            // from the previous parse.
            reset();
            XMLSAXParser basexmlparser = new XMLSAXParser();
            basexmlparser.Parse(s, handler);
        }
        catch(Throwable throwable)
        {
            LogFile.GetInstance().Write("RegisterNewUserServerResponseParser.Parse Exception: during parsing.  What(): " + throwable.toString());
        }
    }

    private String challenge;
    private String imageUrl;
    private String captchaMode;
    private String failure;
    private String ask;
    private boolean success;
    private ResponseHandler handler;

}
