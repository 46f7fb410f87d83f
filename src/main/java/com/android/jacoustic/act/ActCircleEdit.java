/*
 * Edits an existing circle whose ID arrives in the intent extras under Constant.TAG. Without that
 * ID the screen shows a toast and closes. loadCircleData fetches the circle from
 * getDiscoverDetail, and setViews fills the form from the first record returned. A new cover image
 * is optional and is picked through ActCamera. Submitting posts to the same AddCircle service used
 * for creation, adding circleid and sending an empty head when no new image was chosen. Success
 * reopens ActCircleDetail for the same ID.
 */
package com.android.jacoustic.act;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.jacoustic.BaseActivity;
import com.android.jacoustic.R;
import com.android.jacoustic.bean.CircleBean;
import com.android.jacoustic.bean.CircleEntity;
import com.android.jacoustic.bean.SimpleReturnEntity;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.cookie.ShareCookie;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ActCircleEdit extends BaseActivity implements
		View.OnClickListener {
	@ViewInject(id = R.id.nb_bar)
	private NavigationBar mBar;
	@ViewInject(id = R.id.txt_circle_name)
	private EditText txtCircleName;
	@ViewInject(id = R.id.txt_circle_desc)
	private EditText txtCircleDesc;
	/**
	 * This view only displays the cover; ivCircleSelect is the view that opens the picker.
	 */
	@ViewInject(id = R.id.iv_circle_img)
	private ImageView ivCircleImg;
	@ViewInject(click = true, id = R.id.iv_circle_select)
	private ImageView ivCircleSelect;
	@ViewInject(click = true, id = R.id.btn_circle_submit)
	private Button btnCircleSubmit;
	
	/**
	 * While this stays null or empty, editCircle sends an empty head value.
	 */
	private String imageFilePath;
	private String cID;

	/**
	 * Set only when loadCircleData succeeds with at least one record, and read by setViews.
	 */
	private CircleBean circleBean;
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.act_circle_edit);
	}

	@Override
	protected void initViews() {
		super.initViews();
		mBar.setLeftClick(this);
		Bundle bundle = getIntent().getExtras();
		// The circle ID is required, so a missing bundle or key ends the screen before any request
		// is made.
		if(bundle!=null&&bundle.containsKey(Constant.TAG)){
			cID = bundle.getString(Constant.TAG);
			loadCircleData();
			// These options show default_head while loading, for an empty URI and on failure,
			// cache on disk, decode as RGB_565 and draw the cover through CircleBitmapDisplayer.
			mImageOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.default_head)
					.showImageForEmptyUri(R.drawable.default_head) // 设置空白时显示的背景图片
					.showImageOnFail(R.drawable.default_head).cacheOnDisk(true)
					.considerExifParams(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.displayer(new CircleBitmapDisplayer()).build();
		}else {
			ToastUtil.showMessage("圈子不在了");
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.layout_left) {
			finish();
		} else if (v == ivCircleSelect) {
			Intent intent = new Intent(this,ActCamera.class);
			intent.putExtra("iscrop",true);
			startActivityForResult(intent, 1001);
		}  else if (v == btnCircleSubmit) {
			editCircle();
		}
	}

	private void loadCircleData() {
		HttpClientAsync client = HttpClientAsync.getInstance();
		HttpParams params = new HttpParams();
		// type "circle" together with the circle ID selects the record to fetch.
		params.put("type", "circle");
		params.put("id",cID);
		client.get(HttpUrl.getUrl("services/getDiscoverDetail.aspx"),
				params, new HttpCallBack() {
					@Override
					public void onHttpSuccess(Object obj) {
						dismissWaitingDialog();
						CircleEntity entity = (CircleEntity) obj;
						// Only the first record is used. A null or empty list leaves the form
						// blank with no message.
						if (entity != null&& entity.getData() != null&& entity.getData().size() > 0) {
							circleBean = entity.getData().get(0);
							setViews();
						}
					}

					@Override
					public void onHttpStarted() {
						showWaitingDialog();
					}

					@Override
					public void onHttpFailure(Exception e, String message) {
						dismissWaitingDialog();
						if (!TextUtils.isEmpty(message)) {
							ToastUtil.showMessage(message);
						} else {
							ToastUtil.showMessage("关注失败");
						}
					}
				}, CircleEntity.class);
	}

	private void setViews() {
		// An empty cover URL skips loading, so the image view keeps its layout content.
		if(!StringUtil.isEmpty(circleBean.getCoverImg())){
			ImageLoader.getInstance().displayImage(circleBean.getCoverImg(), ivCircleImg,mImageOptions);
		}
		txtCircleName.setText(circleBean.getTitle());
		txtCircleDesc.setText(circleBean.getContent());
	}

	private void editCircle() {
		String userid = ShareCookie.getUserId();
		String title = txtCircleName.getText().toString().trim();
		String content = txtCircleDesc.getText().toString().trim();
		// Only the title and description are required here, and the image is optional.
		if (StringUtil.isEmpty(title) || StringUtil.isEmpty(content)) {
			ToastUtil.showMessage("圈子信息不能为空哦");
			return;
		}
		HttpClientAsync client = HttpClientAsync.getInstance();
		HttpParams params = new HttpParams();
		params.put("userid", userid);
		params.put("title", title);
		params.put("content", content);
		// Starts as "" so that head is still sent when no new image was chosen.
		String data="";
		if(!StringUtil.isEmpty(imageFilePath)){
			data = fileToBase64String(new File(imageFilePath));
			if (StringUtil.isEmpty(data)) {
				ToastUtil.showMessage("获取图片数据失败");
				return;
			}
			// The same substitution as in creation: "ab+/" becomes "ab%2B-".
			data = data.replace("+","%2B").replace("/","-");
		}
		params.put("head", data);// 图片的Base64编码名字为Head
		// circleid is the parameter this request adds on top of the creation fields.
		params.put("circleid", cID);
		client.post(HttpUrl.getUrl("services/AddCircle.aspx"),
				params, new HttpCallBack() {
					@Override
					public void onHttpSuccess(Object obj) {
						dismissWaitingDialog();
						SimpleReturnEntity entity = (SimpleReturnEntity) obj;
						// When the entity or its data is null, the dialog closes and the form
						// stays open without a message.
						if (entity != null && entity.getData() != null) {
							ToastUtil.showMessage("修改圈子成功");
							Bundle bundle = new Bundle();
							// The detail screen reopens with the existing cID, not an ID taken
							// from the response.
							bundle.putString(Constant.TAG, cID);
							turnToActivity(ActCircleDetail.class, bundle, false);// 圈子详情
							finish();
						}
					}

					@Override
					public void onHttpStarted() {
						showWaitingDialog();
					}

					@Override
					public void onHttpFailure(Exception e, String message) {
						dismissWaitingDialog();
						if (!TextUtils.isEmpty(message)) {
							ToastUtil.showMessage(message);
						} else {
							ToastUtil.showMessage("创建失败");
						}
					}

				}, SimpleReturnEntity.class);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 1001 && resultCode == 1004){
			ArrayList<String> path = data.getStringArrayListExtra("photo_path");
			// Only the first returned path is used, and it is kept even if the file is missing.
			imageFilePath = path.get(0);
			File imgFile = new File(imageFilePath);
			if(imgFile.exists()){
				Bitmap myBitmap = BitmapFactory.decodeFile(imageFilePath);
				ivCircleImg.setImageBitmap(myBitmap);
			}else{
				ToastUtil.showMessage("图片选择有误");
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Behaves like ActCircleCreate.fileToBase64String: a single read sized by available(), wrapped
	 * DEFAULT Base64 output, and "" on any IOException.
	 */
	public static String fileToBase64String(File imgFile) {
		byte[] data = null;
		try (InputStream in = new FileInputStream(imgFile)) {
			data = new byte[in.available()];
			in.read(data);
		} catch (IOException e) {
			e.printStackTrace();
			data = null;
		}
		// unreadable file yields an empty string so callers can report it
		if (data == null) {
			return "";
		}
		return Base64.encodeToString(data,android.util.Base64.DEFAULT);
	}

}
