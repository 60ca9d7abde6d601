/*
 * Defines one fixed table of emoticon entries per chat service, wraps each table in an
 * EmoticonPack once during class initialization, and picks a pack from an account string. Text
 * scanning always goes through scanForEmoticons, which resolves the pack with getEmoticonPack and
 * hands the string to that pack, so the actual matching rules live in EmoticonPack. The second
 * Emoticon argument is a key that repeats across tables; "smile", for example, is present in all
 * seven tables. The same typed text can therefore lead to a different key depending on the account
 * that selects the pack. No field is changed after initialization.
 */
package com.pelroria.im.model;

/**
 * Holds only static fields and static methods, so callers never need an instance. All tables and
 * packs are built once, in declaration order, when the class is first initialized.
 */
public class Emoticons {
	/**
	 * Pairs a service string with an int index. Because it is a static nested class, it can be
	 * created without an Emoticons instance. Its fields keep whatever the constructor is given;
	 * nothing checks them.
	 */
	static class ServiceOverride {
		String service;
		int index;

		ServiceOverride(String service, int index) {
			this.service = service;
			this.index = index;
		}
	}
   /**
    * QUOTE is not final, so it is not a compile-time constant and is read in textual order during
    * static initialization. It must stay declared above MSIM_EMOTICONS. If it were moved below,
    * the concatenations would run while it is still null and would build patterns containing the
    * text "null" in place of the quote marks.
    */
   static String QUOTE = "\"";
   
   /**
    * Every entry in this table has exactly one pattern, and that pattern is a markup tag rather
    * than typed characters. For "bigsmile" the pattern reads <i n="bigsmile"/>. The first argument
    * is the tag name and can differ from the key: "happi" goes to smile, "winc" to wink, "worried"
    * to frown and "scared" to surprise. No entry passes the fourth boolean argument.
    */
   static final Emoticon MSIM_EMOTICONS[] = new Emoticon[] {
       new Emoticon( "bigsmile", "big_smile", new String[] { "<i n=" + QUOTE + "bigsmile" + QUOTE + "/>" }),
       new Emoticon( "growl", "growl", new String[] { "<i n=" + QUOTE + "growl" + QUOTE + "/>" }),
       new Emoticon( "mad", "mad", new String[] { "<i n=" + QUOTE + "mad" + QUOTE + "/>" }),
       new Emoticon( "scared", "surprise", new String[] { "<i n=" + QUOTE + "scared" + QUOTE + "/>" }),
       new Emoticon( "tongue", "tongue", new String[] { "<i n=" + QUOTE + "tongue" + QUOTE + "/>" }),
       new Emoticon( "devil", "devil", new String[] { "<i n=" + QUOTE + "devil" + QUOTE + "/>" }),
       new Emoticon( "happi", "smile", new String[] { "<i n=" + QUOTE + "happi" + QUOTE + "/>" }),
       new Emoticon( "messed", "wink_tongue", new String[] { "<i n=" + QUOTE + "messed" + QUOTE + "/>" }),
       new Emoticon( "sidefrown", "sidefrown", new String[] { "<i n=" + QUOTE + "sidefrown" + QUOTE + "/>" }),
       new Emoticon( "upset", "upset", new String[] { "<i n=" + QUOTE + "upset" + QUOTE + "/>" }),
       new Emoticon( "frazzled", "frazzled", new String[] { "<i n=" + QUOTE + "frazzled" + QUOTE + "/>" }),
       new Emoticon( "heart", "heart", new String[] { "<i n=" + QUOTE + "heart" + QUOTE + "/>" }),
       new Emoticon( "nerd", "nerd", new String[] { "<i n=" + QUOTE + "nerd" + QUOTE + "/>" }),
       new Emoticon( "sinister", "sinister", new String[] { "<i n=" + QUOTE + "sinister" + QUOTE + "/>" }),
       new Emoticon( "winc", "wink", new String[] { "<i n=" + QUOTE + "winc" + QUOTE + "/>" }),
       new Emoticon( "geek", "geek", new String[] { "<i n=" + QUOTE + "geek" + QUOTE + "/>" }),
       new Emoticon( "laugh", "laugh", new String[] { "<i n=" + QUOTE + "laugh" + QUOTE + "/>" }),
       new Emoticon( "oops", "oops", new String[] { "<i n=" + QUOTE + "oops" + QUOTE + "/>" }),
       new Emoticon( "smirk", "smirk", new String[] { "<i n=" + QUOTE + "smirk" + QUOTE + "/>" }),
       new Emoticon( "worried", "frown", new String[] { "<i n=" + QUOTE + "worried" + QUOTE + "/>" }),
       new Emoticon( "googles", "googles", new String[] { "<i n=" + QUOTE + "googles" + QUOTE + "/>" }),
       new Emoticon( "mohawk", "mohawk", new String[] { "<i n=" + QUOTE + "mohawk" + QUOTE + "/>" }),
       new Emoticon( "pirate", "pirate", new String[] { "<i n=" + QUOTE + "pirate" + QUOTE + "/>" }),
       new Emoticon( "straight", "straight_faced", new String[] { "<i n=" + QUOTE + "straight" + QUOTE + "/>" }),
       new Emoticon( "kiss", "kiss", new String[] { "<i n=" + QUOTE + "kiss" + QUOTE + "/>" }),
   };
   
