/*
 * Shows and edits the signed-in user's profile (nickname, phone, sex, head image) held by
 * ShareCookie, sending edits to the server and uploading a new head image picked through
 * ActCamera. refreshViews fills the fields from the stored user bean on every resume and after a
 * phone binding returns RESULT_OK. doSave and doUpdateHead write server results back into that
 * same stored bean. The activity also binds MusicService to show the current book cover in the
 * navigation bar's right image, rotating it while audio plays. refreshState needs mMusicService
 * set, so it runs only after onServiceConnected, or on a resume once the service is already held.
 */
package com.android.jacoustic.act;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.jacoustic.BaseActivity;
import com.android.jacoustic.R;
import com.android.jacoustic.bean.BaseEntity;
import com.android.jacoustic.bean.BookBean;
import com.android.jacoustic.bean.HeadEntity;
import com.android.jacoustic.bean.UserEntity;
import com.android.jacoustic.cookie.ShareCookie;
import com.android.jacoustic.service.MusicService;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.StringUtil;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.CircleBitmapDisplayer;
import com.android.jacoustic.view.NavigationBar;
import com.android.jacoustic.view.ViewInject;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;
import com.android.support.httpclient.HttpParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

@SuppressLint("NewApi")
public class ActPersonInfo extends BaseActivity implements View.OnClickListener {
	/**
	 * Null until onServiceConnected sets it; onResume uses that null to decide between binding and
	 * calling refreshState directly.
	 */
	private MusicService mMusicService;
	/**
	 * Built once by setPlayAnim and reused for every later play or pause change.
	 */
	private ObjectAnimator mAnimator;
	@ViewInject(id = R.id.nb_bar)
	private NavigationBar mBar;
	private BookBean mBean;
	@ViewInject(id = R.id.et_nickName)
	private EditText mEtNickName;
	@ViewInject(id = R.id.et_phone)
	private EditText mEtPhone;
	@ViewInject(id = R.id.rb_man)
	private RadioButton mRbMan;
	@ViewInject(id = R.id.rb_woman)
	private RadioButton mRbWoman;
	@ViewInject(click = true, id = R.id.iv_head)
	private ImageView mIvHead;
	@ViewInject(click = true, id = R.id.tv_update_pwd)
	private TextView mTvUpdatePwd;
	@ViewInject(click = true, id = R.id.btn_save)
	private Button mBtnSave;

	@ViewInject(click = true, id = R.id.tv_bindPhone)
	private TextView mTvBindPhone;
	@ViewInject(id = R.id.tv_bindPhoneTip)
	private TextView mTvBindPhoneTip;
	@ViewInject(id = R.id.iv_bindPhone)
	private ImageView mIvBindPhoneTip;

