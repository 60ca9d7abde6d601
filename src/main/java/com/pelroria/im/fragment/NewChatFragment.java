/*
 * Runs the screen for starting a one-to-one chat, a text message, a new group chat, or invitations
 * into an existing group chat, choosing the mode from the constructor flags, saved state and
 * whether a group chat is set. Buddies are collected into selectedBuddies from typed names,
 * matching list rows or a phone-book pick. The save button in the title bar then either opens a
 * chat through the hosting activity's Listener or opens child dialogs. Those dialogs report back
 * through onActivityResult with request codes 112 (contact pick), 113 (account choice) and 114
 * (group chat details). When no account is fixed, the account chooser runs first and the chat step
 * is repeated after it returns.
 */
package com.pelroria.im.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.R;
import com.pelroria.im.adapter.BuddyListAdapter;
import com.pelroria.im.drawable.RoundedBackground;
import com.pelroria.im.model.BuddyAccount;
import com.pelroria.im.model.GroupChat;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.network.server.Server;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.ScreenUtils;
import com.pelroria.im.util.TextUtils;
import com.pelroria.im.view.TitleBarStandardView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class NewChatFragment extends PelroriaListFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

	private ListView list_view;
	private TextView buddy_view;
	private EditText text_input;
	private LinearLayout buddy_view_layout;

    private LinearLayout topLayout;

    private BuddyListAdapter listAdapter = null;

	private Button button_phonebook;

	/**
	 * Buddies picked so far, in order; indices here match the clickable name ranges built by
	 * updateBuddyDisplay.
	 */
	List<BuddyAccount> selectedBuddies;
    /**
     * Account the chat will run on; stays null until only one account fits the mode, a picked
     * buddy brings one, or the user chooses one.
     */
    UserAccount account = null;
    /**
     * Set only when inviting into an existing group chat; its presence is what makes isInvite
     * true.
     */
    GroupChat groupChat = null;
    boolean isStartGroupChat;
    boolean isSms;
    boolean isNewChat;
    boolean isInvite;

    public interface Listener {
        void startChatRoom(UserAccount account, String room, String msg, List<BuddyAccount> buddies);
        void showNewChat(BuddyAccount buddyAccount);
        void showNewChat(GroupChat chat);
    }

    private Listener listener;

    public NewChatFragment() {
    }

    /**
     * These flags are not kept by the platform when it recreates the fragment, which uses the
     * no-argument constructor, so onSaveInstanceState stores them and onActivityCreated restores
     * them.
     */
    public NewChatFragment(boolean isStartGroup, boolean isSms) {
        this.isStartGroupChat = isStartGroup;
        this.isSms = isSms;
    }

	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 View view = inflater.inflate(R.layout.fragment_new_chat, container, false);

        buddy_view_layout = (LinearLayout) view.findViewById(R.id.buddy_view_layout);
        topLayout = (LinearLayout) view.findViewById(R.id.layout);
		 list_view = (ListView)view.findViewById(android.R.id.list);
		 buddy_view = (TextView)view.findViewById(R.id.buddy_view);
		 buddy_view.setBackgroundDrawable(new RoundedBackground(ScreenUtils.toPixelsF(5),R.color.white));
		 text_input = (EditText)view.findViewById(R.id.text_input);
		 button_phonebook = (Button)view.findViewById(R.id.button_phonebook);
		 button_phonebook.setOnClickListener(this);

        // Created here, so it is empty again whenever the view is rebuilt.
        selectedBuddies = new ArrayList<>();

        return view;
    }

    @Override
    public String getName() {
        return "NewChat";
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast if the hosting activity cannot take the chat callbacks that every later
            // step uses.
            listener = (Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement fragment listener for NewChatFragment");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isSms", isSms);
        outState.putBoolean("isStartGroupChat", isStartGroupChat);
        outState.putString("groupChatKey", groupChat == null ? null : groupChat.getChatKey());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            isStartGroupChat = savedInstanceState.getBoolean("isStartGroupChat");
            // A restored SMS mode is dropped if the user can no longer send SMS, so the screen
            // falls back to an ordinary new chat.
            isSms = savedInstanceState.getBoolean("isSms") && User.getInstance().canSMSOut();
            String groupChatKey = savedInstanceState.getString("groupChatKey");
            groupChat = TextUtils.isEmpty(groupChatKey) ? null : (GroupChat)User.getInstance().getChatFromKey(groupChatKey);
        }
        // The mode flags are computed only after restoring, so isNewChat is true only when none of
        // invite, SMS or group start applies.
        isInvite = groupChat != null;
        isNewChat = !isInvite && !isSms && !isStartGroupChat;

        if (isSms) {
            // An account is fixed early only when exactly one account qualifies; with none or
            // several, doChat and doGroupChat open the chooser later.
            List<UserAccount> accounts = User.getInstance().getSMSEnabledAccounts();
            if (accounts.size() == 1) {
                account = accounts.get(0);
            }
        } else if (isStartGroupChat) {
            List<UserAccount> accounts = User.getInstance().getGroupStartEnabledAccounts();
            if (accounts.size() == 1) {
                account = accounts.get(0);
            }
        } else if (isInvite) {
            account = groupChat.getUserAccount();
        }

        getListView().setDividerHeight(0);
        getListView().setDivider(null);
        getListView().setOnItemClickListener(this);

        updateTitleBar();
        refresh();
    }

    public void updateTitleBar() {
        TitleBarStandardView titlebar = getFragmentActivity().showStandardTitleBar();
        if (titlebar == null) return;

        String title;
        if (isStartGroupChat) {
            title = getString(R.string.start_group_chat);
        } else if (isSms) {
            title = getString(R.string.new_text_message);
        } else if (isInvite) {
            title = getString(R.string.group_chat_invitation);
        } else {
            title = getString(R.string.new_chat);
        }

        titlebar.initialize(this, title);
        titlebar.setRightButton(R.drawable.b_save, new Runnable() {
            @Override
            public void run() {
                doShowChat();
            }
        });
    }

    /**
     * Text still in the input box is committed as a buddy first, so a name typed without pressing
     * enter is not lost. Nothing happens if no buddy ends up selected.
     */
    private void doShowChat() {
        String input = text_input.getText().toString();
        if (TextUtils.isNotEmpty(input)) {
            BuddyAccount ba = new BuddyAccount();
            ba.setUsername(input);
            addBuddyAccount(ba);
        }
        if (selectedBuddies.size() > 0) {
            if (isInvite || isStartGroupChat) {
                doGroupChat();
            } else {
                doChat();
            }
        }
    }

    private void doChat() {
        if (account == null) {
            showAccountChooser();
        } else if (isSms) {
            String buddyName = formatSMSNumber(selectedBuddies.get(0).getUsername(), account.getService());
            BuddyAccount mobileBuddy = User.getInstance().getBuddyAccountByHandleAndUserAccount(buddyName, account, true);
            mobileBuddy.setMobile();
            listener.showNewChat(mobileBuddy);
        } else if (selectedBuddies.size() == 1) {
            // Typed names have no account yet, so they are resolved against the chosen account
            // before the chat opens.
            listener.showNewChat(getRealBuddies(account).get(0));
        } else { // greater than 1, but not a group chat
            doGroupChat();
        }
    }

    // Formats a phone number by a per-service rule so it can be used as an SMS buddy
    private String formatSMSNumber(String number, String service) {
        // Strips every non-digit first. For the aim service, "(555) 123-4567" gives 10 digits,
        // which is under 11, so the result is "+15551234567". An 11-digit "15551234567" only gets
        // "+" added, and 12 or more digits stay as they are. For gtalk, the digits get a leading
        // "+" and a fixed gateway suffix. Any other service gets the bare digits.
        String newNumber = number.replaceAll("\\D", "");

        if (service.equals("aim")) {
            if (newNumber.length() < 11) {
                newNumber = "+1" + newNumber;
            } else if (newNumber.length() < 12) {
                newNumber = "+" + newNumber;
            }
        } else if (service.equals("yahoo")) {
            // NOOP
        } else if (service.equals("gtalk")) {
            newNumber = "+" + newNumber + "@sms.talk.google.com";
        }
        return newNumber;
    }

    @Override
    public void onClick(View view) {
		 // Opens a phone-number picker; the result comes back under code 112 and only fills the
		 // input box.
		 Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		 intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		 startActivityForResult(intent, 112);
	}

    private void doGroupChat() {
        if (account == null) {
            showAccountChooser();
        } else {
            // Passes the existing chat's key when inviting, or null for a new room; the dialog
            // answers under code 114.
            StartGroupChatDialogFragment sgcdf = new StartGroupChatDialogFragment(groupChat == null ? null : groupChat.getChatKey());
            sgcdf.setTargetFragment(this, 114);
            sgcdf.show(getFragmentManager(), "start_group_chat");
        }
    }

    private ArrayList<String> buddyKeys(UserAccount acc) {
        List<BuddyAccount> buddies = getRealBuddies(acc);
        ArrayList<String> keys = new ArrayList<String>(buddies.size());
        for (BuddyAccount buddy : buddies) {
            keys.add(buddy.getKey());
        }
        return keys;
    }

    /**
     * Entries with an account are kept as they are. Typed entries (no account) are replaced by the
     * buddy found by handle in acc, so the returned list keeps the same order and size as
     * selectedBuddies.
     */
    private List<BuddyAccount> getRealBuddies(UserAccount acc) {
        List<BuddyAccount> buddies = new ArrayList<BuddyAccount>();
        for (BuddyAccount buddy : selectedBuddies) {
            if (buddy.getUserAccount() == null) {
                buddies.add(User.getInstance().getBuddyAccountByHandleAndUserAccount(buddy.getUsername(), acc, true));
            } else {
                buddies.add(buddy);
            }
        }
        return buddies;
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (reqCode) {
                case 112: {
                    String uriStr = data.getDataString();
                    // Takes the text after the last "/" of the picked URI as the row id and
                    // appends it to the phone content URI to read that one row's number.
                    String id =  uriStr.substring(uriStr.lastIndexOf("/") + 1);
                    Uri phoneUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, id);

                    Cursor cur = getActivity().getContentResolver().query(phoneUri, null, null, null, null);
                    if (cur.moveToFirst()) {
                        String number = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        text_input.setText(number);
                    }
                    break;
                }
                // The chosen account is stored, then the step that opened the chooser is repeated,
                // and it now finds a non-null account.
                case 113: {
                    String key = data.getStringExtra("acct_key");
                    account = User.getInstance().getAccount(key);
                    if (isStartGroupChat) {
                        doGroupChat();
                    } else {
                        doChat();
                    }
                    break;
                }
                case 114: {
                    String msg = data.getStringExtra("invite_message");
                    if (isInvite) {
                        try {
                            Server.getInstance().inviteToChatRoom(account, groupChat.getRoom(), msg, selectedBuddies);
                            PelroriaIM.getInstance().showMessage("Sending Group Chat Invitations...");
                            listener.showNewChat(groupChat);
                        } catch (Exception e) {
                            if (Log.errorEnabled()) {
                                Log.e("NewChatFragment", "onActivityResult, start group chat", e);
                            }
                            getPelroriaActivity().getMessageView().showError("Sorry, there was an issue sending invitations to this group chat.");
                        }
                    } else {
                        String room_name = data.getStringExtra("room_name");
                        // An empty name is treated as none.
                        if (TextUtils.isEmpty(room_name)) room_name = null;
                        // jabber room names must be unique
                        if (room_name == null && account.getService().equals("jabber")) {
                            Random r = new Random();
                            // No name was given, so a jabber room gets a generated name: a fixed
                            // prefix, a random number below 100000, then a fixed suffix.
                            room_name  = "beejiveim" + r.nextInt(100000) + "10000";
                        }
                        listener.startChatRoom(account, room_name, msg, selectedBuddies);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }



    @Override
    public void refresh() {
        // Starts with an empty list; rows appear only once updateList runs on typed text.
        listAdapter = new BuddyListAdapter(getActivity(),new ArrayList<BuddyAccount>());
        setListAdapter(listAdapter);
        buddy_view_layout.setVisibility(View.GONE);
        if (isSms) {
            text_input.setHint(R.string.hint_sms);
            text_input.setInputType(InputType.TYPE_CLASS_PHONE);
            button_phonebook.setVisibility(View.VISIBLE);
        } else {
            text_input.setHint(R.string.buddy_name);
            text_input.addTextChangedListener(new TextWatcher() {
                @Override
				 public void onTextChanged(CharSequence s, int start, int before, int count) {
					 String str = s.toString();
					 // A newline ends the entry: the trimmed text becomes a selected buddy, while
					 // a blank line just clears the box.
					 if(str.contains("\n")) {
                         str = str.trim();
						 if (TextUtils.isNotEmpty(str)) {
                             BuddyAccount bc = new BuddyAccount();
                             bc.setUsername(str);
							 addBuddyAccount(bc);
						 } else {
							 text_input.getText().clear();
						 }
					 }
				 }

				 @Override
				 public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				 }

				 @Override
				 public void afterTextChanged(Editable s) {
					 updateList();
				 }
			});
        }
	 }

    /*
     * Dynamically updates the buddy list to show buddies that match what the
     * user is currently typing
     */
    public void updateList() {
        // Skipped when the fragment is not showing or in SMS mode, where the list is not used for
        // suggestions.
        if (isDetached() || !isAdded() || !isVisible() || isSms) return;

        String str = text_input.getText().toString();
        List<BuddyAccount> filteredBuddyAccounts = new ArrayList<BuddyAccount>();
        if (str.length() > 0) {
            List<BuddyAccount> buddies;
            // The candidate source narrows by state: the fixed account's buddies, else buddies of
            // group-capable accounts when starting a group chat, else every buddy.
            if (account != null) {
                buddies = User.getInstance().getAllBuddiesForAccount(account);
            } else if (isStartGroupChat) {
                buddies = User.getInstance().getAllBuddiesForGroupChatAccounts();
            } else {
                buddies = User.getInstance().getAllBuddyAccounts();
            }

            for (BuddyAccount buddy : buddies) {
                // Offline buddies on the msn service are never offered.
                if (!buddy.isOnline() && buddy.getService().equals("msn")) continue;

                // Case-insensitive substring match on either display field. Buddies already
                // selected are left out, and when an account is fixed, buddies of other accounts
                // are left out too. An empty input yields an empty list.
                if ((buddy.getDisplay().toLowerCase().contains(str.toLowerCase()) || buddy.getDisplayName().toLowerCase().contains(str.toLowerCase()))
                        && !selectedBuddies.contains(buddy)
                        && (account == null || account.equals(buddy.getUserAccount())))
                {
                    filteredBuddyAccounts.add(buddy);
                }
            }
        }

        if (listAdapter == null) {
            listAdapter = new BuddyListAdapter(getActivity(), filteredBuddyAccounts);
            setListAdapter(listAdapter);
        } else {
            listAdapter.setDataSource(filteredBuddyAccounts);
        }

        // The notify is posted to the UI thread, so the list redraws there no matter which thread
        // called.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // reflect buddy list update
                ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        if (listAdapter != null) {
            Object item = listAdapter.getItem(index);
            if (item instanceof BuddyAccount) {
                BuddyAccount buddy = (BuddyAccount) item;
                // In plain new-chat or SMS mode, tapping a suggestion opens that chat at once
                // instead of adding it to a selection.
                if (isNewChat || isSms) {
                    listener.showNewChat((BuddyAccount)item);
                } else {
                    addBuddyAccount(buddy);
                }
            }
        }
    }

	private void addBuddyAccount(BuddyAccount buddy) {
        selectedBuddies.add(buddy);
        // The first picked buddy that carries an account fixes the chat's account if none was set,
        // and later suggestions in updateList are then limited to it.
        if (account == null && buddy.getUserAccount() != null) {
            account = buddy.getUserAccount();
        }
        updateBuddyDisplay();
        // Clearing the input fires the text watcher again, which empties the suggestion list.
        text_input.getText().clear();
	}

	/**
	 * Rebuilds the comma-separated names and makes each name a clickable range. For example, "Ann"
	 * and "Bob" give "Ann, Bob" with pos [3, 8], so the spans are [0,3) and [5,8), since each next
	 * start skips the two-character separator.
	 */
	private void updateBuddyDisplay() {
		if (selectedBuddies.size() == 0) {
			buddy_view.setText("");
			buddy_view_layout.setVisibility(View.GONE);
		} else {
			buddy_view_layout.setVisibility(View.VISIBLE);

			String str = "";
			int startPos = str.length();
			int pos[] = new int[selectedBuddies.size()];
			int i = 0;
			for (BuddyAccount bud : selectedBuddies) {
				str += bud.getDisplayName();
				pos[i] = str.length();
				if (i != (selectedBuddies.size() - 1)) {
					str += ", ";
				}
				i++;
			}

			buddy_view.setText(str,TextView.BufferType.SPANNABLE);
			buddy_view.setMovementMethod(LinkMovementMethod.getInstance());

			Spannable span = (Spannable)buddy_view.getText();

			for (i = 0; i < pos.length; i++) {
				span.setSpan(new BuddyDisplayClick(i), startPos, pos[i], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				startPos = pos[i] + 2;
			}
		}
	}

	/**
	 * Holds the position of one name in selectedBuddies; spans are recreated on each display
	 * update, so the positions match the list after every change.
	 */
	class BuddyDisplayClick extends ClickableSpan {
		int index;
		BuddyDisplayClick(int idx) {
			index = idx;
		}

		@Override
		 public void onClick(View view) {
			 AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			  						 BuddyAccount buddy = selectedBuddies.get(index);
			  						 builder.setMessage("Remove "+buddy.getDisplayName()+"?")
			  						 .setCancelable(false)
			  						 .setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
			  											 @Override
			  											 public void onClick(DialogInterface dialog, int id) {
			  														// The range check skips removal if the list no
			  														// longer has this position when the user confirms.
			  														if (index < selectedBuddies.size() && index >= 0) {
			  															   selectedBuddies.remove(index);
			  														}
			  														updateBuddyDisplay();
			  											 }
			  						 })
			  						 .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			  											 @Override
			  											 public void onClick(DialogInterface dialog, int id) {
			  											 								 dialog.cancel();
			  											 }
			  						 });

			  						 builder.show();

		}

		@Override
		 public void updateDrawState(TextPaint ds) {
			 super.updateDrawState(ds);
		}
	}

    private void showAccountChooser() {
        // The chooser lists online SMS accounts for SMS, group-capable accounts for a group start,
        // and otherwise online accounts other than the Facebook ones.
        List<UserAccount> list = isSms ? User.getInstance().getOnlineSMSAccounts() : isStartGroupChat ? User.getInstance().getGroupStartEnabledAccounts() : User.getInstance().getOnlineAccountsExceptFacebook();

        AccountChooserDialogFragment acf = new AccountChooserDialogFragment(list);
        acf.setTargetFragment(this, 113);
        acf.show(getFragmentManager(), "account_chooser");
    }

}
