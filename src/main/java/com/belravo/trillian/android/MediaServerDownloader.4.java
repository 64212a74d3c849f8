package com.belravo.trillian.android;

public class MediaServerDownloader
{
    //******************


    private static boolean ShouldRequestAuthToken
    (
        String ThisAndroidTrillianMediaURL,
        String domainUsedForDNSLookup
    )
    {
        // Servers below protocol 12 decide from the DNS record and the
        // "trillian.media.authentication" domain policy alone. Protocol 12 and later try to reuse
        // the account X token first.
        if(TrillianAPI.GetInstance().GetServerProtocolVersion() < 12)
        {

        Utils.DNSSRVRecord dnssrvRecord =
            GetTrillianMediaUrlServerInfo
            (
                ThisAndroidTrillianMediaURL,
                domainUsedForDNSLookup
            );

        if(dnssrvRecord == null)
            return false;

        // A record that did not come from an actual DNS request never triggers a token request on
        // older protocols.
        if(dnssrvRecord.receivedFromDNSRequest == false)
            return false;

        String domainPolicyMediaAuthentication =
            TrillianAPI
                .GetInstance()
                .GetCurrentAstraAccount()
                    .GetDomainPolicyItemString("trillian.media.authentication");


        // A token is requested only when the policy value is "1" and the cached token is missing,
        // has no expiry, or has expired.
        if
        (
            Utils.strEqualIgnoreCase(domainPolicyMediaAuthentication, "1") &&
            (
                dnssrvRecord.authToken == null ||
                dnssrvRecord.authTokenTimestampValidTill <= 0 ||
                System.currentTimeMillis() > dnssrvRecord.authTokenTimestampValidTill
            )
        )
            return true;

            return false;
        }


        Utils.DNSSRVRecord dnssrvRecord_ThisExactURL =
            GetTrillianMediaUrlServerInfo
            (
                ThisAndroidTrillianMediaURL,
                domainUsedForDNSLookup
            );

        if(dnssrvRecord_ThisExactURL != null)
        {
            boolean useXTokenForOurServer = false;

            if
            (
                (TrillianAPI.GetInstance().IsBusinessAccount() && !TrillianAPI.GetInstance().IsBusinessInHouseAccount())   ||
                 !TrillianAPI.GetInstance().IsBusinessAccount()
            )
            {
                if
                (
                    Utils.strEqualIgnoreCase(dnssrvRecord_ThisExactURL.domainHostPart, TrillianAPI.GetInstance().GetDomainOfAccount()) ||
                    Utils.strEqualIgnoreCase(dnssrvRecord_ThisExactURL.domainUsedForDNSLookup, TrillianAPI.GetInstance().GetDomainOfAccount()) ||

                    Utils.strEqualIgnoreCase(dnssrvRecord_ThisExactURL.domainHostPart, "trillian.im") ||
                    Utils.strEqualIgnoreCase(dnssrvRecord_ThisExactURL.domainHostPart, "trillian.media")
                )
                {
                    String XTokenScope =
                        TrillianAPI
                            .GetInstance()
                            .GetNetworkCommunicator()
                                .GetAstraAccountXTokenScope();

                    if
                    (
                        Utils.IsNullOrEmpty(XTokenScope) ||
                        Utils.strEqualIgnoreCase(XTokenScope, "* media:///*")
				   )
                    {
                        useXTokenForOurServer = true;
                    }
                }
            }

            // This account-domain check does not depend on the account type, so in-house business
            // accounts also reuse the X token for their own domain.
            if(Utils.strEqualIgnoreCase(dnssrvRecord_ThisExactURL.domainHostPart, TrillianAPI.GetInstance().GetDomainOfAccount()) ||
               Utils.strEqualIgnoreCase(dnssrvRecord_ThisExactURL.domainUsedForDNSLookup, TrillianAPI.GetInstance().GetDomainOfAccount())
            )
            {
                String XTokenScope =
                    TrillianAPI
                        .GetInstance()
                        .GetNetworkCommunicator()
                            .GetAstraAccountXTokenScope();

                if
                (
                    Utils.IsNullOrEmpty(XTokenScope) ||
                    Utils.strEqualIgnoreCase(XTokenScope, "* media:///*")
                )
                {
                    useXTokenForOurServer = true;
                }
            }

            if(useXTokenForOurServer)
            {
                String XToken =
                    TrillianAPI
                        .GetInstance()
                        .GetNetworkCommunicator()
                            .GetAstraAccountXToken();

                long XTokenExpiresAt =
                    TrillianAPI
                        .GetInstance()
                        .GetNetworkCommunicator()
                            .GetAstraAccountXTokenExpiresAt();

                dnssrvRecord_ThisExactURL.authToken = XToken;
                // A zero or negative expiry is stored as Long.MAX_VALUE, so the record counts as
                // never expiring. Storing it as is would fail the "<= 0" check below and ask for a
                // token every time.
                dnssrvRecord_ThisExactURL.authTokenTimestampValidTill =
                    XTokenExpiresAt > 0 ?
                    XTokenExpiresAt :
                    Long.MAX_VALUE;
                // The record now holds the account's own X token, so it is no longer marked as
                // waiting for a token request.
                dnssrvRecord_ThisExactURL.isRequestingRightNow = false;

                return false;
            }

            if
            (
                dnssrvRecord_ThisExactURL.authToken == null ||
                dnssrvRecord_ThisExactURL.authTokenTimestampValidTill <= 0 ||
                System.currentTimeMillis() > dnssrvRecord_ThisExactURL.authTokenTimestampValidTill
            )
            {
                // Once protocol-12 token retrieval has failed for this record, no new request is
                // made, even though the token is missing or expired.
                if
                (
                    dnssrvRecord_ThisExactURL.protocol12_failedToGetAuthToken
                )
                {
                    return false;
                }


                return true;
            }

            return false;
        }

        // This is reached only when no known record matched. An explicit lookup domain resolves
        // the "_impp-media._tcp." SRV record for it, except for the account's own domain, which
        // uses the server marked as ours.
        if(domainUsedForDNSLookup != null)
        {
            Utils.DNSSRVRecord srvRecord;

            if
            (
                Utils.strEqualIgnoreCase(domainUsedForDNSLookup, TrillianAPI.GetInstance().GetDomainOfAccount())
            )
            {
                srvRecord = GetOurTrillianMediaUrlServerInfo();
            }
            else
            {
                srvRecord =
                    Utils.DNSResolveSRV
                    (
                        "_impp-media._tcp." + domainUsedForDNSLookup
                    );

                if(srvRecord == null)
                {
                    srvRecord = GetOurTrillianMediaUrlServerInfo();
                }
                else
                {
                    srvRecord.domainUsedForDNSLookup = domainUsedForDNSLookup;
                    srvRecord.isOurMediaServer = false;

                    // A newly resolved server is added to the shared media server list, so later
                    // lookups by URL or domain find it instead of resolving again.
                    TrillianAPI.GetInstance().GetMediaServerList().add(srvRecord);
                }
            }

            if(srvRecord.authToken == null || srvRecord.authTokenTimestampValidTill <= 0 || System.currentTimeMillis() > srvRecord.authTokenTimestampValidTill)
                return true;

            return false;
        }

        // From here on, the media server is worked out from the URL itself. Only https general
        // media URLs with something after the scheme qualify.
        if(IsGeneralTrillianMediaUrl(ThisAndroidTrillianMediaURL) == false ||
           ThisAndroidTrillianMediaURL.startsWith("https://") == false ||
           ThisAndroidTrillianMediaURL.equals("https://"))
        {
            return false;
        }

        int iPos = 0;

        String ServerDomainWithPort = ThisAndroidTrillianMediaURL.substring("https://".length());
        String PortNumberPart = "";

        iPos = ServerDomainWithPort.indexOf('/');

        if(iPos > 0)
            ServerDomainWithPort = ServerDomainWithPort.substring(0, iPos);

        int iPort = -1;

        iPos = ServerDomainWithPort.indexOf(':');

        if(iPos > 0)
        {
            int iLen = ServerDomainWithPort.length();

            if(iLen > 0)
            {
                if(iPos + 1 < iLen)
                {
                    PortNumberPart = ServerDomainWithPort.substring(iPos + 1, iLen);

                    try
                    {
                        // A port that cannot be parsed leaves iPort at -1, but the ":port" suffix
                        // is still removed from the host below.
                        iPort = Integer.parseInt(PortNumberPart);
                    }
                    catch(Throwable tParse)
                    {
                    }

                    ServerDomainWithPort = ServerDomainWithPort.substring(0, iPos);
                }
            }
        }


        String DomainForDNSLookup =
            Utils.RemoveLeftSubdomainIfSubdomainsCountGreaterOrEqualThan
            (
                ServerDomainWithPort,
                3
            );


        Utils.DNSSRVRecord srvRecord =
            Utils.DNSResolveSRV
            (
                "_impp-media._tcp." + DomainForDNSLookup
            );

        if(srvRecord == null)
        {
            // With no SRV answer, a record is built from the URL's own host and port, where the
            // port is -1 if none was given.
            srvRecord = new Utils.DNSSRVRecord(ServerDomainWithPort, iPort);
        }

        srvRecord.domainUsedForDNSLookup = DomainForDNSLookup;



        // This looks for an existing record for the same host so the list holds one entry per
        // host. When one exists, it replaces the record built above, and that record's lookup
        // domain is dropped.
        Utils.DNSSRVRecord AlreadyKnownSrvRecord = 
            GetTrillianMediaUrlServerInfo
            (
                "https://" + srvRecord.host + "/media/?m=",
                null
            );

        boolean addNewEntryToMediaServerList = false;

        if(AlreadyKnownSrvRecord == null)
        {
            addNewEntryToMediaServerList = true;
        }
        else
        {
            srvRecord = AlreadyKnownSrvRecord;
        }

        if(addNewEntryToMediaServerList)
        {
            // Servers discovered from URLs are never marked as our media server.
            srvRecord.isOurMediaServer = false;

            TrillianAPI.GetInstance().GetMediaServerList().add(srvRecord);
        }

        //-------------------------------------------------------------------------------------

        {
            // The same X token reuse rules as above apply, here to the record found or created for
            // this URL.
            boolean useXTokenForOurServer = false;

            if
            (
                (TrillianAPI.GetInstance().IsBusinessAccount() && !TrillianAPI.GetInstance().IsBusinessInHouseAccount())   ||
                 !TrillianAPI.GetInstance().IsBusinessAccount()
            )
            {
                if
                (
                    Utils.strEqualIgnoreCase(srvRecord.domainHostPart, TrillianAPI.GetInstance().GetDomainOfAccount()) ||
                    Utils.strEqualIgnoreCase(srvRecord.domainUsedForDNSLookup, TrillianAPI.GetInstance().GetDomainOfAccount()) ||

                    Utils.strEqualIgnoreCase(srvRecord.domainHostPart, "trillian.im") ||
                    Utils.strEqualIgnoreCase(srvRecord.domainHostPart, "trillian.media")
                )
                {
                    String XTokenScope =
                        TrillianAPI
                            .GetInstance()
                            .GetNetworkCommunicator()
                                .GetAstraAccountXTokenScope();

                    if
                    (
                        Utils.IsNullOrEmpty(XTokenScope) ||
                        Utils.strEqualIgnoreCase(XTokenScope, "* media:///*")
				   )
                    {
                        useXTokenForOurServer = true;
                    }
                }
            }

            if(
                Utils.strEqualIgnoreCase(srvRecord.domainHostPart, TrillianAPI.GetInstance().GetDomainOfAccount()) ||
                Utils.strEqualIgnoreCase(srvRecord.domainUsedForDNSLookup, TrillianAPI.GetInstance().GetDomainOfAccount())
            )
            {
                String XTokenScope =
                    TrillianAPI
                        .GetInstance()
                        .GetNetworkCommunicator()
                            .GetAstraAccountXTokenScope();

                if
                (
                    Utils.IsNullOrEmpty(XTokenScope) ||
                    Utils.strEqualIgnoreCase(XTokenScope, "* media:///*")
				)
                {
                    useXTokenForOurServer = true;
                }
            }


            if(useXTokenForOurServer)
            {
                String XToken =
                    TrillianAPI
                        .GetInstance()
                        .GetNetworkCommunicator()
                            .GetAstraAccountXToken();

                long XTokenExpiresAt =
                    TrillianAPI
                        .GetInstance()
                        .GetNetworkCommunicator()
                            .GetAstraAccountXTokenExpiresAt();

                srvRecord.authToken = XToken;
                srvRecord.authTokenTimestampValidTill =
                    XTokenExpiresAt > 0 ?
                    XTokenExpiresAt :
                    Long.MAX_VALUE;
                srvRecord.isRequestingRightNow = false;

                return false;
            }

            // As in the older protocol path, a missing, non-positive or expired token means a new
            // one must be requested.
            if(srvRecord.authToken == null || srvRecord.authTokenTimestampValidTill <= 0 || System.currentTimeMillis() > srvRecord.authTokenTimestampValidTill)
                return true;

            return false;
        }
    }


