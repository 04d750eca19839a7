/*
 * A themed scan-progress dialog with a spinning loading icon, a title taken from a string
 * resource, and a button first labelled cancel. Callers reveal the time and result views, change
 * the button text and attach click listeners. When the scan ends, they call stopAnimation and
 * showScanFinishedImage. The isScanning flag, set true at build time and false by stopAnimation,
 * decides which icon changeMode shows when the theme changes.
 */
package com.melnetor.music.activity;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnetor.music.R;
import com.melnetor.music.custom.BaseDialog;
import com.melnetor.music.utils.ConstantUtil;
import com.melnetor.music.utils.ThemeRes;

public class IncrementScanDlg extends BaseDialog {
	private int titleRes;
	private RelativeLayout scanDialogBg;
	private View llDivider;
	private View scanDialogDivider;
	private TextView tvScanDialogTitle;
	private TextView tvScanDialogResult;
	private TextView tvScanDialogBtn;
	private ImageView ivScanDialogLoading;
	private TextView tvTime;

	private Animation operatingAnim;

	private static int default_width = 400;
	private static int default_heght = 280;

	private boolean isScanning;

	/**
	 * title is a string resource id, resolved here. The window is then sized from default_width
	 * and default_heght through ConstantUtil.dip2px and centered.
	 */
	public IncrementScanDlg(Context context, int title) {
		super(context, R.style.CustomDialog);
		setContentView(getContext().getResources().getString(title));
	    Window window = getWindow();
	    WindowManager.LayoutParams wl = window.getAttributes();
	    wl.width = ConstantUtil.dip2px(getContext(), default_width);
	    wl.height = ConstantUtil.dip2px(getContext(), default_heght);
	    wl.gravity = Gravity.CENTER;

	    window.setAttributes(wl);
	}
	
	/**
	 * Overloads the dialog's setContentView with a title string. It finds every view before
	 * calling changeMode, because changeMode colors all of them, and only then hands the inflated
	 * view to the base class.
	 */
	private void setContentView(String title) {
		View mView = LayoutInflater.from(getContext()).inflate(
				R.layout.scan_dialog, null);
		scanDialogBg = (RelativeLayout)mView.findViewById(R.id.scan_dialog_bg);
		scanDialogDivider = mView.findViewById(R.id.scan_dialog_divider);
		tvScanDialogTitle = (TextView)mView
				.findViewById(R.id.tv_scan_dialog_title);
		tvScanDialogTitle.setText(title);
		tvScanDialogResult = (TextView)mView.findViewById(R.id.tv_scan_dialog_result);
		ivScanDialogLoading = (ImageView)mView.findViewById(R.id.iv_scan_dialog_loading);
		tvScanDialogBtn = (TextView)mView.findViewById(R.id.tv_scan_dialog_btn);
		tvTime = (TextView)mView.findViewById(R.id.tv_time);
		llDivider = mView.findViewById(R.id.ll_divider);
        
		// Set before changeMode so the first theme pass picks the loading icon rather than the
		// finished one.
		isScanning = true;
		tvScanDialogBtn.setText(R.string.cancel);
		
		changeMode(CustomApplication.userTheme);
		
		// The rotate animation gets a linear interpolator so the spinner turns at a steady speed
		// instead of easing.
		operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.rotate);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        ivScanDialogLoading.startAnimation(operatingAnim);

		super.setContentView(mView);
	}

	public void showTime() {
		tvTime.setVisibility(View.VISIBLE);
	}
	
	public void setTime(String text){
		tvTime.setText(text);
	}
	
	public void setBtnText(String btnText) {
		tvScanDialogBtn.setText(btnText);
	}

	/**
	 * Reveals the result text and its divider and makes the text clickable; both stay hidden until
	 * this is called.
	 */
	public void showResult(View.OnClickListener onClickListener) {
		llDivider.setVisibility(View.VISIBLE);
		tvScanDialogResult.setVisibility(View.VISIBLE);
		tvScanDialogResult.setOnClickListener(onClickListener);
	}

	/**
	 * Clearing the flag means a later theme change shows the finished icon rather than the loading
	 * one.
	 */
	public void stopAnimation() {
		ivScanDialogLoading.clearAnimation();
		isScanning = false;
	}

	public void showScanFinishedImage() {
		ivScanDialogLoading.setImageResource(ThemeRes.Dialog_Scan_Finished_Res[CustomApplication.userTheme]);
	}

	public void setOnPositiveListener(View.OnClickListener onPositiveListener) {
		tvScanDialogBtn.setOnClickListener(onPositiveListener);
	}

	@Override
	protected void changeMode(int theme) {
		scanDialogBg.setBackgroundResource(ThemeRes.Dialog_Bg_Res[theme]);
		llDivider.setBackgroundColor(mContext.getResources().getColor(ThemeRes.Dialog_Divider_Color_Res[theme]));
		scanDialogDivider.setBackgroundColor(mContext.getResources().getColor(ThemeRes.Dialog_Divider_Color_Res[theme]));
		tvScanDialogTitle.setTextColor(mContext.getResources().getColor(
				ThemeRes.Dialog_Title_Color_Res[theme]));
		tvScanDialogBtn.setTextColor(mContext.getResources().getColor(
				ThemeRes.Dialog_Btn_Text_Color_Res[theme]));
		if(isScanning) {
			ivScanDialogLoading.setImageResource(R.drawable.dialog_loading);
		} else {
			ivScanDialogLoading.setImageResource(ThemeRes.Dialog_Scan_Finished_Res[CustomApplication.userTheme]);
		}
	}
}
