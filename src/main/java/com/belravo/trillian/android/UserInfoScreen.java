/*
 * Shows a details screen for one contact. Display stores the contact in a static field and then
 * launches the activity. onCreate fills a header bar from that contact. For available contacts on
 * the listed mediums, it also requests profile XML, either over HTTP on a pooled ConnectionThread
 * or through TrillianAPI. SetUserInfoXML takes that XML, SAXHandler turns it into name/value
 * Items, and SetList puts them into the list adapter. The static singelton_ points at the live
 * screen so the static entry points can reach it. Two custom views hook into measuring: the status
 * view triggers the first list fill once its width is known, and MediumIconsView lays out as many
 * medium icons as fit and shows a "+N" counter for the rest.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

//-------------------------------------------------
public class UserInfoScreen extends ListActivityBase
	implements										ConnectionThread.IConnectionHandler
{
	private static final String						URL_ASTRA_USER_INFO_LEFT_PART = "http://static.chat-service.example/";
	private static final String						URL_ASTRA_USER_INFO_RIGHT_PART = "/introcard";

	/**
	 * Set in onCreate and cleared in onDestroy; SetUserInfoXML does nothing while it is null.
	 */
	private static UserInfoScreen					singelton_ = null;
	/**
	 * Contact shared by the static methods and the nested views. Display sets it before the
	 * activity starts, and onCreate finishes at once when it is null.
	 */
	private static ContactList.Contact		ce_ = null;
	private LayoutInflater							inflater_ = null;

	// Variables for use of View from metacontacts
	protected static Vector<Integer>				metacontactMediumIcons_ = new Vector<Integer>(10);
	/**
	 * These scratch buffers are passed to collectIds on every MediumIconsView measure pass and are
	 * shared by all instances.
	 */
	protected static Hashtable<String, String>		addedMediumsOfMeta_ = new Hashtable<String, String>(3);

	// SubBar UI elements
	private ImageView								avatarView_;
	private TextView								displayNameView_;
	private ImageView								statusIconView_;
	private MediumIconsView							mediumIcons_;
	private TextView								mediumIconCount_;
	private StatusMessageTextView					statusMessageView_;

	// Loading Label UI element
	private View									loadingLabelView_;

	/**
	 * Mediums for which onCreate requests profile data; contacts on other mediums only get the
	 * locally built rows.
	 */
	private Vector<String>							mediumsForUserInfoGetRequest_ = new Vector<String>(7);
	private ConnectionThread						sendConn_ = null;

	/**
	 * Maps intro-card element names to localized labels. SAXHandler.Characters ignores elements
	 * whose name is not a key here.
	 */
	private Hashtable<String, String>				astraCardFields_ = new Hashtable<String, String>(7);

	/**
	 * Replaced by a fresh handler on every SetUserInfoXML. Until then its empty list is what the
	 * status view's first measure passes to SetList.
	 */
	private SAXHandler								handler_ = new SAXHandler();
	private XMLSAXParser							parser_ = new XMLSAXParser();

	/**
	 * Overwritten from a dimension resource in onCreate before any use.
	 */
	private int										contactAvatarSize_ = 96;

	/**
	 * Stays true until the status view first measures. SetList adds the status row only after
	 * that, because the view's measured width is not known before then.
	 */
	private boolean									isFirstLayoutRun_ = true;

	//------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.user_info_screen);

		singelton_ = this;
		inflater_ = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Get SubBar UI elements
		displayNameView_ = (TextView)findViewById(R.id.UserInfoScreen_SubBar_RightPartGroup_DisplayName);
		statusMessageView_ = (StatusMessageTextView)findViewById(R.id.UserInfoScreen_SubBar_RightPartGroup_Status);
		avatarView_ = (ImageView)findViewById(R.id.UserInfoScreen_SubBar_Avatar);
		statusIconView_ = (ImageView)findViewById(R.id.UserInfoScreen_SubBar_StatusIcon);
		mediumIcons_ = (MediumIconsView)findViewById(R.id.UserInfoScreen_SubBar_RightPartGroup_MediumIcons);
		mediumIconCount_ = (TextView)findViewById(R.id.UserInfoScreen_SubBar_MediumIcons_MediumCount);

		// Get Loading Label UI element
		loadingLabelView_ = findViewById(R.id.UserInfoScreen_LoadingView);
		// Stays hidden until a request is actually sent.
		loadingLabelView_.setVisibility(View.GONE);

		contactAvatarSize_ = getResources().getDimensionPixelSize(R.dimen.ContactListScreen_SubBar_Avatar_Size);

		// Fill mediums array
		mediumsForUserInfoGetRequest_.addElement("ASTRA");
		mediumsForUserInfoGetRequest_.addElement("AIM");
		mediumsForUserInfoGetRequest_.addElement("MYSPACE");

		// Fill 'astraCardFields_' with Hash for mapping of ASTRA Intro Card fields to localized fields names
		astraCardFields_.put("orientation", ResourcesStuff.GetInstance().GetString(R.string.TEXT__ASTRA_CARD__orientation));
		astraCardFields_.put("maritalstatus", ResourcesStuff.GetInstance().GetString(R.string.TEXT__ASTRA_CARD__maritalstatus));
		astraCardFields_.put("hometown_city", ResourcesStuff.GetInstance().GetString(R.string.TEXT__ASTRA_CARD__hometown_city));
		astraCardFields_.put("firstname", ResourcesStuff.GetInstance().GetString(R.string.TEXT__ASTRA_CARD__firstname));
		astraCardFields_.put("lastname", ResourcesStuff.GetInstance().GetString(R.string.TEXT__ASTRA_CARD__lastname));

		if (ce_ != null)
		{
			// A pooled connection is taken and cleared of requests left from earlier use before it
			// resumes; onDestroy pauses and clears it again.
			sendConn_ = ConnectionThreadPool.GetInstance().GetConnection();
			sendConn_.ClearAllPendingRequests();
			sendConn_.Resume();

			// Render SubBar
			Bitmap avatar = ce_.getAvatar(contactAvatarSize_, contactAvatarSize_, true, false);
			if (avatar != null)
			{
				avatarView_.setImageBitmap(avatar);
			}
			else
			{
				avatarView_.setImageResource(Images.GetContactTrillianBlankAvatar());
			}

			displayNameView_.setText(ce_.getDisplayText());
			int statusIcon = Images.GetAccountStatusIcon(ce_.getStatus());
			statusIconView_.setImageResource(statusIcon);
			// An icon id below zero hides the status icon.
			statusIconView_.setVisibility((statusIcon >= 0) ? View.VISIBLE : View.GONE);

			String status = ce_.getStatusDetail();
			// An empty or missing status detail falls back to the localized name of the status.
			if (status == null || status.length() <= 0)
				status = ResourcesStuff.GetInstance().GetContactStatusLocalized(ce_.getStatus());
			statusMessageView_.setText(status);

			// Render User Info Screen
			SetList(new ArrayList<Item>());

			// Request UserInfo from server
			if (ce_.isAvailable() == true
					&& mediumsForUserInfoGetRequest_.contains(ce_.getGroup()) == true)
			{
				loadingLabelView_.setVisibility(View.VISIBLE);
				// ASTRA profiles come from an HTTP request whose URL wraps the contact name, and
				// the reply arrives in OnResponseData. The other listed mediums send the request
				// through TrillianAPI.
				if (ce_.getGroup().equals("ASTRA") == true)
				{
					sendConn_.SetServerURL(URL_ASTRA_USER_INFO_LEFT_PART + ce_.getName() + URL_ASTRA_USER_INFO_RIGHT_PART);
					sendConn_.SendRequest("", this);
				}
				else
				{
					TrillianAPI.GetInstance().UserInfoGet(ce_.getGroup(), ce_.getName());
				}
			}

		}
		else
		{
			finish();
		}
	}

	//------------------------------------------
	@Override
	public void onDestroy()
	{
		// Cleared before teardown so that static callbacks arriving during it stop reaching this
		// screen.
		singelton_ = null;
		super.onDestroy();

		if (sendConn_ != null)
		{
			sendConn_.Pause();
			sendConn_.ClearAllPendingRequests();
		}
	}

	//--------------------------------------------------------------------------
	public static final void Display(ContactList.Contact ce)
	{
		// Kept static so the new instance can read it in onCreate; a later Display replaces the
		// contact for any screen still open.
		ce_ = ce;
		ActivityQueue.ShowActivity(UserInfoScreen.class);
	}

	//--------------------------------------------------------------------------
	public static final void SetUserInfoXML(String medium, String username, String xml)
	{
		try
		{
			// Replies for another contact, or replies arriving after the screen is gone, are
			// dropped by these checks.
			if (singelton_ != null && ce_ != null)
			{
				if (Utils.strEqual(ce_.getName(), username) == true
					&& Utils.strEqual(ce_.getGroup(), medium) == true)
				{
					// The label is hidden on the UI thread because this method can run on another
					// thread, as when OnResponseData calls it.
					singelton_.runOnUiThread(new Runnable()
						{
							public void run()
							{
								if (singelton_ != null)
								{
									try
									{
										singelton_.loadingLabelView_.setVisibility(View.GONE);
									}
									catch (Throwable ex) {}
								}
							}
						});

					// A fresh handler is assigned before parsing, so the list handed to SetList
					// holds only this reply's rows. Parsing runs on the calling thread.
					singelton_.parser_.Parse(xml, singelton_.handler_ = singelton_.new SAXHandler());

					singelton_.SetList(singelton_.handler_.userInfoContent_);
				}
			}
		}
		catch (Throwable ex)
		{
			// Any failure, including a parse error, is logged and reported as a server error
			// alert.
			LogFile.GetInstance().Write("UserInfoScreen.SetUserInfoXML() Exception: " + ex.toString());
			ActivityQueue.ShowAlertDialog(ResourcesStuff.GetInstance().GetString(R.string.TEXT__UserInfoScreen__Alert__Server_error));
		}
	}

	//-----------------------------
	public Object BeforeRequestSend(ConnectionThread con, Object requestData)
	{
		// Request data passes through unchanged.
		return requestData;
	}

	//--------------------------------------------------------------------------
	public boolean OnResponseData(ConnectionThread con, final int responseCode, Object requestDataObj, final String data, Vector<String> httpServerHeader, InputStream in)
	{
		// On any status other than 200, the loading label is hidden and a server error alert is
		// shown; the body is not parsed.
		if (responseCode != HttpURLConnection.HTTP_OK)
		{
			runOnUiThread(new Runnable()
				{
					public void run()
					{
						loadingLabelView_.setVisibility(View.GONE);
					}
				});
			ShowAlertDialog(ResourcesStuff.GetInstance().GetString(R.string.TEXT__UserInfoScreen__Alert__Server_error));
		}
		else
		{
			try
			{
				// ce_ is read again here, so the reply is matched against whichever contact is
				// current when it arrives.
				SetUserInfoXML(ce_.getGroup(), ce_.getName(), data);
			}
			catch (Throwable ex)
			{
				ShowAlertDialog(ResourcesStuff.GetInstance().GetString(R.string.TEXT__UserInfoScreen__Alert__Server_error));
				LogFile.GetInstance().Write("UserInfoScreen.OnResponseData Exception: during parsing of response.  What(): " + ex.toString());
			}
		}
		return true;
	}

	//-----------------------------
	public boolean OnResponseException(ConnectionThread con, Object requestDataObj, Object exception)
	{
		// wait before reporting the failure
		try
		{
			Thread.sleep(5000);
		}
		catch (Throwable ex) {}

		return false;
	}

	//-----------------------------
	public void OnRequestProgress(ConnectionThread con, Object requestData, long sentBytes, long totalBytes)
	{
		//----------------------------------
	}

	//--------------------------------------------------------------------------
	public boolean OnCancelledRequest(ConnectionThread con, Object requestDataObj)
	{
		return true;
	}

	//------------------------------------------
	private final void SetList(ArrayList<Item> items)
	{
		// Rows are inserted at the front: the status row first, then the user-name row, and then
		// the parsed items.
		int index = 0;

		if (isFirstLayoutRun_ == false)
		{
			// The status row is added only when the text measures wider than the header view. For
			// example, text 300 px wide in a 200 px view adds the row, while 150 px does not.
			boolean multilineStatus = (statusMessageView_.getPaint().measureText(statusMessageView_.getText().toString()) > statusMessageView_.getMeasuredWidth())
				? true
				: false;
			if (multilineStatus == true)
			{
				// The row repeats the same fallback used for the header text.
				items.add(index++, new Item(ResourcesStuff.GetInstance().GetString(R.string.TEXT__UserInfoScreen_Label_StatusMessage),
					(ce_.getStatusDetail() != null && ce_.getStatusDetail().length() > 0)
						? ce_.getStatusDetail()
						: ResourcesStuff.GetInstance().GetContactStatusLocalized(ce_.getStatus())));
			}
		}

		// Add user name
		if (ce_.getGroup().equals("ASTRA") == true
				|| ce_.getGroup().equals("FACEBOOK") == true
					|| ce_.getGroup().equals("MSN") == true )
		{
			// The user-name row is added only for these three mediums.
			items.add(index++, new Item(ResourcesStuff.GetInstance().GetString(R.string.TEXT__UserInfoScreen_Label_UserName), ce_.getName()));
		}

		// Create adapter and set list
		final ArrayAdapter<Item> adapter = new ArrayAdapter<Item>(this, android.R.layout.simple_spinner_item, items)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// Item views are inflated only when there is none to recycle; the holder stored in
				// the tag saves repeated findViewById calls.
				if (convertView == null)
				{
					int itemLayout = R.layout.user_info_list_item;

					ViewGroup view = (ViewGroup)inflater_.inflate(itemLayout, parent, false);
					ListHolder holder = new ListHolder();
					holder.name = (TextView)view.findViewById(R.id.UserInfoScreen_List_Item_Name);
					holder.value = (TextView)view.findViewById(R.id.UserInfoScreen_List_Item_Value);
					view.setTag(holder);

					convertView = view;
				}

				Item item = getItem(position);
				final ListHolder holder = (ListHolder)convertView.getTag();
				holder.name.setText(item.name_);
				holder.value.setText(item.value_);

				return convertView;
			}
		};

		// The adapter is set on the UI thread because SetList is also reached from the parse path.
		// The adapter wraps the passed list itself, including the rows added above.
		runOnUiThread(new Runnable()
			{
				public void run()
				{
					getListView().setAdapter(adapter);
				}
			});
	}

	//--------------------------------------------------------------------------
	void ShowAlertDialog(String text)
	{
		ActivityQueue.ShowAlertDialog(text);
	}

	//--------------------------------------------------------------------------
	private final class Item
	{
		private String name_ = null;
		private String value_ = null;

		//-----------------------------
		Item(String name, String value)
		{
			name_ = name;
			value_ = value;
		}
	}

	//--------------------------------------------------------------------------
	// Use this for optimization only
	private final class ListHolder {
		TextView name;
		TextView value;
	}

	//----------------------------------
	public static class StatusMessageTextView extends TextView
	{
		public StatusMessageTextView(Context context, AttributeSet attrs)
		{
			super(context, attrs);
		}

		public StatusMessageTextView(Context context)
		{
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// The view must be inflated with a UserInfoScreen as its context.
			UserInfoScreen activity = (UserInfoScreen)getContext();

			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			// The first measure clears the flag and fills the list from the current handler.
			// Because this runs after super.onMeasure, the width test in SetList can use the
			// measured width.
			if (activity.isFirstLayoutRun_ == true)
			{
				activity.isFirstLayoutRun_ = false;
				activity.SetList(activity.handler_.userInfoContent_);
			}
		}

	}

	//----------------------------------
	public static class MediumIconsView extends LinearLayout
	{
		public MediumIconsView(Context context, AttributeSet attrs)
		{
			super(context, attrs);
		}

		public MediumIconsView(Context context)
		{
			super(context);
		}

		@Override
		public int getBaseline()
		{
			// Reports the baseline at the bottom edge, using the larger of the current and
			// measured heights.
			return Math.max(getHeight(), MeasureSpec.getSize(getMeasuredHeight()));
		}

		//------------------------------------------
		public final void UpdateData()
		{
			((Activity)getContext()).runOnUiThread(new Runnable()
				{
					public void run()
					{
						// The layout request is posted to the UI thread, so UpdateData can be
						// called from any thread.
						requestLayout();
					}
				});
		}

		//-----------------------------
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			try
			{
				UserInfoScreen activity = (UserInfoScreen)getContext();
				int iconLeftOffset = activity.getResources().getDimensionPixelOffset(R.dimen.ContactListScreen_SubBar_MediumIconLeftOffset);
				int displayNameWidth = activity.displayNameView_.getMeasuredWidth();
				int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
				// Available width is what is left after the display name, raised to at least room
				// for two icons with offsets. Example: icon 20 and offset 4 give a minimum of 48,
				// so parent 300 minus name 280 (20) becomes 48.
				int availableWidth = parentWidth - displayNameWidth;

				int iconWidth = Images.GetHelperMediumIconSize("ASTRA");

				availableWidth = ((iconWidth * 2) + (iconLeftOffset * 2) > availableWidth)
					? ((iconWidth * 2) + (iconLeftOffset * 2))
					: availableWidth;

				// The ids read below come from metacontactMediumIcons_ after this call.
				ce_.collectIds(metacontactMediumIcons_, addedMediumsOfMeta_, true);

				int sz = metacontactMediumIcons_.size();
				int usedIconsCount = 0;
				int currentIdx = 0;
				// The last child is left out of the icon slots; existing children before it are
				// reused in order, and new icons are inserted just before it.
				int freeIconsCount = getChildCount() - 1;

				for (int i=0;i<sz;i++)
				{
					Integer iconResId_ = metacontactMediumIcons_.elementAt(i);
					if (iconResId_ == null)
						continue;

					// Icons are placed while the running width fits, and the final id is always
					// placed. Example: width 48 with a step of 24 places two icons; with three ids
					// the third is last and placed too, while with four the loop stops and "+2" is
					// shown.
					if ((currentIdx + iconLeftOffset + iconWidth <= availableWidth) || i == sz - 1)
					{
						currentIdx += iconLeftOffset + iconWidth;
						++usedIconsCount;

						ImageView iconImage = null;
						if (freeIconsCount > 0)
						{
							--freeIconsCount;
							iconImage = (ImageView)getChildAt(usedIconsCount - 1);
						}
						else
						{
							LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							lp.leftMargin = iconLeftOffset;

							iconImage = new ImageView(getContext());
							iconImage.setLayoutParams(lp);
							addView(iconImage, getChildCount() - 1);
						}

						iconImage.setImageResource(iconResId_);
					}
					else
					{
						break;
					}
				}

				sz = getChildCount() - 1;
				if (usedIconsCount < sz)
				{
					// Removing at the same index drops each surplus icon child after the used
					// ones, leaving the final child in place.
					for (int i=usedIconsCount;i<sz;i++)
					{
						removeViewAt(usedIconsCount);
					}
				}

				sz = metacontactMediumIcons_.size();
				if (usedIconsCount < sz)
				{
					// The counter shows every id not placed, null entries included.
					activity.mediumIconCount_.setText("+" + String.valueOf(sz - usedIconsCount));
					Drawable backgroundDrawable = ResourcesStuff.GetInstance().GetDrawable(Images.GetHelperMediumIcon("blank"));
					activity.mediumIconCount_.setBackgroundDrawable(backgroundDrawable);
					activity.mediumIconCount_.setVisibility(View.VISIBLE);
				}
				else
				{
					activity.mediumIconCount_.setVisibility(View.GONE);
				}
			}
			catch (Throwable ex)
			{
				//--------
			}

			// This runs even when the icon pass throws, so the view is always measured.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	//----------------------------------
	public static class MediumCounter extends TextView
	{
		public MediumCounter(Context context, AttributeSet attrs)
		{
			super(context, attrs);
		}

		public MediumCounter(Context context)
		{
			super(context);
		}

		@Override
		protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
		{
			UserInfoScreen activity = (UserInfoScreen)getContext();
			// The counter's height is fixed to the first icon child's height; with no children,
			// the parent's spec is used.
			super.onMeasure(widthMeasureSpec, (activity.mediumIcons_.getChildCount() > 0)
				? MeasureSpec.makeMeasureSpec(Math.max(activity.mediumIcons_.getChildAt(0).getHeight(), activity.mediumIcons_.getChildAt(0).getMeasuredHeight()), MeasureSpec.EXACTLY)
				: heightMeasureSpec);
		}
	}


	//----------------------------------
	private final class SAXHandler extends XMLSAXParser.Handler
	{
		boolean astraCard_;
		String localName_;
		ArrayList<Item> userInfoContent_ = new ArrayList<Item>();

		//-------------------------------
		public SAXHandler()
		{
			//----------
		}

		//----------------------------------------------
		public void StartParsing()
		{
			// Called at the start of each parse to reset the card flag and drop earlier rows.
			astraCard_ = false;
			userInfoContent_.clear();
		}

		//----------------------------------------------
		public void StartElement(String localName, Hashtable<String, String> attributes)
		{
			localName_ = localName;
			// Each "i" element gives one row. Its name is decoded and upper-cased, and its value
			// is decoded and reduced to plain text; a missing name stays null.
			if (localName.equals("i"))
			{
				String n = Utils.ConvertFromURLEncoding(Utils.ConvertFromXML(attributes.get("n")));
				if (n != null)
					n = n.toUpperCase();
				String v = Utils.ConvertFromHtmlToText(Utils.ConvertFromURLEncoding(Utils.ConvertFromXML(attributes.get("v"))));
				userInfoContent_.add(new Item(n, v));
			}
			else if (localName.equals("astracard") == true)
			{
				astraCard_ = true;
			}
		}

		//----------------------------------------------
		public void Characters(String xml, int startPos, int endPos)
		{
			// Inside an astracard element, the text of a child whose name is a key becomes a row
			// labelled with the localized name.
			if (astraCard_ == true && localName_ != null)
			{
				if (astraCardFields_.containsKey(localName_) == true)
				{
					String v = Utils.ConvertFromHtmlToText(Utils.ConvertFromURLEncoding(Utils.ConvertFromXML(xml.substring(startPos, endPos))));
					String n = astraCardFields_.get(localName_);
					userInfoContent_.add(new Item(n, v));
				}
			}
		}

		//----------------------------------------------
		public void EndElement(String localName)
		{
			// Clearing the name on every end tag keeps text that follows a closing tag from being
			// taken as the previous field's value.
			localName_ = null;
			if (localName.equals("astracard") == true)
			{
				astraCard_ = false;
			}
		}

		//----------------------------------------------
		public void FinishParsing()
		{
			localName_ = null;
		}
	}
}
//-------------------------------------------------
