/*
 * List adapter that shows MCFilesEntry items as rows with an icon, a title and a description. It
 * overrides createHolder and bindHolder from AvListAdapter. An entry with an empty name is a
 * placeholder: it shows the configured empty-list text, has no icon and cannot be selected.
 */
package com.dalvivik.mobileconnect.ui.custom;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvivik.mobileconnect.R;

import java.util.List;

public class MCFilesListAdapter extends AvListAdapter 
{ 
    private String mEmptyFileDescription;
    
    private Context mCtx;

    public MCFilesListAdapter(Context context, int textViewResourceId, List objects) { 
        super(context, textViewResourceId, objects);
        mEmptyFileDescription = "";
        mCtx = context;
    }
    
    @Override
    public boolean isEnabled(int position) {
        // Null items and placeholder entries are disabled; every other item defers to the
        // superclass.
        MCFilesEntry vo = (MCFilesEntry)getItem(position);
        return ((vo != null) && !vo.getName().isEmpty()) ? super.isEnabled(position) : false;
    }
    
    /**
     * The default is an empty string, so a placeholder row shows a blank title until this is set.
     */
    public void setEmptyFileDescription(String description) {
        mEmptyFileDescription = description;
    }
    
    @Override
    protected ViewHolder createHolder(View convertView) {
        // The row layout must contain these three ids, or the lookups return null.
        ImageView icon = (ImageView) convertView.findViewById(R.id.mcflistIcon);
        TextView title = (TextView) convertView.findViewById(R.id.mcflistTitle);
        TextView desc = (TextView) convertView.findViewById(R.id.mcflistDesc);
        return new MCFilesViewHolder(icon, title, desc);
        
    }
    
    @Override
    public void setData(List data) {
        super.setData(data);
    }
    
    @Override
    protected void bindHolder(ViewHolder holder) {
    	MCFilesViewHolder h = (MCFilesViewHolder)holder;
        MCFilesEntry vo = (MCFilesEntry)h.data;
        
        
        // The description is cleared as well, so no text from an earlier entry is left on the
        // placeholder row.
        if (vo.getName().isEmpty()) {
            h.title.setText(mEmptyFileDescription);
            h.icon.setImageDrawable(null);
            h.desc.setText("");
        }else{
            h.title.setText(vo.getNameString());
            h.icon.setImageDrawable(mCtx.getResources().getDrawable(vo.getIcon()));
            
	        // The date and size are joined with "; " only when both are non-empty. For example,
	        // date "D" and size "1.50 KB" give "D; 1.50 KB", while a folder with a date shows the
	        // date alone.
	        String desc = vo.getDate();
	        String size = vo.getSizeString();
	        if (!desc.isEmpty()) {
	            if (!size.isEmpty()) desc +=  "; ";
	        }
	        desc += size;
	        
	        // Visibility is set in both branches, so the result never depends on what the view
	        // showed before; an empty description hides the line entirely.
	        if (!desc.isEmpty()) {
	            h.desc.setVisibility(View.VISIBLE);
	            h.desc.setText(desc);
	        }else{
	        	h.desc.setVisibility(View.GONE);
	        }
        }
    }
}
