/*
 * Backs a ListView with one row per entry of the given string list, inflating item_subdevicelist
 * rows and caching the name TextView in a Holder stored as the view tag, so findViewById runs only
 * when a row view is first created. Each row's label is built from its position; the list supplies
 * only the count and getItem's value.
 */
package com.sellerix.digitallock.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sellerix.digitallock.R;

import java.util.List;

public class SubDeviceListAdapter extends BaseAdapter{
    private List<String> subDeviceList;
    private Context context;
    private LayoutInflater inflater;

    public SubDeviceListAdapter(Context context,List<String> subDeviceList){
        this.context=context;
        this.subDeviceList=subDeviceList;
        inflater=LayoutInflater.from(context);
    }
    @Override
    public int getCount() {
        return subDeviceList.size();
    }

    @Override
    public Object getItem(int position) {
        return subDeviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder=null;
        // A null convertView means no recycled row exists, so a new one is inflated and tagged.
        // Otherwise the tag set here on an earlier call is read back.
        if(convertView==null){
            holder=new Holder();
            convertView=inflater.inflate(R.layout.item_subdevicelist,parent,false);
            holder.subdevice_name=convertView.findViewById(R.id.subdevice_list_subdevice_name);
            convertView.setTag(holder);
        }else{
            holder=(Holder) convertView.getTag();
        }

        // Position is zero-based, so row 0 is labelled "(1)" and row 4 is labelled "(5)".
        holder.subdevice_name.setText("("+(position+1)+")号锁");

        return convertView;
    }

    class Holder{
        TextView subdevice_name;
    }
}
