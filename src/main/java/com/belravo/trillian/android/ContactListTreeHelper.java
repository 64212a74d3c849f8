package com.belravo.trillian.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * Contact-row and avatar helpers shared by the contact list, the chat window and the account
 * screens: round and square avatars, letter avatars, and the small views a contact row is made of.
 */
public final class ContactListTreeHelper
{
	private ContactListTreeHelper()
	{
	}

	/**
	 * The two avatars of a group chat shown as a pair, with the names they stand for.
	 */
	public static class AvatarSources
	{
		public AvatarImageHolder avatarA;
		public String nameA;
		public String firstNameA;
		public String lastNameA;
		public AvatarImageHolder avatarB;
		public String nameB;
		public String firstNameB;
		public String lastNameB;
	}

	/**
	 * Crops the middle square of bitmap to a circle. With border set, a ring of borderColor is
	 * drawn round the edge. A null bitmap gives null.
	 */
	public static Bitmap cropToCircle(Bitmap bitmap, int borderColor, boolean border)
	{
		if (bitmap == null)
		{
			return null;
		}
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		if (size <= 0)
		{
			return null;
		}
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		android.graphics.Matrix m = new android.graphics.Matrix();
		m.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
		shader.setLocalMatrix(m);
		paint.setShader(shader);
		float r = size / 2f;
		canvas.drawCircle(r, r, r, paint);
		if (border)
		{
			Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
			ring.setStyle(Paint.Style.STROKE);
			float width = Math.max(1f, size / 32f);
			ring.setStrokeWidth(width);
			ring.setColor(borderColor);
			canvas.drawCircle(r, r, r - width / 2f, ring);
		}
		return out;
	}

