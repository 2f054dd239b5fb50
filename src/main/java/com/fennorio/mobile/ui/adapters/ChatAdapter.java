/*
 * Shows chat messages in the platform two-line list row, with the sender on the first line and the
 * text on the second.
 */
package com.fennorio.mobile.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import chat.data.model.ChatMessage;

public class ChatAdapter extends ArrayAdapter<ChatMessage> {

    public ChatAdapter(Context context, ArrayList<ChatMessage> messages) {
        // The row layout and text1 id let the base adapter inflate and recycle rows; it fills
        // text1 from the item's toString, which getView then overwrites.
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, messages);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class inflates a new row or reuses convertView, so this method only has to set
        // both text views.
        View row = super.getView(position, convertView, parent);
        ChatMessage message = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(message.sender);
        ((TextView) row.findViewById(android.R.id.text2)).setText(message.text);
        return row;
    }
}
