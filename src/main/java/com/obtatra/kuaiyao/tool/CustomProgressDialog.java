/*
 * A progress dialog with no title, built from layout_progress_dialog, that touches outside it do
 * not dismiss.
 */
package com.obtatra.kuaiyao.tool;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.obtatra.kuaiyao.R;

/**
 * 自定义进度提示框
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context) {
		super(context);
	}

	public static CustomProgressDialog createDialog(Context context) {
		CustomProgressDialog dialog = new CustomProgressDialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.layout_progress_dialog);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/**
	 * Works only on dialogs from createDialog, because before the content view is set there is no
	 * loading_msg view to find.
	 */
	public void setMessage(String strMessage) {
		((TextView) findViewById(R.id.loading_msg)).setText(strMessage);
	}
}