    //******************


    public static final String GetTrillianMediaUrlWithPort
    (
        String ThisAndroidTrillianMediaURL
    )
    {
        return
            GetTrillianMediaUrlWithPort
            (
                ThisAndroidTrillianMediaURL,
                false
            );
    }


    //******************


    public static final String GetTrillianMediaUrlWithPort
    (
        String ThisAndroidTrillianMediaURL,
        boolean skip_AddAuthToken
    )
    {
        return
            GetTrillianMediaUrlWithPort
            (
                ThisAndroidTrillianMediaURL,
                false,
                skip_AddAuthToken
            );
    }


    //******************


    public static final String GetTrillianMediaUrlWithPort
    (
        String ThisAndroidTrillianMediaURL,
        boolean forceCheck,
        boolean skip_AddAuthToken
    )
    {
        if(ThisAndroidTrillianMediaURL == null)
            return null;

        // Non-general URLs are returned unchanged unless forceCheck is set.
        if(IsGeneralTrillianMediaUrl(ThisAndroidTrillianMediaURL) == false && forceCheck == false)
            return ThisAndroidTrillianMediaURL;

        String urlWithoutPort =
            Utils.RemoveUrlPort
            (
                ThisAndroidTrillianMediaURL
            );

        String ThisAndroidTrillianMediaURL_ToReturn = ThisAndroidTrillianMediaURL;

        // The first server in list order, and the first path prefix in array order, that matches
        // the URL wins. A URL matching no server is returned as given, with no token.
        for(Utils.DNSSRVRecord srvRecord : TrillianAPI.GetInstance().GetMediaServerList())
        {
            String[] pathPossibilities = new String[]
            {
                "/media/?m=",
                "/media/?q=",
                "/v4/",
                "/media/"
            };

            for(String pathPossibility : pathPossibilities)
            {
                // A URL matches when it starts with the server's exact host plus the path. It also
                // matches when both sides, reduced by
                // RemoveLeftSubdomainIfSubdomainsCountGreaterOrEqualThan with 3, line up.
                if
                (
                    urlWithoutPort.startsWith("https://" + srvRecord.host + pathPossibility) ||

                    Utils
                        .RemoveLeftSubdomainIfSubdomainsCountGreaterOrEqualThan
                        (
                            urlWithoutPort,
                            3
                        ).startsWith
                        (
                            "https://" +

                            (
                                Utils.RemoveLeftSubdomainIfSubdomainsCountGreaterOrEqualThan
                                (
                                    srvRecord.host,
                                    3
                                )
                            )
                            +

                            pathPossibility
                        )
                )
                {
                    // The port is written only when it is positive and not 443, the https default.
                    // The path and query are copied from the original URL starting at the matched
                    // prefix.
                    if(srvRecord.port > 0 && srvRecord.port != 443)
                    {
                        ThisAndroidTrillianMediaURL_ToReturn =
                            "https://" +
                                srvRecord.host +
                                ":" +
                                String.valueOf(srvRecord.port) +
                                ThisAndroidTrillianMediaURL.substring(ThisAndroidTrillianMediaURL.indexOf(pathPossibility));
                    }
                    else
                    {
                        ThisAndroidTrillianMediaURL_ToReturn =
                            "https://" +
                                srvRecord.host +
                                ThisAndroidTrillianMediaURL.substring(ThisAndroidTrillianMediaURL.indexOf(pathPossibility));
                    }

                    if
                    (
                        skip_AddAuthToken == true ||
                        srvRecord == null ||
                        srvRecord.authToken == null
                    )
                    {
                        return ThisAndroidTrillianMediaURL_ToReturn;
                    }

                    if(ThisAndroidTrillianMediaURL_ToReturn.charAt(ThisAndroidTrillianMediaURL_ToReturn.length() - 1) == '/')
                    {
                        // An existing token parameter is left as is, so calling this twice does
                        // not add a second token.
                        if
                        (
                            ThisAndroidTrillianMediaURL_ToReturn.contains("?token=") ||
                            ThisAndroidTrillianMediaURL_ToReturn.contains("&token=")
                        )
                        {
                            return ThisAndroidTrillianMediaURL_ToReturn;
                        }

                        ThisAndroidTrillianMediaURL_ToReturn =
                            ThisAndroidTrillianMediaURL_ToReturn +
                                "?token=" +
                                    Utils.ConvertToURLEncoding(srvRecord.authToken);
                    }
                    else
                    {
                        if
                        (
                            ThisAndroidTrillianMediaURL_ToReturn.contains("?token=") ||
                            ThisAndroidTrillianMediaURL_ToReturn.contains("&token=")
                        )
                        {
                            return ThisAndroidTrillianMediaURL_ToReturn;
                        }

                        ThisAndroidTrillianMediaURL_ToReturn =
                            ThisAndroidTrillianMediaURL_ToReturn +
                                "&token=" +
                                    Utils.ConvertToURLEncoding(srvRecord.authToken);
                    }

                    return ThisAndroidTrillianMediaURL_ToReturn;
                }
            }
        }

        return ThisAndroidTrillianMediaURL_ToReturn;
    }