   /**
    * Entries may list several alternative spellings, and many pass true as a fourth argument,
    * whose effect is defined in Emoticon. Several patterns are prefixes of others in the table:
    * ":)" of ":))", ":D" of ":DD" and ">:D" of ">:D<". In each case the longer form sits in an
    * earlier entry. Which overlapping match wins is decided by EmoticonPack, so check it before
    * reordering or adding entries here. This table maps ":-$" to money_mouth and includes "<3"
    * under heart.
    */
   static final Emoticon GTALK_EMOTICONS[] = new Emoticon[] {
      new Emoticon( "Laugh", "laugh", new String[] { ":))" }, true), 
      new Emoticon( "Rolling Laugh", "rolling_laugh", new String[] { "=))" }, true),
      new Emoticon( "Hug", "hug", new String[] { ">:D<" }, true), 
      new Emoticon( "Cry", "crying", new String[] { ":\'(", ":((", ":\'-(" } ), 
      new Emoticon( "Smile", "smile", new String[] { ":-)", ":)" } ), 
      new Emoticon( "Wink", "wink", new String[] { ";-)", ";)", ";^)" } ), 
      new Emoticon( "Frown", "frown", new String[] { ":-(", ":(" } ), 
      new Emoticon( "Big Grin", "big_smile", new String[] { ":DD", ":-DD" }, true ), 
      new Emoticon( "Grin", "grin", new String[] { ":-D", ":D" } ), 
      new Emoticon( "Beer", "beer", new String[] { "(B)", "(b)" }, true), 
      new Emoticon( "Cocktail", "cocktail", new String[] { "(D)", "(d)" }, true), 
      new Emoticon( "Coffee", "coffee", new String[] { "(C)", "(c)" }, true), 
      new Emoticon( "Rose", "rose", new String[] { "(F)", "(f)" }, true), 
      new Emoticon( "Wilted Rose", "wilted_rose", new String[] { "(W)", "(w)" }, true), 
      new Emoticon( "Wink & Tongue", "wink_tongue", new String[] { ";-p", ";-P", ";P", ";p" }, true), 
      new Emoticon( "Grinning Wink", "grinning_wink", new String[] { ";-D", ";D" }, true), 
      new Emoticon( "Tongue", "tongue", new String[] { ":-p", ":-P", ":p", ":P" } ), 
      new Emoticon( "Shout / Angry", "shouting", new String[] { ">:o", ":@", ">:O", ">:-O", ">:-o", ":-@", ">:-@", ">:@", ">:-V", ">:V", ":-V", ":V" }, true ), 
      new Emoticon( "Mad", "mad", new String[] { ">:(", ">:-(" }, true ), 
      new Emoticon( "Excuse Me", "blasphemy", new String[] { ":-%", ":%" }, true), 
      new Emoticon( "Blushing", "blushing", new String[] { ":-]", ":\">", ":]", ":-`" }, true ), 
      new Emoticon( "Confused", "confused", new String[] { ":-/", ":S", ":s", ":-?", ":-S", ":?", ":-s" } ), 
      new Emoticon( "Smirk", "smirk", new String[] { ":->", ":>" }, true ), 
      new Emoticon( "Straight Face", "straight_faced", new String[] { ":-|", ":|", ":-I", ":I" } ), 
      new Emoticon( "Cool", "cool", new String[] { "B-)", "8-)", "(h)", "(H)", "8)", "B)" } ), 
      new Emoticon( "Embarrassed", "embarrassed", new String[] { ":-[", ":$" }, true ), 
      new Emoticon( "Evil", "evil", new String[] { ">:D", ">:-D" }, true), 
      new Emoticon( "Surprise", "surprise", new String[] { ":-o", "=-O", ":-O", ":o", ":O", "=-o" } ), 
      new Emoticon( "Grimmace", "grimmace", new String[] { "x-(", "X-(", "x(", "X(" } ), 
      new Emoticon( "Angel / Innocent", "innocent", new String[] { "O:-)", "(A)", "(a)", "o:)", "o:-)", "O:)" }, true ), 
      new Emoticon( "Kiss", "kiss", new String[] { ":-*", "(K)", ":*", "(k)" }, true), 
      new Emoticon( "Lips Are Sealed", "lips_are_sealed", new String[] { ":-X", ":-#" }, true), 
      new Emoticon( "Mischievous", "mischievous", new String[] { ">:)", ">:-)" }, true), 
      new Emoticon( "Money Mouth", "money_mouth", new String[] { ":-$" } ), 
      new Emoticon( "Not Amused", "not_amused", new String[] { ">:|", ">:-|", ">:-I", ">:I" }, true), 
      new Emoticon( "Oops", "oops", new String[] { ":-!", ":!" }, true), 
      new Emoticon( "Sleeping", "sleeping", new String[] { "|-)", "I-)", "|-|", "I-|", "|-I", "|-*", "|-." }, true), 
      new Emoticon( "Undecided", "undecided", new String[] { ":-\\", ":\\" }, true), 
      new Emoticon( "Heart", "heart", new String[] { "<3", "(l)", ":x", "(L)", ":X" } ), 
      new Emoticon( "Broken Heart", "heart_broken", new String[] { "(u)", "=((", "(U)" }, true), 
      new Emoticon( "Thumbs Up", "thumbs_up", new String[] { "(y)", "(Y)" }, true), 
      new Emoticon( "Thumbs Down", "thumbs_down", new String[] { "(n)", "(N)" }, true), 
      new Emoticon( "High Five / Clap", "clap", new String[] { "(h5)", "=D>", "(H5)" }, true), 
      new Emoticon( "Fingers Crossed", "cross_fingers", new String[] { "(yn)", "(YN)", "(Yn)", "(yN)" }, true)
   };
   
