package com.belravo.trillian.android;

import android.text.TextUtils;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class MediaServerDownloader 
{

	/**
	 * Maps a page URL from a known media host to a directly loadable image URL. Blocks are tried
	 * in order and the first host match returns. A null result means the host was recognised but
	 * no image URL could be built.
	 */
	private static String GetThumbnailUrlForSpecialMediaUrl(String originalUrl)
	{
		try
		{
			if (MediaServerDownloader.IsSpecialMediaUrlDirectFileStyle(originalUrl) && 
				(originalUrl.startsWith("http://www.dropbox.com") || originalUrl.startsWith("https://www.dropbox.com")))
			{
				// raw=1 is joined with '?' or '&' depending on whether a query already exists, and
				// a URL that already has it is kept.
				if (originalUrl.indexOf("raw=1")<0)
				{
					if (originalUrl.indexOf('?')<0)
						originalUrl = originalUrl + "?raw=1";
					else originalUrl = originalUrl + "&raw=1";
				}
				return originalUrl;
			}
			
			{
				int replacementIndex = -1;
				replacementIndex = originalUrl.indexOf("flic.kr/p/");
				if (replacementIndex>=0)
				{
					replacementIndex += ("flic.kr/p/").length();
					String tempRemainderString = originalUrl.substring(replacementIndex);
					if (!tempRemainderString.isEmpty())
					{
						if (tempRemainderString.indexOf("img/")<0)
							return "https://flic.kr/p/img/" + tempRemainderString + "_m.jpg";
						else return originalUrl;
					}
					return null;
				}
			}
			
			{
				int replacementIndexEnd_Default = -1;
				int replacementIndexEnd1 = -1;
				int replacementIndexEnd2 = -1;
				int replacementIndexEnd3 = -1;
				int replacementIndexStart = -1;
				
				replacementIndexStart = originalUrl.indexOf("youtube.com/");
				if (replacementIndexStart>=0)
				{
					replacementIndexStart = originalUrl.indexOf("watch?v=");
					if (replacementIndexStart>=0)
					{
						replacementIndexStart += ("watch?v=").length();
						// the video id ends at the first '&', '?' or '#' after it
						replacementIndexEnd1 = originalUrl.indexOf("&", replacementIndexStart);
						replacementIndexEnd1 = Math.min(replacementIndexEnd1, (replacementIndexEnd1>=0)?replacementIndexEnd1:replacementIndexEnd_Default);
						replacementIndexEnd2 = originalUrl.indexOf("?", replacementIndexStart);
						replacementIndexEnd2 = Math.min((replacementIndexEnd1<0)?replacementIndexEnd2:replacementIndexEnd1, (replacementIndexEnd2>=0)?replacementIndexEnd2:replacementIndexEnd1);
						replacementIndexEnd3 = originalUrl.indexOf("#", replacementIndexStart);
						replacementIndexEnd3 = Math.min((replacementIndexEnd2<0)?replacementIndexEnd3:replacementIndexEnd2, (replacementIndexEnd3>=0)?replacementIndexEnd3:replacementIndexEnd2);
						String fixedUrl = "https://img.youtube.com/vi/" + ((replacementIndexEnd3>=0)?originalUrl.substring(replacementIndexStart, replacementIndexEnd3):originalUrl.substring(replacementIndexStart)) + "/0.jpg";
						return fixedUrl;
					}
					// img.youtube.com/ also contains youtube.com/, so image URLs reach this check
					// only through the outer youtube.com/ branch. Any other youtube.com URL
					// without watch?v= yields null.
					replacementIndexStart = originalUrl.indexOf("img.youtube.com/");
					if (replacementIndexStart>=0)
					{
						replacementIndexEnd1 = originalUrl.indexOf(".jpg");
						if (replacementIndexEnd1>=0)
							return originalUrl;
					}
					return null;
				}
				else
				{
					replacementIndexStart = originalUrl.indexOf("youtu.be/");
					if (replacementIndexStart>=0)
					{
						// This finds the slash of youtu.be/ itself, so the id starts right after
						// it. For example, youtu.be/abc?t=5 gives the id abc.
						replacementIndexStart = originalUrl.indexOf("/", replacementIndexStart);
						if (replacementIndexStart>=0)
						{
							replacementIndexStart += 1;
							replacementIndexEnd1 = originalUrl.indexOf("&", replacementIndexStart);
							replacementIndexEnd1 = Math.min(replacementIndexEnd1, (replacementIndexEnd1>=0)?replacementIndexEnd1:replacementIndexEnd_Default);
							replacementIndexEnd2 = originalUrl.indexOf("?", replacementIndexStart);
							replacementIndexEnd2 = Math.min((replacementIndexEnd1<0)?replacementIndexEnd2:replacementIndexEnd1, (replacementIndexEnd2>=0)?replacementIndexEnd2:replacementIndexEnd1);
							replacementIndexEnd3 = originalUrl.indexOf("#", replacementIndexStart);
							replacementIndexEnd3 = Math.min((replacementIndexEnd2<0)?replacementIndexEnd3:replacementIndexEnd2, (replacementIndexEnd3>=0)?replacementIndexEnd3:replacementIndexEnd2);
							String fixedUrl = "https://img.youtube.com/vi/" + ((replacementIndexEnd3>=0)?originalUrl.substring(replacementIndexStart, replacementIndexEnd3):originalUrl.substring(replacementIndexStart)) + "/0.jpg";
							return fixedUrl;
						}
						return null;
					}
				}
			}
			
			{
				int replacementIndexStart = -1;
				int replacementIndexEnd1 = -1;
				replacementIndexStart = originalUrl.indexOf("instagram.com/");
				if (replacementIndexStart<0)
					replacementIndexStart = originalUrl.indexOf("instagr.am/");
				if (replacementIndexStart>=0)
				{
					// The query is dropped first. For example, instagram.com/p/X/?a=1 becomes
					// instagram.com/p/X/media/?size=t.
					replacementIndexEnd1 = originalUrl.indexOf("?");
					String fixedUrl = (replacementIndexEnd1>=0) ? originalUrl.substring(0, replacementIndexEnd1) : originalUrl;
					if (originalUrl.indexOf("media/?size=t")<0)
						fixedUrl = fixedUrl + ((fixedUrl.charAt(fixedUrl.length()-1)!='/')?"/media/?size=t":"media/?size=t");
					return fixedUrl;
				}
			}

			{
				// i.imgur.com/ and i.stack.imgur.com/ both contain imgur.com/, so these two blocks
				// must stay ahead of the plain imgur.com/ block or that block would handle them.
				int replacementIndexStart = -1;
				int replacementIndexEnd1 = -1;
				replacementIndexStart = originalUrl.indexOf("i.imgur.com/");
				if (replacementIndexStart>=0)
				{
					replacementIndexStart += "i.imgur.com/".length();
					String tempRemainderString = originalUrl.substring(replacementIndexStart);
					if (!tempRemainderString.isEmpty())
					{
						// For example, i.imgur.com/abc.jpg becomes i.imgur.com/abch.jpg, and a
						// name already ending in h is kept. A remainder starting with '.' makes
						// charAt(-1) throw, and the outer catch returns null.
						replacementIndexEnd1 = tempRemainderString.indexOf(".");
						if (replacementIndexEnd1>=0)
						{
							// insert 'h' before the extension unless already there
							if (tempRemainderString.charAt(replacementIndexEnd1-1)!='h')
							{
								String tempRemainderString2 = "h";
								tempRemainderString2 += originalUrl.substring(replacementIndexStart+replacementIndexEnd1);
								originalUrl = originalUrl.substring(0, replacementIndexStart+replacementIndexEnd1) + tempRemainderString2;
							}
							return originalUrl;
						}
					}
					return null;
				}
			}

			{
				int replacementIndexStart = -1;
				int replacementIndexEnd1 = -1;
				replacementIndexStart = originalUrl.indexOf("i.stack.imgur.com/");
				if (replacementIndexStart>=0)
				{
					replacementIndexStart += "i.stack.imgur.com/".length();
					String tempRemainderString = originalUrl.substring(replacementIndexStart);
					if (!tempRemainderString.isEmpty())
					{
						replacementIndexEnd1 = tempRemainderString.indexOf(".");
						if (replacementIndexEnd1>=0)
						{
							if (tempRemainderString.charAt(replacementIndexEnd1-1)!='h')
							{
								String tempRemainderString2 = "h";
								tempRemainderString2 += originalUrl.substring(replacementIndexStart+replacementIndexEnd1);
								originalUrl = originalUrl.substring(0, replacementIndexStart+replacementIndexEnd1) + tempRemainderString2;
							}
							return originalUrl;
						}
					}
					return null;
				}
			}
			
			{
				int replacementIndexStart = -1;
				int replacementIndexEnd1 = -1;
				replacementIndexStart = originalUrl.indexOf("imgur.com/");
				if (replacementIndexStart>=0)
				{
					replacementIndexStart += "imgur.com/".length();
					replacementIndexEnd1 = originalUrl.indexOf("/", replacementIndexStart);
					String tempRemainderString = originalUrl.substring(replacementIndexStart);
					// Only a single path segment is converted. Paths with a further '/' return
					// null, as does a name without a '.'.
					if (!tempRemainderString.isEmpty() && replacementIndexEnd1<0)
					{
						//create fixed imgur media url
						replacementIndexEnd1 = tempRemainderString.indexOf(".");
						if (replacementIndexEnd1>=0)
						{
							if (tempRemainderString.charAt(replacementIndexEnd1-1)!='h')
							{
								String tempRemainderString2 = "h";
								tempRemainderString2 += originalUrl.substring(replacementIndexStart+replacementIndexEnd1);
								originalUrl = originalUrl.substring(0, replacementIndexStart+replacementIndexEnd1) + tempRemainderString2;
							}
							return originalUrl;
						}
					}
					return null;
				}
			}
			
			{
				int replacementIndexStart = -1;
				replacementIndexStart = originalUrl.indexOf("p.twimg.com/");													//twitter image url: using :thumb at the end of the url
				if (replacementIndexStart>=0)
				{
					replacementIndexStart += "p.twimg.com/".length();
					// For example, p.twimg.com/a.jpg:large becomes p.twimg.com/a.jpg:thumb.
					// Without a colon, :thumb is appended.
					int replacementIndexEnd1 = originalUrl.indexOf(":", replacementIndexStart);
					if (replacementIndexEnd1<0)
						originalUrl += ":thumb";
					else originalUrl = originalUrl.substring(0, replacementIndexEnd1) + ":thumb";
					return originalUrl;
				}
			}
			
			{
				int replacementIndexStart = -1;
				int replacementIndexEnd1 = -1;
				replacementIndexStart = originalUrl.indexOf("giphy.com/gifs/");
				if (replacementIndexStart>=0)
				{
					replacementIndexEnd1 = originalUrl.lastIndexOf("-");
					if (replacementIndexEnd1>=0)
						return "https://i.giphy.com/" + originalUrl.substring(replacementIndexEnd1+1) + ".gif";
					// Without a '-', a further '/' after /gifs/ means a category page, which gives
					// null. Otherwise the whole segment is the id.
					replacementIndexEnd1 = originalUrl.indexOf("/", originalUrl.indexOf("/gifs/")+"/gifs/".length());
					if (replacementIndexEnd1>=0)
						return null;								//> media url was from category! not supporting category gifs!
					return "https://i.giphy.com/" + originalUrl.substring(originalUrl.indexOf("/gifs/")+"/gifs/".length()) + ".gif";
				}
			}
			
			// URLs from no listed host are returned unchanged.
			return originalUrl;
		}
		catch (Throwable e) { }
		// Any exception, including one from a null URL, yields null.
		return null;
	}
	
	/**
	 * All access goes through synchronized(keyObjectMap_). The map is keyed by the remote URL, and
	 * lastTouchedTimestamp_ decides what eviction removes first.
	 */
	private static Hashtable<String, MediaObjectInfo> keyObjectMap_ = new Hashtable<String, MediaObjectInfo>(10);
	
	/**
	 * A lookup counts as use: it refreshes the timestamp so the entry survives eviction longer.
	 * Returns null when the key is absent.
	 */
	public static final MediaObjectInfo GetMediaObjectInCache(String key)
	{
		synchronized (keyObjectMap_)
		{
			MediaObjectInfo meta = keyObjectMap_.get(key);
			if (meta!=null) meta.lastTouchedTimestamp_ = System.currentTimeMillis();
			return meta;
		} 
	}
	
	/**
	 * An existing entry is returned with only its timestamp refreshed, and its urlObjectLocal_ is
	 * not replaced. A null URL returns null.
	 */
	public static final MediaObjectInfo AddMediaObjectToCache(String urlObject_, String urlObjectLocal_)
	{
		if (urlObject_==null) return null;
		synchronized (keyObjectMap_)
		{
			MediaObjectInfo meta = keyObjectMap_.get(urlObject_);
			if (meta!=null)
			{
				meta.lastTouchedTimestamp_ = System.currentTimeMillis();
				return meta;
			}
			else
			{
				meta = new MediaObjectInfo();
				meta.urlObject_ = urlObject_;
				meta.urlObjectLocal_ = urlObjectLocal_;
				meta.lastTouchedTimestamp_ = System.currentTimeMillis();
				keyObjectMap_.put(meta.urlObject_, meta);
			}
			// Eviction saves the cache itself whenever it removes something, so save here only
			// when it did not. This avoids a second write.
			if (!RemoveSomeMediaObjectsOptimizationForMaxCount())
				SaveMediaObjectCache(true);
			return meta;
		}
	}
	
	/**
	 * Replaces any entry with the same URL. Eviction runs after the lock is released and takes the
	 * lock itself.
	 */
	private final void AddMediaObjectToCache(MediaObjectInfo meta)
	{
		if (meta==null || meta.urlObject_==null) return;
		synchronized (keyObjectMap_)
		{
			meta.lastTouchedTimestamp_ = System.currentTimeMillis();
			keyObjectMap_.put(meta.urlObject_, meta);
		}
		if (!RemoveSomeMediaObjectsOptimizationForMaxCount())
			SaveMediaObjectCache(true);
	}

	/**
	 * Empties the cache and writes the empty state straight away.
	 */
	public static void RemoveAllImportantSensitiveData()
	{
		synchronized (keyObjectMap_)
		{
			keyObjectMap_.clear();
			SaveMediaObjectCache(false);
		}
	}
	
	/**
	 * Runs only above 120 entries and drops up to 50 of the least recently touched ones, deleting
	 * their cached files. For example, 121 entries leave 71. It saves itself and returns true when
	 * something was removed.
	 */
	private static boolean RemoveSomeMediaObjectsOptimizationForMaxCount()
	{
		boolean return_removedSomeMedia = false;
		
		synchronized (keyObjectMap_)
		{
			int max_check_times = 120;
			
			int objs = keyObjectMap_.size();
			
			if (objs > max_check_times)
			{
				Vector<String> arrayListOfObjsToRemove = new Vector<String>();
				Vector<MediaObjectInfo> arrayListOfObjsForSortingByLastTouchedTimestamp = new Vector<MediaObjectInfo>();
				
				Iterator<?> it1 = keyObjectMap_.entrySet().iterator();
				while (it1.hasNext())
				{
					@SuppressWarnings("unchecked")
					Map.Entry<String, MediaObjectInfo> meh = (Map.Entry<String, MediaObjectInfo>)it1.next();
					String key = meh.getKey();
					MediaObjectInfo obj = meh.getValue();
					// The list is kept in ascending timestamp order, oldest first. The comparator
					// never returns 0, so equal timestamps keep no fixed order.
					Utils.SortUtils.AddInAscent(arrayListOfObjsForSortingByLastTouchedTimestamp, new Comparator<MediaObjectInfo> () {

						@Override
						public int compare(MediaObjectInfo lhs, MediaObjectInfo rhs) {
							return (lhs.lastTouchedTimestamp_ < rhs.lastTouchedTimestamp_) ? -1 : 1;
						}
						
						@Override
						public boolean equals(
								Object object) {
							return (object.equals(this));
						}
						
					}, obj);
				}
				
				// drop at most 50 of the least recently touched objects
				int removedCounter = 0;
				// The size exceeds 120 here, so elementAt(i) for i below 120 stays in range.
				for (int i = 0; i < max_check_times; i++)
				{
					if (removedCounter < 50 && removedCounter < arrayListOfObjsForSortingByLastTouchedTimestamp.size())
					{
						MediaObjectInfo obj = arrayListOfObjsForSortingByLastTouchedTimestamp.elementAt(i);
						if (obj!=null)
						{
							
							try { if (obj.urlObjectLocal_!=null) Utils.RemoveFile(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(obj.urlObjectLocal_)); } catch (Throwable e) { }
							try { if (obj.urlObjectLocal_pendingDownload_!=null) Utils.RemoveFile(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(obj.urlObjectLocal_pendingDownload_)); } catch (Throwable e) { }
							try { if (obj.urlTenorTinyGifLocal_!=null) Utils.RemoveFile(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(obj.urlTenorTinyGifLocal_)); } catch (Throwable e) { }
							try { if (obj.urlTenorBigGifLocal_!=null) Utils.RemoveFile(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(obj.urlTenorBigGifLocal_)); } catch (Throwable e) { }
							
							arrayListOfObjsToRemove.add(obj.urlObject_);
							removedCounter++;
							
						}
					}
					else break;
				}
				
				// Keys are collected first and removed after the iteration, because removing from
				// the Hashtable while iterating its entry set would break the iterator.
				for (int i = 0; i < arrayListOfObjsToRemove.size(); i++)
				{
					String element = arrayListOfObjsToRemove.elementAt(i);
					keyObjectMap_.remove(element);
					return_removedSomeMedia = true;
				}
				arrayListOfObjsToRemove.clear();
				arrayListOfObjsForSortingByLastTouchedTimestamp.clear();
				
			}
		}
		
		if (return_removedSomeMedia)
			SaveMediaObjectCache(true);
		
		return return_removedSomeMedia;
		
	}
	
	/**
	 * Removes every entry not touched for more than seven days, together with its files, after
	 * first clearing unneeded image-cache data. Saves when anything was removed.
	 */
	public static boolean RemoveSomeMediaObjectsOptimizationForOldestObjects()
	{
		
		try { AstraAccountProfile.GetInstance().ClearImageCacheFromUnnecessaryData(); } catch (Throwable e) { }
		
		boolean return_removedSomeMedia = false;
		
		synchronized (keyObjectMap_)
		{
			
			// 86400000 * 7 is 604,800,000 ms, one week. The product is computed in int before
			// widening to long, so a longer span written the same way could overflow.
			long lowest_random_launch_diff_object_lastTouchedTimestamp = 86400000 * 7; //7 days
			
			Vector<String> arrayListOfObjsToRemove = new Vector<String>();
			Vector<MediaObjectInfo> arrayListOfObjsForSortingByLastTouchedTimestamp = new Vector<MediaObjectInfo>();
			
			Iterator<?> it1 = keyObjectMap_.entrySet().iterator();
			while (it1.hasNext())
			{
				@SuppressWarnings("unchecked")
				Map.Entry<String, MediaObjectInfo> meh = (Map.Entry<String, MediaObjectInfo>)it1.next();
				String key = meh.getKey();
				MediaObjectInfo obj = meh.getValue();
				Utils.SortUtils.AddInAscent(arrayListOfObjsForSortingByLastTouchedTimestamp, new Comparator<MediaObjectInfo> () {

					@Override
					public int compare(MediaObjectInfo lhs, MediaObjectInfo rhs) {
						return (lhs.lastTouchedTimestamp_ < rhs.lastTouchedTimestamp_) ? -1 : 1;
					}
					
					@Override
					public boolean equals(
							Object object) {
						return (object.equals(this));
					}
					
				}, obj);
			}
			
			int objs = arrayListOfObjsForSortingByLastTouchedTimestamp.size();
			
			for (int i = 0; i < objs && i < arrayListOfObjsForSortingByLastTouchedTimestamp.size(); i++)
			{
				MediaObjectInfo obj = arrayListOfObjsForSortingByLastTouchedTimestamp.elementAt(i);
				if (obj!=null)
				{
					
					if ( (System.currentTimeMillis() - obj.lastTouchedTimestamp_) > lowest_random_launch_diff_object_lastTouchedTimestamp)
					{
						
						try { if (obj.urlObjectLocal_!=null) Utils.RemoveFile(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(obj.urlObjectLocal_)); } catch (Throwable e) { }
						try { if (obj.urlObjectLocal_pendingDownload_!=null) Utils.RemoveFile(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(obj.urlObjectLocal_pendingDownload_)); } catch (Throwable e) { }
						try { if (obj.urlTenorTinyGifLocal_!=null) Utils.RemoveFile(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(obj.urlTenorTinyGifLocal_)); } catch (Throwable e) { }
						try { if (obj.urlTenorBigGifLocal_!=null) Utils.RemoveFile(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(obj.urlTenorBigGifLocal_)); } catch (Throwable e) { }
						
						arrayListOfObjsToRemove.add(obj.urlObject_);
						
					}
				}
			}

			for (int i = 0; i < arrayListOfObjsToRemove.size(); i++)
			{
				String element = arrayListOfObjsToRemove.elementAt(i);
				keyObjectMap_.remove(element);
				return_removedSomeMedia = true;
			}
			arrayListOfObjsToRemove.clear();
			arrayListOfObjsForSortingByLastTouchedTimestamp.clear();
			
		}
		
		if (return_removedSomeMedia)
			SaveMediaObjectCache(true);
		
		return return_removedSomeMedia;
		
	}
	
	/**
	 * Detaches localFilePath from every field that holds it. Entries then left with no local file
	 * are removed. The cache is saved only when forceBreak is true.
	 */
	public static boolean RemoveMediaObjectForFilePath(String localFilePath, boolean forceBreak)
	{
		
		boolean return_removedSomeMedia = false;
		
		synchronized (keyObjectMap_)
		{
			
			Vector<MediaObjectInfo> arrayListOfObjsToRemove = new Vector<MediaObjectInfo>();
			
			Iterator<?> it1 = keyObjectMap_.entrySet().iterator();
			while (it1.hasNext())
			{
				@SuppressWarnings("unchecked")
				Map.Entry<String, MediaObjectInfo> meh = (Map.Entry<String, MediaObjectInfo>)it1.next();
				String key = meh.getKey();
				MediaObjectInfo obj = meh.getValue();
				if (Utils.strEqual(obj.urlObjectLocal_,localFilePath))
					obj.urlObjectLocal_ = null;
				if (Utils.strEqual(obj.urlObjectLocal_pendingDownload_,localFilePath))
					obj.urlObjectLocal_pendingDownload_ = null;
				if (Utils.strEqual(obj.urlThumbnailLocal_,localFilePath))
					obj.urlThumbnailLocal_ = null;
				if (Utils.strEqual(obj.urlTenorTinyGifLocal_,localFilePath))
					obj.urlTenorTinyGifLocal_ = null;
				if (Utils.strEqual(obj.urlTenorBigGifLocal_,localFilePath))
					obj.urlTenorBigGifLocal_ = null;
				// objects left without any local file are dropped from the cache
				if (obj.urlObjectLocal_==null && obj.urlObjectLocal_pendingDownload_==null && obj.urlTenorTinyGifLocal_==null && obj.urlTenorBigGifLocal_==null)
				{
					arrayListOfObjsToRemove.add(obj);
				}
			}
			
			for (int i = 0; i < arrayListOfObjsToRemove.size(); i++)
			{
				MediaObjectInfo meh = arrayListOfObjsToRemove.elementAt(i);
				try { if (meh.urlObjectLocal_!=null) Utils.RemoveFile(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(meh.urlObjectLocal_)); } catch (Throwable e) { }
				try { if (meh.urlObjectLocal_pendingDownload_!=null) Utils.RemoveFile(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(meh.urlObjectLocal_pendingDownload_)); } catch (Throwable e) { }
				try { if (meh.urlTenorTinyGifLocal_!=null) Utils.RemoveFile(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(meh.urlTenorTinyGifLocal_)); } catch (Throwable e) { }
				try { if (meh.urlTenorBigGifLocal_!=null) Utils.RemoveFile(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(meh.urlTenorBigGifLocal_)); } catch (Throwable e) { }
				keyObjectMap_.remove(meh.urlObject_);
				return_removedSomeMedia = true;
			}
			arrayListOfObjsToRemove.clear();
			
		}
		
		if (return_removedSomeMedia && forceBreak)
			SaveMediaObjectCache(true);
		
		return return_removedSomeMedia;
		
	}
	
	/**
	 * Loads only into an empty map, so live entries are never overwritten. The stored string holds
	 * ';'-separated pairs of a Base64 key and a Base64 value. A trailing unpaired element is
	 * ignored.
	 */
	public static final void LoadMediaObjectCache()
	{
		// Any exception stops loading silently, and entries already put stay in the map.
		try
		{
			
			synchronized (keyObjectMap_) 
			{
				
				if (!(keyObjectMap_.isEmpty()))
					return;
				
				String str = GlobalPersistentStorage.GetInstance().GetOptionValue("GLOBAL_OPTION_MEDIA_OBJECTS_CACHE");
				if (str==null || str.length()<=0)
				{
					return;
				}

				String[] arr = TextUtils.split(str, ";");
				if (arr!=null)
				{
					for (int i = 0; i < arr.length; i+=2)
					{
						if (i + 1 < arr.length)
						{
							String k = Utils.DecodeBase64(arr[i]);
							String v = Utils.DecodeBase64(arr[i+1]);
							Hashtable<String, String> info = Utils.ConvertToHashtable(v);
							MediaObjectInfo obj = new MediaObjectInfo();
							obj.urlObject_ = Utils.ConvertFromURLEncoding(Utils.NullForEmptyString(info.get("urlObject_")));
							obj.urlThumbnail_ = Utils.ConvertFromURLEncoding(Utils.NullForEmptyString(info.get("urlThumbnail_")));
							// Each numeric field is parsed in its own try, so a missing or
							// malformed value leaves that field at its default instead of dropping
							// the entry.
							obj.objectFileNameDisplay_ = Utils.ConvertFromURLEncoding(Utils.NullForEmptyString(info.get("objectFileNameDisplay_")));							try { obj.objectFileSize_ = Long.parseLong(Utils.ConvertFromURLEncoding(Utils.NullForEmptyString(info.get("objectFileSize_")))); } catch (Throwable e) { }
							obj.mimeType_ = Utils.ConvertFromURLEncoding(Utils.NullForEmptyString(info.get("mimeType_")));
							try { obj.mediaFileDuration_ = Long.parseLong(Utils.ConvertFromURLEncoding(Utils.NullForEmptyString(info.get("mediaFileDuration_")))); } catch (Throwable e) { }
							obj.urlObjectLocal_ = Utils.ConvertFromURLEncoding(Utils.NullForEmptyString(info.get("urlObjectLocal_")));
							obj.urlObjectLocal_pendingDownload_ = Utils.ConvertFromURLEncoding(Utils.NullForEmptyString(info.get("urlObjectLocal_pendingDownload_")));
							obj.urlThumbnailLocal_ = Utils.ConvertFromURLEncoding(Utils.NullForEmptyString(info.get("urlThumbnailLocal_")));
							obj.urlTenorBigGif_ = Utils.ConvertFromURLEncoding(Utils.NullForEmptyString(info.get("urlTenorBigGif_")));
							try { obj.urlTenorBigGifSize_ = Long.parseLong(Utils.ConvertFromURLEncoding(Utils.NullForEmptyString(info.get("urlTenorBigGifSize_")))); } catch (Throwable e) { }
							try { obj.urlTenorBigGifWidth_ = Integer.parseInt(Utils.ConvertFromURLEncoding(Utils.NullForEmptyString(info.get("urlTenorBigGifWidth_")))); } catch (Throwable e) { }
							try { obj.urlTenorBigGifHeight_ = Integer.parseInt(Utils.ConvertFromURLEncoding(Utils.NullForEmptyString(info.get("urlTenorBigGifHeight_")))); } catch (Throwable e) { }
							obj.urlTenorTinyGif_ = Utils.ConvertFromURLEncoding(Utils.NullForEmptyString(info.get("urlTenorTinyGif_")));
							try { obj.urlTenorTinyGifSize_ = Long.parseLong(Utils.ConvertFromURLEncoding(Utils.NullForEmptyString(info.get("urlTenorTinyGifSize_")))); } catch (Throwable e) { }
							try { obj.urlTenorTinyGifWidth_ = Integer.parseInt(Utils.ConvertFromURLEncoding(Utils.NullForEmptyString(info.get("urlTenorTinyGifWidth_")))); } catch (Throwable e) { }
							try { obj.urlTenorTinyGifHeight_ = Integer.parseInt(Utils.ConvertFromURLEncoding(Utils.NullForEmptyString(info.get("urlTenorTinyGifHeight_")))); } catch (Throwable e) { }
							obj.urlTenorBigGifLocal_ = Utils.ConvertFromURLEncoding(Utils.NullForEmptyString(info.get("urlTenorBigGifLocal_")));
							obj.urlTenorTinyGifLocal_ = Utils.ConvertFromURLEncoding(Utils.NullForEmptyString(info.get("urlTenorTinyGifLocal_")));
							try { obj.useTenorBigGif_ = Integer.parseInt(Utils.ConvertFromURLEncoding(Utils.NullForEmptyString(info.get("useTenorBigGif_")))); } catch (Throwable e) { }
							try { obj.lastTouchedTimestamp_ = Long.parseLong(Utils.ConvertFromURLEncoding(Utils.NullForEmptyString(info.get("lastTouchedTimestamp_")))); } catch (Throwable e) { }
							try { obj.downloadProgress_ = Integer.parseInt(Utils.ConvertFromURLEncoding(Utils.NullForEmptyString(info.get("downloadProgress_")))); } catch (Throwable e) { }
							try { obj.downloadProgressBytes_ = Long.parseLong(Utils.ConvertFromURLEncoding(Utils.NullForEmptyString(info.get("downloadProgressBytes_")))); } catch (Throwable e) { }
							try { obj.downloadPaused_ = Boolean.parseBoolean(Utils.ConvertFromURLEncoding(Utils.NullForEmptyString(info.get("downloadPaused_")))); } catch (Throwable e) { }
							// The entry is stored under the decoded stored key, not under
							// obj.urlObject_.
							keyObjectMap_.put(k, obj);
						}
					}
				}
				else return;

			}
		}
		catch (Throwable e) { }
	}
	
}
