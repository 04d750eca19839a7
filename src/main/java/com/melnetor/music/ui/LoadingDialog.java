/*
 * A centered loading dialog whose icon spins with a constant-speed rotate animation while work is
 * pending. The constructor inflates the layout and starts the animation, then sizes and centers
 * the window in dp. setWidthAndHeight can resize it later. dismiss drops the animation and icon
 * references before the base dismissal.
 */
package com.melnetor.music.ui;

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

import com.melnetor.music.R;
import com.melnetor.music.activity.CustomApplication;
import com.melnetor.music.custom.BaseDialog;
import com.melnetor.music.utils.ConstantUtil;

public class LoadingDialog extends BaseDialog {
	/**
	 * Both defaults are in dp and are converted to pixels at construction, giving a 400 by 280 dp
	 * window.
	 */
	private static int default_width = 400; // 默认宽度
	private static int default_heght = 280; // 默认高度

	private RelativeLayout dialogBg;// 窗口的背景
	private ImageView ivLoading;//旋转图标
	

	private Animation operatingAnim;//旋转动画

	public LoadingDialog(Context context) {
		super(context, R.style.CustomDialog);

		setContentView();

		Window dialogWindow = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// The width and height go through ConstantUtil.dip2px, so the stored defaults stay in dp
		// whatever the screen density.
		lp.width = ConstantUtil.dip2px(getContext(), default_width); 
		lp.height = ConstantUtil.dip2px(getContext(), default_heght); 
		lp.gravity = Gravity.CENTER; // 设置居中
		dialogWindow.setAttributes(lp);
	}


	/*
	 * 设置窗口的宽高，单位dp
	 */
	public void setWidthAndHeight(int width, int heght) {
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = ConstantUtil.dip2px(getContext(), width); 
		lp.height = ConstantUtil.dip2px(getContext(), heght); 
		// Gravity is set again here so a resized window stays centered.
		lp.gravity = Gravity.CENTER; 
		dialogWindow.setAttributes(lp);
	}

	/**
	 * 加载窗口布局
	 */
	private void setContentView() {
		View mView = LayoutInflater.from(getContext()).inflate(R.layout.loading_dialog_layout, null);
		
		dialogBg = (RelativeLayout) mView.findViewById(R.id.loading_dialog_bg);

		ivLoading = (ImageView) mView.findViewById(R.id.iv_loading_dialog_loading);

		// changeMode is an empty override in this class, so the current theme does not change the
		// dialog.
		changeMode(CustomApplication.userTheme);
		

		//开始动画，旋转
		operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.rotate);//旋转动画
		// A linear interpolator keeps the spin at a steady speed instead of slowing at the end of
		// each turn.
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		
		// The animation starts when the layout is inflated, before show, so the icon is already
		// turning when the dialog first appears.
		ivLoading.startAnimation(operatingAnim);

		super.setContentView(mView);
	}

	@Override
	protected void changeMode(int userTheme) {

	}

	@Override
	public void dismiss() {

		if (operatingAnim != null) {
			operatingAnim = null;
		}
		
		if (ivLoading != null) {
			ivLoading = null;
		}

		// The references above are cleared first; the base class then removes the window.
		super.dismiss();
	}
}
