/*
 * Fixed OEM identifier, sent as the oid feed parameter, plus options caption.
 */
package com.garrivan.localnews41;

public class OEM {
    public final static int ID = 41;
    public final static String OPTIONS_CAPTION = "Station7.example -- Live. Local. Breaking News";
}
