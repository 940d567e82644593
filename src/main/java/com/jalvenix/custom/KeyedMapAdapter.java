/*
 * Keeps an arbitrary key-to-value map next to a list adapter. Its own list methods report no rows,
 * no items and null views, and notifyDataSetChanged empties the map before notifying observers.
 * findKey maps a value back to its key through isSameItem, which matches by reference unless
 * overridden.
 */
package com.jalvenix.custom;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class KeyedMapAdapter extends BaseAdapter {
    public HashMap<Object, Object> items = new HashMap<Object, Object>();

    @Override
    public void notifyDataSetChanged() {
        items.clear();
        super.notifyDataSetChanged();
    }

    public boolean isSameItem(Object obj1, Object obj2) {
        return obj1 == obj2;
    }

    public ArrayList<Object> getKeys() {
        ArrayList<Object> keys = new ArrayList<Object>();
        Iterator<Map.Entry<Object, Object>> iter = items.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Object, Object> entry = iter.next();
            keys.add(entry.getKey());
        }
        return keys;
    }

    public Object findKey(Object obj) {
        // A linear scan in HashMap order that returns the first matching key, or null when none
        // matches. With duplicate values, which key comes back is not fixed.
        Iterator<Map.Entry<Object, Object>> iter = items.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Object, Object> entry = iter.next();
            if (isSameItem(obj, entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    public void put(Object key, Object value) {
        items.put(key, value);
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }
}
