/*
 * A static help page. initUi sets the layout and the toolbar, and the up arrow closes the page. It
 * has no settings, resources or native events, so the other overrides are empty.
 */
package com.tornero.idogpotty.activities.login;

import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.tornero.idogpotty.R;
import com.dratelor.base.BaseActivity;

/**
 * 帮助与反馈: shows the app's help text.
 */
public class HelpPage extends BaseActivity {

	@Override
	protected void initSettings() {
	}

	@Override
	protected void initUi() {
		setContentView(R.layout.page_help);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// The layout's own title view shows the text, so the action bar title is cleared.
		setTitle("");
		((TextView) findViewById(R.id.title)).setText(R.string.help_advice);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Up always finishes this page, returning to whatever started it.
		finish();
		return super.onSupportNavigateUp();
	}

	@Override
	protected void saveSettings() {
	}

	@Override
	protected void freeMe() {
	}

	@Override
	public void onNotify(int what, int arg1, int arg2, Object obj) {
	}

	@Override
	public void onHandler(int what, int arg1, int arg2, Object obj) {
	}
}