	/**
	 * Puts bitmap on a background of bgColor (seen through its transparent parts) and, with circle
	 * set, crops the result to a circle.
	 */
	public static Bitmap roundBitmap(Bitmap bitmap, int bgColor, boolean circle)
	{
		if (bitmap == null)
		{
			return null;
		}
		Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		canvas.drawColor(bgColor);
		canvas.drawBitmap(bitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
		return circle ? cropToCircle(out, bgColor, false) : out;
	}

	/**
	 * The letters an avatar shows: the first letters of first and last name when either is set,
	 * otherwise the first letter of name, otherwise "?".
	 */
	static String initials(String name, String firstName, String lastName)
	{
		StringBuilder sb = new StringBuilder(2);
		if (firstName != null && firstName.trim().length() > 0)
		{
			sb.append(firstName.trim().charAt(0));
		}
		if (lastName != null && lastName.trim().length() > 0)
		{
			sb.append(lastName.trim().charAt(0));
		}
		if (sb.length() == 0 && name != null && name.trim().length() > 0)
		{
			sb.append(name.trim().charAt(0));
		}
		if (sb.length() == 0)
		{
			sb.append('?');
		}
		return sb.toString().toUpperCase();
	}

	/**
	 * Draws a size x size avatar of the name's initials on bgColor. textColor -1 picks white or
	 * black, whichever reads on the background; round crops it to a circle; a group shows the
	 * first letter of its name only.
	 */
	public static Bitmap renderInitialsAvatar(String name, String firstName, String lastName, int bgColor, int textColor, int size,
			boolean round, boolean group, boolean bold)
	{
		if (size <= 0)
		{
			return null;
		}
		String text = group ? initials(name, null, null) : initials(name, firstName, lastName);
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
		bg.setColor(bgColor);
		if (round)
		{
			canvas.drawCircle(size / 2f, size / 2f, size / 2f, bg);
		}
		else
		{
			canvas.drawRect(0, 0, size, size, bg);
		}
		Paint fg = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (textColor == -1)
		{
			double lum = (0.299 * Color.red(bgColor) + 0.587 * Color.green(bgColor) + 0.114 * Color.blue(bgColor)) / 255;
			textColor = lum > 0.6 ? Color.BLACK : Color.WHITE;
		}
		fg.setColor(textColor);
		fg.setTextAlign(Paint.Align.CENTER);
		fg.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		fg.setTextSize(size * (text.length() > 1 ? 0.38f : 0.45f));
		Rect bounds = new Rect();
		fg.getTextBounds(text, 0, text.length(), bounds);
		canvas.drawText(text, size / 2f, size / 2f + bounds.height() / 2f, fg);
		return out;
	}

	/**
	 * Loads the avatar of avatarContact (round when round is set) at size pixels and, with
	 * setImage, shows it in view. Returns the bitmap, or null while it is still loading.
	 */
	public static Bitmap loadAvatar(ImageView view, boolean round, ContactList.Contact contact, ContactList.Contact avatarContact,
			Object source, int size, boolean setImage, boolean grayscale)
	{
		ContactList.Contact c = avatarContact != null ? avatarContact : contact;
		Bitmap bitmap = null;
		if (c != null && size > 0)
		{
			bitmap = c.loadAvatar(size, round ? -size : size, true, false);
		}
		if (setImage && view != null)
		{
			// the drawable asks again when drawn: an avatar still loading shows once the list redraws the view
			AvatarDrawable shown = new AvatarDrawable();
			shown.setup(round, c, null, source, size, grayscale, null, false);
			view.setImageDrawable(shown);
		}
		return bitmap;
	}

	/**
	 * Mutes a contact that is not muted, and unmutes one whose mute time is still ahead. A mute
	 * lasts until it is lifted; listeners hear of either change.
	 */
	public static void muteContact(Context context, ContactList.Contact contact)
	{
		if (contact == null)
		{
			return;
		}
		long until = contact.getTimestamp();
		boolean muted = until > 0L && until >= System.currentTimeMillis();
		contact.setMutedUntil(muted ? 0L : Long.MAX_VALUE);
		ContactList.getInstance().notifyContactMuted(contact);
	}

	/**
	 * Whether contact can be added to the list: it stands outside our own list. Unless checkOnly
	 * is set, the add-contact screen is opened for it on its medium.
	 */
	public static boolean offerAddToContacts(Activity activity, ContactList.Contact contact, boolean checkOnly)
	{
		if (contact == null || !contact.isNotInOurList())
		{
			return false;
		}
		if (!checkOnly)
		{
			AddContactScreen.setEditTarget(contact, ConnectionManager.getInstance().getFirstConnection(contact.getGroup()));
		}
		return true;
	}

	/**
	 * Whether contact still lacks a phone address-book entry. Unless checkOnly is set, the
	 * address-book picker is started to link one.
	 */
	public static boolean linkAddressBook(Activity activity, ContactList.Contact contact, boolean checkOnly)
	{
		if (contact == null || !ContactsSync.needsLink(contact))
		{
			return false;
		}
		if (!checkOnly)
		{
			PhoneAddressBookStuff.LinkIMContactToABContact(contact);
		}
		return true;
	}

	/**
	 * Told when the members dialog of a group closes, and asked to fill the context menu of a
	 * member.
	 */
	public interface ContactMenuCallback
	{
		void onDismissed();

		void onContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info, ContactList.Contact contact, Dialog dialog);
	}

