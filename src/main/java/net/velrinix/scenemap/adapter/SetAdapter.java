/*
 * Adapts a list of SetBean menu entries, inflating each row from the layout passed to the
 * constructor and filling its icon and name views.
 */
package net.velrinix.scenemap.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.velrinix.scenemap.R;
import net.velrinix.scenemap.bean.SetBean;

public class SetAdapter extends ArrayAdapter {

    /**
     * That layout must contain views with ids icon and name, or getView fails on a null view.
     */
    private final int resourceId;

    public SetAdapter(Context context, int textViewResourceId,
                        List<SetBean> setBeans) {
        super(context, textViewResourceId, setBeans);
        resourceId=textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SetBean setBean= (SetBean) getItem(position);
        View view;
        // A recycled row is reused as is; its icon and name are always overwritten below.
        if(convertView==null){
            view= LayoutInflater.from(getContext()).inflate(resourceId,parent,false);
        }else{
            view=convertView;
        }
        ImageView icon= view.findViewById(R.id.icon);
        TextView name=view.findViewById(R.id.name);
        icon.setImageResource(setBean.iconId);
        name.setText(setBean.menuName);
        return view;
    }

}
