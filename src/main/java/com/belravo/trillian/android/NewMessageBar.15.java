package com.belravo.trillian.android;

import android.content.res.TypedArray;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import java.util.Comparator;
import java.util.Vector;

/**
 * Message input bar that hosts two pop-up lists, member mentions and bot service commands, and
 * keeps at most one of them open at a time.
 */
public class NewMessageBar extends LinearLayout implements MessageWindows.EventListener {

    public interface EventListener {
        void OnAudioVideoMessageBeforeSending(String file);

        boolean OnImageAdd();

        void OnMessageBeforeSending();

        void OnNewMessageEditOnFocusChange(boolean hasFocus);
    }

    private class MentionsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        MentionsListAdapter() {
            // Takes the text color from the status-message font style. If the style lacks the
            // attribute, getColor keeps the field's initial 0xff969696.
            final int[] attrs = new int[]{ android.R.attr.textColor };
            TypedArray ta = NewMessageBar.this.getContext().obtainStyledAttributes(R.style.ContactListScreen_ContactListTreeView_ContactStatusMessage_font, attrs);
            colorNickname_ = ta.getColor(0, colorNickname_);
            // The TypedArray must be recycled after use.
            ta.recycle();

            //add mention @all option on first position
            nicknameEntryAllMention_ = new NicknameEntry();
            String allDisplayName = ResourcesStuff.GetInstance().GetString(R.string.TEXT__MessageWindowScreen__Mention_All_DisplayName);
            // The @all row is backed by a made-up "online" contact so the shared contact-row
            // inflater has an entry to draw.
            nicknameEntryAllMention_.ce = new ContactList.Contact("", "all", "default", "All", null, null, "online", null, null);
            nicknameEntryAllMention_.displayName = allDisplayName;
            nicknameEntryAllMention_.displayNameLowercased = allDisplayName.toLowerCase();
            nicknameEntryAllMention_.mention = "@all";
            // Clicking a row inserts mentionLowercased, so this must hold the exact text to
            // insert.
            nicknameEntryAllMention_.mentionLowercased = "@all";
            nicknameEntryAllMention_.mentionInUI = "@all";
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        private class NicknameEntry {
            ContactList.Contact ce;
            MessageWindows.MessageWindow.Nickname nickname;
            String displayName;
            String displayNameLowercased;
            String mention;
            String mentionLowercased;
            String mentionInUI;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The holder starts without a contact. onBindViewHolder fills it and records the
            // adapter position the click handler reads.
            final ContactListTreeHelper.ContactHolder holder = (ContactListTreeHelper.ContactHolder)ContactListTreeHelper.InfalteContactView(
                    null,
                    false, null, parent, 0).getTag();
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // holder.position comes from the last bind. If nicknames_ was swapped
                        // since then, the lookup can go out of range, and the catch below drops
                        // that click.
                        NicknameEntry v = nicknames_.elementAt(holder.position);
                        // The trailing space ends the mention token so typing carries on after it.
                        String s = v.mentionLowercased + " ";
                        FinilizeMentionInput(s);

                        mentionsListAdapter_.Hide();
                        SetTopButtonsBarExpanded(false);
                    } catch (Throwable ignore) { }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            View convertView = holder.itemView;
            ViewGroup parent = (ViewGroup)holder.itemView.getParent();

            NicknameEntry nickname = nicknames_.elementAt(position);
            int flags;
            // The @all row differs from member rows only in the lowest flag bit.
            if (nickname == nicknameEntryAllMention_) {
                flags = 2064;
            }
            else {
                flags = 2065;
            }
            final ContactListTreeHelper.ContactHolder h = (ContactListTreeHelper.ContactHolder)ContactListTreeHelper.InfalteContactView(
                    nickname.ce,
                    nickname.ce, nickname.displayName,
                    false, convertView, parent, flags, null).getTag();

            h.position = position;

            //displayName
            String sDisplayName ="";
            // toHexString of an opaque ARGB color gives 8 digits. Dropping the first two removes
            // the alpha, leaving RRGGBB for the font tag, e.g. 0xff969696 -> "ff969696" ->
            // "969696".
            String sDisplayNameAccent1 = Integer.toHexString(ResourcesStuff.GetInstance().GetThemeAccentColor());
            if(sDisplayNameAccent1.length() >= 8) {
                sDisplayNameAccent1 = sDisplayNameAccent1.substring(2);
            }
            String sDisplayNameAccent2 = Integer.toHexString(colorNickname_);
            if(sDisplayNameAccent2.length() >=8 ) {
                sDisplayNameAccent2 = sDisplayNameAccent2.substring(2);
            }

