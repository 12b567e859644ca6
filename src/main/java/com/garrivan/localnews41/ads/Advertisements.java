/*
 * Holds the AdMarvel partner and site IDs read from a configuration node; each falls back to a
 * placeholder string when its attribute is invalid, and both getters return null until
 * configureWithNode runs.
 */
package com.garrivan.localnews41.ads;

import com.telvarix.apex.util.StringUtils;

import org.dom4j.Node;

public class Advertisements {
    private static String sPartnerID;
    private static String sSiteID;

    public static void configureWithNode(Node inNode) {
        sPartnerID = inNode.valueOf("@adm_partnerid");
        if (!StringUtils.isValidString(sPartnerID)) {
            sPartnerID = "YOUR_ADMARVEL_PARTNER_ID";
        }

        sSiteID = inNode.valueOf("@adm_siteid");
        if (!StringUtils.isValidString(sSiteID)) {
            sSiteID = "YOUR_ADMARVEL_SITE_ID";
        }
    }

    static String getPartnerID() {
        return sPartnerID;
    }

    static String getSiteID() {
        return sSiteID;
    }
}
