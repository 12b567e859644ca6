/*
 * Builds an immutable ad description from an XML ad node: position, type, content, title, height,
 * refresh interval and a string property map. Only the value "adm" in the type attribute takes the
 * first branch, which yields an AdMarvel ad with fixed values plus properties parsed from the
 * params attribute. Every other value takes the node's text as content and reclassifies the ad as
 * RICHMEDIA or HTML from what that text contains. So getType never returns UNKNOWN, and mInterval
 * is 0 on both paths.
 */
package com.garrivan.localnews41.ads;

import com.google.common.collect.Maps;
import com.telvarix.apex.diagnostics.Log;
import com.telvarix.apex.util.StringUtils;

import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.dom4j.Node;

/**
 * Contains the parameters of an advertisement
 */
public class Ad {

    public enum Position {
        UNSPECIFIED, TOP, BOTTOM, UNKNOWN
    }

    public enum Type {
        HTML, RICHMEDIA, ADMARVEL, UNKNOWN
    }

    /**
     * The ADMARVEL branch sets this key to "Portrait" after parsing, replacing any ORIENTATION
     * value that came from params.
     */
    public static final String ORIENTATION = "ORIENTATION";
    private static final String TAG = "Ad-Param-Parser";

    private final String mContent;
    private final int mHeight;
    private final int mInterval;
    private final Map<String, String> mProperties;
    private final Position mPosition;
    private final String mTitle;
    private final Type mType;

    public Ad(Node inNode) {
        //
        // Position
        String position = inNode.valueOf("@position");
        mPosition = parsePosition(position);

        //
        // Type
        String typeString = inNode.valueOf("@type");
        Type type = parseType(typeString);

        //
        // Contents
        String params = inNode.valueOf("@params");
        switch (type) {
            case ADMARVEL: {
                mType = type;
                // Placeholder content that the AdMarvel banner reports to analytics as the page
                // URL when the ad is shown, and that AdCategory.hasContent checks.
                mContent = "(admarvel)";
                mHeight = 50;
                mTitle = "";
                mInterval = 0;
                mProperties = parseProperties(params);
                mProperties.put(ORIENTATION, "Portrait");
            } break;

            // Handles HTML and UNKNOWN alike; the parsed type is discarded here and replaced by
            // the content check below.
            default: {
                mContent = inNode.getStringValue();

                //
                // Content containing 'cdn.celtra.com' denotes a RICHMEDIA ad
                boolean isCeltraAd = mContent.contains("cdn.celtra.com");
                mType = isCeltraAd ? Type.RICHMEDIA : Type.HTML;

                //
                // Title
                mTitle = inNode.valueOf("@title");

                //
                // Height
                Number height = inNode.numberValueOf("@height");
                mHeight = (height != null) ? height.intValue() : 0;

                //
                // Interval
                mInterval = 0;

                //
                // No Properties by default
                mProperties = Maps.newHashMap();
            }
            break;
        }
    }

    public String getContent() {
        return mContent;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getInterval() {
        return mInterval;
    }

    /**
     * Returns the live mutable map, which the AdMarvel banner passes to requestNewAd as its
     * targeting parameters.
     */
    public Map<String, String> getProperties() {
        return mProperties;
    }

    public Position getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public Type getType() {
        return mType;
    }

    /**
     * Matches exactly and case-sensitively: "top" and "bottom" map to TOP and BOTTOM. Text that
     * fails StringUtils.isValidString gives UNSPECIFIED, and any other text gives UNKNOWN.
     */
    private Position parsePosition(String inPosition) {
        Position position = Position.UNSPECIFIED;
        if (StringUtils.isValidString(inPosition)) {
            if (inPosition.equals("bottom")) {
                position = Position.BOTTOM;
            }
            else if (inPosition.equals("top")) {
                position = Position.TOP;
            }
            else {
                position = Position.UNKNOWN;
            }
        }
        return position;
    }

    /**
     * Only "adm" and "html" match, exactly and case-sensitively; anything else gives UNKNOWN,
     * which the constructor handles like HTML.
     */
    private Type parseType(String inType) {
        Type type = Type.UNKNOWN;
        if (StringUtils.isValidString(inType)) {
            if (inType.equals("adm")) {
                type = Type.ADMARVEL;
            }
            else if (inType.equals("html")) {
                type = Type.HTML;
            }
        }
        return type;
    }

    /**
     * XML entities are unescaped before splitting, so an entity's own semicolon is not taken as a
     * separator. For example, "k=a&amp;b;x=1" becomes k → "a&b" and x → "1". Input that fails
     * StringUtils.isValidString gives an empty map.
     */
    private Map<String, String> parseProperties(String inParamString) {
        Map<String, String> properties = Maps.newHashMap();
        if (StringUtils.isValidString(inParamString)) {
            String unescapedParamString = StringEscapeUtils.unescapeXml(inParamString);
            parseParams(unescapedParamString, properties);
        }
        return properties;
    }

    /**
     * Keeps only pieces that split into exactly two parts. "a=b=c" is skipped, and so is "a=",
     * because String.split drops the trailing empty part. A repeated key keeps its last value.
     */
    private static void parseParams(String inParamString, Map<String, String> outProperties) {
        String[] params = inParamString.split(";");
        for (String param : params) {
            String[] propertyPair = param.split("=");
            if (propertyPair.length == 2) {
                outProperties.put(propertyPair[0], propertyPair[1]);
                Log.info(TAG, "Ad Param - %s = %s", propertyPair[0], propertyPair[1]);
            }
        }
    }
}
