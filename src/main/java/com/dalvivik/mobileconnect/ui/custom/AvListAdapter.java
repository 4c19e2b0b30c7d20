package com.dalvivik.mobileconnect.ui.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Base of the app's list adapters. Each row inflates the layout given to the constructor; the
 * subclass looks its views up once in createHolder and fills them in bindHolder. A null list is an
 * empty one.
 */
public abstract class AvListAdapter extends BaseAdapter
{
    /**
     * Row views of one list item; data is the item the row shows.
     */
    public static class ViewHolder
    {
        public Object data;

        public ViewHolder()
        {
        }
    }

    private final LayoutInflater mInflater;
    private final int mResource;
    private List mItems;

    public AvListAdapter( Context context, int resource, List items )
    {
        mInflater = LayoutInflater.from(context);
        mResource = resource;
        mItems = items;
    }

    public void setData( List items )
    {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public Object getItem( int position )
    {
        return mItems == null ? null : mItems.get(position);
    }

    @Override
    public long getItemId( int position )
    {
        return position;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        View row = convertView;
        ViewHolder holder;
        if( row == null )
        {
            row = mInflater.inflate(mResource, parent, false);
            holder = createHolder(row);
            row.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) row.getTag();
        }

        holder.data = getItem(position);
        bindHolder(holder);
        return row;
    }

    protected abstract ViewHolder createHolder( View row );

    protected abstract void bindHolder( ViewHolder holder );
}
