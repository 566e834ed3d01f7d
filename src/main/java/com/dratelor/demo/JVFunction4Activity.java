/*
 * Plain Activity that shows two lines of text: the version from Jni.getVersion() and this app's
 * versionName. Any exception while building the text is printed, and whatever was added to the
 * buffer before it is still shown.
 */
package com.dratelor.demo;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.tornero.idogpotty.R;
import com.dratelor.Jni;

public class JVFunction4Activity extends Activity {

	/******************** view start ********************/
	// 字段相关
	private TextView infoTV;

	/******************** view end ********************/

	/******************** value start ********************/
	private StringBuffer infoBuffer;

	/******************** value end ********************/

	/******************** init start ********************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_function4);
		infoTV = (TextView) findViewById(R.id.appinfo);
		infoBuffer = new StringBuffer();
		try {
			PackageManager pm = getPackageManager();
			// The result is not used; if this call throws, both lines are skipped and the TextView
			// is set to empty text.
			pm.getPackageInfo(getPackageName(),
					PackageManager.GET_CONFIGURATIONS);
			infoBuffer.append("播放库网络库版本号:" + Jni.getVersion() + "\n\n");
			infoBuffer.append("SDK APP 版本号:" + getVersionString() + "\n\n");
		} catch (Exception e) {
			e.printStackTrace();
		}
		infoTV.setText(infoBuffer.toString());
	}

	private String getVersionString() {
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			String version = info.versionName;
			// String.valueOf turns a null versionName into the text "null".
			return String.valueOf(version);
		} catch (PackageManager.NameNotFoundException e) {
			// The RuntimeException is caught by onCreate's catch, so the second line is then left
			// out.
			throw new RuntimeException(e);
		}
	}

	/******************** init end ********************/
}
