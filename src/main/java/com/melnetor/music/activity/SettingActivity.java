/*
 * Builds the settings screen by inflating one row per option into a vertical list, and writes each
 * change straight to the private "setting" SharedPreferences. initViews adds rows in a fixed
 * order: storage path, an optional Chinese-only toggle, desktop lyric and its lock, lyric text
 * size, file name, long audio, and finally the size filter seek bar. The desktop lyric listener
 * and doReCreate both find rows by position, so they depend on that order. While resumed, the
 * activity is registered as a ChangeModeCallback, and doReCreate reapplies day or night colors and
 * re-syncs the toggles.
 */
package com.melnetor.music.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melnetor.music.R;
import com.melnetor.music.custom.ChangeModeCallback;
import com.melnetor.music.custom.SizeListDialog;
import com.melnetor.music.custom.StorageListDialog;
import com.melnetor.music.singleton.DesktopLyricController;
import com.melnetor.music.utils.FileUtil;
import com.melnetor.music.utils.LogUtils;
import com.melnetor.music.utils.ScreenManager;
import com.melnetor.music.utils.SettingModel;
import com.melnetor.music.utils.ThemeRes;
import com.umeng.analytics.MobclickAgent;

import java.util.Locale;

public class SettingActivity extends BaseActivity implements ChangeModeCallback {

    /**
     * Language code of the current locale; a value ending in "zh" adds the listen-and-save row and
     * shifts every later row down by one.
     */
    public String language;

    // 设置列表项定义类

    public class SettingItem {
        /**
         * Views and state of one row, stored as the row view's tag so that doReCreate can reach
         * them; text is also compared to find the lock row.
         */
        public String text;

        public String subText;

        /**
         * Stored toggle state, read under the enum name of type.
         */
        public boolean enabled;

        public ToggleButton toggleButton;

        public View divider;

        public TextView tv_main;

        public TextView tv_mini;

        /**
         * Set only on the filter row, whose item has no toggleButton or type.
         */
        public SeekBar seekBar;

        /**
         * The left and right seek bar labels, present only on the filter row.
         */
        private TextView tv_right;

        private TextView tv_left;

        /**
         * Its enum name is the SharedPreferences key for this toggle.
         */
        public SettingModel.SettingType type;

        @Override
        public String toString() {
            return "text : " + text + ", subText : " + subText + ", enable :" + enabled;
        }

    }

    LinearLayout mLayout;

    FrameLayout mSettingBg;

    TextView mSettingHeader;

    View mDivider;

    SharedPreferences mShared;

    private View mSizeDivider;

    private TextView mSizeTitle;

    private TextView mSizeDetail;

    private View mStorageDivider;

    private TextView mStorageTitle;

    private TextView mStorageDetail;

    /**
     * Created anew on each click and kept in a field so the selection callback can dismiss it.
     */
    private StorageListDialog mDialog;

    /**
     * Same pattern as mDialog, for the size list.
     */
    private SizeListDialog mSizeDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered with ScreenManager here and removed again in onDestroy.
        ScreenManager.getScreenManager().pushActivity(this);
        setContentView(R.layout.setting);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        mLayout = (LinearLayout) findViewById(R.id.ll_setting_list);

        mSettingBg = (FrameLayout) findViewById(R.id.setting_bg);

        mSettingHeader = (TextView) findViewById(R.id.tv_setting_header);

        mDivider = findViewById(R.id.divider_setting_header);

        // Must be set before initViews, which reads each row's stored value from it.
        mShared = getSharedPreferences("setting", MODE_PRIVATE);

        Locale locale = getResources().getConfiguration().locale;
        language = locale.getLanguage();

        // Runs only after mShared and language are set, because it needs both.
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Reapplies theme and toggle states on each resume, which picks up a theme chosen while
        // this screen was paused and unregistered.
        doReCreate();
        // Registered only while resumed and removed in onPause, so theme change callbacks reach
        // this screen only while it is in front.
        CustomApplication.addChangeModeCallback(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        CustomApplication.removeChangeModeCallback(this);
    }

    private void initViews() {

        // The storage row is child 0; doReCreate skips it in its loop and themes it through the
        // stored fields.
        addStorageSettingView();

        // This row moves each later row down one place, which is why later lookups use index 3 or
        // 4 instead of 2 or 3.
        if (language.endsWith("zh")) {
            addOne(R.string.listen_and_save, R.string.listen_and_save_mini,
                    SettingModel.SettingType.listen_and_save);
        }

        // 桌面歌词开关
        addOne(R.string.desktop_lyric, SettingModel.SettingType.desktop_lyric);

        // 桌面歌词锁定开关
        addOne(R.string.desktop_lyric_lock, SettingModel.SettingType.desktop_lyric_lock);

        // The text size row sits at index 4 when the Chinese row exists, and at 3 otherwise;
        // doReCreate themes it by that index.
        addTextSizeView();

        // 显示文件名
        addOne(R.string.show_file_name, SettingModel.SettingType.show_file_name);

        // 长音频过滤
        addOne(R.string.listen_and_long_music, R.string.listen_and_long_music_detail,
                SettingModel.SettingType.long_music);

        // Must stay last, because doReCreate treats the last child as the filter row.
        addFilterView();
    }

