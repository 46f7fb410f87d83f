/*
 * Sleep-timer screen that stops playback after a chosen time. It binds to MusicService and reads
 * the current sleep setting to preselect the switch and a duration button. Only after that does it
 * attach the change listeners, so the preselection is not sent back to the service. Each later
 * change goes through onCheckedChanged to setTime. setTime turns the minutes into seconds, or -1
 * to clear the timer, and sends the value to the service with startService as a MUSIC_SET_SLEEP
 * command. The binding made in initViews is released in onDestroy.
 */
package com.android.jacoustic.act;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.android.jacoustic.BaseActivity;
import com.android.jacoustic.R;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.service.MusicService;
import com.android.jacoustic.view.NavigationBar;
import com.android.jacoustic.view.ViewInject;

/**
 * 定时停止的设置界面
 * 
 */
public class ActTiming extends BaseActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {
	@ViewInject(id = R.id.nb_bar)
	private NavigationBar mBar;
	@ViewInject(id = R.id.cb_timing)
	private CheckBox mCbTiming;
	@ViewInject(id = R.id.rb_time10)
	private RadioButton mRbTime10;
	@ViewInject(id = R.id.rb_time20)
	private RadioButton mRbTime20;
	@ViewInject(id = R.id.rb_time30)
	private RadioButton mRbTime30;
	@ViewInject(id = R.id.rb_time60)
	private RadioButton mRbTime60;
	@ViewInject(id = R.id.rb_time90)
	private RadioButton mRbTime90;
	@ViewInject(id = R.id.rb_time0)
	private RadioButton mRbTime0; // 不设置

	/**
	 * Set in onServiceConnected, so it stays null until the asynchronous bind completes.
	 */
	private MusicService mMusicService;

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Registers the same listeners as onServiceConnected, so the controls still react
			// after the service connection is lost.
			mCbTiming.setOnCheckedChangeListener(ActTiming.this);
			mRbTime10.setOnCheckedChangeListener(ActTiming.this);
			mRbTime20.setOnCheckedChangeListener(ActTiming.this);
			mRbTime30.setOnCheckedChangeListener(ActTiming.this);
			mRbTime60.setOnCheckedChangeListener(ActTiming.this);
			mRbTime90.setOnCheckedChangeListener(ActTiming.this);
			mRbTime0.setOnCheckedChangeListener(ActTiming.this);
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mMusicService = ((MusicService.MyBinder) service).getService();
			// The value is compared in seconds, with -1 meaning no timer. For example, 1800 = 30 ×
			// 60 selects the 30-minute button. Any other value checks the switch but leaves the
			// radio buttons as they were.
			int timeleft = mMusicService.getSleepMode();
			if (timeleft != -1) {
				mCbTiming.setChecked(true);
				switch (timeleft) {
				case 600:
					mRbTime10.setChecked(true);
					break;
				case 1200:
					mRbTime20.setChecked(true);
					break;
				case 1800:
					mRbTime30.setChecked(true);
					break;
				case 3600:
					mRbTime60.setChecked(true);
					break;
				case 5400:
					mRbTime90.setChecked(true);
					break;
				}
			} else {
				mCbTiming.setChecked(false);
			}
			// The listeners are attached only after the setChecked calls above. Attached earlier,
			// those calls would reach onCheckedChanged and send the restored setting straight back
			// to the service.
			mCbTiming.setOnCheckedChangeListener(ActTiming.this);
			mRbTime10.setOnCheckedChangeListener(ActTiming.this);
			mRbTime20.setOnCheckedChangeListener(ActTiming.this);
			mRbTime30.setOnCheckedChangeListener(ActTiming.this);
			mRbTime60.setOnCheckedChangeListener(ActTiming.this);
			mRbTime90.setOnCheckedChangeListener(ActTiming.this);
			mRbTime0.setOnCheckedChangeListener(ActTiming.this);
		}
	};

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.act_timing);
	}

	@Override
	protected void initViews() {
		super.initViews();
		mBar.setLeftClick(this);
		Intent service = new Intent(this, MusicService.class);
		// BIND_AUTO_CREATE starts the service if it is not running. The binder arrives later in
		// mConnection.onServiceConnected.
		bindService(service, mConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the bindService call in initViews.
		unbindService(mConnection);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.layout_left) { // 左键点击
			finish();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Unchecked events from radio buttons are ignored: checking one button in a group unchecks
		// the previous one, and only the newly checked button should send a time.
		if (isChecked) {
			if (buttonView == mCbTiming) {
				doOpen();
			} else if (buttonView == mRbTime10) {
				setTime(10);
			} else if (buttonView == mRbTime20) {
				setTime(20);
			} else if (buttonView == mRbTime30) {
				setTime(30);
			} else if (buttonView == mRbTime60) {
				setTime(60);
			} else if (buttonView == mRbTime90) {
				setTime(90);
			} else if (buttonView == mRbTime0) {
				setTime(-1);
			}
		} else {
			// Turning the switch off clears the timer whatever duration is selected.
			if (buttonView == mCbTiming) {
				//设置关闭的时候用-1返回
				setTime(-1);
			}
		}
	}

	/**
	 * 设置定时停止播放。采用通知MusicService的方式设置。
	 * 
	 * @param minute
	 *            分钟数
	 */
	private void setTime(int minute) {
		// Worked values: with the switch on, 30 gives 1800 seconds. With the switch off, any
		// minute value sends -1. The "none" button always sends -1.
		int second = -1;
		if (minute != -1 && mCbTiming.isChecked()) {
			second = minute * 60;
		}
		Intent service = new Intent(this, MusicService.class);
		service.putExtra(Constant.TAG, MusicService.MUSIC_SET_SLEEP);
		// The service reads the seconds under the "Integral" extra key.
		service.putExtra("Integral", second);
		startService(service);
	}

	/**
	 * 当打开定时的开关时的设置方法。
	 */
	private void doOpen() {
		// Re-sends the selected duration when the switch is turned on. If no timed button is
		// checked, nothing is sent.
		if (mRbTime10.isChecked()) {
			setTime(10);
		} else if (mRbTime20.isChecked()) {
			setTime(20);
		} else if (mRbTime30.isChecked()) {
			setTime(30);
		} else if (mRbTime60.isChecked()) {
			setTime(60);
		} else if (mRbTime90.isChecked()) {
			setTime(90);
		}
	}

}
