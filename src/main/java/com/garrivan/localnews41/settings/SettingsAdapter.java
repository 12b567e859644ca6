package com.garrivan.localnews41.settings;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.garrivan.localnews41.R;

import java.util.ArrayList;

/**
 * SettingsAdapter shows one section of the options list; getItem returns the very strings given.
 */
public class SettingsAdapter extends ArrayAdapter<String>
{
    public SettingsAdapter(Context context, ArrayList<String> settings)
    {
        super(context, R.layout.setting_item, R.id.title, settings);
    }
}
