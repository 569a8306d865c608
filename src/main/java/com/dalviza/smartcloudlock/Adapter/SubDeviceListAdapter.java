/*
 * Shows one row per list entry, each labelled only by its 1-based position, so the strings'
 * contents never appear on screen. A row is inflated only when no old view is passed in; otherwise
 * the old view and its cached text view in the Holder tag are reused.
 */
package com.dalviza.smartcloudlock.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalviza.smartcloudlock.R;

import java.util.List;

public class SubDeviceListAdapter extends BaseAdapter{

    private Context context;
    private List<String> subDeviceList;
    private LayoutInflater inflater;

    public SubDeviceListAdapter(Context con, List<String> list){
        context = con;
        subDeviceList = list;
        inflater = LayoutInflater.from(con);
    }

    @Override
    public int getCount() {
        return subDeviceList.size();
    }

    @Override
    public Object getItem(int i) {
        return subDeviceList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Holder holder = null;
        if (view == null) {
            holder = new Holder();
            view = inflater.inflate(R.layout.item_subdevicelist, viewGroup, false);
            holder.subdevice_name = view.findViewById(R.id.subdevice_list_subdevice_name);
            view.setTag(holder);
        } else {
            holder = (Holder)view.getTag();
        }
        // Position 0 becomes "(1)号锁" and position 4 becomes "(5)号锁"; the list entry itself is
        // never read.
        holder.subdevice_name.setText("(" + (i+1) + ")号锁");
        return view;
    }

    class Holder{
        TextView subdevice_name;
    }
}