    //******************


    public static final Utils.DNSSRVRecord GetOurTrillianMediaUrlServerInfo()
    {
        // Returns the first list entry flagged as our media server, or null when none is flagged.
        for(Utils.DNSSRVRecord srvRecord : TrillianAPI.GetInstance().GetMediaServerList())
        {
            if(srvRecord.isOurMediaServer)
                return srvRecord;
        }

        return null;
    }


    //******************


    public static final Utils.DNSSRVRecord GetTrillianMediaUrlServerInfo
    (
        String ThisAndroidTrillianMediaURL,
        String domainUsedForDNSLookup
    )
    {
        // The URL takes precedence. The lookup domain is compared only when the URL is null or
        // stripping its port yields null.
        if
        (
            ThisAndroidTrillianMediaURL == null &&
            domainUsedForDNSLookup == null
        )
        {
            return null;
        }

        String urlWithoutPort =
            Utils.RemoveUrlPort(ThisAndroidTrillianMediaURL);

        for(Utils.DNSSRVRecord srvRecord : TrillianAPI.GetInstance().GetMediaServerList())
        {
            if(urlWithoutPort != null)
            {
                // For each record, the "?m=", "?q=" and "/v4/" forms are tried in turn, first with
                // the exact host and then with the reduced host. Plain "/media/" paths are not
                // matched here.
                if
                (
                    urlWithoutPort.startsWith("https://" + srvRecord.host + "/media/?m=")
                )
                {
                    return srvRecord;
                }

                if
                (
                    Utils.
                        RemoveLeftSubdomainIfSubdomainsCountGreaterOrEqualThan
                        (
                            urlWithoutPort,
                            3
                        ).startsWith
                        (
                            "https://" +
                            Utils.RemoveLeftSubdomainIfSubdomainsCountGreaterOrEqualThan
                            (
                                srvRecord.host,
                                3
                            )
                            + "/media/?m="
                        )
                )
                {
                    return srvRecord;
                }

                if
                (
                    urlWithoutPort.startsWith("https://" + srvRecord.host + "/media/?q=")
                )
                {
                    return srvRecord;
                }

                if
                (
                    Utils.
                        RemoveLeftSubdomainIfSubdomainsCountGreaterOrEqualThan
                        (
                            urlWithoutPort,
                            3
                        ).startsWith
                        (
                         "https://" +
                         Utils.RemoveLeftSubdomainIfSubdomainsCountGreaterOrEqualThan
                         (
                             srvRecord.host,
                             3
                         )
                         + "/media/?q="
                        )
                )
                {
                    return srvRecord;
                }

                if
                (
                    urlWithoutPort.startsWith("https://" + srvRecord.host + "/v4/")
                )
                {
                    return srvRecord;
                }

                if
                (
                    Utils.
                        RemoveLeftSubdomainIfSubdomainsCountGreaterOrEqualThan
                        (
                            urlWithoutPort,
                            3
                        ).startsWith
                        (
                         "https://" +
                         Utils.RemoveLeftSubdomainIfSubdomainsCountGreaterOrEqualThan
                         (
                             srvRecord.host,
                             3
                         )
                         + "/v4/"
                        )
                )
                {
                    return srvRecord;
                }
            }
            else
            {
                if
                (
                    domainUsedForDNSLookup != null &&
                    Utils.strEqualIgnoreCase(domainUsedForDNSLookup, srvRecord.domainUsedForDNSLookup)
                )
                {
                    return srvRecord;
                }
            }
        }

        // When a lookup domain was given and nothing matched, this falls back to our media server,
        // which may itself be null.
        if(domainUsedForDNSLookup != null)
        {
            return GetOurTrillianMediaUrlServerInfo();
        }

        return null;
    }


