/*
 * Settings screen: it clears the image disk cache, toggles a Wi-Fi-only preference, opens the
 * sleep timer screen and the app's store page, and asks the server for a newer version. onClick
 * finds out which row was tapped by comparing the view with each field. The Wi-Fi box writes its
 * state straight to ShareCookie. updateVersion sends the installed version code, and when the
 * reply carries version data, builderDialog offers to open the APK download link.
 */
package com.android.jacoustic.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.jacoustic.BaseActivity;
import com.android.jacoustic.R;
import com.android.jacoustic.bean.VersionEntity;
import com.android.jacoustic.cookie.ShareCookie;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.ApplicationUtil;
import com.android.jacoustic.util.StringUtil;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.NavigationBar;
import com.android.jacoustic.view.ViewInject;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;
import com.android.support.httpclient.HttpParams;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * the activity of setting
 * 
 */
public class ActSetting extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	@ViewInject(id = R.id.nb_bar)
	private NavigationBar mBar;

	@ViewInject(id = R.id.tv_clearCache, click = true)
	private TextView mTvClearCache;

	@ViewInject(id = R.id.tv_sleepTime, click = true)
	private TextView mTvSleepTime;

	@ViewInject(id = R.id.tv_grade, click = true)
	private TextView mTvGrade;

	@ViewInject(id = R.id.tv_version, click = true)
	private TextView mTvVersion;

	@ViewInject(id = R.id.tv_checkUpdate, click = true)
	private TextView mTvCheckUpdate;

	@ViewInject(id = R.id.cb_wifi)
	private CheckBox mCbWifi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_setting);
	}

	@Override
	protected void initViews() {
		super.initViews();

		mBar.setLeftClick(this);
		mTvVersion.setText("版本号:" + ApplicationUtil.getVerName(this));
		// The listener is attached before the saved state is restored, so setChecked may call
		// onCheckedChanged, which only stores back the value just read from ShareCookie.
		mCbWifi.setOnCheckedChangeListener(this);
		if (ShareCookie.isOnlyWifi()) {
			mCbWifi.setChecked(true);
		} else {
			mCbWifi.setChecked(false);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.layout_left) {
			finish();
		} else if (v == mTvCheckUpdate || v == mTvVersion) {
			// The version label and the check-update row both start the same check.
			updateVersion();
		} else if (v == mTvClearCache) {
			clearCache();
		} else if (v == mTvSleepTime) {
			turnToActivity(ActTiming.class, false);
		} else if (v == mTvGrade) {
			// 到应用市场中本应用的页面评分
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
		}
	}

	private void clearCache() {
		showWaitingDialog();
		// Only the image loader's disk cache is cleared, on the calling thread, and the waiting
		// dialog is shown and dismissed within this same call.
		ImageLoader.getInstance().clearDiskCache();

		dismissWaitingDialog();
		ToastUtil.showMessage("清理成功");
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		ShareCookie.setIsOnlyWifi(isChecked);
	}

	private void updateVersion() {
		HttpClientAsync client = HttpClientAsync.getInstance();
		HttpParams params = new HttpParams();
		int versionCode = ApplicationUtil.getVersionCode(this);
		// The server receives the installed version code, say 12, and decides whether a newer
		// version exists; no comparison is made here.
		params.put("VersionCode", versionCode);
		client.get(HttpUrl.getUrl("services/CheckUpdate.aspx"), params,
				new HttpCallBack() {

					@Override
					public void onHttpSuccess(Object obj) {
						dismissWaitingDialog();
						VersionEntity entity = (VersionEntity) obj;
						VersionEntity.VersionBean bean = entity.getData();
						// If the reply has no version data, no dialog and no message are shown.
						if (bean != null) {
							builderDialog(bean);
						}
					}

					@Override
					public void onHttpStarted() {
						showWaitingDialog();
					}

					@Override
					public void onHttpFailure(Exception error, String msg) {
						dismissWaitingDialog();
						if (!TextUtils.isEmpty(msg)) {
							ToastUtil.showMessage(msg);
						} else {
							ToastUtil.showMessage("操作失败");
						}
					}
				}, VersionEntity.class);
	}

	private void builderDialog(VersionEntity.VersionBean bean) {

		AlertDialog.Builder factory = new AlertDialog.Builder(this);
		factory.setTitle("检测到新版本");

		factory.setMessage(StringUtil.getDefultString(bean.getVersionDESC()));
		factory.setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Confirm hands the APK URL to whichever app handles ACTION_VIEW for it,
						// so the download itself happens outside this screen.
						Uri mUri = Uri.parse(HttpUrl.getApkUrl());
						Intent intent = new Intent(Intent.ACTION_VIEW, mUri);
						startActivity(intent);
					}
				});

		// Cancel does nothing beyond the dialog's own dismissal.
		factory.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog alertDialog = factory.create();
		alertDialog.show();
	}
}
