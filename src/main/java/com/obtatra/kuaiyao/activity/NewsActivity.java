/*
 * Shows the messages screen, with the title taken from main_newsstr, and closes it on the return
 * button.
 */
package com.obtatra.kuaiyao.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obtatra.kuaiyao.R;

/**
 * 消息Activity
 */
public class NewsActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);
		TextView layout_name = (TextView) findViewById(R.id.layout_name);
		layout_name.setText(getResources().getString(R.string.main_newsstr));
	}
	/**
	 * Dispatches on view id; only return_bt does anything.
	 */
	public void ButtonClick(View v) {
		switch (v.getId()) {
		case R.id.return_bt:
			finish();
			break;
		default:
			break;
		}
	}
}
