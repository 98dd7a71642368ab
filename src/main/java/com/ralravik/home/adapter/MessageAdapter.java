/*
 * Shows message entries as rows with title, creation time and content, storing items through
 * BaseListAdapter. setGoodsList replaces the items and refreshes the list. appendGoodsList adds
 * only non-empty batches and then refreshes. setData replaces the items without calling
 * notifyDataSetChanged itself. getView reuses rows through a holder that its constructor stores in
 * the view tag.
 */
package com.ralravik.home.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralravik.R;
import com.ralravik.adapter.BaseListAdapter;
import com.ralravik.model.Message;

import java.util.List;

/**
 * 消息列表的Adapter
 */
public class MessageAdapter extends BaseListAdapter<Message.DataEntity.MessagesEntity> {

    public MessageAdapter(Context context) {
        super(context);
    }

    public void setData(List<Message.DataEntity.MessagesEntity> list) {
        clearAll();
        addALL(list);
    }

    public void setGoodsList(List<Message.DataEntity.MessagesEntity> list) {
        clearAll();
        addALL(list);
        notifyDataSetChanged();
    }

    public void appendGoodsList(List<Message.DataEntity.MessagesEntity> list) {
        // A null or empty batch returns early, so the list and display stay as they were.
        if (list == null || list.size() < 1) {
            return;
        }
        addALL(list);
        notifyDataSetChanged();
    }

    @Override
    public Message.DataEntity.MessagesEntity getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply its position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.message_item, null);
            viewHolder = new ViewHolder(convertView);
        }
        // Reading the tag works for both new and recycled rows, because the ViewHolder constructor
        // has already stored itself there.
        viewHolder = (ViewHolder) convertView.getTag();
        Message.DataEntity.MessagesEntity message = getItem(position);
        viewHolder.service_message.setText(message.msg_title);
        viewHolder.message_date.setText(message.msg_createTime);
        viewHolder.message_info.setText(message.msg_content);
        return convertView;
    }

    static class ViewHolder {

        TextView service_message, message_date, message_info;

        /**
         * Storing itself in the view tag here is what lets getView read the holder back for every
         * row.
         */
        public ViewHolder(View view) {
            this.service_message = (TextView) view.findViewById(R.id.service_message);
            this.message_date = (TextView) view.findViewById(R.id.message_date);
            this.message_info = (TextView) view.findViewById(R.id.message_info);
            view.setTag(this);
        }
    }
}
