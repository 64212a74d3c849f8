/*
 * Catches uncaught exceptions, saves a text report for each one to a dump file, and later offers
 * the stored reports for sending by email. register arms reportPending and saves the previous
 * default handler. It then installs this object in that handler's place and copies package and
 * Build values into fields. uncaughtException builds the report from the date, getDeviceInfo
 * output and stack traces, writes it as crash-<millis>.dmp under dumpPath, and then passes the
 * exception on to the saved handler. When armed, sendStoredReports reads up to six dump files,
 * deletes them and opens an email chooser with their text. dumpPath and the device fields are set
 * only by collectBuildInfo, so register has to run before the other methods.
 */
package com.belravo.trillian.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class CrashReporter implements java.lang.Thread.UncaughtExceptionHandler
{
	/**
	 * The handler that was the default before register replaced it; uncaughtException passes every
	 * exception on to it once the dump is written.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler ;
	/**
	 * Directory for dump files, set by collectBuildInfo to the app's files directory plus
	 * "/dumps/"; the trailing slash lets callers append bare file names directly.
	 */
	String dumpPath ;
	
	/**
	 * These fields are filled once by collectBuildInfo and only read by getDeviceInfo; if
	 * getPackageInfo throws, the string fields stay null and print as "null", and time stays 0.
	 */
	String versionName ;
	String packageName ;
	String phoneModel ;
	String androidVersion ;
	String board ;
	String brand ;
	String device ;
	String display ;
	String fingerprint ;
	String host ;
	String id ;
	String model ;
	String product ;
	String tags;
	long time;
	String type;
	String user;

	/**
	 * Armed by register and uncaughtException and cleared by sendStoredReports before it touches
	 * any file, so each arming allows a single send attempt.
	 */
	private boolean reportPending = false;
	
	private static CrashReporter instance ;

	private String[] listDumpFiles()
	{
		File d2bDir = new File( dumpPath ) ;
		// Creates the dumps directory if it is missing so that list has a directory to read; only
		// the last path level is created.
		d2bDir.mkdir() ;
		
		// The filter keeps names ending in ".dmp", the suffix saveDump uses, and list returns bare
		// names, so callers prefix dumpPath to reach a file.
		String fileList[] = d2bDir.list(
			new FilenameFilter () 
			{
				@Override
				public boolean accept(File dir, String name) 
				{
					return name.endsWith(".dmp");
				}
			}
		) ;
		
		return fileList ;
	}
	
	private void saveDump( String Contents )
	{
		// A failed write is dropped silently, and no dump is kept for that crash.
		try
		{
			String sFileName = dumpPath ;
			
			// The millisecond timestamp keeps names distinct between crashes and supplies the
			// ".dmp" suffix that listDumpFiles filters on.
			sFileName += "crash-" + System.currentTimeMillis() + ".dmp" ;
			StringUtils.writeFile( sFileName, Contents.getBytes(), false ) ;
		}
		catch (Throwable t)
		{
			
		}
	}

	private void emailReport( Context context, String Contents )
	{

		String report = "Android crash dump file:\n\n" + Contents + "\n\n" ;
		
		// SENDTO with a bare "mailto:" URI limits the choice to apps that handle email; the
		// recipient, body and subject come from the extras.
		Intent i = new Intent(Intent.ACTION_SENDTO); 
        i.setData(  Uri.parse("mailto:") );
        i.putExtra(Intent.EXTRA_EMAIL, new String[] {"android-crash@support.example"} ) ;
	    i.putExtra(Intent.EXTRA_TEXT, report );
        i.putExtra(Intent.EXTRA_SUBJECT, "Android Crash Dump");

        // The chooser title comes from the themed string resources.
        String chooserTitle = ThemeResources2.getInstance().getString2(ResourceIds4.SEND_CRASH_REPORT_TITLE);
        Intent chooser = Intent.createChooser(i, chooserTitle);
        context.startActivity(chooser);
        
	}

	static CrashReporter getInstance()
	{
		if ( instance == null )
		{
			instance = new CrashReporter() ;
		}

		return instance ;
	}
	
	/**
	 * stored Reports are sent by email
	 * @param context
	 */
	public boolean sendStoredReports( Context context )
	{
		try
		{
			// Returns false without touching files only when nothing armed the flag; every other
			// path, including a caught failure, returns true.
			if ( reportPending == false )
				return false;
			
			// Cleared before the work starts, so a failure below is not retried on the next call.
			reportPending = false ;
			
			String fileList[] = this.listDumpFiles() ;
			if ( fileList.length > 0 )  // there is at least one trace file to send
			{
				int count = 0 ;
				String report = "" ;
				// Files are taken in the order File.list returns them, which is not defined, so
				// the six that are read are not chosen by age.
				for ( String FileName : fileList )
				{
					// only the first six traces are reported, the rest are just deleted
					if ( count++ > 5 )
					{
						new File( dumpPath + FileName ).delete() ;
						continue ;
					}
					
					report += "New Trace collected :\n" ;
					report += "=====================\n " ;
					
					String absoluteFileName = dumpPath + FileName ;
					
					FileReader fr = new FileReader( absoluteFileName );
					BufferedReader br = new BufferedReader(fr) ;
					
					String line = "" ;
					int linesCount = 0 ;
					// Only 200 lines will be sent by email
					while ( (line = br.readLine()) != null && linesCount < 200 )
					{	
						// The readLine in the loop condition runs before the count test, so on a
						// longer file the 201st line is read and then dropped.
						linesCount++ ;
						report += line + "\n" ;
					}		
					br.close() ;	
					
					// delete reported file
					new File( dumpPath + FileName ).delete() ;
				}	

				// All collected traces go out in one email; if anything in the loop throws,
				// control jumps to the catch and no email is sent, while files already handled
				// stay deleted.
				emailReport( context, report) ;
			}

		}
		catch (Throwable t)
		{
			t.printStackTrace() ;
		}

		return true;
	}
	
	public String getDeviceInfo() 
	{
		// Writes one "Label : value" line per field. Each append sits in its own try, so a lookup
		// that throws drops only that label and value, and the newline after it is still added.
		String machineInfo = "" ;
		
		// versionName
		try
		{
			machineInfo += "Version : " + versionName ;
		}
		catch( Throwable e )
		{}
		machineInfo += "\n" ;

		// packageName
		try
		{
			machineInfo += "Package : " + packageName ;
		}
		catch( Throwable e )
		{}

		machineInfo += "\n" ;
		try
		{
			machineInfo += "FilePath : " + dumpPath ;
		}
		catch( Throwable e )
		{}
		
		machineInfo += "\n" ;

		// phoneModel
		try
		{
			machineInfo += "Phone Model" + phoneModel ;
		}
		catch( Throwable e )
		{}

		machineInfo += "\n" ;

		// androidVersion
		try
		{
			machineInfo += "Android Version : " + androidVersion ;
		}
		catch( Throwable e )
		{}

		machineInfo += "\n" ;

		// board
		try
		{
			machineInfo += "Board : " + board ;
		}
		catch( Throwable e )
		{}

		machineInfo += "\n" ;

		// brand
		try
		{
			machineInfo += "Brand : " + brand ;
		}
		catch( Throwable e )
		{}

		machineInfo += "\n" ;

		// device
		try
		{
			machineInfo += "Device : " + device ;
		}
		catch( Throwable e )
		{}

		machineInfo += "\n" ;

		// display
		try
		{
			machineInfo += "Display : " + display ;
		}
		catch( Throwable e )
		{}

		machineInfo += "\n" ;

		// fingerPrint
		try
		{
			machineInfo += "Finger Print : " + fingerprint ;
		}
		catch( Throwable e )
		{}

		machineInfo += "\n" ;

		// host
		try
		{
			machineInfo += "Host : " + host ;
		}
		catch( Throwable e )
		{}

		machineInfo += "\n" ;

		// id
		try
		{
			machineInfo += "ID : " + id ;
		}
		catch( Throwable e )
		{}

		machineInfo += "\n" ;

		// model
		try
		{
			machineInfo += "Model : " + model ;
		}
		catch( Throwable e )
		{}

		machineInfo += "\n" ;

		// product
		try
		{
			machineInfo += "Product : " + product ;
		}
		catch( Throwable e )
		{}

		machineInfo += "\n" ;

		// tags
		try
		{
			machineInfo += "Tags : " + tags ;
		}
		catch( Throwable e )
		{}

		machineInfo += "\n" ;

		// time
		try
		{
			machineInfo += "Time : " + time ;
		}
		catch( Throwable e )
		{}

		machineInfo += "\n" ;

		// type
		try
		{
			machineInfo += "Type : " + type ;
		}
		catch( Throwable e )
		{}

		machineInfo += "\n" ;

		// user
		try
		{
			machineInfo += "User : " + user ;
		}
		catch( Throwable e )
		{}
	
		machineInfo += "\n" ;

		// AstraUserName
		try
		{
			// The concatenation is finished before the append, so if the account lookup throws,
			// the "AstraUserName : " label is left out as well.
			machineInfo += "AstraUserName : " + TrillianAPI.GetInstance().GetAstraAccountName() ;
		}
		catch( Throwable e )
		{}
		
		machineInfo += "\n" ;

		// Total internal memory
		try
		{
			machineInfo += "Total Internal memory : " + this.getTotalInternalMemory() ;
		}
		catch( Throwable e )
		{}
		
		machineInfo += "\n" ;

		// Available Internal Memory
		try
		{
			machineInfo += "Available Internal memory : " + this.getAvailableInternalMemory() ;
		}
		catch( Throwable e )
		{}
		
		machineInfo += "\n" ;

		return machineInfo ;
		
	}

	public void register( Context context )
	{
        // Arms sendStoredReports for this run.
        reportPending = true;
		// The previous handler is read before it is replaced, so uncaughtException can chain to
		// it.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler() ;
		Thread.setDefaultUncaughtExceptionHandler( this ) ;
		collectBuildInfo( context ) ;
	}
	
	
	
	void collectBuildInfo( Context context )
	{
		PackageManager pm = context.getPackageManager();
        PackageInfo pi;
        try {
            pi = pm.getPackageInfo(context.getPackageName(), 0);
             versionName = pi.versionName;
             packageName = pi.packageName;
             phoneModel = android.os.Build.MODEL;
             androidVersion = android.os.Build.VERSION.RELEASE;
             board = android.os.Build.BOARD;
             brand = android.os.Build.BRAND;
             device = android.os.Build.DEVICE;
             display = android.os.Build.DISPLAY;
             fingerprint = android.os.Build.FINGERPRINT;
             host = android.os.Build.HOST;
             id = android.os.Build.ID;
             model = android.os.Build.MODEL;
             product = android.os.Build.PRODUCT;
             tags = android.os.Build.TAGS;
             time = android.os.Build.TIME;
             type = android.os.Build.TYPE;
             user = android.os.Build.USER;  
             // Assigned last inside the try, so if getPackageInfo throws, dumpPath stays null
             // along with the other fields.
             dumpPath =  context.getFilesDir().getAbsolutePath() + "/dumps/"  ;
         }
         catch( Throwable e ) 
         {
        	e.printStackTrace() ;
         }
	}

    public long getAvailableInternalMemory()
    {
        @SuppressWarnings("deprecation")
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Each factor is cast to long before multiplying to avoid int overflow: 4096-byte blocks
        // times 1,000,000 blocks is 4,096,000,000, above the int maximum of 2,147,483,647.
        long bytesAvailable = (long)stat.getBlockSize() *(long)stat.getAvailableBlocks() ;
        return bytesAvailable;
    }

    public long getTotalInternalMemory()
    {
        @SuppressWarnings("deprecation")
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // The same product taken over all blocks gives the total size in bytes of the data
        // partition.
        long bytesAvailable = (long)stat.getBlockSize() *(long)stat.getBlockCount() ;
        return bytesAvailable;
    }

	@Override
	public void uncaughtException(Thread t, Throwable e)
	{
        try
        {
            // Re-arms reportPending in this process; the dump file written below is what
            // sendStoredReports reads later.
            reportPending = true;
            try
            {
                // Stores "uncaughtException" = "1" in the account preferences; commit writes
                // synchronously before the process goes on to die, and a failure here is ignored
                // so the dump is still written.
                SharedPreferences.Editor editor = MediaFileCache.getInstance().getAccountPrefs().edit();
                editor.putString( "uncaughtException", "1" );
                editor.commit();
            }
            catch(Throwable e2)
            {

            }
            

            
            String Report = "" ;
            Date CurrentDate = new Date() ;
            
            // Current Date
            try
            {
                Report += "Error Report collected on : " + CurrentDate.toString() ;

            }
            catch( Throwable e1 )
            {}
            
            Report += "\n" ;
            Report += "\n" ;
            Report += "Informations :" ;
            Report += "\n" ;
            Report += "==============" ;
            
            Report += "\n" ;
            Report += "\n" ;
            
            // Device information
            try
            {
                Report += this.getDeviceInfo() ;
            }
            catch( Throwable e1 ){}
            
            Report += "\n" ;
            Report += "\n" ;
            
            Report += "Stack : \n" ;
            Report += "======= \n" ;
            // A single StringWriter is reused: the main trace goes in first, then the buffer is
            // emptied before each cause so that only that cause's trace is appended.
            final StringWriter result = new StringWriter() ;
            PrintWriter printWriter = new PrintWriter( result ) ;
            e.printStackTrace( printWriter ) ;
            String stacktrace = result.toString() ;
            Report += stacktrace ;
            
            Report += "\n" ;
            Report += "Cause : \n" ;
            Report += "======= \n" ;
            
            // append the stack traces of the chained causes
            Throwable cause = e.getCause() ;
            while (cause != null)
            {
                result.getBuffer().setLength(0);
                cause.printStackTrace(printWriter);
                Report += result.toString();
                cause = cause.getCause();
            }
            printWriter.close() ;
        
            Report += "****  End of current Report ***" ;
            saveDump( Report ) ;
            
            // Runs after saveDump; a throw from either one is caught below.
            LogFile.GetInstance().SaveToFile() ;
            
        }
        catch( Throwable t2 )
        {
            
        }
        
        // Sits outside the try, so the saved handler receives the exception even when building or
        // saving the report failed.
        defaultHandler.uncaughtException( t, e) ;
	
	}

}
