/*
 * Pulls registration results out of an XML server reply: captcha mode, challenge text and image
 * URL, gatekeeper success or failure, and the failure code and message. Parse clears the fields,
 * then runs a SAX parser with the inner handler, which writes into this object's fields as
 * elements and text arrive. The getters are read after Parse returns. A parse error is logged, and
 * any fields set before it keep their values.
 */
package com.belravo.trillian.android;

import java.util.Hashtable;

class RegisterNewUserServerResponseParser
{
  private String captchaType_;
  private String csCaptchaChallenge_;
  private String csCaptchaImageURL_;
  private String gateKeeperFailureCode_;
  private String gateKeeperFailureMessage_;
  private boolean gateKeeperResult_;
  /**
   * One handler is reused by every Parse call, so parent_ carries over from the previous reply.
   */
  private SAXHandler handler_ = new SAXHandler();
  
  public String GetCSCaptchaChallenge()
  {
    return this.csCaptchaChallenge_;
  }
  
  public String GetCSCaptchaImageURL()
  {
    return this.csCaptchaImageURL_;
  }
  
  public String GetCaptchaType()
  {
    return this.captchaType_;
  }
  
  public String GetGateKeeperFailureCode()
  {
    return this.gateKeeperFailureCode_;
  }
  
  public String GetGateKeeperFailureMessage()
  {
    return this.gateKeeperFailureMessage_;
  }
  
  public boolean GetGateKeeperResult()
  {
    return this.gateKeeperResult_;
  }
  
  public void Parse(String xml)
  {
    try
    {
      // Clears the captcha, result and failure fields, so a reply without them does not report the
      // previous reply's values.
      ResetAllValues();
      new XMLSAXParser().Parse(xml, this.handler_);
      return;
    }
    catch (Throwable localThrowable)
    {
      LogFile.GetInstance().Write("RegisterNewUserServerResponseParser.Parse Exception: during parsing.  What(): " + localThrowable.toString());
    }
  }
  
  private void ResetAllValues()
  {
    this.csCaptchaChallenge_ = null;
    this.csCaptchaImageURL_ = null;
    this.captchaType_ = null;
    this.gateKeeperFailureCode_ = null;
    this.gateKeeperFailureMessage_ = null;
    this.gateKeeperResult_ = false;
  }
  
  private final class SAXHandler
    extends XMLSAXParser.Handler
  {
    // Name of the most recently started element; it is never cleared on element end.
    private String parent_;
    
    public SAXHandler() {}
    
    @Override
    public void Characters(String text, int start, int length)
    {
      // Text goes to a field chosen by the last started element: img sets the image URL, challenge
      // sets the challenge, and failure sets the failure message. The while loop runs at most once
      // and acts as an if that returns.
      if (this.parent_ != null)
      {
        if (this.parent_.compareTo("img") == 0) {
          RegisterNewUserServerResponseParser.this.csCaptchaImageURL_ = Utils.ConvertFromXML(text, start, length);
        }
        while (this.parent_.compareTo("challenge") == 0)
        {
          RegisterNewUserServerResponseParser.this.csCaptchaChallenge_ = Utils.ConvertFromXML(text, start, length);
          return;
        }
        if (this.parent_.compareTo("failure") == 0)
        {
          RegisterNewUserServerResponseParser.this.gateKeeperFailureMessage_ = Utils.ConvertFromXML(text, start, length);
          return;
        }
      }
    }
    
    @Override
    public void StartElement(String name, Hashtable<String, String> attributes)
    {
      try
      {
        // success and failure count only when gatekeeper is the element started just before them;
        // a failure there also takes its code from the ask attribute.
        if (name.compareTo("captcha") == 0) {
          RegisterNewUserServerResponseParser.this.captchaType_ = attributes.get("mode");
        }
        else if ((name.compareTo("success") == 0) && (this.parent_.compareTo("gatekeeper") == 0)) {
          RegisterNewUserServerResponseParser.this.gateKeeperResult_ = true;
        }
        else if ((name.compareTo("failure") == 0) && (this.parent_.compareTo("gatekeeper") == 0))
        {
          RegisterNewUserServerResponseParser.this.gateKeeperResult_ = false;
          RegisterNewUserServerResponseParser.this.gateKeeperFailureCode_ = attributes.get("ask");
        }
        // Set after the checks, so those checks compare against the previous element's name.
        this.parent_ = name;
      }
      catch (Throwable localThrowable) {}
    }
  }
}