   /**
    * Shares most spellings with the GTalk table but differs in several mappings. "x-(" and its
    * variants lead to the shouting key, whereas the GTalk, MSN, AIM and fallback tables map them
    * to grimmace. ":-$" is listed under lips_are_sealed here but under money_mouth in those other
    * tables. This table has no Money Mouth entry and no ">:o" or ":@" spellings. Its Heart entry
    * has no "<3". Fewer entries pass true than in the GTalk table.
    */
   static final Emoticon YAHOO_EMOTICONS[] = new Emoticon[] {
      new Emoticon( "Laugh", "laugh", new String[] { ":))" } ), 
      new Emoticon( "Rolling Laugh", "rolling_laugh", new String[] { "=))" } ),
      new Emoticon( "Hug", "hug", new String[] { ">:D<" } ), 
      new Emoticon( "Cry", "crying", new String[] { ":((", ":\'(", ":\'-(" } ), 
      new Emoticon( "Smile", "smile", new String[] { ":-)", ":)" } ), 
      new Emoticon( "Wink", "wink", new String[] { ";-)", ";)" } ), 
      new Emoticon( "Frown", "frown", new String[] { ":-(", ":(" } ), 
      new Emoticon( "Big Grin", "big_smile", new String[] { ":DD", ":-DD" }, true ), 
      new Emoticon( "Grin", "grin", new String[] { ":-D", ":D" } ), 
      new Emoticon( "Beer", "beer", new String[] { "(B)", "(b)" }, true), 
      new Emoticon( "Cocktail", "cocktail", new String[] { "(D)", "(d)" }, true), 
      new Emoticon( "Coffee", "coffee", new String[] { "(C)", "(c)" }, true), 
      new Emoticon( "Rose", "rose", new String[] { "(F)", "(f)" }, true), 
      new Emoticon( "Wilted Rose", "wilted_rose", new String[] { "(W)", "(w)" }, true), 
      new Emoticon( "Wink & Tongue", "wink_tongue", new String[] { ";-p", ";-P", ";P", ";p" }, true), 
      new Emoticon( "Grinning Wink", "grinning_wink", new String[] { ";-D", ";D" }, true), 
      new Emoticon( "Tongue", "tongue", new String[] { ":-p", ":-P", ":p", ":P" } ), 
      new Emoticon( "Mad", "mad", new String[] { ">:(", ">:-(" }, true ), 
      new Emoticon( "Excuse Me", "blasphemy", new String[] { ":-%", ":%" }, true), 
      new Emoticon( "Blushing", "blushing", new String[] { ":\">", ":-]", ":]", ":-`" } ), 
      new Emoticon( "Confused", "confused", new String[] { ":-/", ":S", ":s", ":-?", ":-S", ":?", ":-s" } ), 
      new Emoticon( "Smirk", "smirk", new String[] { ":->", ":>" } ), 
      new Emoticon( "Straight Face", "straight_faced", new String[] { ":-|", ":|", ":-I", ":I" } ), 
      new Emoticon( "Cool", "cool", new String[] { "B-)", "8-)", "(h)", "(H)", "8)", "B)" } ), 
      new Emoticon( "Embarrassed", "embarrassed", new String[] { ":-[", ":$" }, true ), 
      new Emoticon( "Evil", "evil", new String[] { ">:D", ">:-D" }, true), 
      new Emoticon( "Surprise", "surprise", new String[] { ":-O", "=-O", ":-o", ":o", ":O", "=-o" } ), 
      new Emoticon( "Angry", "shouting", new String[] { "x-(", "X-(", "x(", "X(" } ), 
      new Emoticon( "Angel / Innocent", "innocent", new String[] { "O:-)", "(A)", "(a)", "o:)", "o:-)", "O:)" } ), 
      new Emoticon( "Kiss", "kiss", new String[] { ":-*", "(K)", ":*", "(k)" } ), 
      new Emoticon( "Lips Are Sealed", "lips_are_sealed", new String[] { ":-$", ":-#" } ), 
      new Emoticon( "Mischievous", "mischievous", new String[] { ">:)", ">:-)" }, true), 
      new Emoticon( "Not Amused", "not_amused", new String[] { ">:|", ">:-|", ">:-I", ">:I" }, true), 
      new Emoticon( "Oops", "oops", new String[] { ":-!", ":!" }, true), 
      new Emoticon( "Sleeping", "sleeping", new String[] { "|-)", "I-)", "|-|", "I-|", "|-I", "|-*", "|-." } ), 
      new Emoticon( "Undecided", "undecided", new String[] { ":-\\", ":\\" } ), 
      new Emoticon( "Heart", "heart", new String[] { ":x", "(l)", "(L)", ":X" } ), 
      new Emoticon( "Broken Heart", "heart_broken", new String[] { "=((", "(u)", "(U)" } ), 
      new Emoticon( "Thumbs Up", "thumbs_up", new String[] { "(y)", "(Y)" }, true), 
      new Emoticon( "Thumbs Down", "thumbs_down", new String[] { "(n)", "(N)" }, true), 
      new Emoticon( "High Five / Clap", "clap", new String[] { "(h5)", "=D>", "(H5)" }, true), 
      new Emoticon( "Fingers Crossed", "cross_fingers", new String[] { "(yn)", "(YN)", "(Yn)", "(yN)" }, true)
 };


