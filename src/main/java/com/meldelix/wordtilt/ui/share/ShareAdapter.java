/*
 * Lists share targets using ArrayAdapter's plain one-line text row, then overwrites each row's
 * text and left drawable with the target app's label and icon. Items are typed Object, but each
 * must be a ResolveInfo or getView throws ClassCastException.
 */
package com.meldelix.wordtilt.ui.share;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * The share targets, one row each with the app's icon and label. getItem gives the ResolveInfo.
 */
public class ShareAdapter extends ArrayAdapter<Object> {

    public ShareAdapter(Context context, Object[] items) {
        super(context, android.R.layout.simple_list_item_1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // simple_list_item_1 is a single TextView, which makes this cast hold; the base class has
        // already handled reuse of convertView.
        TextView row = (TextView) super.getView(position, convertView, parent);
        ResolveInfo ri = (ResolveInfo) getItem(position);
        PackageManager pm = getContext().getPackageManager();
        row.setText(ri.loadLabel(pm));
        // The icon is loaded anew for every row that is bound.
        row.setCompoundDrawablesWithIntrinsicBounds(ri.loadIcon(pm), null, null, null);
        return row;
    }
}