	/**
	 * Shows the members of group in a dialog, one contact row each. A long press on a member asks
	 * callback for its context menu; closing the dialog tells callback.
	 */
	public static Dialog showContactsDialogWithCallback(Activity activity, ContactList.Contact group, int flags, final ContactMenuCallback callback)
	{
		final java.util.Vector members = new java.util.Vector();
		for (Object o : group.getChildren())
		{
			ContactList.Contact c = (ContactList.Contact)o;
			if (c.isContact() || c.isGroupChat() || c.isMultiChat())
			{
				members.add(c);
			}
		}
		final ListView list = new ListView(activity);
		final int rowFlags = flags;
		list.setAdapter(new android.widget.BaseAdapter()
		{
			@Override
			public int getCount()
			{
				return members.size();
			}

			@Override
			public Object getItem(int position)
			{
				return members.elementAt(position);
			}

			@Override
			public long getItemId(int position)
			{
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				ContactList.Contact c = (ContactList.Contact)members.elementAt(position);
				return bindContactRow(c, null, null, false, convertView, parent, rowFlags, null);
			}
		});
		final Dialog dialog = new androidx.appcompat.app.AlertDialog.Builder(activity).setTitle(group.getDisplayText()).setView(list).create();
		list.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
			{
				if (callback != null && info instanceof android.widget.AdapterView.AdapterContextMenuInfo)
				{
					int position = ((android.widget.AdapterView.AdapterContextMenuInfo)info).position;
					callback.onContextMenu(menu, view, info, (ContactList.Contact)members.elementAt(position), dialog);
				}
			}
		});
		dialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(android.content.DialogInterface d)
			{
				if (callback != null)
				{
					callback.onDismissed();
				}
			}
		});
		dialog.show();
		return dialog;
	}

	/**
	 * Adds the contact's own items to a context menu: its profile. The dialog the menu came from,
	 * if any, is closed when an item is chosen.
	 */
	public static void buildContactMenu(Activity activity, final ContactList.Contact contact, MessageWindows.MessageWindow window, ContextMenu menu,
			final Dialog dialog, int flags)
	{
		if (contact == null || menu == null)
		{
			return;
		}
		menu.add(0, 5, 5, ResourceIds3.menuContactInfo).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				ContactUserInfoDetailsScreen.launch(contact);
				if (dialog != null)
				{
					dialog.dismiss();
				}
				return true;
			}
		});
	}

	/**
	 * The round status dot next to a contact's name, coloured by presence.
	 */
	public static class StatusIcon extends View
	{
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private String status;

		public StatusIcon(Context context)
		{
			super(context);
		}

		public StatusIcon(Context context, AttributeSet attrs)
		{
			super(context, attrs);
		}

		public void setStatus(boolean large, int size, String status, boolean groupChat)
		{
			setStatus(large, size, status, groupChat, false);
		}

		/**
		 * Shows status; a group chat has no presence of its own, so its dot is hidden.
		 */
		public void setStatus(boolean large, int size, String status, boolean groupChat, boolean mobile)
		{
			this.status = status;
			this.size = size;
			setVisibility(groupChat ? View.GONE : View.VISIBLE);
			invalidate();
		}

		/**
		 * Sizes the dot to scale times size pixels, e.g. a badge of 44% of an avatar's size.
		 */
		public void setScale(int size, float scale)
		{
			ViewGroup.LayoutParams lp = getLayoutParams();
			if (lp != null)
			{
				lp.width = lp.height = Math.round(size * scale);
				setLayoutParams(lp);
			}
		}

		static int colorFor(String status)
		{
			if (status == null || !ContactList.isOnlineStatus(status) || "invisible".equalsIgnoreCase(status))
			{
				return 0xFF9E9E9E;
			}
			if ("away".equalsIgnoreCase(status) || "idle".equalsIgnoreCase(status))
			{
				return 0xFFFFB300;
			}
			if ("dnd".equalsIgnoreCase(status) || "busy".equalsIgnoreCase(status))
			{
				return 0xFFE53935;
			}
			return 0xFF43A047;
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);
			int w = getWidth() - getPaddingLeft() - getPaddingRight();
			int h = getHeight() - getPaddingTop() - getPaddingBottom();
			float r = Math.min(w, h) / 2f;
			if (r <= 0)
			{
				return;
			}
			paint.setColor(colorFor(status));
			canvas.drawCircle(getPaddingLeft() + w / 2f, getPaddingTop() + h / 2f, r, paint);
		}

		/** The size given to setStatus; a standalone icon (outside a row layout) measures itself at it. */
		private int size;
		public boolean standalone;

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			if (standalone && size > 0)
			{
				setMeasuredDimension(size, size);
				return;
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * The image view a contact's avatar is shown in.
	 */
	public static class AvatarImageView extends AppCompatImageView
	{
		public AvatarImageView(Context context)
		{
			super(context);
		}

		public AvatarImageView(Context context, AttributeSet attrs)
		{
			super(context, attrs);
		}
	}

	/**
	 * The text view of a contact's name. It can shrink to its text, and in header style it is
	 * bold.
	 */
	public static class TextViewName extends AppCompatTextView
	{
		private boolean fitToText;

		public TextViewName(Context context)
		{
			super(context);
		}

		public TextViewName(Context context, AttributeSet attrs)
		{
			super(context, attrs);
		}

		public void setFitToText(boolean fit)
		{
			this.fitToText = fit;
			ViewGroup.LayoutParams lp = getLayoutParams();
			if (fit && lp != null)
			{
				lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				setLayoutParams(lp);
			}
			requestLayout();
		}

		public void setHeaderStyle(boolean header)
		{
			setTypeface(getTypeface(), header ? Typeface.BOLD : Typeface.NORMAL);
		}

		public void refreshText()
		{
			setText(getText());
			requestLayout();
		}

		public void refresh(boolean relayout)
		{
			if (relayout)
			{
				requestLayout();
			}
			invalidate();
		}
	}
	/**
	 * The views of one contact row, kept as the row's tag so a recycled row is bound without
	 * looking its views up again.
	 */
	public static class ContactRowHolder extends ExpandableNLevelRecyclerView.NodeViewHolder
	{
		public CompoundButton checkBox;
		public Object checkedListener;
		public Object checkListener;
		public int position;
		public View avatarContainer;
		public AvatarImageView avatarView;
		public StatusIcon statusIcon;
		public TextView titleView;
		public TextViewName nameView;
		public TextViewName sessionNameView;
		public TextView subtitleView;
		public TextView detailTextView;
		public HistorySpinner historySpinnerView;
		public LastMessageTypeView lastMessageTypeView;
		public View separatorView;
		public TextView countTextView;
		public View unreadContainer;
		public UnreadBubble unreadBubbleView;
		public View bottomDividerView;

		public ContactRowHolder(View row)
		{
			super(row);
			checkBox = (CompoundButton)row.findViewById(R.id.contact_row_check);
			avatarContainer = row.findViewById(R.id.contact_row_avatar_container);
			avatarView = (AvatarImageView)row.findViewById(R.id.contact_row_avatar);
			statusIcon = (StatusIcon)row.findViewById(R.id.contact_row_status);
			titleView = (TextView)row.findViewById(R.id.contact_row_title);
			nameView = (TextViewName)row.findViewById(R.id.contact_row_name);
			sessionNameView = (TextViewName)row.findViewById(R.id.contact_row_session_name);
			subtitleView = (TextView)row.findViewById(R.id.contact_row_subtitle);
			detailTextView = (TextView)row.findViewById(R.id.contact_row_detail);
			historySpinnerView = (HistorySpinner)row.findViewById(R.id.contact_row_history_spinner);
			lastMessageTypeView = (LastMessageTypeView)row.findViewById(R.id.contact_row_last_message_type);
			separatorView = row.findViewById(R.id.contact_row_separator);
			countTextView = (TextView)row.findViewById(R.id.contact_row_count);
			unreadContainer = row.findViewById(R.id.contact_row_unread_container);
			unreadBubbleView = (UnreadBubble)row.findViewById(R.id.contact_row_unread);
			bottomDividerView = row.findViewById(R.id.contact_row_bottom_divider);
			bottomDividerView.setBackground(new CheckmarkDrawable());
		}
	}

	/**
	 * The holder a row was made with, or null for a view that is not a contact row.
	 */
	public static ContactRowHolder getRowHolder(View row)
	{
		if (row != null && row.getTag() instanceof ContactRowHolder)
		{
			return (ContactRowHolder)row.getTag();
		}
		return null;
	}

	/**
	 * Inflates an empty contact row into parent's context and binds contact to it when one is
	 * given. The row's tag is its ContactRowHolder.
	 */
	public static View createContactRow(ContactList.Contact contact, boolean selected, String title, ViewGroup parent, int flags)
	{
		View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_list_row, parent, false);
		row.setTag(new ContactRowHolder(row));
		if (contact != null)
		{
			bindContactRow(contact, null, title, selected, row, parent, flags, null);
		}
		return row;
	}

	/**
	 * Binds contact to a row, reusing convertView when it is a contact row. flags: 1 shows the
	 * avatar, 16 dims the row, 128 shows the title as a chat (session) name, 256 shows the check
	 * box, 1024 (an account row of the accounts screen) shows the contact's name and the title as
	 * its status under it. A check listener is told of its changes and, with flag 4 (a list to tick
	 * contacts in, as the tree's check mode), shows the check box too. The avatar is taken from
	 * avatarContact when given.
	 */
	public static View bindContactRow(ContactList.Contact contact, ContactList.Contact avatarContact, String title, boolean selected,
			View convertView, ViewGroup parent, int flags, Object checkListener)
	{
		View row = getRowHolder(convertView) != null ? convertView : createContactRow(null, false, null, parent, flags);
		ContactRowHolder holder = getRowHolder(row);
		boolean status = (flags & 1024) == 1024;
		String text = title != null && !status ? title : (contact != null ? contact.getDisplayText() : "");
		boolean session = (flags & 128) == 128;
		holder.nameView.setVisibility(session ? View.GONE : View.VISIBLE);
		holder.sessionNameView.setVisibility(session ? View.VISIBLE : View.GONE);
		(session ? holder.sessionNameView : holder.nameView).setText(text);
		holder.subtitleView.setText(status ? title : "");
		holder.subtitleView.setVisibility(status ? View.VISIBLE : View.GONE);
		String detail = contact != null ? contact.getStatusDetail() : null;
		holder.detailTextView.setText(detail != null ? detail : "");
		holder.detailTextView.setVisibility(detail != null && detail.length() > 0 ? View.VISIBLE : View.GONE);

		boolean showAvatar = (flags & 1) == 1;
		holder.avatarContainer.setVisibility(showAvatar ? View.VISIBLE : View.GONE);
		if (showAvatar && contact != null)
		{
			int size = holder.avatarContainer.getLayoutParams() != null ? holder.avatarContainer.getLayoutParams().width : 0;
			loadAvatar(holder.avatarView, true, contact, avatarContact, null, size, true, false);
			holder.statusIcon.setStatus(false, size, contact.getStatus(), contact.isGroupChat() || contact.isGroupOrTeam());
		}

		boolean showCheck = (flags & 256) == 256 || checkListener != null && (flags & 4) == 4;
		holder.checkBox.setOnCheckedChangeListener(null);
		holder.checkBox.setVisibility(showCheck ? View.VISIBLE : View.GONE);
		holder.checkBox.setChecked(selected);
		holder.checkedListener = checkListener;
		holder.checkListener = checkListener;
		if (checkListener instanceof CompoundButton.OnCheckedChangeListener)
		{
			holder.checkBox.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener)checkListener);
		}
		row.setAlpha((flags & 16) == 16 ? 0.5f : 1f);
		return row;
	}

	/**
	 * The small bubble with the number of unread messages of a chat window.
	 */
	public static class UnreadBubble extends View
	{
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private MessageWindows.MessageWindow window;

		public UnreadBubble(Context context)
		{
			super(context);
		}

		public UnreadBubble(Context context, AttributeSet attrs)
		{
			super(context, attrs);
		}

		public void setSession(MessageWindows.MessageWindow window)
		{
			this.window = window;
			setVisibility(hasMessages() ? View.VISIBLE : View.GONE);
			invalidate();
		}

		public boolean hasMessages()
		{
			return window != null && window.getUnreadCount() > 0;
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);
			if (!hasMessages())
			{
				return;
			}
			float r = Math.min(getWidth(), getHeight()) / 2f;
			paint.setColor(ThemeResources2.getInstance().getAccentColor());
			canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, paint);
			int count = window.getUnreadCount();
			String text = count > 99 ? "99+" : String.valueOf(count);
			paint.setColor(Color.WHITE);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(r * (text.length() > 2 ? 0.8f : 1.1f));
			Rect bounds = new Rect();
			paint.getTextBounds(text, 0, text.length(), bounds);
			canvas.drawText(text, getWidth() / 2f, getHeight() / 2f + bounds.height() / 2f, paint);
		}
	}

	/**
	 * A spinner shown while a chat window's history is being fetched.
	 */
	public static class HistorySpinner extends ProgressBar
	{
		public HistorySpinner(Context context)
		{
			super(context);
		}

		public HistorySpinner(Context context, AttributeSet attrs)
		{
			super(context, attrs);
		}

		public void setWindow(MessageWindows.MessageWindow window)
		{
			setVisibility(window != null && window.isHistoryPending() ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Marks a chat row whose window holds messages.
	 */
	public static class LastMessageTypeView extends AppCompatImageView
	{
		public LastMessageTypeView(Context context)
		{
			super(context);
		}

		public LastMessageTypeView(Context context, AttributeSet attrs)
		{
			super(context, attrs);
		}

		public void bindWindow(MessageWindows.MessageWindow window)
		{
			setVisibility(window != null && window.getLastMessageTime() > 0 ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The line under a contact row, drawn in its tint colour.
	 */
	public static class CheckmarkDrawable extends android.graphics.drawable.ColorDrawable
	{
		public CheckmarkDrawable()
		{
			super(0x1F000000);
		}

		@Override
		public void setTint(int tintColor)
		{
			setColor(tintColor);
		}
	}

	/**
	 * A drawable that paints with its own paint: alpha and colour filter go to that paint.
	 */
	abstract static class PaintedDrawable extends Drawable
	{
		final Paint paint;

		PaintedDrawable(int paintFlags)
		{
			paint = new Paint(paintFlags);
		}

		@Override
		public void setAlpha(int alpha)
		{
			paint.setAlpha(alpha);
			invalidateSelf();
		}

		@Override
		public int getAlpha()
		{
			return paint.getAlpha();
		}

		@Override
		public void setColorFilter(ColorFilter colorFilter)
		{
			paint.setColorFilter(colorFilter);
		}

		@Override
		public int getOpacity()
		{
			return PixelFormat.TRANSLUCENT;
		}
	}

	/**
	 * A chat avatar drawn into its bounds: the contact's (or its avatar contact's) picture, else the
	 * window contact's, else, with initials set, the name's initials on the accent colour. A picture
	 * still loading at setup is asked for again when drawn.
	 */
	public static class AvatarDrawable extends PaintedDrawable
	{
		private Bitmap bitmap;
		private ContactList.Contact contact;
		private boolean round;
		private Object source;
		private int size;

		public AvatarDrawable()
		{
			super(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		}

		public void setup(boolean round, ContactList.Contact contact, ContactList.Contact avatarContact, Object source, int size,
				boolean grayscale, MessageWindows.MessageWindow window, boolean initials)
		{
			ContactList.Contact c = avatarContact != null ? avatarContact : contact;
			if (c == null && window != null)
			{
				c = window.getContact();
			}
			bitmap = loadAvatar(null, round, c, null, source, size, false, grayscale);
			this.contact = c;
			this.round = round;
			this.source = source;
			this.size = size;
			android.graphics.ColorMatrix cm = new android.graphics.ColorMatrix();
			cm.setSaturation(0);
			paint.setColorFilter(grayscale ? new android.graphics.ColorMatrixColorFilter(cm) : null);
			if (bitmap == null && initials && c != null)
			{
				bitmap = renderInitialsAvatar(c.getDisplayText(), c.getTitle(), c.getSecondaryName(),
						ThemeResources2.getInstance().getAccentColor(), -1, size, round, c.isGroupOrTeam(), true);
			}
			invalidateSelf();
		}

		@Override
		public void draw(Canvas canvas)
		{
			if (bitmap == null && contact != null)
			{
				bitmap = loadAvatar(null, round, contact, null, source, size, false, false);
			}
			if (bitmap != null)
			{
				canvas.drawBitmap(bitmap, null, getBounds(), paint);
			}
		}

		@Override
		public int getIntrinsicWidth()
		{
			return size > 0 ? size : -1;
		}

		@Override
		public int getIntrinsicHeight()
		{
			return size > 0 ? size : -1;
		}
	}

	/**
	 * The urgent marker beside a sender's name: a white exclamation mark on a red circle.
	 */
	public static class MarkerDrawable extends PaintedDrawable
	{
		private static final int URGENT_COLOR = 0xFFE03030;

		public MarkerDrawable()
		{
			super(Paint.ANTI_ALIAS_FLAG);
		}

		@Override
		public void draw(Canvas canvas)
		{
			Rect b = getBounds();
			float r = Math.min(b.width(), b.height()) / 2f;
			if (r <= 0)
			{
				return;
			}
			int alpha = paint.getAlpha();
			float cx = b.exactCenterX();
			float cy = b.exactCenterY();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(URGENT_COLOR);
			paint.setAlpha(alpha);
			canvas.drawCircle(cx, cy, r, paint);
			paint.setColor(Color.WHITE);
			paint.setAlpha(alpha);
			float w = r * 0.22f;
			canvas.drawRect(cx - w / 2f, cy - r * 0.55f, cx + w / 2f, cy + r * 0.15f, paint);
			canvas.drawCircle(cx, cy + r * 0.42f, w * 0.6f, paint);
		}
	}

	/**
	 * The same urgent marker under the name the newer bubble (ChatMessageItem) gives it.
	 */
	public static class UrgentIconDrawable extends MarkerDrawable
	{
	}

	/**
	 * The "Name" dialog of the contact details: a field holding the contact's display name, with
	 * Rename and Cancel. Nothing is shown for a null activity or contact.
	 */
	public static void showEditNameDialog(Activity activity, ContactList.Contact contact)
	{
		if (activity == null || contact == null)
		{
			return;
		}
		try
		{
			String currentDisplayName = contact.resolveDisplayName(null);
			android.widget.EditText et = new android.widget.EditText(activity);
			et.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS);
			et.setText(currentDisplayName != null ? currentDisplayName : "");
			Dialog dialog = new com.google.android.material.dialog.MaterialAlertDialogBuilder(activity)
					.setTitle(R.string.TEXT__ContactUserInfoDetailsScreen__Item__Name__Title)
					.setView(et)
					.setPositiveButton(R.string.TEXT__Button__Rename, new RenameClickListener(et, currentDisplayName, contact))
					.setNegativeButton(R.string.TEXT__Button__Cancel, null)
					.create();
			dialog.setOnShowListener(new EditNameShowListener(et));
			dialog.show();
		}
		catch (Throwable t)
		{
			ErrorLogger.log(t, new StringBuilder("::showEditNameDialog: exception: "), "Trillian/UI");
		}
	}

	/**
	 * The Rename button of the name dialogs: the contact takes the typed name when it is non-empty
	 * and differs from the one the dialog opened with. The server has no rename request, so the
	 * new name is set in the contact list on this device (ContactList.renameContactLocally).
	 */
	static final class RenameClickListener implements android.content.DialogInterface.OnClickListener
	{
		private final android.widget.EditText field;
		private final String originalName;
		private final ContactList.Contact contact;

		RenameClickListener(android.widget.EditText field, String originalName, ContactList.Contact contact)
		{
			this.field = field;
			this.originalName = originalName;
			this.contact = contact;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which)
		{
			try
			{
				String newName = field.getText().toString().trim();
				if (newName.length() > 0 && !newName.equals(originalName))
				{
					ContactList.getInstance().renameContactLocally(contact, newName);
				}
			}
			catch (Throwable t)
			{
				ErrorLogger.log(t, new StringBuilder("::RenameClickListener: exception: "), "Trillian/UI");
			}
		}
	}
}
