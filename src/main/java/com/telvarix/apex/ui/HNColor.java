package com.telvarix.apex.ui;

import com.telvarix.apex.diagnostics.Assert;
import com.telvarix.apex.diagnostics.Require;
import com.telvarix.apex.util.StringUtils;

/**
 * Represents a 4 ARGB based color.  32 bits, 4 components 0-255.
 */
public class HNColor
{
    
    ////////////////////////////////////////////////////////////////////////////
    // Static Constants
    ////////////////////////////////////////////////////////////////////////////
    
    public static final HNColor  BLACK       = new HNColor(0xFF000000);
    public static final HNColor  DARK_GRAY   = new HNColor(0xFF444444);
    public static final HNColor  LIGHT_GRAY  = new HNColor(0xFFCCCCCC);
    public static final HNColor  WHITE       = new HNColor(0xFFFFFFFF);
    public static final HNColor  GRAY        = new HNColor(0xFF888888);
    public static final HNColor  RED         = new HNColor(0xFFFF0000);
    public static final HNColor  GREEN       = new HNColor(0xFF00FF00);
    public static final HNColor  BLUE        = new HNColor(0xFF0000FF);
    public static final HNColor  CYAN        = new HNColor(0xFF00FFFF);
    public static final HNColor  YELLOW      = new HNColor(0xFFFFFF00);
    public static final HNColor  MAGENTA     = new HNColor(0xFFFF00FF);
    /**
     * Alpha is 0 here. equals compares alpha too, so CLEAR is not equal to BLACK.
     */
    public static final HNColor  CLEAR       = new HNColor(0x00000000);
    
    
    ////////////////////////////////////////////////////////////////////////////
    // Member Data
    ////////////////////////////////////////////////////////////////////////////
    
    private final int mColor;
    
    
    ////////////////////////////////////////////////////////////////////////////
    // Member Functions
    ////////////////////////////////////////////////////////////////////////////
    
    public static HNColor getColorFromHexString(String inColorString)
    {
        Require.param(StringUtils.isValidString(inColorString),
                      "Param:inColorString must be a valid string!");
        Require.param(inColorString.length() >= 6,
                      "Param:inColorString must be at least 6 characters long!");
        
        String hexColor = inColorString.trim().toUpperCase();
        
        if (hexColor.startsWith("#"))
        {
            hexColor = hexColor.substring(1);
        }
        
        // After trimming and dropping a leading '#', exactly six hex digits must remain, so
        // eight-digit forms that carry alpha fail here. The length check above runs on the
        // untrimmed input.
        Assert.condition(hexColor.length() == 6,
                         "hexColor must have a length of 6!");
        
        String rStr = hexColor.substring(0, 2);
        String gStr = hexColor.substring(2, 4);
        String bStr = hexColor.substring(4, 6);
        
        // parseInt throws NumberFormatException on non-hex text. A field such as "-1" parses to
        // -1, which the range checks below reject. Example: "#1A2B3C" gives r 26, g 43, b 60, with
        // alpha 255.
        int r = Integer.parseInt(rStr, 16);
        int g = Integer.parseInt(gStr, 16);
        int b = Integer.parseInt(bStr, 16);
        
        Assert.valueInRange(r, 0, 255, "r");
        Assert.valueInRange(g, 0, 255, "g");
        Assert.valueInRange(b, 0, 255, "b");
        
        return (new HNColor(r, g, b));
    }
    
    /**
     * Constructs a new HNColor from an ARGB (Alpha, Red, Green, Blue) 32 bit
     * value where 8 bits are reserved for each A,R,G,B component.
     * @param inNativeColor 32 bit value where 8 bits are reserved for each A,R,G,B component.
     */
    public HNColor(int inNativeColor)
    {
        mColor = inNativeColor;
    }
    
    /**
     * Constructs a new HNColor from the given red, green, and blue components.
     * The alpha is assumed to be 255.
     * @param inRed 0-255
     * @param inGreen 0-255
     * @param inBlue 0-255
     */
    public HNColor(int inRed,
                   int inGreen,
                   int inBlue)
    {
        this(255, inRed, inGreen, inBlue);
    }
    
    /**
     * Constructs a new HNColor from the given alpha, red, green, and blue components.
     * @param inAlpha 0-255
     * @param inRed 0-255
     * @param inGreen 0-255
     * @param inBlue 0-255
     */
    public HNColor(int inAlpha,
                   int inRed,
                   int inGreen,
                   int inBlue)
    {
        // Components are not masked, so each must be 0-255. A blue of 256 lands in the green byte
        // and gives green 1, blue 0.
        mColor = ((inAlpha << 24) |
                  (inRed << 16) |
                  (inGreen << 8) |
                  inBlue);
    }
    
    /**
     * Returns this color in terms of the native platform color representation as a 32 bit ARGB value
     * where 8 bits are reserved for each A,R,G,B component.
     * @return The corresponding native platform color.
     */
    public int toNativeColor()
    {
        return (mColor);
    }
    
    /**
     * @see #toNativeColor
     */
    public int getNativeColor()
    {
        return (toNativeColor());
    }
    
    public int getAlpha()
    {
        // The shift is signed, so an alpha of 0x80 or more sign-extends, and the mask brings it
        // back to 0-255. For example, 0xFF000000 >> 24 is -1, which masks to 255.
        return ((mColor >> 24) & 0xFF);
    }
    
    public int getRed()
    {
        return ((mColor >> 16) & 0xFF);
    }
    
    public int getGreen()
    {
        return ((mColor >> 8) & 0xFF);
    }
    
    public int getBlue()
    {
        return (mColor & 0xFF);
    }
    
    /**
     * Equality test.
     * @param inObject Object to test for color equality.
     * @return True when the objects are considered equal, false otherwise.
     */
    @Override
    public boolean equals(Object inObject)
    {
        // instanceof is false for null, so null compares unequal.
        if (!(inObject instanceof HNColor))
        {
            return (false);
        }
        HNColor color = (HNColor)inObject;
        return (mColor == color.mColor);
    }
    
    @Override
    public int hashCode()
    {
        // The packed value doubles as the hash, which matches equals, since equals compares that
        // same value.
        return (mColor);
    }
    
    @Override
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("[A:");
        buffer.append(getAlpha());
        buffer.append(" R:");
        buffer.append(getRed());
        buffer.append(" G:");
        buffer.append(getGreen());
        buffer.append(" B:");
        buffer.append(getBlue());
        buffer.append("]");
        return (buffer.toString());
    }
    
}
