package com.belravo.trillian.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import java.util.Hashtable;

/**
 * The pane of one chat window inside the chat screen (MessageWindowsActivity): the message list
 * view in its scroll container over the compose bar (NewMessageBar). MessageWindowHistoryActivity
 * extends it with paging of older history.
 */
public class MessageWindowActivity extends Fragment {

	static final String ARG_WINDOW_ID = "com.belravo.trillian.android.MessageWindowActivity.windowId";

	/** Text to send once a window that is still being opened on the server is open. */
	private static final Hashtable<MessageWindows.MessageWindow, String> sendingTextRequests = new Hashtable<MessageWindows.MessageWindow, String>();

	public MessageWindows.MessageWindow messageWindow;
	public MessageStore messageList;
	public MessagesView messagesView;
	public MessagesView.ScrollAnimator scrollView;
	public NewMessageBar inputPanel;
	/** The host screen and, in the newer layout, the pane's own toolbar with the back badge. */
	public MessageWindowsActivity activity;
	public androidx.appcompat.widget.Toolbar toolbar;
	public BadgeDrawable backButtonBadge;
	/** The toolbar's start inset, captured once (negative until then). */
	public int selectedIndex = -1;
	/** The reconnect spinner of the title view. */
	public View dividerView;

	/** Reaction chips: the quick choices and their metrics, shared by both bubble engines. */
	public static class ReactionsGroup {
		/** The quick reactions offered over a message; any other emoji is a custom reaction. */
		public static final String[] PredefinedEmojiTopBarStrArr = {
				"\uD83D\uDC4D", "\u2764\uFE0F", "\uD83D\uDE02", "\uD83D\uDE2E", "\uD83D\uDE22", "\uD83D\uDE4F" };
		/** Padding between a reaction chip's edge and its emoji. */
		public static final float DP_Emoji_Internal = 5.0f * android.content.res.Resources.getSystem().getDisplayMetrics().density;
		/** The font reaction emoji are drawn in. */
		public static final StyledTextPaint emojiFont_ = new StyledTextPaint(
				20.0f * android.content.res.Resources.getSystem().getDisplayMetrics().scaledDensity, android.graphics.Color.BLACK, 0);
		/** The names the newer bubble code (ChatMessageItem, EmojiStore) uses for the same values. */
		public static final String[] defaultReactions = PredefinedEmojiTopBarStrArr;
		public static final float iconPadding = DP_Emoji_Internal;
		public static final StyledTextPaint T = emojiFont_;

		/** Reactions need a window whose contact takes them and, for a given message, one the server has. */
		public static boolean canReact(MessageWindows.MessageWindow w, ChatMessageItem item) {
			if (w == null || w.getContact() == null || !w.getContact().supportsReactions()) {
				return false;
			}
			return item == null || item.messageTime > 0;
		}
	}

	/** The edit box that replaces a bubble's text while the user edits a sent message. */
	public static class EditBubbleTextEditText extends EditTextKeybExt {
		private static boolean editingEnabled = true;

		public EditBubbleTextEditText(Context context) {
			super(context);
		}

		public static boolean isEditingEnabled() {
			return editingEnabled;
		}

		public static void setEditingEnabled(boolean enabled) {
			editingEnabled = enabled;
		}
	}

