/*
 * Backs a friends list: setData first copies nicknames onto the friend entries by matching user
 * ids, then replaces the adapter's list and refreshes it. getView binds each entry's avatar
 * through ImageManager, its nickname and a tips icon whose visibility depends on status, and
 * reuses rows through a ViewHolder kept as the view tag. Tapping a row opens one of two activities
 * chosen by the entry's status and passes the entry itself under the key friendInfo2.
 */
package com.ralravik.pillow.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralravik.R;
import com.ralravik.imageload.ImageManager;
import com.ralravik.pillow.activity.FriendDataActivity;
import com.ralravik.pillow.activity.FriendsInfoActivity;
import com.ralravik.pillow.model.FriendsList;
import com.ralravik.pillow.model.Nickname;

import java.io.Serializable;
import java.util.ArrayList;

public class FriendsAdapter extends BaseAdapter {

    private Context context;
    /**
     * Holds the entries passed to setData, and only setData changes it; getCount, getItem and
     * getView all index into it by position.
     */
    private ArrayList<FriendsList.DataEntity.FriendsListEntity> mList = new ArrayList<>();

    public FriendsAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id is not tied to a friend once setData replaces the list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            // Only a freshly inflated row looks up its child views; the holder saved as the tag
            // lets recycled rows skip findViewById.
            convertView = LayoutInflater.from(context).inflate(R.layout.friends_list_item, null);
            holder = new ViewHolder();
            holder.ivImage = (ImageView) convertView.findViewById(R.id.iv_image);
            holder.name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tvTips = (ImageView) convertView.findViewById(R.id.tv_tips);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ImageManager.getImageManager().loadCircleImage(mList.get(position).head_img_url, holder.ivImage);
        holder.name.setText(mList.get(position).nick_name);
        // The tips icon is shown for any status other than 1, and hidden again on a recycled row.
        if (mList.get(position).status != 1) {
            holder.tvTips.setVisibility(View.VISIBLE);
        } else {
            holder.tvTips.setVisibility(View.GONE);
        }
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Status 1 opens FriendDataActivity with the user id and the name currently shown
                // in the row, and any other status opens FriendsInfoActivity with the status as
                // friendType. Both paths need the entry to implement Serializable, or the cast
                // throws ClassCastException.
                if (mList.get(position).status == 1) {
                    Intent intent = new Intent(context, FriendDataActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("user_id", mList.get(position).s_user_id);
                    bundle.putString("user_name", (String) holder.name.getText());
                    bundle.putSerializable("friendInfo2", (Serializable) mList.get(position));
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, FriendsInfoActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("friendType", mList.get(position).status);
                    bundle.putSerializable("friendInfo2", (Serializable) mList.get(position));
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            }
        });
        return convertView;
    }

    /**
     * Nicknames are written into the given entry objects before they are added, so the caller's
     * entries change too. Each entry is compared with every nickname, so 3 friends and 4 nicknames
     * make 12 comparisons, and if two nicknames share a userid the later one wins. Nothing is
     * merged when nicknames is null or has no data.
     */
    public void setData(ArrayList<FriendsList.DataEntity.FriendsListEntity> data, Nickname nicknames) {

        if (data != null && nicknames != null && nicknames.data.size() > 0) {
            for (int i = 0; i < data.size(); i++) {
                for (int y = 0; y < nicknames.data.size(); y++) {
                    if (data.get(i).s_user_id == nicknames.data.get(y).userid) {
                        data.get(i).nick_name = nicknames.data.get(y).name;
                    }
                }
            }
        }
        // The list is cleared and refreshed before the null check, so null or empty data leaves
        // the adapter showing no rows.
        mList.clear();
        notifyDataSetChanged();

        if (data == null || data.size() == 0) {
            return;
        }
        mList.addAll(data);
        notifyDataSetChanged();

    }


    static class ViewHolder {
        ImageView ivImage;
        TextView name;
        ImageView tvTips;
    }
}
