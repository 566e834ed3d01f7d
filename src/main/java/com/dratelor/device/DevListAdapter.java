/*
 * Binds a fastjson JSONArray of device records to list rows, one row per element, showing each
 * record's deviceGuid, deviceAddTime, permission and deviceName strings. The array is held by
 * reference and replaced as a whole through the notifyDataSetChanged overload. getView reuses
 * recycled rows through a holder of the four text views stored in each row's tag.
 */
package com.dratelor.device;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.tornero.idogpotty.R;

public class DevListAdapter extends BaseAdapter {
    private Context context;
    private ViewHolder holder;

    /**
     * Read directly by position in getView; getItem and getItemId give callers no item data.
     */
    private JSONArray devList;
    private LayoutInflater inflater;

    public DevListAdapter(Context context, JSONArray devList) {
        this.context = context;
        this.devList = devList;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Swaps in the new array before the base notification, so the list's next getCount and getView
     * calls read the new data; passing null empties the list because getCount then returns 0.
     */
    public void notifyDataSetChanged(final JSONArray devList) {
        this.devList = devList;
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return devList == null ? 0 : devList.size();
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
        // A new row is inflated and its four TextViews are looked up once; a recycled row brings
        // its holder back through getTag, which skips the lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_devlist, null);
            holder.guid = (TextView) convertView.findViewById(R.id.guid);
            holder.time = (TextView) convertView.findViewById(R.id.addtime);
            holder.permission = (TextView) convertView.findViewById(R.id.permission);
            holder.name = (TextView) convertView.findViewById(R.id.devname);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.guid.setText(devList.getJSONObject(position).getString("deviceGuid"));
        holder.time.setText(devList.getJSONObject(position).getString("deviceAddTime"));
        holder.permission.setText(devList.getJSONObject(position).getString("permission"));
        holder.name.setText(devList.getJSONObject(position).getString("deviceName"));
        return convertView;
    }

    private class ViewHolder {
        TextView guid;
        TextView time;
        TextView permission;
        TextView name;
    }

}