            // Highlights the first match of the search text in the accent color. The name's other
            // parts stay plain, and the mention's other parts use the nickname color.
            if(searchText_ != null && searchText_.length() > 0) {
                String itemSearchStringLowerCase = nickname.displayNameLowercased;
                String itemSearchString = nickname.displayName;
                if(itemSearchStringLowerCase != null) {
                    // Match indices come from the lowercased copy but are applied to the original
                    // name. If lowercasing changed the length, the indices would not line up, so
                    // the name is shown without a highlight.
                    if(itemSearchStringLowerCase.length() == itemSearchString.length()) {
                        // searchText_ is already lowercased by RebuildListFromBackgroundThread, so
                        // this match ignores case.
                        int iFindSearchTXt = itemSearchStringLowerCase.indexOf(searchText_);
                        if(iFindSearchTXt >= 0) {
                            if(iFindSearchTXt > 0) {
                                sDisplayName += Utils.ConvertToXML(itemSearchString.substring(0, iFindSearchTXt));
                            }
                            sDisplayName += "<font color=#" + sDisplayNameAccent1 + ">";
                            sDisplayName += Utils.ConvertToXML(itemSearchString.substring(iFindSearchTXt, iFindSearchTXt + searchText_.length()));
                            sDisplayName += "</font>";
                            if (iFindSearchTXt + searchText_.length() < itemSearchString.length()) {
                                sDisplayName += Utils.ConvertToXML(itemSearchString.substring(iFindSearchTXt + searchText_.length()));
                            }
                        }
                        else {
                            sDisplayName += Utils.ConvertToXML(itemSearchString);
                        }
                    }
                    else {
                        sDisplayName += Utils.ConvertToXML(itemSearchString);
                    }
                }
                sDisplayName += " ";

                //mention string
                String mentionSearchStringLowerCase = nickname.mentionInUI;
                String mentionSearchString = nickname.mentionInUI;
                if(mentionSearchStringLowerCase != null) {
                    int iFindSearchTXt = mentionSearchStringLowerCase.indexOf(searchText_);
                    if(iFindSearchTXt >= 0) {
                        if(iFindSearchTXt > 0) {
                            sDisplayName += "<font color=#" + sDisplayNameAccent2 + ">";
                            sDisplayName += Utils.ConvertToXML(mentionSearchString.substring(0, iFindSearchTXt)) + "</font>";
                        }
                        sDisplayName += "<font color=#" + sDisplayNameAccent1 + ">";
                        sDisplayName += Utils.ConvertToXML(mentionSearchString.substring(iFindSearchTXt, iFindSearchTXt + searchText_.length())) + "</font>";
                        if(iFindSearchTXt + searchText_.length() < mentionSearchString.length())
                        {
                            sDisplayName += "<font color=#" + sDisplayNameAccent2 + ">";
                            sDisplayName += Utils.ConvertToXML(mentionSearchString.substring(iFindSearchTXt + searchText_.length())) + "</font>";
                        }
                    }
                    else {
                        sDisplayName += "<font color=#" + sDisplayNameAccent2 + ">";
                        sDisplayName += Utils.ConvertToXML(mentionSearchString) + "</font>";
                    }
                }
            }
            else {
                // With no search text, the name is shown followed by the mention in the nickname
                // color.
                sDisplayName += Utils.ConvertToXML(nickname.displayName) + "<font color=#" + sDisplayNameAccent2 + "> " + Utils.ConvertToXML(nickname.mentionInUI) + "</font>";
            }

            h.name.setText(Html.fromHtml(sDisplayName));

        }

        @Override
        public int getItemCount() {
            return nicknames_.size();
        }

