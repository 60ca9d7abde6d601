/*
 * Lists presence modes, each with an integer rank from busy at 6 down to offline at 0. Conversions
 * link these ranks, the protocol strings such as "dnd" and "xa", and localized display names read
 * from the application's string resources. Unknown ints map to busy, and unknown strings map to
 * offline. getMostCommonMode reduces the modes of a list of accounts to a single mode.
 */
package com.pelroria.im.model;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.R;
import com.pelroria.im.util.TextUtils;

import java.util.List;

/**
 * presence mode
 *
 */
public enum Mode {
	MODE_BUSY(6), MODE_IN_CHAT(5), MODE_AVAILABLE(4), MODE_AWAY(3), MODE_EXTENDED_AWAY(2), MODE_INVISIBLE(
			1), MODE_OFFLINE(0);

	/**
	 * Rank given by each constant's constructor argument, and the value that getMode(int) maps
	 * back from.
	 */
	int mode;

	public static final String AVAILABLE = "available";
	public static final String AWAY = "away";
	public static final String BUSY = "dnd";
	public static final String EXTENDED_AWAY = "xa";
	public static final String INVISIBLE = "invisible";
	public static final String OFFLINE = "offline";
	public static final String IN_CHAT = "chat";

	Mode(int value) {
		mode = value;
	}

	public int getMode() {
		return mode;
	}

	/**
	 * Any rank outside 0–6 falls to busy, so both 7 and -1 give MODE_BUSY. This default differs
	 * from the offline default used for strings.
	 */
	public static Mode getMode(int modeInt) {
		Mode mode;

		switch (modeInt) {
			case 0:
				mode = MODE_OFFLINE;
				break;
			case 1:
				mode = MODE_INVISIBLE;
				break;
			case 2:
				mode = MODE_EXTENDED_AWAY;
				break;
			case 3:
				mode = MODE_AWAY;
				break;
			case 4:
				mode = MODE_AVAILABLE;
				break;
			case 5:
				mode = MODE_IN_CHAT;
				break;
			case 6:
				mode = MODE_BUSY;
				break;
			default:
				mode = MODE_BUSY;
		}

		return mode;
	}

	/**
	 * Starts at the offline string, so a constant with no case below would come out as "offline".
	 */
	public static String convertToStringMode(Mode mode) {
		String _mode = OFFLINE;

		switch (mode) {
			case MODE_BUSY:
				_mode = BUSY;
				break;
			case MODE_IN_CHAT:
				_mode = IN_CHAT;
				break;
			case MODE_AVAILABLE:
				_mode = AVAILABLE;
				break;
			case MODE_AWAY:
				_mode = AWAY;
				break;
			case MODE_EXTENDED_AWAY:
				_mode = EXTENDED_AWAY;
				break;
			case MODE_INVISIBLE:
				_mode = INVISIBLE;
				break;
			case MODE_OFFLINE:
				_mode = OFFLINE;
				break;
		}

		return _mode;
	}

    /**
     * Matching is exact and case-sensitive, so "DND" gives MODE_OFFLINE. Because equals is called
     * on the argument, a null value throws a NullPointerException.
     */
    public static Mode getModeFromString(String attributeValue) {
        Mode mode;
        if (attributeValue.equals(OFFLINE)) {
            mode = MODE_OFFLINE;
        } else if (attributeValue.equals(INVISIBLE)) {
            mode = MODE_INVISIBLE;
        } else if (attributeValue.equals(EXTENDED_AWAY)) {
            mode = MODE_EXTENDED_AWAY;
        } else if (attributeValue.equals(AWAY)) {
            mode = MODE_AWAY;
        } else if (attributeValue.equals(AVAILABLE)) {
            mode = MODE_AVAILABLE;
        } else if (attributeValue.equals(IN_CHAT)) {
            mode = MODE_IN_CHAT;
        } else if (attributeValue.equals(BUSY)) {
            mode = MODE_BUSY;
        } else {
            mode = MODE_OFFLINE;
        }
        return mode;
    }

    /**
     * Returns the protocol string, not the constant name, so MODE_BUSY prints as "dnd". Use name()
     * where the constant name is needed.
     */
    @Override
	public String toString() {
		return convertToStringMode(this);
	}

	/**
	 * Needs the application singleton to be available, since each label is read from its string
	 * resources.
	 */
	public static String displayName(Mode mode) {
		String displayName;
		switch (mode) {
			case MODE_BUSY:
				displayName = PelroriaIM.getInstance().getString(R.string.busy);
				break;
			case MODE_IN_CHAT:
				displayName = PelroriaIM.getInstance().getString(R.string.inchat);
				break;
			case MODE_AVAILABLE:
				displayName = PelroriaIM.getInstance().getString(R.string.available);
				break;
			case MODE_AWAY:
				displayName = PelroriaIM.getInstance().getString(R.string.away);
				break;
			case MODE_EXTENDED_AWAY:
				displayName = PelroriaIM.getInstance().getString(R.string.extended_away);
				break;
			case MODE_INVISIBLE:
				displayName = PelroriaIM.getInstance().getString(R.string.invisible);
				break;
			case MODE_OFFLINE:
				displayName = PelroriaIM.getInstance().getString(R.string.offline);
				break;
			default:
				displayName = PelroriaIM.getInstance().getString(R.string.offline);
		}

		return displayName;
	}

	/**
	 * The message is lowercased and trimmed, while the display name is only lowercased. For
	 * example, if MODE_AWAY's display name is "Away", then " away " gives false and "At lunch"
	 * gives true. An empty message always gives false.
	 */
	public static boolean hasMessageThatIsNotMode(Mode mode, String msg) {
		boolean result = false;
		if (!TextUtils.isEmpty(msg)) {
			String m = msg.toLowerCase().trim();
			String modeMsg = Mode.displayName(mode).toLowerCase();
			if (!m.equals(modeMsg)) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Find mode that is most common in the list of accounts
	 * @param onlineAccounts the accounts to look at
	 * @return Mode.MODE_AVAILABLE, Mode.MODE_AWAY, Mode.MODE_BUSY, Mode.MODE_INVISIBLE, or Mode.MODE_OFFLINE
	 */
	public static Mode getMostCommonMode(List<UserAccount> onlineAccounts) {
		Mode common;

		if(onlineAccounts != null && onlineAccounts.size() != 0) {
			int available = 0;
			int away      = 0;
			int busy      = 0;
			int invisible = 0;
			
			// Any mode other than away, busy or invisible is counted as available, including
			// in-chat, extended away and offline.
			for(UserAccount account : onlineAccounts) {
				if(account.getMode() == Mode.MODE_AWAY) {
					away++;
				} else if(account.getMode() == Mode.MODE_BUSY) {
					busy++;
				} else if(account.getMode() == Mode.MODE_INVISIBLE) {
					invisible++;
				} else {
					available++;
				}
			}

			// Strict comparisons settle ties toward the later branch, so the priority on a tie is
			// available, then away, then busy, then invisible. For example, busy 2, away 2,
			// available 1 gives MODE_AWAY.
			if(invisible > busy && invisible > away && invisible > available) {
				common = Mode.MODE_INVISIBLE;
			} else if(busy > away && busy > available) {
				common = Mode.MODE_BUSY;
			} else if(away > available) {
				common = Mode.MODE_AWAY;
			} else {
				common = Mode.MODE_AVAILABLE;
			}
		} else {
			// A null or empty list gives offline.
			common = Mode.MODE_OFFLINE;			
		}
		return common;
	}
}