    //******************


    public static final boolean IsTrillianMediaUrl
    (
        String ThisAndroidTrillianMediaURL
    )
    {
        if(ThisAndroidTrillianMediaURL == null)
        {
            return false;
        }

        if(IsGeneralTrillianMediaUrl(ThisAndroidTrillianMediaURL) == false)
        {
            return false;
        }

        Utils.DNSSRVRecord srvRecord =
            GetTrillianMediaUrlServerInfo
            (
                Utils.RemoveUrlPort(ThisAndroidTrillianMediaURL),
                null
            );

        // True only for URLs served by the media server flagged as ours, not for servers found
        // through other domains.
        if
        (
            srvRecord != null &&
            srvRecord.isOurMediaServer
        )
        {
            return true;
        }

        return false;
    }


    //******************


    public static final boolean IsGeneralTrillianMediaUrl
    (
        String ThisAndroidTrillianMediaURL
    )
    {
        return
            IsGeneralTrillianMediaUrl
            (
                ThisAndroidTrillianMediaURL,
                "ASTRA"
            );
    }


    //******************


    public static final boolean IsGeneralTrillianMediaUrl
    (
        String ThisAndroidTrillianMediaURL,
        String target
    )
    {
        if(ThisAndroidTrillianMediaURL == null)
            return false;

        if
        (
            Utils.strEqualIgnoreCase("ASTRA", "ASTRA")
        )
        {
            // A general media URL is any https URL containing "/media/?m=" or "/media/?q="
            // anywhere, whatever its host.
            if
            (
                ThisAndroidTrillianMediaURL.startsWith("https://") &&
                (
                    (
                        ThisAndroidTrillianMediaURL.contains("/media/?m=") ||
                        ThisAndroidTrillianMediaURL.contains("/media/?q=")
                    )
                )
            )
            {
                return true;
            }
        }

        return false;
    }