	/**
	 * The long-press menu of a message: the quick reactions on top (when the window takes
	 * reactions), then the entries the message list put in the context menu. A chosen entry goes
	 * back to the list (MessageStore.onMenuItemSelected).
	 */
	public final class ItemMenuHelper {
		public void buildMenu(boolean reactions, final MessageWindowActivity pane, final ChatMessageItem item, View anchor, float y, Menu menu) {
			if (item == null || getContext() == null) {
				return;
			}
			// The caller empties the menu afterwards: its entries are copied now.
			final java.util.ArrayList<MenuItem> entries = new java.util.ArrayList<MenuItem>();
			final java.util.ArrayList<String> titles = new java.util.ArrayList<String>();
			for (int i = 0; i < menu.size(); i++) {
				entries.add(menu.getItem(i));
				titles.add(String.valueOf(menu.getItem(i).getTitle()));
			}
			LinearLayout content = new LinearLayout(getContext());
			content.setOrientation(LinearLayout.VERTICAL);
			final androidx.appcompat.app.AlertDialog[] dialog = new androidx.appcompat.app.AlertDialog[1];
			if (reactions && ReactionsGroup.canReact(messageWindow, item)) {
				LinearLayout bar = new LinearLayout(getContext());
				bar.setOrientation(LinearLayout.HORIZONTAL);
				for (final String emoji : ReactionsGroup.PredefinedEmojiTopBarStrArr) {
					android.widget.TextView button = new android.widget.TextView(getContext());
					button.setText(emoji);
					button.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 24);
					button.setPadding(16, 16, 16, 16);
					button.setOnClickListener(v -> {
						react(item, emoji);
						dialog[0].dismiss();
					});
					bar.addView(button);
				}
				content.addView(bar);
			}
			android.widget.ListView list = new android.widget.ListView(getContext());
			list.setAdapter(new android.widget.ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, titles));
			list.setOnItemClickListener((parent, view, position, id) -> {
				dialog[0].dismiss();
				if (messageList != null) {
					messageList.onMenuItemSelected(entries.get(position));
				}
			});
			content.addView(list);
			dialog[0] = new androidx.appcompat.app.AlertDialog.Builder(getContext()).setView(content).create();
			dialog[0].show();
		}
	}

	/** Reacts to a message with an emoji: shown at once, and sent to the server. */
	void react(ChatMessageItem item, String emoji) {
		if (messageWindow == null || !ReactionsGroup.canReact(messageWindow, item)) {
			return;
		}
		item.addReaction(emoji, TrillianAPI.GetInstance().GetAstraAccountName(), System.currentTimeMillis());
		TrillianAPI.GetInstance().MessageAttachmentAdd(messageWindow.getWindowId(), 1, emoji, item.messageTime);
		MessageWindows.MessageWindow.refreshMessage(messageWindow, item.messageTime);
	}

	/** The panel that edits one of our sent messages in place of the compose bar. */
	public final class MessageActionPanel {
		public void show(boolean animate, final MessageWindowActivity pane, final ChatMessageItem item) {
			if (item == null || getContext() == null || !EditBubbleTextEditText.isEditingEnabled()) {
				return;
			}
			final EditBubbleTextEditText edit = new EditBubbleTextEditText(getContext());
			edit.setText(item.getText());
			edit.setSelection(edit.getText().length());
			new androidx.appcompat.app.AlertDialog.Builder(getContext())
					.setView(edit)
					.setPositiveButton(android.R.string.ok, (d, which) -> {
						String text = edit.getText().toString();
						// An edit that empties the message or changes nothing is not sent.
						if (text.trim().length() > 0 && !text.equals(item.getText()) && messageWindow != null) {
							TrillianAPI.GetInstance().MessageEdit(messageWindow.getWindowId(), item.messageTime, text);
							// our own list takes the edit as it takes the other side's (message_edit)
							messageWindow.getMessageList().applyMessageEdit(item, item.getText(), text);
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.setOnDismissListener(d -> {
						if (inputPanel != null) {
							inputPanel.RestoreEditBoxLastState(false);
						}
					})
					.show();
		}
	}

	/** What the compose bar does when a message's menu entry is chosen. */
	public final class InputController {
		public void onContextItemChosen(boolean fromMenu, boolean editing) {
			// The bar keeps its draft while the edit panel is up; the panel restores it.
			if (editing && inputPanel != null) {
				inputPanel.SaveEditBoxLastState();
			}
		}
	}

	public final MessageActionPanel messageActionPanel = new MessageActionPanel();
	private final ItemMenuHelper itemMenuHelper = new ItemMenuHelper();
	private final InputController inputController = new InputController();

	public ItemMenuHelper getItemMenuHelper() {
		return itemMenuHelper;
	}

	public InputController getInputController() {
		return inputController;
	}

	public static MessageWindowActivity newInstance(MessageWindowActivity pane, int windowId) {
		Bundle args = new Bundle();
		args.putInt(ARG_WINDOW_ID, windowId);
		pane.setArguments(args);
		return pane;
	}

	/**
	 * Sends a text in a window. An empty text is not sent. While the window is not yet open on the
	 * server the text waits and goes out with the window's pending messages.
	 */
	public static boolean sendMessage(MessageWindows.MessageWindow w, String text) {
		if (w == null || text == null || text.trim().length() == 0) {
			return false;
		}
		if (w.HasFictionalWindowID()) {
			// Kept by window: its id changes when the server opens it
			String queued = sendingTextRequests.get(w);
			sendingTextRequests.put(w, queued != null ? queued + "\n" + text : text);
			return true;
		}
		NewMessageBar.SendMessageHelper(text, w, 0);
		return true;
	}

	public static String GetSendingTextMessageElementRequest(MessageWindows.MessageWindow w) {
		return w != null ? sendingTextRequests.get(w) : null;
	}

	public static void ResetSendingTextMessageElementRequest(MessageWindows.MessageWindow w) {
		if (w != null) {
			sendingTextRequests.remove(w);
		}
	}

	/** The back button's badge counts the unread messages of the other windows. */
	public static void updateBackButtonBadge(MessageWindowActivity pane) {
		if (pane == null || pane.backButtonBadge == null) {
			return;
		}
		int count = 0;
		MessageWindows windows = MessageWindows.getInstance();
		for (int i = 0; i < windows.getWindowCount(); i++) {
			MessageWindows.MessageWindow w = windows.getWindow(i);
			if (w != null && w != pane.messageWindow) {
				count += w.getUnreadCount();
			}
		}
		if (pane.backButtonBadge.count != count) {
			pane.backButtonBadge.count = count;
			pane.backButtonBadge.invalidateSelf();
		}
	}

	public MessageWindows.MessageWindow getMessageWindow() {
		return messageWindow;
	}

	public MessageWindows.MessageWindow GetMessageWindow() {
		return messageWindow;
	}

	public NewMessageBar GetNewMessageBar() {
		return inputPanel;
	}

	protected MessagesView.ScrollAnimator createScrollView(Context context) {
		return new MessagesView.ScrollAnimator(context, null);
	}

	protected MessagesView createMessagesView(Context context) {
		return new MessagesView(context, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int windowId = getArguments() != null ? getArguments().getInt(ARG_WINDOW_ID, 0) : 0;
		messageWindow = MessageWindows.getInstance().findWindowById(windowId, 1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = inflater.getContext();
		ViewGroup pane = (ViewGroup) inflater.inflate(R.layout.message_window_pane, container, false);
		LinearLayout root = pane.findViewById(R.id.MessageWindowPane_Content);
		scrollView = createScrollView(context);
		messagesView = createMessagesView(context);
		scrollView.addView(messagesView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		root.addView(scrollView, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
		inputPanel = new NewMessageBar(requireActivity(), null);
		root.addView(inputPanel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The bar's helpers (images waiting to be sent, video surface, the bar group) live in the pane.
		inputPanel.InitializeAudioRecordControls((ViewGroup) pane.findViewById(R.id.MessageWindowPane_VideoSurfaceContainer),
				pane.findViewById(R.id.MessageWindowPane_SendingImageList),
				(ViewGroup) pane.findViewById(R.id.MessageWindowPane_SendingImageListContainer), pane, root);
		return pane;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getActivity() instanceof MessageWindowsActivity) {
			activity = (MessageWindowsActivity) getActivity();
		}
		if (messageWindow == null) {
			return;
		}
		messageList = messageWindow.getMessageList();
		messageList.attachView(messagesView, null, false);
		inputPanel.Initialize(requireActivity(), messageWindow);
		MessageWindows.getInstance().AddListener(inputPanel);
		// The contact's title (name, status, avatar; a tap opens the details) goes into the screen's action bar.
		toolbar = requireActivity().findViewById(androidx.appcompat.R.id.action_bar);
		if (toolbar != null) toolbar.post(new TitleUpdater(this));
	}

	@Override
	public void onResume() {
		super.onResume();
		if (messageWindow == null) {
			return;
		}
		inputPanel.OnActivityOnResume(false);
		// What is on screen counts as read.
		messageWindow.setReadMarker(messageWindow.getLastMessageTime());
		messageWindow.flushAck();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (inputPanel != null && messageWindow != null) {
			inputPanel.OnActivityOnPause();
		}
	}

	@Override
	public void onDestroyView() {
		if (messageWindow != null) {
			MessageWindows.getInstance().RemoveListener(inputPanel);
			if (messageList != null) {
				messageList.detachView(messagesView);
			}
			inputPanel.OnActivityOnDestroy();
		}
		super.onDestroyView();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (inputPanel != null) {
			inputPanel.OnActivityOnActivityResult(requestCode, resultCode, data);
		}
	}
}
