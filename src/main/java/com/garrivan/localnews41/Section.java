/*
 * Holds a section's string attributes, where a later value for the same key replaces the earlier
 * one, and its categories in the order they were added. Both start empty.
 */
package com.garrivan.localnews41;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Section {

    private final Map<String, String> mAttributes;
    private final List<Category> mCategories;

    public Section() {
        mAttributes = Maps.newHashMap();
        mCategories = Lists.newArrayList();
    }

    public String getAttribute(String inKey) {
        return mAttributes.get(inKey);
    }

    public List<Category> getCategories() {
        // Read-only view backed by the live list, so categories added afterwards show through it.
        return Collections.unmodifiableList(mCategories);
    }

    public void addCategory(Category inCategory) {
        mCategories.add(inCategory);
    }

    public void setAttribute(String inKey, String inValue) {
        mAttributes.put(inKey, inValue);
    }
}