   /**
    * This is the largest table. After the face entries it adds object codes such as "(ap)", "(8)",
    * "(um)", "(||)" and "({)". ":[" and ":-[" go to vampire_bat here, so Embarrassed keeps only
    * ":$", while the GTalk and AIM tables list ":-[" as embarrassed. "(h)" and "(h5)" share the
    * prefix "(h" but neither is a prefix of the other. The drink and flower codes carry no true
    * flag here, unlike in the GTalk, Yahoo and AIM tables.
    */
   static final Emoticon MSN_EMOTICONS[] = new Emoticon[] {
      new Emoticon( "Laugh", "laugh", new String[] { ":))" }, true), 
      new Emoticon( "Rolling Laugh", "rolling_laugh", new String[] { "=))" }, true), 
      new Emoticon( "Hug", "hug", new String[] { ">:D<" }, true), 
      new Emoticon( "Cry", "crying", new String[] { ":\'(", ":((", ":\'-(" } ), 
      new Emoticon( "Smile", "smile", new String[] { ":-)", ":)" } ), 
      new Emoticon( "Wink", "wink", new String[] { ";-)", ";)" } ), 
      new Emoticon( "Frown", "frown", new String[] { ":-(", ":(" } ), 
      new Emoticon( "Big Grin", "big_smile", new String[] { ":DD", ":-DD" }, true ), 
      new Emoticon( "Grin", "grin", new String[] { ":-D", ":D" } ), 
      new Emoticon( "Beer", "beer", new String[] { "(B)", "(b)" } ), 
      new Emoticon( "Cocktail", "cocktail", new String[] { "(D)", "(d)" } ), 
      new Emoticon( "Coffee", "coffee", new String[] { "(C)", "(c)" } ), 
      new Emoticon( "Rose", "rose", new String[] { "(F)", "(f)" } ), 
      new Emoticon( "Wilted Rose", "wilted_rose", new String[] { "(W)", "(w)" } ), 
      new Emoticon( "Wink & Tongue", "wink_tongue", new String[] { ";-p", ";-P", ";P", ";p" }, true), 
      new Emoticon( "Grinning Wink", "grinning_wink", new String[] { ";-D", ";D" }, true), 
      new Emoticon( "Tongue", "tongue", new String[] { ":-p", ":-P", ":p", ":P" } ), 
      new Emoticon( "Shout / Angry", "shouting", new String[] { ":@", ">:o", ">:O", ">:-O", ">:-o", ":-@", ">:-@", ">:@", ">:-V", ">:V", ":-V", ":V" } ), 
      new Emoticon( "Mad", "mad", new String[] { ">:(", ">:-(" }, true ), 
      new Emoticon( "Excuse Me", "blasphemy", new String[] { ":-%", ":%" }, true), 
      new Emoticon( "Blushing", "blushing", new String[] { ":-]", ":\">", ":]", ":-`" }, true ), 
      new Emoticon( "Confused", "confused", new String[] { ":S", ":s", ":-/", ":-?", ":-S", ":?", ":-s" } ), 
      new Emoticon( "Smirk", "smirk", new String[] { ":->", ":>" }, true ), 
      new Emoticon( "Straight Face", "straight_faced", new String[] { ":-|", ":|", ":-I", ":I" } ), 
      new Emoticon( "Note", "note", new String[] { "(8)" } ), 
      new Emoticon( "Cool", "cool", new String[] { "(h)", "8-)", "B-)", "(H)", "8)", "B)" } ), 
      new Emoticon( "Embarrassed", "embarrassed", new String[] { ":$" } ), 
      new Emoticon( "Evil", "evil", new String[] { ">:D", ">:-D" }, true), 
      new Emoticon( "Surprise", "surprise", new String[] { ":-o", "=-O", ":-O", ":o", ":O", "=-o" } ), 
      new Emoticon( "Grimmace / Angry", "grimmace", new String[] { "x-(", "X-(", "x(", "X(" }, true ), 
      new Emoticon( "Angel / Innocent", "innocent", new String[] { "(A)", "O:-)", "(a)", "o:)", "o:-)", "O:)" } ), 
      new Emoticon( "Kiss", "kiss", new String[] { "(K)", ":-*", ":*", "(k)" } ), 
      new Emoticon( "Lips Are Sealed", "lips_are_sealed", new String[] { ":-#", ":-X" } ), 
      new Emoticon( "Mischievous", "mischievous", new String[] { ">:)", ">:-)" }, true), 
      new Emoticon( "Money Mouth", "money_mouth", new String[] { ":-$" } ), 
      new Emoticon( "Not Amused", "not_amused", new String[] { ">:|", ">:-|", ">:-I", ">:I" }, true), 
      new Emoticon( "Oops", "oops", new String[] { ":-!", ":!" }, true), 
      new Emoticon( "Sleeping", "sleeping", new String[] { "|-)", "I-)", "|-|", "I-|", "|-I", "|-*", "|-." } ), 
      new Emoticon( "Undecided", "undecided", new String[] { ":-\\", ":\\" }, true ), 
      new Emoticon( "Heart", "heart", new String[] { "(l)", ":x", "(L)", ":X" } ), 
      new Emoticon( "Broken Heart", "heart_broken", new String[] { "(u)", "=((", "(U)" } ), 
      new Emoticon( "Thumbs Up", "thumbs_up", new String[] { "(y)", "(Y)" } ), 
      new Emoticon( "Thumbs Down", "thumbs_down", new String[] { "(n)", "(N)" } ), 
      new Emoticon( "High Five / Clap", "clap", new String[] { "(h5)", "=D>", "(H5)" } ), 
      new Emoticon( "Fingers Crossed", "cross_fingers", new String[] { "(yn)", "(YN)", "(Yn)", "(yN)" } ), 
      new Emoticon( "Airplane", "airplane", new String[] { "(ap)" } ), 
      new Emoticon( "Auto", "auto", new String[] { "(au)" } ), 
      new Emoticon( "MSN", "msn", new String[] { "(m)" } ), 
      new Emoticon( "Cat face", "cat", new String[] { "(@)" } ), 
      new Emoticon( "Dog face", "dog", new String[] { "(&)" } ), 
      new Emoticon( "Snail", "snail", new String[] { "(sn)" } ), 
      new Emoticon( "Sheep", "sheep", new String[] { "(bah)" } ), 
      new Emoticon( "Sleeping half-moon", "half_moon", new String[] { "(S)" } ), 
      new Emoticon( "Sun", "sun", new String[] { "(#)" } ), 
      new Emoticon( "Star", "star", new String[] { "(*)" } ), 
      new Emoticon( "Rainbow", "rainbow", new String[] { "(R)", "(r)" } ), 
      new Emoticon( "Umbrella", "umbrella", new String[] { "(um)" } ), 
      new Emoticon( "Clock", "clock", new String[] { "(O)", "(o)", "(0)" } ), 
      new Emoticon( "Gift", "gift", new String[] { "(g)", "(G)" } ), 
      new Emoticon( "Cake", "cake", new String[] { "(^)" } ), 
      new Emoticon( "Camera", "camera", new String[] { "(p)" } ), 
      new Emoticon( "Light Bulb", "lightbulb", new String[] { "(i)", "(I)" } ), 
      new Emoticon( "Telephone", "telephone", new String[] { "(t)" } ), 
      new Emoticon( "Mobile Phone", "mobile_phone", new String[] { "(mp)" } ), 
      new Emoticon( "Computer", "computer", new String[] { "(co)" } ), 
      new Emoticon( "Email", "email", new String[] { "(e)", "(E)" } ), 
      new Emoticon( "Girl", "girl", new String[] { "(x)", "(X)" } ), 
      new Emoticon( "Boy", "boy", new String[] { "(z)", "(Z)" } ), 
      new Emoticon( "Vampire Bat", "vampire_bat", new String[] { ":[", ":-[" } ), 
      new Emoticon( "Devil", "devil", new String[] { "(6)" } ), 
      new Emoticon( "Lightning", "lightning", new String[] { "(li)" } ), 
      new Emoticon( "Money", "money", new String[] { "(mo)" } ), 
      new Emoticon( "Turtle", "turtle", new String[] { "(tu)" } ), 
      new Emoticon( "Pizza", "pizza", new String[] { "(pi)" } ), 
      new Emoticon( "Right hug", "right_hug", new String[] { "(})" } ), 
      new Emoticon( "Left hug", "left_hug", new String[] { "({)" } ), 
      new Emoticon( "Film strip", "filmstrip", new String[] { "(~)" } ), 
      new Emoticon( "Plate", "plate", new String[] { "(pl)" } ), 
      new Emoticon( "Bowl", "bowl", new String[] { "(||)" } ), 
      new Emoticon( "Stormcloud", "stormcloud", new String[] { "(st)" } ), 
      new Emoticon( "Soccer", "soccer", new String[] { "(so)" } ), 
      new Emoticon( "Island", "island", new String[] { "(ip)" } )
   };