        /**
         * Rebuilds the full candidate list off the UI thread. Only group chats get candidates. The
         * chat's member list is used when it has entries; otherwise the window's nickname list is
         * used. Bots are skipped either way.
         */
        public void UpdateNicknamesFromBackgroundThread() {
            if (wnd_ == null)
                return;

            if (wnd_.GetRemoteContact().IsGroupChat() == false)
                return;

            if (wnd_.GetRemoteContact().GetGroupChatMembersCount() > 0) {
                Vector<String> lst = wnd_.GetRemoteContact().GetGroupChatMembers();
                nicknamesAll_ = new Vector<>();
                for (String member : lst) {
                    if (MessageWindows.GetInstance().IsTrillianBotChatContact(member, wnd_.GetRemoteContact().GetMedium()))
                        continue;
                    NicknameEntry ne = new NicknameEntry();
                    ne.nickname = null;
                    // A member missing from our contact list gets a synthetic offline entry so the
                    // row can still render.
                    ne.ce = ContactList.getInstance().lookupContact(wnd_.GetRemoteContact().GetIdentity(), wnd_.GetRemoteContact().GetMedium(), member);
                    if(ne.ce == null) {
                        ne.ce = new ContactList.Contact(wnd_.GetRemoteContact().GetMedium(), member, "default", ne.displayName, null, null, "offline", null);
                    }
                    ne.displayName = ne.ce.GetDisplayName();
                    ne.displayNameLowercased = ne.displayName.toLowerCase();

                    String mentionTMP = member;
                    // Members in the same domain as the account are mentioned by the username part
                    // alone. Everyone else is mentioned by the full member name.
                    if(Utils.IsDomainUsersWithTheSameDomain(member, TrillianAPI.GetInstance().GetAstraAccountName())) {
                        mentionTMP = Utils.GetUsernamePartFromEmailName(member);
                    }
                    ne.mention = "@" + mentionTMP;
                    ne.mentionLowercased = ne.mention.toLowerCase();
                    ne.mentionInUI = ne.mentionLowercased;

                    // Inserting in order keeps nicknamesAll_ sorted by display name, ignoring
                    // case.
                    Utils.SortUtils.AddInAscent(nicknamesAll_, new Comparator<NicknameEntry>() {
                        @Override
                        public int compare(NicknameEntry o1, NicknameEntry o2) {
                            return Utils.compareToIgnoreCase(o1.displayName, o2.displayName);
                        }
                    }, ne);

                }
            }
            else {
                Vector<MessageWindows.MessageWindow.Nickname> lst = wnd_.GetNicknameList();
                nicknamesAll_ = new Vector<>();
                for (MessageWindows.MessageWindow.Nickname n : lst) {
                    if (n.bot) {
                        // bot
                        continue;
                    }
                    NicknameEntry ne = new NicknameEntry();
                    ne.nickname = n;
                    ne.ce = wnd_.GetContactFromOurListForNickname(n.name);
                    ne.displayName = n.GetNicknameBestDisplayName();
                    ne.displayNameLowercased = ne.displayName.toLowerCase();

                    ne.mention = "@" + n.mention;
                    ne.mentionLowercased = ne.mention.toLowerCase();
                    ne.mentionInUI = ne.mentionLowercased;

                    if(ne.ce == null) {
                        ne.ce = new ContactList.Contact(wnd_.GetRemoteContact().GetMedium(), n.name, "default", ne.displayName, null, null, "offline", null);
                    }

                    Utils.SortUtils.AddInAscent(nicknamesAll_, new Comparator<NicknameEntry>() {
                        @Override
                        public int compare(NicknameEntry o1, NicknameEntry o2) {
                            return Utils.compareToIgnoreCase(o1.displayName, o2.displayName);
                        }
                    }, ne);

                }
            }

            // @all is added only when real members exist. An empty chat therefore keeps an empty
            // list, and Show() will refuse to open it.
            if(!nicknamesAll_.isEmpty()) {
                nicknamesAll_.insertElementAt(nicknameEntryAllMention_, 0);
            }

            // Reapplies the current filter to the fresh data.
            RebuildListFromBackgroundThread(searchText_);
        }