    //******************


    public static final boolean IsGeneralTrillianMediaUrl_ThatSupportsDownloadResume
    (
        String ThisAndroidTrillianMediaURL
    )
    {
        // Only the "?q=" form counts as supporting resume. A null URL returns false before
        // contains is reached.
        return
            (
                IsGeneralTrillianMediaUrl
                (
                    ThisAndroidTrillianMediaURL,
                    "ASTRA"
                ) &&
                ThisAndroidTrillianMediaURL.contains("/media/?q=")
            );
    }


    //******************


    public static final boolean IsSpecialMediaUrl(String url)
    {
        // Any exception, including a null URL hitting startsWith, makes the URL count as not
        // special.
        try
        {
            if
            (
                IsSpecialMediaUrlTenorGifStyle(url) ||

                IsSpecialMediaUrlTenorSearchGifRequestStyle(url) ||

                IsSpecialMediaUrlThumbnailImageStyle(url) ||

                IsSpecialMediaUrlThumbnailVideoStyle(url) ||

                IsSpecialMediaUrlDirectFileStyle(url)
            )
            {
                return true;
            }
        }
        catch(Throwable tParse)
        {
        }

        return false;
    }


    //******************


    public static final boolean IsSpecialMediaUrlThumbnailImageStyle(String url)
    {
        boolean returnVal = false;

        try
        {
            if
            (

                (
                    url.startsWith("http://") ||
                    url.startsWith("https://")
                )
                &&

                (
                    url.contains("flic.kr/p/") ||
                    url.contains("instagram.com/") ||
                    url.contains("i.imgur.com/") ||
                    url.contains("i.stack.imgur.com/") ||
                    url.contains("imgur.com/") ||
                    url.contains("p.twimg.com/") ||
                    url.contains("giphy.com/gifs/")
                )
            )
            {
                // A known host alone is not enough; a thumbnail URL must also be derivable for it.
                if(GetThumbnailUrlForSpecialMediaUrl(url) != null)
                    returnVal = true;
            }
        }
        catch(Throwable tParse)
        {
        }

        return returnVal;
    }


