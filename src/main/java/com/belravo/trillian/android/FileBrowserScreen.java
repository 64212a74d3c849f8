/*
 * Lets the user walk a folder tree below a fixed upper limit and, in folder-picking mode, hand the
 * folder currently shown back to the caller. onCreate sets that limit and the start folder from
 * the launching intent, then BrowseTo lists a folder into directoryEntries_ through Fill. Most
 * later actions go back through BrowseTo so the list matches the disk: tapping a row, Back,
 * refresh, and creating or removing a folder. Rows hold paths relative to currentDirectory_, so
 * the field and the list must change together, and BrowseTo updates both in one step.
 * DisplayForResult is the entry point for callers that expect a folder URI back.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import android.view.Menu;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class FileBrowserScreen extends ListActivityBase
{
	/**
	 * Mode in which only subfolders are listed and the choose-folder menu item is offered; it is
	 * also the default when the intent carries no mode.
	 */
	public final static int FBM_PICK_FOLDER						= 1;
	
	/**
	 * Menu ids offset from Menu.FIRST; each id is also passed as the item's order, so items appear
	 * in this numeric order.
	 */
	private final int MENU_CHOOSE_FOLDER						= (Menu.FIRST + 0);
	private final int MENU_NEW_FOLDER					 		= (Menu.FIRST + 1);
	private final int MENU_REMOVE_FOLDER						= (Menu.FIRST + 2);
	private final int MENU_REFRESH_FOLDER						= (Menu.FIRST + 3);
	
	/**
	 * Static, so each id is obtained once when the class loads and is shared by every instance of
	 * the screen.
	 */
	private final static int DIALOG_NEW_FOLDER_ID				= ActivityQueue.BuildUniqueDialogID(); 
	private final static int DIALOG_REMOVE_FOLDER_ID			= ActivityQueue.BuildUniqueDialogID();
	
	/**
	 * Result of the most recent storage-state check in BrowseTo; Back moves upward only while this
	 * is true.
	 */
	private boolean lastSDCardMountedCheck_;
	
	private File currentDirectory_;
	private File homeDirectory_;
	
	/**
	 * Upper limit of navigation: HasParent reports no parent here, so no ".." row is shown and
	 * Back leaves the screen. onCreate sets it to the external storage path, or to "/" if reading
	 * that path throws.
	 */
	private String TOPMOST_ROOT = null;
	
	/**
	 * Backing list of the adapter: an optional ".." first, then each child's absolute path with
	 * the current folder's path cut from the front.
	 */
	private List<String> directoryEntries_ = new ArrayList<String>();
	
	private int mode_ = FBM_PICK_FOLDER;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.SetAllowWindowTitle(true);
	  			
		super.onCreate(savedInstanceState);
		
		try 
		{ 
			TOPMOST_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		catch (Throwable e)
		{
			TOPMOST_ROOT = "/";
		}
		
		try
		{
			Intent intent = getIntent();
			
			// The key must match the one DisplayForResult writes.
			mode_ = intent.getIntExtra("com.belravo.trillian.android.FileBrowserScreen.mode", FBM_PICK_FOLDER);
			
			// When the intent has no data, as after DisplayForResult with a null initialFolder,
			// getData() returns null and this line throws; the catch below then starts at
			// TOPMOST_ROOT, the same result as an empty path.
			if (intent.getData().getPath() != null &&
				intent.getData().getPath().length() > 0)
			{
				homeDirectory_ = currentDirectory_ = 
						new File(intent.getData().getPath());
			}
			else
			{
				homeDirectory_ = currentDirectory_ = new File(TOPMOST_ROOT);
			}
		}
		catch (Throwable e)
		{
			homeDirectory_ = currentDirectory_ = new File(TOPMOST_ROOT);
		}
		
		getListView().setOnCreateContextMenuListener
		(
			new View.OnCreateContextMenuListener()
			{
				
				@Override
				public void onCreateContextMenu(
					ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
				{
					try
					{
						// Final so the dialog's click handler, which runs later, still sees the
						// name captured when the menu opened, even if the list has been refilled
						// since.
						final String folderName;
						
						AdapterView.AdapterContextMenuInfo info =
							(AdapterView.AdapterContextMenuInfo) menuInfo;
						
						// info.position indexes directoryEntries_ directly because the adapter is
						// built over that same list.
						folderName = directoryEntries_.get(info.position);
						
						// The parent entry cannot be removed, so it gets no menu.
						if (folderName.equals(".."))
						{
							return;
						}
						
						menu.setHeaderTitle(folderName);
						
						menu.add
						(
							0,
							MENU_REMOVE_FOLDER, 
							MENU_REMOVE_FOLDER, 
							R.string.TEXT__FileExplorerDialog__MENU__Remove_folder
						).setOnMenuItemClickListener
						(
							new MenuItem.OnMenuItemClickListener()
							{
							
								@Override
								public boolean onMenuItemClick(MenuItem item)
								{
									ActivityQueue.GetInstance().ShowDialog
									(
										DIALOG_REMOVE_FOLDER_ID, 
										new ActivityQueue.DialogBuilder()
										{
											@Override
											public Dialog Create(
												int dialogID,
												Activity activity,
												ActivityQueue.ExtendedDialogBuilderData extendedDialogData)
											{
			        							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			        							
			        							builder.setMessage
			        							(
			        								ResourcesStuff.GetInstance().GetString
			        								(
		            									R.string.TEXT__FileExplorerDialog__Dialog__Remove_folder_Title,
		            									new String[]{ "file", folderName }
		            								)
			        							)
			        								.setCancelable(false)
			        								.setPositiveButton
			        								(
			        									activity.getResources().getText(R.string.TEXT__Button__Remove),
			        									new DialogInterface.OnClickListener()
			        									{
			        										public void onClick
			        										(
			        											DialogInterface dialog,
			        											int id
			        										)
			        										{
		            											String path = currentDirectory_.getAbsolutePath();
		            											
		            											// Adds a separator only when the path lacks a
		            											// trailing one, as "/" already has.
		            											path += (path.endsWith("/") ? "" : "/");
		            											
		            											try
		            											{
		            												// A failure is shown as a toast on the application
		            												// context; the list is reloaded in either case on
		            												// the next step, so it shows whatever is actually
		            												// left on disk.
		            												Utils.RemoveDir(path + folderName);
		            											}
		            											catch (Throwable ex)
		            											{
		            												Toast.makeText
		        													(
		        														TrillianApplication.GetTrillianAppInstance(),
		        														ResourcesStuff.GetInstance().GetString
		                												(
		            														R.string.TEXT__Dialog__Unexpected_Error_Text,
		            														new String[]{ "text", ex.toString() }
		            													), 
		        														Toast.LENGTH_SHORT
		        													).show();
		            											}
		            											
		            											BrowseTo(currentDirectory_);
			        										}
			        									}
			        								)
			        								.setNegativeButton
			        								(
			        									activity.getResources().getText(R.string.TEXT__Button__Cancel),
			        									new DialogInterface.OnClickListener()
			        									{
			        										public void onClick
			        										(
			        											DialogInterface dialog,
			        											int id
			        										)
			        										{
			        										}
			        									}
			        								);
			        							  
			        							AlertDialog alert = builder.create();
			        							
			        							return alert;
											}
										}, 
										null
									);
									
									return true;
								}
							}
						);
						
					}
					catch (Throwable e)
					{
					}
				}
			}
		);
		
		// First listing; this also runs the first storage-mounted check.
		BrowseTo(currentDirectory_);
	}
	
	/**
	 * Starts the browser with ACTION_PICK; the chosen folder comes back as a file URI in the
	 * result intent's data under requestCode. initialFolder is parsed as a URI and onCreate uses
	 * only its path; with null, browsing starts at the storage root.
	 */
	public final static void DisplayForResult(
		Activity activity, int requestCode, String initialFolder, int mode)
	{
		Intent intent = new Intent(Intent.ACTION_PICK);
		
		intent.setClass(activity, FileBrowserScreen.class);
		
		if (initialFolder != null)
		{
			intent.setData(Uri.parse(initialFolder));
		}
		
		intent.putExtra("com.belravo.trillian.android.FileBrowserScreen.mode", mode);
		
		activity.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Holds a row's child views in the row's tag, so a recycled row skips findViewById.
	 */
	static final class ViewHolder { ImageView image; TextView name; }
	
	/**
	 * Rebuilds directoryEntries_ and installs a new adapter over it. files may be null, which
	 * listFiles returns when a folder can't be read; the list then holds at most the ".." row.
	 */
	private final void Fill(File[] files)
	{
		directoryEntries_.clear();
		
		if (HasParent())
			directoryEntries_.add("..");
		
		if (files != null)
		{
			// Cutting this many characters keeps the name's leading separator, e.g. current
			// "/sdcard" and child "/sdcard/Music" give "/Music". onListItemClick appends the row
			// text back onto the current path to rebuild the file. When the current folder is "/",
			// the separator is cut too, so "/etc" becomes "etc".
			int currentPathStringLenght = currentDirectory_.getAbsolutePath().length();
			
			for (File file : files)
				directoryEntries_.add(file.getAbsolutePath().substring(currentPathStringLenght));
		}
		
		// Captured once, outside the adapter, so getView can inflate rows without looking up the
		// service each time.
		final LayoutInflater inflater = (LayoutInflater)getSystemService
		(
			Context.LAYOUT_INFLATER_SERVICE
		);
		
        ArrayAdapter<String> directoryList = new ArrayAdapter<String>
        (
        	this, 
        	android.R.layout.simple_list_item_1,
        	directoryEntries_
        )
        {
        	@Override
        	public View getView(int position, View convertView, ViewGroup parent)
        	{
        		ViewHolder holder;
        		
        		// Only new rows are inflated and given a holder; recycled rows reuse the holder
        		// already in their tag.
        		if (convertView == null)
        		{
        			convertView = inflater.inflate
        			(
        				R.layout.file_browser_list_entry, 
        				parent, 
        				false
        			);
        			
        			holder = new ViewHolder();
        			
		            holder.image = (ImageView)convertView.findViewById(R.id.FileBrowser_ListEntry_Icon);
		            holder.name = (TextView)convertView.findViewById(R.id.FileBrowser_ListEntry_Text);
		            
		            convertView.setTag(holder);
        		}
        		
        		holder = (ViewHolder)convertView.getTag();
        		
	            String name = getItem(position);
	            
	            holder.name.setText(name);
	            
	            return convertView;
        	}
        };
        
        setListAdapter(directoryList);
	}
	
	/**
	 * Switches to aDirectory only if it is an existing directory; otherwise the folder and the
	 * list stay as they are, and any exception from listing is swallowed. The storage-state check
	 * after it runs on every call, whether or not the switch happened, and shows a toast when
	 * storage is not mounted.
	 */
	private final void BrowseTo(File aDirectory)
	{
		try
		{
			if (aDirectory.isDirectory())
			{
				currentDirectory_ = aDirectory;
				
				setTitle(currentDirectory_.getAbsolutePath());
				
				Fill
				(
					aDirectory.listFiles
					(
						new FileFilter()
						{
							@Override
							public boolean accept(File pathname)
							{
								// In pick-folder mode only directories pass; in any other mode
								// every entry is listed.
								return mode_ != FBM_PICK_FOLDER || pathname.isDirectory();
							}
						}
					)
				);
			}
    	}
		catch (Throwable e)
		{
		}
		
		String state = Environment.getExternalStorageState();
		
		if 
		(	
			Environment.MEDIA_MOUNTED.equals(state) ||
			Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) 
		)
		{
		    // We can read (and maybe write) the media.
			lastSDCardMountedCheck_ = true;
		}
		else
		{
		    // Something else is wrong.
			lastSDCardMountedCheck_ = false;
			
			Toast.makeText
			(
				FileBrowserScreen.this,
				R.string.TEXT__System__No_Sdcard,
				Toast.LENGTH_SHORT
			).show();
		}
	}
	
	/**
	 * Does nothing at the top limit.
	 */
	private final void BrowseToParent()
	{
		if (HasParent())
		{
			BrowseTo(currentDirectory_.getParentFile());
		}
	}
	
	/**
	 * False at a filesystem root, which has no parent, or when the current path matches
	 * TOPMOST_ROOT by Utils.ComparePathes.
	 */
	private final boolean HasParent()
	{
		return 
			currentDirectory_.getParent() != null &&
			!Utils.ComparePathes(currentDirectory_.getAbsolutePath(), TOPMOST_ROOT);
	}
	
	/**
	 * Maps a row back to a file: ".." goes up, and any other row is rebuilt as the current path
	 * plus the row text and passed to BrowseTo, which ignores it unless it is a directory.
	 * Exceptions are swallowed.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		try
		{
			String selectedFileString = directoryEntries_.get(position);
			
			if (selectedFileString.equals("."))
			{
				BrowseTo(currentDirectory_); 
			}
			else
			if(selectedFileString.equals(".."))
			{
				 BrowseToParent(); 
			}
			else
			{
				File clickedFile = 
					new File
					(
						currentDirectory_.getAbsolutePath() +
						selectedFileString
					);
				
				
				if (clickedFile != null)
				{
					BrowseTo(clickedFile);
				}
			}
		}
		catch (Throwable e)
		{
		}
	}
	
	/**
	 * Back climbs one folder while a parent exists and storage was mounted at the last check;
	 * otherwise the default handling runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if 
		(	
			keyCode == KeyEvent.KEYCODE_BACK &&
			HasParent() && 
			lastSDCardMountedCheck_
		)
		{
			BrowseToParent();
			
			return true;
		}
		else
		{
		    return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Rebuilt each time the menu opens, so the items follow the current mode_.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		menu.clear();
		
		if (mode_ == FBM_PICK_FOLDER)
		{
			menu.add
			(
				0,
				MENU_CHOOSE_FOLDER, 
				MENU_CHOOSE_FOLDER, 
				ResourcesStuff.GetInstance().GetString
				(
					R.string.TEXT__FileExplorerDialog__MENU__Select_folder
				)
			);
		}
		
		menu.add
		(
			0,
			MENU_NEW_FOLDER, 
			MENU_NEW_FOLDER, 
			ResourcesStuff.GetInstance().GetString
			(
				R.string.TEXT__FileExplorerDialog__MENU__New_folder
			)
		);

		menu.add
		(
			0,
			MENU_REFRESH_FOLDER, 
			MENU_REFRESH_FOLDER, 
			ResourcesStuff.GetInstance().GetString
			(
				R.string.TEXT__FileExplorerDialog__MENU__Refresh_folder
			)
		);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item)
	{
		boolean used = true;
		
		switch (item.getItemId())
		{
			case MENU_CHOOSE_FOLDER:
			{
				// Returns the folder shown right now, as a file URI, to whoever started this
				// screen through DisplayForResult.
				this.setResult
				(
					Activity.RESULT_OK, 
					new Intent().setData
					(
						Uri.fromFile(currentDirectory_)
					)
				);
				
				this.finish();
				
				break;
			}
			
			case MENU_NEW_FOLDER:
			{
				ActivityQueue.GetInstance().ShowDialog
				(
					DIALOG_NEW_FOLDER_ID, 
					new ActivityQueue.DialogBuilder()
					{
						@Override
						public Dialog Create(
							int dialogID, 
							Activity activity,
							ActivityQueue.ExtendedDialogBuilderData extendedDialogData)
						{
							// Single edit box for the new folder's name.
							Dialog dialog = CustomDialog.CreateOneEditBoxDialog
							(
								activity, 
								ResourcesStuff.GetInstance().GetString
								(
									R.string.TEXT__FileExplorerDialog__Dialog__New_folder_Title
								),
								"",
								activity.getResources().getText(R.string.TEXT__Button__Create),
								activity.getResources().getText(R.string.TEXT__Button__Cancel),
								new DialogInterface.OnClickListener()
								{
									public void onClick
			        				(
			        					DialogInterface dialog, 
			        					int id
			        				)
			        				{
										String newName = CustomDialog.GetOneEditBoxText((Dialog) dialog);
										
										// An empty or null name does nothing and leaves the list
										// unchanged.
										if (newName != null && newName.length() > 0)
										{
											String path = currentDirectory_.getAbsolutePath();
											
											path += (path.endsWith("/") ? "" : "/");
											
											try
											{
												// A failure is shown as a toast; the listing is
												// reloaded on the next step in either case.
												Utils.MakeDir(path + newName);
											}
											catch (Throwable ex)
											{
												Toast.makeText
												(
													TrillianApplication.GetTrillianAppInstance(),
													ResourcesStuff.GetInstance().GetString
													(
														R.string.TEXT__Dialog__Unexpected_Error_Text,
														new String[]{ "text", ex.toString() }
													), 
													Toast.LENGTH_SHORT
												).show();
											}
											
											BrowseTo(currentDirectory_);
										}
			        				}
								},
								null
							);
							
							return dialog;
						}
					}, 
					null
				);

				break;
			}
			
			case MENU_REFRESH_FOLDER:
			{
				// Reads the folder from disk again, picking up changes made outside this screen.
				BrowseTo(currentDirectory_);
				
				break;
			}
			
			default:
			{
				// Unknown ids are reported as not handled, so other handlers can still process
				// them.
				used = false;
				
				break;
			}
		}
		
		return used;
	}
}
