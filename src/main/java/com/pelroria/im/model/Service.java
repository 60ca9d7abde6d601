package com.pelroria.im.model;

import android.graphics.drawable.BitmapDrawable;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.R;

import java.util.ArrayList;

/**
 * Information about the supported services.
 * 
 */
public class Service {

    /**
     * Microsoft Live
     */
    public static final String MSN = "msn";

    /**
     * Facebook
     */
    public static final String FACEBOOK = "fbim";

    /**
     * AIM
     */
    public static final String AIM = "aim";

    /**
     * Yahoo
     */
    public static final String YAHOO = "yahoo";

    /**
     * Gtalk
     */
    public static final String GTALK = "gtalk";

    /**
     * ICQ
     */
    public static final String ICQ = "icq";

    /**
     * Jabber
     */
    public static final String JABBER = "jabber";

    /**
     * MySpace
     */
    public static final String MSIM = "msim";

    /**
     * Jivetalk
     */
    public static final String JIVETALK = "jt";

    /**
     * Sametime
     */
    public static final String SAMETIME = "sametime";
    public static final String[] services = { Service.MSN, Service.FACEBOOK, Service.AIM, Service.YAHOO, Service.GTALK, Service.ICQ, Service.JABBER, Service.MSIM };

    public static ArrayList<String> servicesAsList;

    public static ArrayList<String> getServicesAsList() {
        if (servicesAsList != null) return servicesAsList;

        servicesAsList = new ArrayList<String>(9);

        servicesAsList.add(AIM);
        servicesAsList.add(FACEBOOK);
        servicesAsList.add(GTALK);
        servicesAsList.add(ICQ);
        servicesAsList.add(JABBER);
        servicesAsList.add(MSN);
        servicesAsList.add(MSIM);
        servicesAsList.add(YAHOO);

        return servicesAsList;
    }

    /**
     * returns user readable service names
     * 
     * @param which the service
     * @return the display name corresponding to that service
     */
    public static String displayName(String which) {

        int id = -1;
        if (AIM.equals(which)) {
            id = R.string.aim;
        } else if (GTALK.equals(which)) {
            id = R.string.gtalk;
        } else if (FACEBOOK.equals(which)) {
            id = R.string.fbim;
        } else if (ICQ.equals(which)) {
            id = R.string.icq;
        } else if (JABBER.equals(which)) {
            id = R.string.jabber;
        } else if (MSIM.equals(which)) {
            id = R.string.msim;
        } else if (MSN.equals(which)) {
            id = R.string.msn;
        } else if (YAHOO.equals(which)) {
            id = R.string.yahoo;
        }
        return id != -1 ? PelroriaIM.getInstance().getResources().getString(id) : which;

    }

    /**
     * For UI contexts that have limited space use this short name instead of displayName.
     * 
     * @param which the service
     * @return a shorter version of name for limited space contexts.
     */
    public static String shortName(String which) {

        if (AIM.equals(which)) {
            which = "AIM";
        } else if (GTALK.equals(which)) {
            which = "GTalk";
        } else if (FACEBOOK.equals(which)) {
            which = "Facebook";
        } else if (ICQ.equals(which)) {
            which = "ICQ";
        } else if (JABBER.equals(which)) {
            which = "Jabber";
        } else if (MSIM.equals(which)) {
            which = "MySpace";
        } else if (MSN.equals(which)) {
            which = "MSN";
        } else if (YAHOO.equals(which)) {
            which = "Yahoo";
        }
        return which;

    }

    /**
     * Returns the image resource id for the icon representing the given network
     * 
     * @param which - the network the buddy uses
     * @return the image resource number for the icon representing a given
     */

    public static int imageResource(String which) {

        return AIM.equals(which) ? R.drawable.icon_aim : GTALK.equals(which) ? R.drawable.icon_gtalk : ICQ.equals(which) ? R.drawable.icon_icq : JABBER.equals(which) ? R.drawable.icon_jabber : MSIM.equals(which) ? R.drawable.icon_msim : MSN.equals(which) ? R.drawable.icon_msn : YAHOO.equals(which) ? R.drawable.icon_yahoo : FACEBOOK.equals(which) ? R.drawable.icon_fbim : -1;
    }

    /**
     * returns the image drawable associated with the specified network
     * 
     * @param which the network the buddy
     * @return a drawable with the appropriate network icon
     */
    public static BitmapDrawable imageDrawable(String which) {
        return (BitmapDrawable) PelroriaIM.getInstance().getResources().getDrawable(imageResource(which));
    }

    public static String usernameLabel(String network) {
        return network.equals(AIM) ? "Screen Name" : network.equals(YAHOO) ? "Yahoo Id" : network.equals(FACEBOOK) ? "Name" : network.equals(ICQ) ? "ICQ Number" : network.equals(MSN) ? "Email Address" : "Username";
    }

    public static CharSequence usernameHint(String network) {
        return network.equals(AIM) ? "aimusername" : network.equals(GTALK) ? "user@gmail.com" : network.equals(YAHOO) ? "yahoousername" : network.equals(FACEBOOK) ? "user@email.com" : network.equals(ICQ) ? "123456" : network.equals(MSN) ? "user@email.com" : "user@email.com";
    }

}