    //******************


    public static final boolean IsSpecialMediaUrlThumbnailVideoStyle(String url)
    {
        boolean returnVal = false;

        try
        {
            if
            (
                (
                    url.startsWith("http://") ||
                    url.startsWith("https://")
                )
                &&

                (
                    url.contains("youtube.com/") ||
                    url.contains("youtu.be/")
                )
            )
            {
                if(GetThumbnailUrlForSpecialMediaUrl(url) != null)
                    returnVal = true;
            }

        }
        catch(Throwable tParse)
        {
        }

        return returnVal;
    }


    //******************


    public static final boolean IsSpecialMediaUrlDirectFileStyle(String url)
    {
        boolean returnVal = false;

        try
        {
            if
            (
                url.startsWith("http://") ||
                url.startsWith("https://")
            )
            {
                // Video extensions count only at the very end of the URL. Image extensions also
                // count when followed by a query string.
                if
                (
                    url.endsWith(".3gp") ||
                    url.endsWith(".mp4") ||
                    url.endsWith(".webm") ||
                    url.endsWith(".mkv") ||

                    url.endsWith(".jpg") ||
                    url.endsWith(".gif") ||
                    url.endsWith(".png") ||
                    url.endsWith(".webp") ||

                    url.contains(".jpg?") ||
                    url.contains(".gif?") ||
                    url.contains(".png?") ||
                    url.contains(".webp?")

                )
                {
                    returnVal = true;
                }
            }

        }
        catch(Throwable tParse)
        {
        }

        return returnVal;
    }