   /**
    * getEmoticonPack serves this table for both "aim" and "icq", so an edit here changes both
    * account types. Unlike the GTalk, Yahoo, MSN and fallback tables, it has no Mad entry, so
    * ">:(" and ">:-(" are not listed as patterns at all. Entry order follows the other tables,
    * with ":))" and ":DD" ahead of ":)" and ":D".
    */
   static final Emoticon AIM_EMOTICONS[] = new Emoticon[] {
      new Emoticon( "Laugh", "laugh", new String[] { ":))" }, true), 
      new Emoticon( "Rolling Laugh", "rolling_laugh", new String[] { "=))" }, true), 
      new Emoticon( "Hug", "hug", new String[] { ">:D<" }, true), 
      new Emoticon( "Cry", "crying", new String[] { ":\'(", ":((", ":\'-(" } ), 
      new Emoticon( "Smile", "smile", new String[] { ":-)", ":)" } ), 
      new Emoticon( "Wink", "wink", new String[] { ";-)", ";)" } ), 
      new Emoticon( "Frown", "frown", new String[] { ":-(", ":(" } ), 
      new Emoticon( "Big Grin", "big_smile", new String[] { ":DD", ":-DD" }, true ), 
      new Emoticon( "Grin", "grin", new String[] { ":-D", ":D" } ), 
      new Emoticon( "Beer", "beer", new String[] { "(B)", "(b)" }, true), 
      new Emoticon( "Cocktail", "cocktail", new String[] { "(D)", "(d)" }, true), 
      new Emoticon( "Coffee", "coffee", new String[] { "(C)", "(c)" }, true), 
      new Emoticon( "Rose", "rose", new String[] { "(F)", "(f)" }, true), 
      new Emoticon( "Wilted Rose", "wilted_rose", new String[] { "(W)", "(w)" }, true), 
      new Emoticon( "Wink & Tongue", "wink_tongue", new String[] { ";-p", ";-P", ";P", ";p" }, true), 
      new Emoticon( "Grinning Wink", "grinning_wink", new String[] { ";-D", ";D" }, true), 
      new Emoticon( "Tongue", "tongue", new String[] { ":-p", ":-P", ":p", ":P" } ), 
      new Emoticon( "Shout / Angry", "shouting", new String[] { ">:o", ":@", ">:O", ">:-O", ">:-o", ":-@", ">:-@", ">:@", ">:-V", ">:V", ":-V", ":V" } ), 
      new Emoticon( "Excuse Me", "blasphemy", new String[] { ":-%", ":%" }, true), 
      new Emoticon( "Blushing", "blushing", new String[] { ":-]", ":\">", ":]", ":-`" }, true ), 
      new Emoticon( "Confused", "confused", new String[] { ":S", ":s", ":-/", ":-?", ":-S", ":?", ":-s" }, true ), 
      new Emoticon( "Smirk", "smirk", new String[] { ":->", ":>" }, true ), 
      new Emoticon( "Straight Face", "straight_faced", new String[] { ":-|", ":|", ":-I", ":I" }, true ), 
      new Emoticon( "Cool", "cool", new String[] { "8-)", "(h)", "B-)", "(H)", "8)", "B)" } ), 
      new Emoticon( "Embarrassed", "embarrassed", new String[] { ":-[", ":$" } ), 
      new Emoticon( "Evil", "evil", new String[] { ">:D", ">:-D" }, true ), 
      new Emoticon( "Surprise", "surprise", new String[] { "=-O", ":-o", ":-O", ":o", ":O", "=-o" } ), 
      new Emoticon( "Grimmace / Angry", "grimmace", new String[] { "x-(", "X-(", "x(", "X(" }, true ), 
      new Emoticon( "Angel / Innocent", "innocent", new String[] { "O:-)", "(A)", "(a)", "o:)", "o:-)", "O:)" } ), 
      new Emoticon( "Kiss", "kiss", new String[] { ":-*", "(K)", ":*", "(k)" } ), 
      new Emoticon( "Lips Are Sealed", "lips_are_sealed", new String[] { ":-X", ":-#" } ), 
      new Emoticon( "Mischievous", "mischievous", new String[] { ">:)", ">:-)" }, true), 
      new Emoticon( "Money Mouth", "money_mouth", new String[] { ":-$" } ), 
      new Emoticon( "Not Amused", "not_amused", new String[] { ">:|", ">:-|", ">:-I", ">:I" }, true ), 
      new Emoticon( "Oops", "oops", new String[] { ":-!", ":!" } ), 
      new Emoticon( "Sleeping", "sleeping", new String[] { "|-)", "I-)", "|-|", "I-|", "|-I", "|-*", "|-." }, true ), 
      new Emoticon( "Undecided", "undecided", new String[] { ":-\\", ":\\" } ), 
      new Emoticon( "Heart", "heart", new String[] { "(l)", ":x", "(L)", ":X" }, true), 
      new Emoticon( "Broken Heart", "heart_broken", new String[] { "(u)", "=((", "(U)" }, true), 
      new Emoticon( "Thumbs Up", "thumbs_up", new String[] { "(y)", "(Y)" }, true), 
      new Emoticon( "Thumbs Down", "thumbs_down", new String[] { "(n)", "(N)" }, true), 
      new Emoticon( "High Five / Clap", "clap", new String[] { "(h5)", "=D>", "(H5)" }, true), 
      new Emoticon( "Fingers Crossed", "cross_fingers", new String[] { "(yn)", "(YN)", "(Yn)", "(yN)" }, true)
   };
   