	/**
	 * Built lazily on the first refreshState call, then reused.
	 */
	private DisplayImageOptions mPlayIconOptions;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.act_person_info);
	}

	protected void initViews() {
		super.initViews();
		mBar.setLeftClick(this);
		mBar.setRightClick(this);
		// Head images show the default head drawable while loading, for an empty URI and on
		// failure, and are drawn through CircleBitmapDisplayer; refreshViews and the upload
		// callback both display with these options.
		mImageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_head)
				.showImageForEmptyUri(R.drawable.default_head).showImageOnFail(R.drawable.default_head).cacheOnDisk(true)// 设置下载的图片是否缓存在SD卡中
				.considerExifParams(true)// 是否考虑JPEG图像EXIF参数（旋转，翻转）
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)// 设置图片以如何的编码方式显示
				.bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码类型
				.displayer(new CircleBitmapDisplayer()).build();
		
	}

	/**
	 * The nickname must be non-empty but the phone may be blank; the request is keyed by the
	 * stored UserName, and the local bean is updated only after the server reports success.
	 */
	private void doSave() {
		final String nickName = mEtNickName.getText().toString().trim();
		final String phone = mEtPhone.getText().toString().trim();
		if (TextUtils.isEmpty(nickName)) {
			ToastUtil.showMessage("请先输入昵称");
			return;
		}
		// Sex is "1" only when the man button is checked, so an unchecked pair also sends "0".
		String sex = "0";
		if (mRbMan.isChecked()) {
			sex = "1";
		}
		HttpClientAsync client = HttpClientAsync.getInstance();

		HttpParams params = new HttpParams();
		params.put("UserName", ShareCookie.getUserInfo().getUserName());
		params.put("NickName", nickName);
		params.put("Phone", phone);
		params.put("Sex", sex);
		// An anonymous class can only read final or effectively final locals, and sex is
		// reassigned above, so a final copy is passed to the callback.
		final String sex1 = sex;
		client.get(HttpUrl.getUrl("services/ModifyUser.aspx"), params, new HttpCallBack() {
			public void onHttpSuccess(Object obj) {
				ToastUtil.showMessage("保存成功");
				UserEntity.UserBean bean = ShareCookie.getUserInfo();
				bean.setNickName(nickName);
				bean.setPhone(phone);
				bean.setSex(sex1);
				// Persisting the edited bean makes later ShareCookie.getUserInfo calls return the
				// new values without another request.
				ShareCookie.saveUserInfo(bean);
				finish();
			}

			public void onHttpStarted() {
			}

			public void onHttpFailure(Exception ex, String str) {
				// 请求失败时调用
				if (!TextUtils.isEmpty(str)) {
					ToastUtil.showMessage(str);
				} else {
					ToastUtil.showMessage("操作失败");
				}
			}
		}, BaseEntity.class);

	}

	@Override
	public void onClick(View v) {
		if (v == mTvUpdatePwd) {
			turnToActivity(ActUpdatePwd.class, false);

		} else if (v.getId() == R.id.layout_left) {
			finish();
		} else if (v == mBtnSave) {
			doSave();
		} else if (v == mIvHead) {
			// The crop-enabled camera screen answers request 1001; onActivityResult accepts only
			// result code 1004 from it.
			Intent intent = new Intent(ActPersonInfo.this, ActCamera.class);
			intent.putExtra("iscrop", true);
			startActivityForResult(intent, 1001);
		}else if (v.getId() == R.id.layout_right) {
			turnToActivity(ActPlay.class, false);
		} else if (v.getId() == R.id.tv_bindPhone) {
			Intent intent = new Intent(ActPersonInfo.this, ActBindPhone.class);
			// A RESULT_OK from request 1002 makes onActivityResult call refreshViews, so the phone
			// field and the bind prompts reflect the new number.
			startActivityForResult(intent,1002);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
		if (requestCode == 1001 && resultCode == 1004) {
			// Only the first path in the returned list is uploaded.
			ArrayList<String> photo_path = data.getStringArrayListExtra("photo_path");
			doUpdateHead(photo_path.get(0));
		} else if (requestCode == 1002&&resultCode==RESULT_OK) {
			refreshViews();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The image file is Base64-encoded and posted with the stored user ID; an empty or null
	 * encoding (a failed read) ends at once with a failure toast and the waiting dialog closed.
	 */
	private void doUpdateHead(String headPath) {
		showWaitingDialog();
		File file = new File(headPath);
		String data = fileToBase64String(file);
		if (TextUtils.isEmpty(data)) {
			dismissWaitingDialog();
			ToastUtil.showMessage("修改失败");
			return;
		}
		HttpClientAsync client = HttpClientAsync.getInstance();
		HttpParams params = new HttpParams();
		params.put("UserId", ShareCookie.getUserInfo().getID());
		// For example, the encoded text "ab+/" is sent as "ab%2B-".
		data = data.replace("+", "%2B");
		data = data.replace("/", "-");
		params.put("HeadData", data);
		client.post(HttpUrl.getUrl("services/ModifyUserHead.aspx"), params, new HttpCallBack() {
			public void onHttpSuccess(Object obj) {
				dismissWaitingDialog();
				// 请求成功时调用
				HeadEntity entity = (HeadEntity) obj;
				if (entity != null && !TextUtils.isEmpty(entity.getData())) {
					ToastUtil.showMessage("修改成功");
					String head = entity.getData();
					UserEntity.UserBean b = ShareCookie.getUserInfo();
					b.setHeadImg(head);
					ShareCookie.saveUserInfo(b);
					// Both ImageLoader caches are cleared so the head is downloaded anew instead
					// of being served from a cached copy.
					ImageLoader.getInstance().clearMemoryCache();
					ImageLoader.getInstance().clearDiskCache();
					if (!StringUtil.isEmpty(head)) {
						ImageLoader.getInstance().displayImage(head, mIvHead, mImageOptions);
					}

				} else {
					ToastUtil.showMessage("修改失败");
				}
			}

			public void onHttpStarted() {
				showWaitingDialog();
			}

			public void onHttpFailure(Exception ex, String str) {
				dismissWaitingDialog();
				// 请求失败时调用
				if (!TextUtils.isEmpty(str)) {
					ToastUtil.showMessage(str);
				} else {
					ToastUtil.showMessage("修改失败");
				}

			}
		}, HeadEntity.class);
	}

	/**
	 * file To BASE64 String
	 */
	public static String fileToBase64String(File imgFile) {
		byte[] data = null;
		try (InputStream in = new FileInputStream(imgFile)) {
			data = new byte[in.available()];
			in.read(data);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return android.util.Base64.encodeToString(data, android.util.Base64.DEFAULT);
	}

	@Override
	public void onResume() {
		super.onResume();
		// mConnection is assigned at declaration, so the bind branch runs whenever no service is
		// held yet; in that case refreshState waits for onServiceConnected.
		if (mMusicService == null && mConnection != null) {
			Intent intent = new Intent(this, MusicService.class);
			bindService(intent, mConnection, Service.BIND_AUTO_CREATE);
		} else {
			refreshState();
		}
		refreshViews();
	}

	@Override
	protected void onDestroy() {
		// Unbinding happens only once onServiceConnected has set mMusicService.
		if (mConnection != null && mMusicService != null) {
			unbindService(mConnection);
		}
		super.onDestroy();
	}

	private void refreshViews() {
		UserEntity.UserBean bean = ShareCookie.getUserInfo();
		mEtNickName.setText(bean.getNickName());
		mEtPhone.setText(bean.getPhone());
		// Any sex value other than "1", including null, checks the woman button.
		if(TextUtils.equals(bean.getSex(), "1")){
			mRbMan.setChecked(true);
		}else{
			mRbWoman.setChecked(true);
		}
		
		// The bind-phone link, tip and icon are shown together only while the stored phone is
		// empty.
		if(TextUtils.isEmpty(bean.getPhone())){
			mTvBindPhone.setVisibility(View.VISIBLE);
			mTvBindPhoneTip.setVisibility(View.VISIBLE);
			mIvBindPhoneTip.setVisibility(View.VISIBLE);
		}else{
			mTvBindPhone.setVisibility(View.GONE);
			mTvBindPhoneTip.setVisibility(View.GONE);
			mIvBindPhoneTip.setVisibility(View.GONE);
		}
		// With no stored head address the image view keeps whatever it already shows.
		if (!StringUtil.isEmpty(bean.getHeadImg())) {
			ImageLoader.getInstance().displayImage(bean.getHeadImg(), mIvHead, mImageOptions);
		}
	}

	private void refreshState() {
		if (mPlayIconOptions == null) {
			mPlayIconOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.icon_enter_play)
					.showImageForEmptyUri(R.drawable.icon_enter_play).showImageOnFail(R.drawable.icon_enter_play)
					.cacheOnDisk(true)// 设置下载的图片是否缓存在SD卡中
					.considerExifParams(true)// 是否考虑JPEG图像EXIF参数（旋转，翻转）
					.bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码类型
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)// 设置图片以如何的编码方式显示
					.displayer(new FadeInBitmapDisplayer(150)) // 是否图片加载好后渐入的动画时间
					.build();
		}
		// When the service has no current book, the cover and the rotation are left as they are.
		mBean = mMusicService.getBookBean();
		if (mBean != null) {
			if (!StringUtil.isEmpty(mBean.getCover())) {
				ImageLoader.getInstance().displayImage(mBean.getCover(), mBar.getRightImage(), mPlayIconOptions);
			}
			if (mMusicService.getIsPlaying()) {
				setPlayAnim(true, false);
			} else {
				setPlayAnim(false, false);
			}
		}
	}

	/**
	 * Rotates the navigation bar's right image one full turn every 50 seconds at constant speed,
	 * repeating; pausing cancels the animator and leaves the image at its current angle.
	 */
	private void setPlayAnim(boolean isPlay, boolean isNew) {
		if (mAnimator == null) {
			mAnimator = ObjectAnimator
					.ofFloat(mBar.getRightImage(), "rotation", mBar.getRightImage().getRotation(), 360f)
					.setDuration(50000);
			mAnimator.setInterpolator(new LinearInterpolator());
			mAnimator.setRepeatMode(ValueAnimator.RESTART);
			mAnimator.setRepeatCount(Integer.MAX_VALUE);
		}
		if (isPlay) {
			float fromDegrees = mBar.getRightImage().getRotation();
			if (isNew) {
				fromDegrees = 0;
			}
			if (mAnimator.isRunning()) {
				mAnimator.cancel();
			}
			// A resume continues from the present angle: at 90 degrees the next run goes 90 to
			// 450; isNew would restart from 0 instead, but every call here passes false.
			mAnimator.setFloatValues(fromDegrees, mBar.getRightImage().getRotation() + 360f);
			mAnimator.start();
		} else {
			mAnimator.cancel();
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
		}

		// Once the binder arrives the service is stored and the cover and rotation are brought in
		// line with its playback state.
		public void onServiceConnected(ComponentName name, IBinder service) {
			mMusicService = ((MusicService.MyBinder) service).getService();
			refreshState();
			// 初始化状态
		}
	};
}
