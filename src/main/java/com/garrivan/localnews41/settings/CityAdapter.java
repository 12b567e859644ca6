/*
 * Binds a list of dom4j city nodes to rows of the citystate_item layout, with each row's title
 * showing the node's name attribute.
 */
package com.garrivan.localnews41.settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garrivan.localnews41.R;

import java.util.List;

import org.dom4j.Node;

/**
 * CityAdapter shows one row per city node, with the node's name.
 */
public class CityAdapter extends ArrayAdapter<Node>
{
    public CityAdapter(Context context, List<Node> cities)
    {
        super(context, R.layout.citystate_item, R.id.title, cities);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The base adapter has already put the node's toString() into the title; this replaces it
        // with the name attribute, which is an empty string when the node has none.
        View row = super.getView(position, convertView, parent);
        ((TextView) row.findViewById(R.id.title)).setText(getItem(position).valueOf("@name"));
        return row;
    }
}
