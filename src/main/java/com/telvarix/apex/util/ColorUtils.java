package com.telvarix.apex.util;

public class ColorUtils
{

    ////////////////////////////////////////////////////////////////////////////
    // Member Functions
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Utility function to create a native color from red, green and blue byte values
     * @return An integer color packed as 0x00RRGGBB.  Avoid alpha for now.
     */
    public static int createColor(byte inRed,
                                  byte inGreen,
                                  byte inBlue)
    {
        // Masking undoes byte sign extension: (byte)0xC8 is -56, and & 0xFF gives 200. The alpha
        // byte is left 0.
        return ((inRed & 0xFF) << 16) | ((inGreen & 0xFF) << 8) | (inBlue & 0xFF);
    }

}
