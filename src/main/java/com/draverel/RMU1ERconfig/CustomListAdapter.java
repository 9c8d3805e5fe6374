/*
 * Base class for list adapters whose rows are single-entry maps, each from a row-kind key (a
 * TABLE_KEY_ constant) to a Bundle of that row's values. Subclasses add rows through the addItem
 * overloads, which all lead into the Bundle form and refresh the list. Subclasses draw the rows in
 * getView, using the inflater set by configure and the ViewHolder slots. getItemViewType maps each
 * row's key to a TYPE_ constant, so that views can be reused per row kind.
 */
package com.draverel.RMU1ERconfig;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;
import java.util.HashMap;

abstract class CustomListAdapter extends BaseAdapter  {


    static final int TYPE_NAVIGATION = 0;
    static final int TYPE_SWITCH = 1;
    static final int TYPE_SEPARATOR = 2;
    static final int TYPE_HEADER = 3;
    static final int TYPE_ITEM = 4;
    static final int TYPE_BUTTON = 5;
    static final int TYPE_COUNT = 6;


    static final String TABLE_KEY_NAV = "TABLE_KEY_NAV";
    static final String TABLE_KEY_ITEM = "TABLE_KEY_ITEM";
    static final String TABLE_KEY_HEADING = "TABLE_KEY_HEADING";
    static final String TABLE_KEY_SWITCH = "TABLE_KEY_SWITCH";
    static final String TABLE_KEY_BUTTON = "TABLE_KEY_BUTTON";
    static final String TABLE_KEY_SEPARATOR = "TABLE_KEY_SEPARATOR";

    static String BUNDLE_KEY_TEXT = "com.draverel.BUNDLE_KEY_TEXT";
    static String BUNDLE_KEY_NUMBER = "com.draverel.BUNDLE_KEY_NUMBER";
    static String BUNDLE_KEY_DETAIL = "com.draverel.BUNDLE_KEY_DETAIL";

    /**
     * Each map holds exactly one key, because addItem(String, Bundle) is the only place rows are
     * added. getKey, getItem and getText read that single entry through an iterator.
     */
    private final ArrayList<HashMap<String, Bundle>> mData = new ArrayList<>();

    LayoutInflater mInflater;


    /**
     * Must run before getView uses mInflater, which stays null until then.
     */
    void configure(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    abstract public View getView(int position, View convertView, ViewGroup parent);

    void clearData() {
        mData.clear();
    }

    void addItem(String tableKey) {
        addItem(tableKey, new Bundle());
    }

    void addItem(final String tableKey, String text, int number) {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KEY_TEXT, text);
        bundle.putInt(BUNDLE_KEY_NUMBER, number);
        addItem(tableKey, bundle);
    }

    /**
     * Stores the key as the row's text and the value as its detail line.
     */
    void addItem(final String tableKey, final String key, final String value) {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KEY_TEXT, key);
        bundle.putString(BUNDLE_KEY_DETAIL, value);
        addItem(tableKey, bundle);
    }

    void addItem(final String tableKey, String text) {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KEY_TEXT, text);
        addItem(tableKey, bundle);
    }

    void addItem(final String tableKey, Bundle bundle) {
        HashMap<String, Bundle> map = new HashMap<>();
        map.put(tableKey, bundle);
        mData.add(map);
        // Each add refreshes the attached list immediately, so adding n rows triggers n refreshes.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The net result is: NAV gives TYPE_NAVIGATION, BUTTON gives TYPE_BUTTON, and ITEM,
        // HEADING, SWITCH and SEPARATOR give their matching types. The first switch uses
        // intermediate codes; for example, BUTTON becomes TYPE_COUNT, and the second switch turns
        // that into TYPE_BUTTON. An unknown key leaves -1, which falls to TYPE_ITEM.
        int type = -1;
        switch (getKey(position)) {
             case TABLE_KEY_NAV:
                type = TYPE_BUTTON;
                break;
            case TABLE_KEY_ITEM:
                type = TYPE_ITEM;
                break;
            case TABLE_KEY_HEADING:
                type = TYPE_HEADER;
                break;
            case TABLE_KEY_SWITCH:
                type = TYPE_SWITCH;
                break;
            case TABLE_KEY_BUTTON:
                type = TYPE_COUNT;
                break;
            case TABLE_KEY_SEPARATOR:
                type = TYPE_SEPARATOR;
                break;
        }
        switch (type) {
            case TYPE_BUTTON:
                return TYPE_NAVIGATION;
            case TYPE_COUNT:
                return TYPE_BUTTON;
            case TYPE_SEPARATOR:
                return TYPE_SEPARATOR;
            case TYPE_HEADER:
                return TYPE_HEADER;
            case TYPE_SWITCH:
                return TYPE_SWITCH;
            case TYPE_ITEM:
                return TYPE_ITEM;
            default:
                return TYPE_ITEM;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Six kinds, numbered 0 to 5, which covers every value getItemViewType returns.
        return TYPE_COUNT;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    String getKey(final int position) {
        return mData.get(position).keySet().iterator().next();
    }

    @Override
    public Bundle getItem(final int position) {
        return this.mData.get(position).values().iterator().next();
    }

    public String getText(int position) {

        // Returns null when the row's bundle has no text, as with rows added by addItem(tableKey).
        return this.mData.get(position).values().iterator().next().getString(BUNDLE_KEY_TEXT);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }


    @Override
    public long getItemId(int position) {
        // The row index doubles as the id, so ids change when rows are cleared and added again.
        return position;
    }

    abstract public void updateData();

    /**
     * Slots for a row's text, detail, switch and button views, for use by subclasses in getView.
     */
    class ViewHolder {
        AppCompatTextView textView;
        AppCompatTextView detailTextView;
        SwitchCompat switchView;
        AppCompatButton button;
    }
}