    public void addTextSizeView() {
        View v = getLayoutInflater().inflate(R.layout.setting_item_text_size, mLayout, false);
        mSizeTitle = (TextView) v.findViewById(R.id.tv_setting_item);

        mSizeDetail = (TextView) v.findViewById(R.id.tv_setting_item_mini);
        mSizeDivider = v.findViewById(R.id.divider_setting);
        // Falls back to the lyric_text_style string when no size has been chosen yet.
        String size = mShared.getString("lrc_size", getResources().getString(R.string.lyric_text_style));

        mSizeDetail.setText(size);

        View iv = v.findViewById(R.id.rl_setting_item);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSizeListDialog();
            }
        });
        mLayout.addView(v);

    }

    /**
     * 初始化提示对话框
     */
    public void showSizeListDialog() {
        // The chosen size string is shown and stored as-is under "lrc_size", the key
        // addTextSizeView reads.
        mSizeDialog = new SizeListDialog(this, new SizeListDialog.OnItemSelected() {
            @Override
            public void onItemSelected(String size) {
                mSizeDetail.setText(size);
                SharedPreferences.Editor edit = mShared.edit();
                edit.putString("lrc_size", size);
                edit.apply();
                mSizeDialog.dismiss();
            }
        });
        mSizeDialog.show();
    }

    public void addStorageSettingView() {
        View v = getLayoutInflater().inflate(R.layout.setting_item_storage, mLayout, false);

        mStorageTitle = (TextView) v.findViewById(R.id.tv_setting_item);

        mStorageDetail = (TextView) v.findViewById(R.id.tv_setting_item_mini);
        mStorageDivider = v.findViewById(R.id.divider_setting);
        // The default is the emulated-storage label itself, so an unset value shows as that label
        // followed by ":/Music".
        String path = mShared.getString("storage_path", getResources().getString(R.string.storage_emulated));

                    if (path.equals(getResources().getString(R.string.storage_emulated))) {
                        mStorageDetail.setText(path + ":/Music");
                    } else {
                        // Any other path shows as the outside-storage label, a colon, the name
                        // from FileUtil.getLastPathName, and "/Music".
                        mStorageDetail.setText(getResources().getString(R.string.storage_outside) +":"+ FileUtil.getLastPathName(path) + "/Music");
                    }

        View iv = v.findViewById(R.id.rl_setting_item);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStorageListDialog();
            }
        });
        mLayout.addView(v);

    }

    /**
     * 初始化提示对话框
     */
    public void showStorageListDialog() {


        // Saves the picked path under "storage_path", the key addStorageSettingView reads on the
        // next creation, then closes the dialog.
        mDialog = new StorageListDialog(this, new StorageListDialog.OnItemSelected() {
            @Override
            public void onItemSelected(String path) {

                SharedPreferences.Editor edit = mShared.edit();
                edit.putString("storage_path", path);
                // Same display rule as addStorageSettingView.
                if (path.equals(getResources().getString(R.string.storage_emulated))) {
                    mStorageDetail.setText(path + ":/Music");
                } else {
                    mStorageDetail.setText(getResources().getString(R.string.storage_outside) +":"+ FileUtil.getLastPathName(path) + "/Music");
                }
                edit.apply();
                mDialog.dismiss();
            }
        });
        mDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ScreenManager.getScreenManager().popActivity(this);
    }

    /**
     * Inflates one toggle row. A subText above 0 picks the layout with a second line, while the
     * two-argument overload passes -1 to get the single-line layout.
     */
    private void addOne(int text, int subText, SettingModel.SettingType type) {
        View v;
        if (subText > 0) {
            v = getLayoutInflater().inflate(R.layout.setting_item_1, mLayout, false);
        } else {
            v = getLayoutInflater().inflate(R.layout.setting_item_2, mLayout, false);
        }
        SettingItem item = new SettingItem();
        Resources res = getResources();

        item.text = res.getString(text);

        // Unset keys fall back to SettingModel.getDefault for this type.
        item.enabled = mShared.getBoolean(type.name(), SettingModel.getDefault(type));

        item.tv_main = (TextView) v.findViewById(R.id.tv_setting_item);
        item.toggleButton = (ToggleButton) v.findViewById(R.id.toggle_setting);

        item.divider = v.findViewById(R.id.divider_setting);

        item.tv_main.setText(item.text);

        item.toggleButton.setChecked(item.enabled);

        item.type = type;

        // Attached after setChecked, so restoring the stored state does not run CheckChanged and
        // cause a write or broadcast.
        item.toggleButton.setOnCheckedChangeListener(new CheckChanged(item.type));

        if (subText > 0) {
            item.subText = res.getString(subText);
            item.tv_mini = (TextView) v.findViewById(R.id.tv_setting_item_mini);
            item.tv_mini.setText(item.subText);
        }

        // The tag lets doReCreate get this item back from the view.
        v.setTag(item);

        mLayout.addView(v);
    }

    private void addFilterView() {
        // The default of 5 steps gives 5 × 102.4 = 512, shown as "512K".
        int progress = mShared.getInt("filter", 5);
        View v = getLayoutInflater().inflate(R.layout.setting_item_progress, mLayout, false);
        final SettingItem item = new SettingItem();
        item.tv_main = (TextView) v.findViewById(R.id.filter_title);
        item.tv_mini = (TextView) v.findViewById(R.id.filter_detail);
        item.tv_left = (TextView) v.findViewById(R.id.filter_left);
        item.tv_right = (TextView) v.findViewById(R.id.filter_right);

        item.seekBar = (SeekBar) v.findViewById(R.id.filter_seekbar);
        item.divider = v.findViewById(R.id.divider_setting);

        // Each move rewrites the "filter" value and its label at once; nothing happens when a
        // touch starts or stops.
        item.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each step is 102.4 K, so progress 15 gives 1536, which getFormatSize shows as
                // "1.5M".
                item.tv_mini.setText(getResources().getString(R.string.filter_detail, getFormatSize(progress * 102.4)));
                SharedPreferences.Editor edit = mShared.edit();
                edit.putInt("filter", progress);
                edit.apply();
            }
        });

        // The listener is attached first, so if this call moves the bar, the value is also saved
        // and labelled.
        item.seekBar.setProgress(progress);

        // The label is also set directly, so it appears even when setProgress fires no change.
        item.tv_mini.setText(this.getResources().getString(R.string.filter_detail,
                getFormatSize(progress * 102.4)));

        v.setTag(item);
        mLayout.addView(v);
    }

    /**
     * Takes a size in K. Above 1024, it divides by 1024 and rounds to two decimals, so 2048
     * becomes 2.0 and then "2.0M". Otherwise it truncates to whole K, so 512.0 becomes "512K".
     */
    public String getFormatSize(double size) {
        String value;
        if (size > 1024) {
            double s = size / 1024;
            LogUtils.d("melnetor BaseActivity", "s:" + s);
            // Two-decimal rounding: 1.2345 → round(123.45) = 123 → 1.23.
            s = (double) Math.round(s * 100) / 100;
            value = s + "M";
        } else {
            value = (int) size + "K";
        }
        return value;
    }

    private void addOne(int text, SettingModel.SettingType type) {
        addOne(text, -1, type);
    }

    /**
     * Saves a toggle under its type's enum name, then applies the extra steps for the two desktop
     * lyric toggles.
     */
    public class CheckChanged implements CompoundButton.OnCheckedChangeListener {

        SettingModel.SettingType mType;

        public CheckChanged(SettingModel.SettingType type) {
            mType = type;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SharedPreferences.Editor editor = mShared.edit();
            editor.putBoolean(mType.name(), isChecked);
            editor.apply();

            if (mType.name().equals(SettingModel.SettingType.desktop_lyric_lock.name())) {
                // Lets the lyric controller react to the lock value just written.
                DesktopLyricController.getInstance().checkAndShow();
            }
            if (mType.name().equals(SettingModel.SettingType.desktop_lyric.name())) {

                // Carries the notification button id and the new desktop lyric state as extras.
                Intent intent = new Intent("com.melnetor.music.UPDATE_NOTIFICATION");
                intent.putExtra("id", R.id.ib_notification_open_des);
                intent.putExtra("status", isChecked);
                sendBroadcast(intent);

                // 锁定开关的位置取决于是否添加了中文专属的设置项
                int lockIndex = language.endsWith("zh") ? 3 : 2;
                // Guards against the list having fewer rows than that index.
                if (mLayout.getChildCount() > lockIndex) {

                    View childAt = mLayout.getChildAt(lockIndex);
                    if (isChecked) {
                        childAt.setVisibility(View.VISIBLE);
                    } else {
                        // Turning desktop lyrics off also clears the lock, unchecks its toggle (which
                        // tells the lyric controller) and hides its row.
                        SharedPreferences.Editor e = mShared.edit();
                        e.putBoolean(SettingModel.SettingType.desktop_lyric_lock.name(), false);
                        e.apply();
                        ((ToggleButton) childAt.findViewById(R.id.toggle_setting)).setChecked(false);
                        childAt.setVisibility(View.GONE);
                    }
                }
            }

        }

    }

    /**
     * Each array holds the day resource at index 0 and the night one at index 1, indexed by
     * CustomApplication.userTheme.
     */
    static final int[] arrHeaderColor = new int[] {
            R.color.day_header_text_color, R.color.night_header_text_color
    };

    static final int[] arrDivider = new int[] {
            R.color.day_setting_divider, R.color.night_setting_divider
    };

    static final int[] arrItemBig = new int[] {
            R.color.day_setting_big, R.color.night_setting_big
    };

    static final int[] arrItemSmall = new int[] {
            R.color.day_setting_small, R.color.night_setting_small
    };

    static final int[] arrToggle = new int[] {
            R.drawable.day_toggle_button, R.drawable.night_toggle_button
    };

    @Override
    public void doReCreate() {
        // Read once before posting, so the whole pass uses one theme index; it must be 0 or 1 to
        // fit the arrays above.
        final int userTheme = CustomApplication.userTheme;
        // runOnUiThread runs the work at once on the UI thread and posts it from any other thread,
        // so callers on any thread can trigger it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Resources res = getResources();

                mSettingBg.setBackgroundResource(ThemeRes.Main_Background[userTheme]);

                mSettingHeader.setTextColor(res.getColor(arrHeaderColor[userTheme]));

                mDivider.setBackgroundResource(arrDivider[userTheme]);

                mStorageDivider.setBackgroundResource(arrDivider[userTheme]);
                mStorageTitle.setTextColor(res.getColor(arrItemBig[userTheme]));
                mStorageDetail.setTextColor(res.getColor(arrItemSmall[userTheme]));

                // Starts at 1 because child 0, the storage row, has no SettingItem tag and was
                // themed above.
                for (int i = 1; i < mLayout.getChildCount(); i++) {
                    // This is the text size row; its views come from fields because its tag is
                    // never set.
                    if (i == (language.endsWith("zh") ? 4 : 3)) {
                        mSizeDivider.setBackgroundResource(arrDivider[userTheme]);
                        mSizeTitle.setTextColor(res.getColor(arrItemBig[userTheme]));
                        mSizeDetail.setTextColor(res.getColor(arrItemSmall[userTheme]));
                    } else if (i == mLayout.getChildCount() - 1) {
                        View v = mLayout.getChildAt(i);
                        SettingItem item = (SettingItem) v.getTag();

                        // seekbar更新style
                        item.seekBar.setProgressDrawable(getResources().getDrawable(
                                ThemeRes.progressStyle[userTheme]));

                        item.tv_main.setTextColor(res.getColor(arrItemBig[userTheme]));
                        item.tv_mini.setTextColor(res.getColor(arrItemSmall[userTheme]));

                        item.divider.setBackgroundResource(arrDivider[userTheme]);

                        item.tv_right.setTextColor(res.getColor(arrItemSmall[userTheme]));
                        item.tv_left.setTextColor(res.getColor(arrItemSmall[userTheme]));
                    } else {
                        View v = mLayout.getChildAt(i);
                        SettingItem item = (SettingItem) v.getTag();

                        // 桌面歌词没开的时候隐藏锁定开关
                        if (item.text.equals(res.getString(R.string.desktop_lyric_lock))) {
                            // Follows SettingModel.isChecked for desktop_lyric, the same show or
                            // hide that CheckChanged does when that toggle changes.
                            if (SettingModel.isChecked(SettingModel.SettingType.desktop_lyric)) {
                                v.setVisibility(View.VISIBLE);
                            } else {
                                v.setVisibility(View.GONE);
                            }
                        }

                        // Re-reads the stored value, with the current one as default, so the
                        // toggle matches what is saved.
                        item.enabled = mShared.getBoolean(item.type.name(), item.enabled);
                        item.toggleButton.setChecked(item.enabled);

                        item.tv_main.setTextColor(res.getColor(arrItemBig[userTheme]));
                        // Single-line rows have no tv_mini.
                        if (item.tv_mini != null) {
                            item.tv_mini.setTextColor(res.getColor(arrItemSmall[userTheme]));
                        }
                        item.divider.setBackgroundResource(arrDivider[userTheme]);
                        item.toggleButton.setBackgroundResource(arrToggle[userTheme]);
                    }
                }
            }
        });
    }

}
