package com.dalvivik.mobileconnect.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalvivik.mobileconnect.R;

/**
 * A ListPreference whose choice dialog shows an icon beside each entry. The icons come from the
 * drawable array named by app:entryIcons, or from setEntryIcons; app:iconId sets the preference's
 * own icon. Each row is R.layout.image_list_preference_row: the label with its icon, and a radio
 * button marking the current value. Tapping a row closes the dialog and, as in ListPreference,
 * the change listener runs before the value is stored.
 */
public class IconListPreference extends ListPreference {

    // Icons are drawn at this size (dp) whatever their own size, so app icons line up.
    private static final int ICON_SIZE_DP = 32;

    private Drawable[] mEntryIcons;
    private int mClickedIndex = -1;

    public IconListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconPreference);
        int entryIconsId = a.getResourceId(R.styleable.IconPreference_entryIcons, 0);
        int iconId = a.getResourceId(R.styleable.IconPreference_iconId, 0);
        a.recycle();

        if (entryIconsId != 0) {
            TypedArray icons = context.getResources().obtainTypedArray(entryIconsId);
            mEntryIcons = new Drawable[icons.length()];
            for (int i = 0; i < mEntryIcons.length; i++) {
                mEntryIcons[i] = icons.getDrawable(i);
            }
            icons.recycle();
        }

        if (iconId != 0) {
            setIcon(iconId);
        }
    }

    public void setEntryIcons(Drawable[] entryIcons) {
        mEntryIcons = entryIcons;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        mClickedIndex = findIndexOfValue(getValue());

        builder.setAdapter(new IconListAdapter(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mClickedIndex = which;

                // Counts as the positive button, so onDialogClosed stores the choice.
                IconListPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                dialog.dismiss();
            }
        });

        // A tap on a row is the answer; there is no OK button.
        builder.setPositiveButton(null, null);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        CharSequence[] entryValues = getEntryValues();

        if (positiveResult && mClickedIndex >= 0 && entryValues != null) {
            String value = entryValues[mClickedIndex].toString();
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }

    private class IconListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return (getEntries() != null) ? getEntries().length : 0;
        }

        @Override
        public Object getItem(int position) {
            return getEntries()[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_list_preference_row, parent, false);
            }

            TextView textView = row.findViewById(R.id.image_list_view_row_text_view);
            RadioButton radioButton = row.findViewById(R.id.image_list_view_row_radio_button);

            textView.setText(getEntries()[position]);

            Drawable icon = (mEntryIcons != null && position < mEntryIcons.length) ? mEntryIcons[position] : null;
            if (icon != null) {
                int size = (int) (ICON_SIZE_DP * parent.getResources().getDisplayMetrics().density);
                icon.setBounds(0, 0, size, size);
            }
            textView.setCompoundDrawables(icon, null, null, null);

            // The row takes the tap, not the radio button.
            radioButton.setClickable(false);
            radioButton.setFocusable(false);
            radioButton.setChecked(position == mClickedIndex);

            return row;
        }
    }
}