    //******************


    public static final boolean IsSpecialMediaUrlTenorGifStyle(String url)
    {
        boolean returnVal = false;

        try
        {
            // A null URL throws on startsWith, which is caught, so the result is false.
            if
            (
                url.startsWith("https://tenor.com/view/") &&
                url.contains("-gif-")
            )
            {
                returnVal = true;
            }

        }
        catch(Throwable tParse)
        {
        }

        return returnVal;
    }


    //******************


    public static final boolean IsSpecialMediaUrlTenorSearchGifRequestStyle(String url)
    {
        if(url == null)
        {
            return false;
        }

        boolean returnVal = false;

        try
        {
            // Requires the exact "/gif " prefix with a single space. The length check is already
            // implied by it.
            if
            (
                url.length() >= 5 &&
                url.startsWith("/gif ")
            )
            {
                returnVal = true;
            }

        }
        catch(Throwable tParse)
        {
        }

        return returnVal;
    }


    //******************


    public static final String GetSpecialMediaUrlTenorSearchGifRequestText(String url)
    {
        try
        {
            if(IsSpecialMediaUrlTenorSearchGifRequestStyle(url))
            {
                // Drops the five-character "/gif " prefix. The method returns null when nothing
                // remains after RemoveBoundedSpaces.
                String searchTerms = url.substring(5);
                searchTerms = Utils.RemoveBoundedSpaces(searchTerms);
                if(searchTerms != null && searchTerms.length() > 0)
                    return searchTerms;
            }
        }
        catch(Throwable tParse)
        {
        }

        return null;
    }


