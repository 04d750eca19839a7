/*
 * Confirmation dialog built on BaseDialog. It inflates its layout, fixes its window at 460×310 dip
 * centred on screen, and repaints its views in changeMode from ThemeRes arrays indexed by the
 * theme. Callers give one click listener for both confirm and cancel, call show(int) to put a
 * count into the message, and read getChecked for the check box. dismiss clears the check box, so
 * each showing starts unchecked.
 */
package com.melnetor.music.custom;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.melnetor.music.R;
import com.melnetor.music.utils.ConstantUtil;
import com.melnetor.music.utils.ThemeRes;

public class ConfimDialog extends BaseDialog {
	private static int default_width = 460;
	private static int default_heght = 310;
	private CheckedTextView mCheck;
	private TextView mValues;
	private TextView mTitle;
	private View mContent;
	private TextView mConfim;
	private TextView mCancle;
	private View[] mDividers;

	/**
	 * setContentView must run in this constructor: BaseDialog has already queued the theme
	 * message, and changeMode dereferences the views found here.
	 */
	public ConfimDialog(Context context) {
		super(context, R.style.CustomDialog);
		setContentView();
		Window win = this.getWindow();
		WindowManager.LayoutParams params = win.getAttributes();
		params.width = ConstantUtil.dip2px(getContext(), default_width);
		params.height = ConstantUtil.dip2px(getContext(), default_heght);
		params.gravity = Gravity.CENTER;
		win.setAttributes(params);
	}

	@Override
	protected void changeMode(int dayOrNight) {
		// dayOrNight is used directly as an index, so each ThemeRes array needs entries at both
		// the DAY_THEME and NIGHT_THEME values.
		mContent.setBackgroundResource(ThemeRes.dialog_top_bg[dayOrNight]);
		mTitle.setTextColor(getContext().getResources().getColor(
				ThemeRes.Dialog_Title_Color_Res[dayOrNight]));
		// All three dividers receive the same color.
		for (View divider : mDividers) {
			divider.setBackgroundColor(getContext().getResources().getColor(
					ThemeRes.Dialog_Divider_Color_Res[dayOrNight]));
		}
		mConfim.setBackground(mContext.getResources().getDrawable(
				ThemeRes.dialog_left_bg[dayOrNight]));
		mCancle.setBackground(mContext.getResources().getDrawable(
				ThemeRes.dialog_right_bg[dayOrNight]));
		// Only the cancel button's text color changes with the theme; confirm keeps the color from
		// its layout.
		mCancle.setTextColor(mContext.getResources().getColor(
				ThemeRes.dialog_bt_text_color[dayOrNight]));
		mValues.setTextColor(getContext().getResources().getColor(
				ThemeRes.Dialog_Title_Color_Res[dayOrNight]));
		mCheck.setTextColor(getContext().getResources().getColor(
				ThemeRes.Dialog_Title_Color_Res[dayOrNight]));
	}

	/**
	 * Private helper with no arguments that inflates the layout, binds the fields, then hands the
	 * view to Dialog's setContentView.
	 */
	private void setContentView() {
		mContent = LayoutInflater.from(getContext()).inflate(
				R.layout.confirm_dialog_layout, null);
		initView(mContent);
		super.setContentView(mContent);
	}

	public void initView(View view) {
		mDividers = new View[3];
		mDividers[0] = view.findViewById(R.id.dialog_top_divider);
		mDividers[1] = view.findViewById(R.id.dialog_bottom_divider);
		mDividers[2] = view.findViewById(R.id.dialog_divider);
		mTitle = (TextView) view.findViewById(R.id.dialog_title);
		mValues = (TextView) view.findViewById(R.id.dialog_confim_value);
		mCheck = (CheckedTextView) view.findViewById(R.id.dilaog_confim_check);
		mConfim = (TextView) view.findViewById(R.id.dialog_confim);
		mCheck.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles by hand on each tap.
				mCheck.setChecked(!mCheck.isChecked());
			}
		});
		mCancle = (TextView) view.findViewById(R.id.dialog_cancle);
	}

	/**
	 * Both buttons share one listener, so it must tell them apart by the clicked view.
	 */
	public void setOnClickListener(View.OnClickListener onClickListener) {
		mConfim.setOnClickListener(onClickListener);
		mCancle.setOnClickListener(onClickListener);
	}

	public boolean getChecked() {
		return mCheck.isChecked();
	}

	public void show(int values) {
		// The count is passed into the remove_values format string as text, so 3 fills the
		// placeholder with "3".
		mValues.setText(String.format(getContext().getResources().getString(
				R.string.remove_values), String.valueOf(values)));
		show();
	}

	@Override
	public void dismiss() {
		// The check box is reset before the dialog closes, so getChecked must be read before
		// dismiss.
		mCheck.setChecked(false);
		super.dismiss();
	}
}
