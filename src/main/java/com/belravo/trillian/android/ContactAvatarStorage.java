/*
 * Stores contact avatars as PNG files in a per-account avatar directory and reacts to incoming
 * avatar hashes. A single instance is created eagerly, and its write, delete, path and hash-check
 * methods are synchronized on it. Every file path comes from avatarPath, which appends
 * accountId_name.png to the directory for the current Astra account and rejects any result that
 * resolves outside that directory. checkAvatarHash treats an empty hash as a removed avatar, and
 * otherwise requests the remote avatar when the hash differs from the contact's stored avatar path
 * and Astra is logged in.
 */
package com.belravo.trillian.android;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

public final class ContactAvatarStorage
{

    private ContactAvatarStorage()
    {
        pending = new Vector(3);
        long l = 2000L;
        timeoutMs = l;
    }

    private final String avatarPath(String accountId, String name, boolean flag)
    {
        String astraAccount = TrillianAPI.GetInstance().GetAstraAccountName();
        String dir = MediaFileCache.getAvatarDir(astraAccount);
        // The file name is accountId, an underscore, name and ".png", appended directly to dir.
        return requireInsideDir(dir, dir + accountId + "_" + name + ".png");
    }

    private static String requireInsideDir(String dir, String path)
    {
        try
        {
            // Canonical paths resolve ".." and links, so dir /x/avatars with path
            // /x/avatars/../y.png gives /x/y.png and is rejected.
            String base = new File(dir).getCanonicalPath();
            // The trailing separator stops a sibling such as /x/avatars2 from passing the prefix
            // test against /x/avatars.
            if(!base.endsWith(File.separator))
                base = base + File.separator;
            if(new File(path).getCanonicalPath().startsWith(base))
                return path;
        }
        catch(IOException e)
        {
        }
        // An IOException during canonicalization also ends here, so every path that cannot be
        // verified is refused.
        throw new IllegalArgumentException("Avatar path outside of avatars directory");
    }

    public static final ContactAvatarStorage getInstance()
    {
        return instance;
    }

    /**
     * Pauses the fetcher, then clears its queues, each step guarded on its own. After that it
     * empties pending while holding the lock on the Vector itself, not on the instance.
     */
    public static final void clearAll()
    {
    	try 
    	{
            if(instance.fetcher != null)
                instance.fetcher.pause();
    	} 
    	catch (Throwable e) 
    	{
    	}
        
    	try 
    	{
            if(instance.fetcher != null)
                instance.fetcher.clearQueues();
    	} 
    	catch (Throwable e) 
    	{
    	}
        synchronized(instance.pending)
        {
	        instance.pending.clear();
        }
    }

    public final synchronized void checkAvatarHash(ContactList.Contact contact, String hash)
    {
    	String accountId;
    	String name;
    	String handle;
    	

    	accountId = contact.getAccountName();
    	
    	name = contact.getName();
    	
    	handle = contact.getHandle();
        
    	try 
    	{
    		// A null or empty hash means the contact has no avatar, so the file is deleted and the
    		// contact list entry is cleared.
    		if(hash == null || hash.length() <= 0)
        	{
        		try 
        		{
        			// The file path is keyed by the contact's group, while the remote request
        			// below uses the account name.
        			StringUtils.deleteFile(avatarPath(contact.getGroup(), name, false));
        		} 
        		catch (Throwable e)
        		{
        		}
        		
        		ContactList.getInstance().setAvatar(
        				contact.getGroup(), 
        				contact.getName(), 
        				null, 
        				null);
        		
        		return;
        	}
        	
        	// The new hash is compared with the contact's avatar path value, and a fetch is
        	// requested only on a mismatch.
        	if(!StringUtils.equalStrings(hash, contact.getAvatarPath()) && TrillianAPI.GetInstance().IsAstraLoggedIn())
        	{
        		TrillianAPI.GetInstance().GetRemoteAvatar(accountId, name, handle, hash);
        	}
		} 
    	catch (Exception e) 
    	{
    		LogFile.GetInstance().Write("ContactAvatarStorage.CheckAvatarHash Exception: Error during checking of avatar hash. What(): " + e.toString());
		}
    		    	
    }

    public final synchronized String getAvatarPath(ContactList.Contact contact)
    {
        // No exception is caught here, so an IllegalArgumentException from requireInsideDir
        // reaches the caller.
        return avatarPath(contact.getGroup(), contact.getName(), true);
    }

    public final void onContactAdded(ContactList.Contact contact)
    {
    }

    public final synchronized void deleteAvatar(ContactList.Contact contact)
    {
    	String name;
    	String accountId;
        
        accountId = contact.getGroup();
        name = contact.getName();
        try {
        	StringUtils.deleteFile(avatarPath(accountId, name, false));
        } catch (Throwable e) {
        }
    }

    public final synchronized void setAvatar(String accountId, String name, byte data[], String hash)
    {
        try
        {
            // Any failure, including a path outside the avatar directory, is logged and not
            // rethrown.
            StringUtils.writeFile(avatarPath(accountId, name, false), data, false);
        }
        catch(Exception exception)
        {
            LogFile.GetInstance().Write("ContactAvatarStorage.SetContactAvatar Exception: Error during setting of new avatar. What(): " + exception.toString());
        }
    }


    private static ContactAvatarStorage instance = new ContactAvatarStorage();
    private Vector pending;
    private ConnectionThread fetcher;
    private long timeoutMs;

}