    //******************


    public static final String BuildTenorSearchURL(String searchTerms)
    {
        String requestParameters;

        String SafeSearch = "off";

        // Only business accounts are bound by the GIF domain policy. For everyone else the content
        // filter stays "off".
        if(TrillianAPI.GetInstance().IsBusinessAccount())
        {
            String GifSearchAllowed =
                AstraAccountsStorage
                    .GetInstance()
                    .GetCurrentAccount()
                        .GetDomainPolicyItemString("trillian.settings.gif");

            // A policy value of "0" turns GIF search off completely, and the caller gets null
            // instead of a URL.
            if(Utils.strEqualIgnoreCase(GifSearchAllowed, "0"))
                return null;

            String MaxRating =
                AstraAccountsStorage
                    .GetInstance()
                    .GetCurrentAccount()
                        .GetDomainPolicyItemString("trillian.settings.gif.rating");

            // Any rating other than "R", including an unset one, limits results to the "medium"
            // content filter.
            if(!Utils.strEqualIgnoreCase(MaxRating, "R"))
            {
                SafeSearch = "medium";
            }
        }

        // Search terms are lowercased and URL-encoded. Null or empty terms request trending GIFs
        // instead.
        if(searchTerms != null && searchTerms.length() > 0)
        {
            requestParameters =
                "https://api.tenor.com/" +
                    "v1/search?q=" +
                        Utils.ConvertToURLEncoding(searchTerms.toLowerCase()) +
                            "&key=" +
                                Utils.ConvertToURLEncoding(TrillianAPI.GetInstance().GetTenorAPIKey());
        }
        else
        {
            requestParameters =
                "https://api.tenor.com/" +
                    "v1/trending?key=" +
                        Utils.ConvertToURLEncoding(TrillianAPI.GetInstance().GetTenorAPIKey());
        }


        // SafeSearch is always "off" or "medium" here, so the content filter parameter is always
        // added.
        if(SafeSearch.length() > 0)
        {
            requestParameters +=
                "&contentfilter=" +
                    Utils.ConvertToURLEncoding(SafeSearch);
        }


        return requestParameters;
    }


    //******************
}
