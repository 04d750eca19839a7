/*
 * Shows a centred dialog listing the device's storage locations and hands the entry of a tapped
 * row to an OnItemSelected callback. The constructor only inflates the layout and sizes the window
 * to 460 by 310 dip; the list is built in show(), which asks FileUtil.getStoragePaths for paths,
 * replaces any path containing "emulated" with the storage_emulated label and sets a new
 * StoragePathAdapter with the current theme. Each row displays a location followed by a Music
 * folder, while the callback receives the stored entry, either the replaced label or the raw path.
 * changeMode re-colours the frame and rows for a style index into the ThemeRes arrays.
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
import com.melnetor.music.utils.FileUtil;
import com.melnetor.music.utils.ThemeRes;

import java.util.List;

public class StorageListDialog extends BaseDialog {

    private View mContent;
    private ListView mListView;
    private TextView mTitle;
    private View mTopDivider;

    private OnItemSelected mOnItemSelected;
    private StoragePathAdapter mAdapter;

    public StorageListDialog(Context context, OnItemSelected onItemSelected) {
        super(context, R.style.CustomDialog);

        // Inflates the layout and creates mListView; no adapter is set until show().
        setContentView();

        mOnItemSelected = onItemSelected;

        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = ConstantUtil.dip2px(getContext(), 460);
        lp.height = ConstantUtil.dip2px(getContext(), 310);
        lp.gravity = Gravity.CENTER;

        dialogWindow.setAttributes(lp);
    }

    public void setContentView() {
        mContent = this.getLayoutInflater().inflate(R.layout.dialog_storage_path, null);

        mListView = (ListView) mContent.findViewById(R.id.list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the adapter's stored entry, not the text shown in the row, so callers get
                // either the storage_emulated label or a raw path.
                mOnItemSelected.onItemSelected((String) parent.getAdapter().getItem(position));
            }
        });

        mTitle = (TextView) mContent.findViewById(R.id.dialog_title);
        mTitle.setText(R.string.stroage_path);

        mTopDivider = mContent.findViewById(R.id.dialog_top_divider);

        setContentView(mContent);
    }

    @Override
    protected void changeMode(int style) {
        mContent.setBackgroundResource(ThemeRes.dialog_top_bg[style]);

        // mAdapter stays null until the first show(), so a style change before then only
        // re-colours the frame.
        if (mAdapter != null) {
            mAdapter.refresh(style);
        }

        mTopDivider.setBackgroundColor(getContext().getResources().getColor(ThemeRes.Dialog_Divider_Color_Res[style]));
        mTitle.setTextColor(getContext().getResources().getColor(ThemeRes.Dialog_Title_Color_Res[style]));
    }


    @Override
    public void show() {
        // The list is rebuilt on every show, so it reflects the storage present at that moment; it
        // is changed in place below, so FileUtil must return a list that supports set.
        List<String> paths = FileUtil.getStoragePaths(getContext());
        int count = paths.size();
        for (int index = 0; index < count; ++index) {
            // For example a path such as /storage/emulated/0 is replaced by the storage_emulated
            // label, which getView later recognises by equality.
            if (paths.get(index).contains("emulated")) {
                paths.set(index, getContext().getResources().getString(R.string.storage_emulated));
            }
        }

        // A fresh adapter picks up the current CustomApplication.userTheme, so the rows start in
        // the active style.
        mAdapter = new StoragePathAdapter(paths, CustomApplication.userTheme);
        mListView.setAdapter(mAdapter);
        super.show();
    }

    public interface OnItemSelected {
        public void onItemSelected(String path);
    }

    public class StoragePathAdapter extends BaseAdapter {

        private List<String> list;
        private int style;

        public StoragePathAdapter(List<String> l, int style) {
            this.list = l;
            this.style = style;
        }

        @Override
        public int getCount() {
            // A null list yields zero rows instead of throwing.
            return list == null ? 0 : list.size();
        }

        @Override
        public String getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Storing the style and calling notifyDataSetChanged makes visible rows rebind with the
         * new colours.
         */
        public void refresh(int style) {
            this.style = style;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                convertView = View.inflate(StorageListDialog.this.getContext(), R.layout.item_storage_path, null);
                holder = new Holder();
                holder.tv = (TextView) convertView.findViewById(R.id.path);
                holder.divider = convertView.findViewById(R.id.divider);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            String p = list.get(position);
            // Any entry other than the emulated label is shown as the storage_outside label, a
            // colon, the result of FileUtil.getLastPathName(p) and "/Music"; the emulated label is
            // shown followed by ":/Music".
            if (!p.equals(StorageListDialog.this.getContext().getResources().getString(R.string.storage_emulated))) {
                holder.tv.setText(StorageListDialog.this.getContext().getResources().getString(R.string.storage_outside)
                        + ":" + FileUtil.getLastPathName(p) + "/Music");
            } else {
                holder.tv.setText(p + ":/Music");
            }
            // Colours are re-applied on every bind, so recycled rows and a refresh both end up in
            // the current style.
            holder.tv.setBackground(StorageListDialog.this.getContext().getResources().getDrawable(ThemeRes.setting_main_item_sel[style]));
            holder.divider.setBackgroundColor(StorageListDialog.this.getContext().getResources().getColor(ThemeRes.Dialog_Divider_Color_Res[style]));
            holder.tv.setTextColor(StorageListDialog.this.getContext().getResources().getColor(ThemeRes.Dialog_Title_Color_Res[style]));
            return convertView;
        }

        class Holder {
            TextView tv;
            View divider;
        }
    }
}
