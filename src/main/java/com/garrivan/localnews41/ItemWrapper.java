package com.garrivan.localnews41;

import android.view.View;

/**
 * Encapsulates a view and a populator to fill it with content.
 */
public abstract class ItemWrapper
{
    private final String    mClassName;
    private final View      mItem;

    public ItemWrapper( View inItem, String className )
    {
        mClassName = className;
        mItem      = inItem;
    }

    /**
     * Subclasses fill the held view from their own data; the view and class name never change
     * after construction.
     */
    public abstract void populate();
    public        String getClassName() { return mClassName; }
    public        View getItem() { return mItem; }
}