   /**
    * This table uses its own spellings and keys rather than the shared set. "8-)" and "B)" go to
    * geek, while "8-|" and "B|" go to cool. ":]" is smile and ":[" is frown, whereas ":]" is
    * blushing in the other tables. ":/" is undecided, and confused uses "o.O". It is the only
    * table with "3:)", "^_^", "-_-" and ":|]". No entry passes the boolean flag.
    */
   static final Emoticon FACEBOOK_EMOTICONS[] = new Emoticon[] {
      new Emoticon( "Smile", "smile", new String[] { ":-)", ":)", ":]", "=)" } ), 
      new Emoticon( "Sad", "frown", new String[] { ":-(", ":(", ":[", "=(" } ), 
      new Emoticon( "Tongue", "tongue", new String[] { ":-p", ":-P", ":p", ":P", "=P", "=p" } ), 
      new Emoticon( "Wink", "wink", new String[] { ";-)", ";)" } ), 
      new Emoticon( "Big Smile", "grin", new String[] { ":-D", ":D", "=D" } ), 
      new Emoticon( "Surprise", "surprise", new String[] { ":-o", ":-O", ":o", ":O" } ),
      new Emoticon( "Cry", "crying", new String[] { ":\'(" } ), 
      new Emoticon( "Geek", "geek", new String[] { "8-)", "8)", "B-)", "B)" } ), 
      new Emoticon( "Cool", "cool", new String[] { "8-|", "8|", "B-|", "B|" } ), 
      new Emoticon( "Mad", "mad", new String[] { ">:(", ">:-(" } ), 
      new Emoticon( "Very Angry", "shouting", new String[] { ">:o", ">:O", ">:-O", ">:-o" } ), 
      new Emoticon( "Thinking", "undecided", new String[] { ":/", ":-/", ":\\", ":-\\" } ), 
      new Emoticon( "Confused", "confused", new String[] { "o.O", "O.o" } ), 
      new Emoticon( "Kiss", "kiss", new String[] { ":-*", ":*" } ), 
      new Emoticon( "Devil", "devil", new String[] { "3:)", "3:-)" } ), 
      new Emoticon( "Angel", "innocent", new String[] { "O:)", "O:-)" } ), 
      new Emoticon( "Hear", "heart", new String[] { "<3" } ), 
      new Emoticon( "Very Happy", "big_smile", new String[] { "^_^" } ), 
      new Emoticon( "Moody One", "straight_faced", new String[] { "-_-" } ), 
      new Emoticon( "Robot", "robot", new String[] { ":|]" } ) 
   };