        private Vector<NicknameEntry> BuildListStatic(Vector<NicknameEntry> nicknamesAll0, String filter) {
            if(filter == null)
            {
                return (Vector<NicknameEntry>)nicknamesAll0.clone();
            }
            Vector<NicknameEntry> nicknames = new Vector<>();

            for(final NicknameEntry n : nicknamesAll0) {
                if(!n.displayNameLowercased.contains(filter) && !n.mentionLowercased.contains(filter)) {
                    continue;
                }
                // @all is never matched by the filter. It is put back at the top only when at
                // least one member matched.
                if(n == nicknameEntryAllMention_) {
                    continue;
                }

                Utils.SortUtils.AddInAscent(nicknames, new Comparator<NicknameEntry>() {
                    @Override
                    public int compare(NicknameEntry o1, NicknameEntry o2) {
                        return Utils.compareToIgnoreCase(o1.displayName, o2.displayName);
                    }
                }, n);

            }

            if(!nicknames.isEmpty()) {
                nicknames.insertElementAt(nicknameEntryAllMention_, 0);
            }
            return nicknames;
        }

        /**
         * Builds the filtered list on the calling thread. The UI thread then swaps in the result
         * and notifies in the same runnable, so nicknames_ only changes on the UI thread.
         * searchText_ is updated first, so a bind that runs before the swap already highlights
         * with the new text.
         */
        public void RebuildListFromBackgroundThread(String filter) {
            if(filter != null)
            {
                filter = filter.toLowerCase();
            }
            final Vector<NicknameEntry> nicknames = BuildListStatic(nicknamesAll_, filter);

            searchText_ = filter;

            ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                @Override
                public void run() {
                    MentionsListAdapter.this.nicknames_ = nicknames;
                    MentionsListAdapter.this.notifyDataSetChanged();
                }
            });
        }

        public boolean IsDisplayed() {
            return isDisplayed_;
        }

        /**
         * Opens only when there is something to show. It closes the service list so the two never
         * overlap.
         */
        public void Show() {
            if (!isDisplayed_ && !nicknames_.isEmpty()) {
                isDisplayed_ = (true);
                NewMessageBar.this.buttonMention_.setSelected(true);
                NewMessageBar.this.mentionsList_.ShowAnim();

                if(NewMessageBar.this.trillianBotServiceListAdapter_.IsDisplayed()) {
                    NewMessageBar.this.trillianBotServiceListAdapter_.Hide();
                }
            }
        }

        /**
         * Returns true only if the list was open and is now hidden.
         */
        public boolean Hide() {
            if (isDisplayed_) {
                isDisplayed_ = (false);
                NewMessageBar.this.buttonMention_.setSelected(false);
                NewMessageBar.this.mentionsList_.HideAnim();
                return (true);
            } else {
                return (false);
            }
        }

        private Vector<NicknameEntry> nicknamesAll_ = new Vector<>();
        private Vector<NicknameEntry> nicknames_ = new Vector<>();
        private String searchText_ = null;
        private boolean isDisplayed_ = false;
        private int colorNickname_ = 0xff969696;
        private NicknameEntry nicknameEntryAllMention_;
    }

    /**
     * Bot service commands, matched on their example text and description.
     */
    private class TrillianBotServiceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        TrillianBotServiceListAdapter() {
            final int[] attrs = new int[]{ android.R.attr.textColor };
            TypedArray ta = NewMessageBar.this.getContext().obtainStyledAttributes(R.style.ContactListScreen_ContactListTreeView_ContactStatusMessage_font, attrs);
            colorName_ = ta.getColor(0, colorName_);
            ta.recycle();
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        private class ServiceEntry {
            ContactList.Contact ce;
            MessageWindows.TrillianBotService service;
            String exampleLowercased;
            String descriptionLowercased;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final ContactListTreeHelper.ContactHolder holder = (ContactListTreeHelper.ContactHolder)ContactListTreeHelper.InfalteContactView(
                    null,
                    false, null, parent, 0).getTag();
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // A click inserts the service's command, not its example text.
                        ServiceEntry v = services_.elementAt(holder.position);
                        FinilizeTrillianBotServiceListInput(v.service.command);

                        trillianBotServiceListAdapter_.Hide();
                        SetTopButtonsBarExpanded(false);
                    } catch (Throwable ignore) { }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            View convertView = holder.itemView;
            ViewGroup parent = (ViewGroup)holder.itemView.getParent();

            ServiceEntry service = services_.elementAt(position);
            final ContactListTreeHelper.ContactHolder h = (ContactListTreeHelper.ContactHolder)ContactListTreeHelper.InfalteContactView(
                    service.ce,
                    service.ce, service.service.example,
                    false, convertView, parent,
                    16,
                    null).getTag();

            h.position = position;

            //example
            String sExample ="";
            String sDisplayNameAccent1 = Integer.toHexString(ResourcesStuff.GetInstance().GetThemeAccentColor());
            if(sDisplayNameAccent1.length() >= 8) {
                sDisplayNameAccent1 = sDisplayNameAccent1.substring(2);
            }
            String sDisplayNameAccent2 = Integer.toHexString(colorName_);
            if(sDisplayNameAccent2.length() >=8 ) {
                sDisplayNameAccent2.substring(2);
            }

            if(searchText_ != null && searchText_.length() > 0) {
                String itemSearchStringLowerCase = service.exampleLowercased;
                String itemSearchString = service.service.example;
                if(itemSearchStringLowerCase != null) {
                    if(itemSearchStringLowerCase.length() == itemSearchString.length()) {
                        int iFindSearchTXt = itemSearchStringLowerCase.indexOf(searchText_);
                        if(iFindSearchTXt >= 0) {
                            if(iFindSearchTXt > 0) {
                                sExample += Utils.ConvertToXML(itemSearchString.substring(0, iFindSearchTXt));
                            }
                            sExample += "<font color=#" + sDisplayNameAccent1 + ">";
                            sExample += Utils.ConvertToXML(itemSearchString.substring(iFindSearchTXt, iFindSearchTXt + searchText_.length()));
                            sExample += "</font>";
                            if (iFindSearchTXt + searchText_.length() < itemSearchString.length()) {
                                sExample += Utils.ConvertToXML(itemSearchString.substring(iFindSearchTXt + searchText_.length()));
                            }
                        }
                        else {
                            sExample += Utils.ConvertToXML(itemSearchString);
                        }
                    }
                    else {
                        sExample += Utils.ConvertToXML(itemSearchString);
                    }
                }
                // The example and the description get their highlights separately, each on its own
                // line of the row.
                h.name.setText(Html.fromHtml(sExample));

                //description
                String sDescription ="";
                String descriptionSearchStringLowerCase = service.descriptionLowercased;
                String descriptionSearchString = service.service.description;
                if(descriptionSearchStringLowerCase != null) {
                    if(descriptionSearchStringLowerCase.length() == descriptionSearchString.length()) {
                        int iFindSearchTXt = descriptionSearchStringLowerCase.indexOf(searchText_);
                        if(iFindSearchTXt >= 0) {
                            if(iFindSearchTXt > 0) {
                                sDescription += Utils.ConvertToXML(descriptionSearchString.substring(0, iFindSearchTXt));
                            }
                            sDescription += "<font color=#" + sDisplayNameAccent1 + ">";
                            sDescription += Utils.ConvertToXML(descriptionSearchString.substring(iFindSearchTXt, iFindSearchTXt + searchText_.length()));
                            sDescription += "</font>";
                            if (iFindSearchTXt + searchText_.length() < descriptionSearchString.length()) {
                                sDescription += Utils.ConvertToXML(descriptionSearchString.substring(iFindSearchTXt + searchText_.length()));
                            }
                        }
                        else {
                            sDescription += Utils.ConvertToXML(descriptionSearchString);
                        }
                    }
                    else {
                        sDescription += Utils.ConvertToXML(descriptionSearchString);
                    }
                }
                h.statusMessage.setText(Html.fromHtml(sDescription));
            }
            else {
                // With no search text, both lines are set as plain text, not HTML.
                h.name.setText(service.service.example);
                h.statusMessage.setText(service.service.description);
            }
        }

        @Override
        public int getItemCount() {
            return services_.size();
        }

        /**
         * Like the mention list, this builds on a background thread and returns early while no
         * window is attached. Lowercased copies stay null when the source text is null.
         */
        public void UpdateTrillianBotServiceListFromBackgroundThread() {
            if (wnd_ == null)
                return;

            Vector<MessageWindows.TrillianBotService> lst = MessageWindows.GetInstance().GetTrillianBotServiceList();
            servicesAll_ = new Vector<>();
            for (MessageWindows.TrillianBotService s : lst) {
                ServiceEntry ne = new ServiceEntry();
                ne.service = s;
                ne.exampleLowercased = ne.service.example;
                ne.exampleLowercased = ne.exampleLowercased != null ? ne.exampleLowercased.toLowerCase() : ne.exampleLowercased;

                ne.descriptionLowercased = ne.service.description;
                ne.descriptionLowercased = ne.descriptionLowercased != null ? ne.descriptionLowercased.toLowerCase() : ne.descriptionLowercased;

                // A new ServiceEntry always has a null ce, so every service gets a synthetic
                // entry. Its status carries the description, which becomes the row's second line.
                if(ne.ce == null) {
                    ne.ce = new ContactList.Contact("ASTRA", ne.service.example, "default", ne.service.example, null, null, "offline", null);
                    ne.ce.SetStatus("offline", ne.service.description);
                }

                Utils.SortUtils.AddInAscent(servicesAll_, new Comparator<ServiceEntry>() {
                    @Override
                    public int compare(ServiceEntry o1, ServiceEntry o2) {
                        return Utils.compareToIgnoreCase(o1.exampleLowercased, o2.exampleLowercased);
                    }
                }, ne);
            }

            RebuildListFromBackgroundThread(searchText_);
        }

        private Vector<ServiceEntry> BuildListStatic(Vector<ServiceEntry> servicesAll0, String filter) {
            if(filter == null)
            {
                return (Vector<ServiceEntry>)servicesAll0.clone();
            }
            Vector<ServiceEntry> services = new Vector<>();

            for(final ServiceEntry n : servicesAll0) {
                // strContains is used here because either lowercased field may be null.
                if(!Utils.strContains(n.exampleLowercased, filter) && !Utils.strContains(n.descriptionLowercased, filter)) {
                    continue;
                }

                Utils.SortUtils.AddInAscent(services, new Comparator<ServiceEntry>() {
                    @Override
                    public int compare(ServiceEntry o1, ServiceEntry o2) {
                        return Utils.compareToIgnoreCase(o1.exampleLowercased, o2.exampleLowercased);
                    }
                }, n);

            }

            return services;
        }

        /**
         * The filter is cut at the first space so only the command word is matched, and arguments
         * typed after it do not empty the list. For example, "abc def" becomes "abc".
         */
        public void RebuildListFromBackgroundThread(String filter) {
            if(filter != null)
            {
                filter = filter.toLowerCase();
            }

            if(filter != null && filter.contains(" ")) {
                filter = filter.substring(0, filter.indexOf(" "));
            }

            final Vector<ServiceEntry> services = BuildListStatic(servicesAll_, filter);

            searchText_ = filter;

            ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                @Override
                public void run() {
                    services_ = services;
                    TrillianBotServiceListAdapter.this.notifyDataSetChanged();
                }
            });
        }

        public boolean IsDisplayed() {
            return isDisplayed_;
        }

        public void Show() {
            // Opens whenever any service exists, even if the current filter matches none. It
            // closes the mention list so only one list is open.
            if (!isDisplayed_ && !servicesAll_.isEmpty()) {
                isDisplayed_ = (true);
                NewMessageBar.this.buttonTrillianBotServiceList_.setSelected(true);
                NewMessageBar.this.trillianBotServiceList_.ShowAnim();

                if(NewMessageBar.this.mentionsListAdapter_.IsDisplayed()) {
                    NewMessageBar.this.mentionsListAdapter_.Hide();
                }

            }
        }

        public boolean Hide() {
            if (isDisplayed_) {
                isDisplayed_ = (false);
                NewMessageBar.this.buttonTrillianBotServiceList_.setSelected(false);
                NewMessageBar.this.trillianBotServiceList_.HideAnim();
                return (true);
            } else {
                return (false);
            }
        }

        private Vector<ServiceEntry> servicesAll_ = new Vector<>();
        private Vector<ServiceEntry> services_ = new Vector<>();
        private String searchText_ = null;
        private boolean isDisplayed_ = false;
        private int colorName_ = 0xff969696;
    }

    private MentionsListAdapter mentionsListAdapter_;
    private MentionsList mentionsList_;

    private TrillianBotServiceListAdapter trillianBotServiceListAdapter_;
    /**
     * Both pop-ups use the same MentionsList view type.
     */
    private MentionsList trillianBotServiceList_;

    private ImageButton buttonMention_;
    private ImageButton buttonTrillianBotServiceList_;

    /**
     * Stays null until a window is attached. Both update methods do nothing while it is null.
     */
    MessageWindows.MessageWindow wnd_;
}
