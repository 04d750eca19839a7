/*
 * Shows a centred dialog listing three text-size labels (big, mid and small) read from string
 * resources, and hands the label of a tapped row to an OnItemSelected callback. The constructor
 * fills mList, inflates the layout through setContentView(), sets the window to 460 by 310 dip and
 * then builds a TextSizeAdapter with the current CustomApplication.userTheme. changeMode
 * re-colours the dialog frame and, through refresh, the adapter's rows for a style index that
 * selects entries in the ThemeRes arrays.
 */
package com.melnetor.music.custom;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melnetor.music.R;
import com.melnetor.music.activity.CustomApplication;
import com.melnetor.music.utils.ConstantUtil;
import com.melnetor.music.utils.ThemeRes;

public class SizeListDialog extends BaseDialog {

    /**
     * Static, so each new dialog overwrites the array seen by all instances and by any other code
     * that reads it.
     */
    public static String[] mList;

    private View mContent;
    private ListView mListView;
    private TextView mTitle;
    private View mTopDivider;

    private OnItemSelected mOnItemSelected;
    private TextSizeAdapter mAdapter;

    public SizeListDialog(Context context, OnItemSelected onItemSelected) {
        super(context, R.style.CustomDialog);


        // Labels are looked up through the context on every construction, so they follow the
        // current locale.
        mList = new String[]{context.getString(R.string.text_style_big),
                context.getString(R.string.text_style_mid),
                context.getString(R.string.text_style_small)};

        // Must run before the adapter is set, because this call creates mListView, and before the
        // window is sized.
        setContentView();

        mOnItemSelected = onItemSelected;

        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = ConstantUtil.dip2px(getContext(), 460);
        lp.height = ConstantUtil.dip2px(getContext(), 310);
        lp.gravity = Gravity.CENTER;

        dialogWindow.setAttributes(lp);

        mAdapter = new TextSizeAdapter(mList, CustomApplication.userTheme);
        mListView.setAdapter(mAdapter);
    }

    public void setContentView() {
        mContent = this.getLayoutInflater().inflate(R.layout.dialog_storage_path, null);

        mListView = (ListView) mContent.findViewById(R.id.list);
        // The listener reads mOnItemSelected only when a row is tapped, so assigning the callback
        // after this method still works; it receives the label string itself, not its index.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mOnItemSelected.onItemSelected((String) parent.getAdapter().getItem(position));
            }
        });

        mTitle = (TextView) mContent.findViewById(R.id.dialog_title);
        mTitle.setText(R.string.lyric_text_style);

        mTopDivider = mContent.findViewById(R.id.dialog_top_divider);

        setContentView(mContent);
    }

    @Override
    protected void changeMode(int style) {
        mContent.setBackgroundResource(ThemeRes.dialog_top_bg[style]);

        // The adapter is created at the end of the constructor, so it may not exist yet when this
        // runs; the frame is re-coloured either way.
        if (mAdapter != null) {
            mAdapter.refresh(style);
        }

        mTopDivider.setBackgroundColor(getContext().getResources().getColor(ThemeRes.Dialog_Divider_Color_Res[style]));
        mTitle.setTextColor(getContext().getResources().getColor(ThemeRes.Dialog_Title_Color_Res[style]));
    }


    @Override
    public void show() {
        super.show();
    }

    public interface OnItemSelected {
        public void onItemSelected(String size);
    }

    /**
     * Binds the label array to rows of item_storage_path and colours each row for the current
     * style.
     */
    public class TextSizeAdapter extends BaseAdapter {

        private String[] list;
        private int style;

        public TextSizeAdapter(String[] l, int style) {
            this.list = l;
            this.style = style;
        }

        @Override
        public int getCount() {
            return list == null ? 0 : list.length;
        }

        @Override
        public String getItem(int position) {
            return list[position];
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; clicks are resolved by position, not by id.
            return 0;
        }

        /**
         * Storing the new style and calling notifyDataSetChanged makes the ListView rebind, so
         * visible rows take the new colours in getView.
         */
        public void refresh(int style) {
            this.style = style;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // Recycled rows carry their Holder as a tag, skipping the findViewById lookups; all
            // colours are re-applied on every bind because a recycled row may still show an older
            // style.
            if (convertView == null) {
                convertView = View.inflate(SizeListDialog.this.getContext(), R.layout.item_storage_path, null);
                holder = new Holder();
                holder.tv = (TextView) convertView.findViewById(R.id.path);
                holder.divider = convertView.findViewById(R.id.divider);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            String p = list[position];
            holder.tv.setText(p);
            holder.tv.setBackground(SizeListDialog.this.getContext().getResources().getDrawable(ThemeRes.setting_main_item_sel[style]));
            holder.divider.setBackgroundColor(SizeListDialog.this.getContext().getResources().getColor(ThemeRes.Dialog_Divider_Color_Res[style]));
            holder.tv.setTextColor(SizeListDialog.this.getContext().getResources().getColor(ThemeRes.Dialog_Title_Color_Res[style]));
            return convertView;
        }

        class Holder {
            TextView tv;
            View divider;
        }
    }
}