   /**
    * This table backs ALL_PACK, which getEmoticonPack returns for any account it does not
    * recognise, including null. It repeats the general face set but lacks service-specific
    * spellings: there is no "<3", no MSN object codes such as "(ap)", and no Facebook forms such
    * as "3:)". Text relying on those forms is only recognised under the matching account.
    */
   static final Emoticon ALL_EMOTICONS[] = new Emoticon[] {
      new Emoticon( "Laugh", "laugh", new String[] { ":))" } ), 
      new Emoticon( "Rolling Laugh", "rolling_laugh", new String[] { "=))" } ),
      new Emoticon( "Hug", "hug", new String[] { ">:D<" } ), 
      new Emoticon( "Cry", "crying", new String[] { ":\'(", ":((", ":\'-(" } ), 
      new Emoticon( "Smile", "smile", new String[] { ":-)", ":)" } ), 
      new Emoticon( "Wink", "wink", new String[] { ";-)", ";)" } ), 
      new Emoticon( "Frown", "frown", new String[] { ":-(", ":(" } ), 
      new Emoticon( "Big Grin", "big_smile", new String[] { ":DD", ":-DD" } ), 
      new Emoticon( "Grin", "grin", new String[] { ":-D", ":D" } ), 
      new Emoticon( "Beer", "beer", new String[] { "(B)", "(b)" }, true ), 
      new Emoticon( "Cocktail", "cocktail", new String[] { "(D)", "(d)" }, true ), 
      new Emoticon( "Coffee", "coffee", new String[] { "(C)", "(c)" }, true ), 
      new Emoticon( "Rose", "rose", new String[] { "(F)", "(f)" }, true ), 
      new Emoticon( "Wilted Rose", "wilted_rose", new String[] { "(W)", "(w)" }, true ), 
      new Emoticon( "Wink & Tongue", "wink_tongue", new String[] { ";-p", ";-P", ";P", ";p" }, true ), 
      new Emoticon( "Wink & Tongue", "wink_tongue", new String[] { ";-p", ";-P", ";P", ";p" }), 
      new Emoticon( "Grinning Wink", "grinning_wink", new String[] { ";-D", ";D" } ), 
      new Emoticon( "Tongue", "tongue", new String[] { ":-p", ":-P", ":p", ":P" } ), 
      new Emoticon( "Shout", "shouting", new String[] { ">:o", ":@", ">:O", ">:-O", ">:-o", ":-@", ">:-@", ">:@", ">:-V", ">:V", ":-V", ":V" } ), 
      new Emoticon( "Excuse Me", "blasphemy", new String[] { ":-%", ":%" } ), 
      new Emoticon( "Blushing", "blushing", new String[] { ":-]", ":\">", ":]", ":-`" } ), 
      new Emoticon( "Confused", "confused", new String[] { ":S", ":s", ":-/", ":-?", ":-S", ":?", ":-s" } ), 
      new Emoticon( "Smirk", "smirk", new String[] { ":->", ":>" } ), 
      new Emoticon( "Straight Face", "straight_faced", new String[] { ":-|", ":|", ":-I", ":I" } ), 
      new Emoticon( "Cool", "cool", new String[] { "8-)", "(h)", "B-)", "(H)", "8)", "B)" } ), 
      new Emoticon( "Embarrassed", "embarrassed", new String[] { ":-[", ":$" } ), 
      new Emoticon( "Evil", "evil", new String[] { ">:D", ">:-D" } ), 
      new Emoticon( "Surprise", "surprise", new String[] { "=-O", ":-o", ":-O", ":o", ":O", "=-o" } ), 
      new Emoticon( "Grimmace / Angry", "grimmace", new String[] { "x-(", "X-(", "x(", "X(" } ), 
      new Emoticon( "Angel / Innocent", "innocent", new String[] { "O:-)", "(A)", "(a)", "o:)", "o:-)", "O:)" } ), 
      new Emoticon( "Kiss", "kiss", new String[] { ":-*", "(K)", ":*", "(k)" } ), 
      new Emoticon( "Lips Are Sealed", "lips_are_sealed", new String[] { ":-X", ":-#" } ), 
      new Emoticon( "Mischievous", "mischievous", new String[] { ">:)", ">:-)" } ), 
      new Emoticon( "Money Mouth", "money_mouth", new String[] { ":-$" } ), 
      new Emoticon( "Not Amused", "not_amused", new String[] { ">:|", ">:-|", ">:-I", ">:I" } ), 
      new Emoticon( "Oops", "oops", new String[] { ":-!", ":!" } ), 
      new Emoticon( "Sleeping", "sleeping", new String[] { "|-)", "I-)", "|-|", "I-|", "|-I", "|-*", "|-." } ), 
      new Emoticon( "Undecided", "undecided", new String[] { ":-\\", ":\\" } ), 
      new Emoticon( "Heart", "heart", new String[] { "(l)", ":x", "(L)", ":X" } ), 
      new Emoticon( "Broken Heart", "heart_broken", new String[] { "(u)", "=((", "(U)" } ), 
      new Emoticon( "Thumbs Up", "thumbs_up", new String[] { "(y)", "(Y)" } ), 
      new Emoticon( "Thumbs Down", "thumbs_down", new String[] { "(n)", "(N)" } ), 
      new Emoticon( "High Five / Clap", "clap", new String[] { "(h5)", "=D>", "(H5)" } ), 
      new Emoticon( "Fingers Crossed", "cross_fingers", new String[] { "(yn)", "(YN)", "(Yn)", "(yN)" } )
   };
   
   /**
    * Each pack is created once and reused by every caller, because getEmoticonPack returns these
    * instances. The arrays are declared above this line, so they are already populated when these
    * initializers run. Moving the pack declarations above the arrays would pass null into
    * EmoticonPack.
    */
   static private final EmoticonPack AIM_PACK = new EmoticonPack( AIM_EMOTICONS );
   static private final EmoticonPack GTALK_PACK = new EmoticonPack( GTALK_EMOTICONS );
   static private final EmoticonPack MSN_PACK = new EmoticonPack( MSN_EMOTICONS );
   static private final EmoticonPack MSIM_PACK = new EmoticonPack( MSIM_EMOTICONS );
   static private final EmoticonPack YAHOO_PACK = new EmoticonPack( YAHOO_EMOTICONS );
   static private final EmoticonPack FACEBOOK_PACK = new EmoticonPack( FACEBOOK_EMOTICONS );
   static private final EmoticonPack ALL_PACK = new EmoticonPack( ALL_EMOTICONS );
   
   /**
    * Matching is exact and case-sensitive. "aim" gets AIM_PACK, but "AIM" falls through to
    * ALL_PACK. Two account strings, "aim" and "icq", share one pack object. Each call returns the
    * same shared instance rather than a new pack, so nothing is allocated per lookup.
    */
   static public EmoticonPack getEmoticonPack( String account ) {
      // The literal comes first in each equals call, so a null account skips every branch without
      // a NullPointerException and ends at ALL_PACK.
      if ("aim".equals( account ))
         return AIM_PACK;
      else if ("gtalk".equals( account ))
         return GTALK_PACK;
      else if ("icq".equals( account ))
         return AIM_PACK;
      else if ("msn".equals( account ))
         return MSN_PACK;
      else if ("yahoo".equals( account ))
         return YAHOO_PACK;
      else if ("msim".equals( account ))
         return MSIM_PACK;
      else if ("fbim".equals( account ))
         return FACEBOOK_PACK;
      else
         return ALL_PACK;
   }
   
   /**
    * The result comes entirely from the chosen pack's scanForEmoticons, so its contents and order
    * follow EmoticonPack's rules. For example, the text "8-)" is scanned against FACEBOOK_PACK for
    * "fbim", where it is listed under geek. For "msn" it is scanned against MSN_PACK, where it is
    * listed under cool.
    */
   static public EmoticonSection[] scanForEmoticons( String str, String account ) {
      // This line never yields null, because the last else in getEmoticonPack returns ALL_PACK. An
      // unknown or null account therefore still scans, but with the fallback table.
      EmoticonPack pack = getEmoticonPack( account ); 
      return pack.scanForEmoticons( str );
   }
   
}
