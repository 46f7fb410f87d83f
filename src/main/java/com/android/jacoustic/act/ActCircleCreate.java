/*
 * Lets the user create a circle from a name, a description and a cover image. The image comes from
 * ActCamera with cropping requested, and onActivityResult stores its path in imageFilePath, which
 * createCircle later reads. On submit the input is validated, the image is Base64-encoded and the
 * form is posted to the AddCircle service. On success the screen opens ActCircleDetail with the
 * returned ID and closes. doUpdateHead posts an image to the ModifyUserHead service and updates
 * the stored user info and the image caches.
 */
package com.android.jacoustic.act;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.jacoustic.BaseActivity;
import com.android.jacoustic.R;
import com.android.jacoustic.bean.BaseEntity;
import com.android.jacoustic.bean.HeadEntity;
import com.android.jacoustic.bean.SimpleReturnEntity;
import com.android.jacoustic.bean.UserEntity;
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

/**
 * Circle create activity.
 * **/
public class ActCircleCreate extends BaseActivity implements  View.OnClickListener{
	@ViewInject(id = R.id.nb_bar)
	private NavigationBar mBar;
	@ViewInject(id = R.id.txt_circle_name)
	private EditText txtCircleName;
	@ViewInject(id = R.id.txt_circle_desc)
	private EditText txtCircleDesc;
	@ViewInject(click = true , id = R.id.iv_circle_img)
	private ImageView ivCircleImg;
	@ViewInject(click = true , id = R.id.btn_photo_upload)
	private Button btnPhotoUpload;
	@ViewInject(click = true , id = R.id.btn_circle_submit)
	private Button btnCircleSubmit;

	/**
	 * Stays null until a picture is returned from ActCamera, and createCircle refuses to send
	 * while it is empty.
	 */
	private String imageFilePath;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.act_circle_create);
	}

	@Override
	protected void initViews() {
		super.initViews();
		// The navigation bar's left view is routed to onClick, where it is matched by its
		// layout_left id.
		mBar.setLeftClick(this);
		// mImageOptions is inherited from BaseActivity. These options show default_head while
		// loading, for an empty URI and on failure, cache in memory and on disk, decode as RGB_565
		// and draw through CircleBitmapDisplayer. doUpdateHead uses them to show the returned
		// image.
		mImageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_head).showImageForEmptyUri(R.drawable.default_head) //设置空白时显示的背景图片
				.showImageOnFail(R.drawable.default_head).cacheInMemory(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.cacheOnDisk(true).considerExifParams(true).displayer(new CircleBitmapDisplayer()).build();
	}

	@Override
	public void onClick(View v) {
		// The left control is matched by id because it is not a field here. The other views are
		// compared by reference.
		if (v.getId() == R.id.layout_left) {
			finish();
		} else  if (v == ivCircleImg) {
			Intent intent = new Intent(this,ActCamera.class);
			intent.putExtra("iscrop",true);
			// Request code 1001 is matched in onActivityResult, together with result code 1004.
			startActivityForResult(intent, 1001);
		} else if(v == btnPhotoUpload){
			// This button only shows a toast; the image is sent with the submit request.
			ToastUtil.showMessage("图片上传");
		} else if(v == btnCircleSubmit){
			createCircle();
		}
	}

	private void createCircle() {
		String userid = ShareCookie.getUserId();
		// Checks run in order: image path, then image encoding, then title and description. The
		// first one that fails shows a toast and returns before any request is made.
		if (StringUtil.isEmpty(imageFilePath)) {
			ToastUtil.showMessage("图片不存在");
			return;
		}

		// An unreadable file comes back as "", which the next check reports.
		String data = fileToBase64String(new File(imageFilePath));
		if (StringUtil.isEmpty(data)) {
			ToastUtil.showMessage("获取图片数据失败");
			return;
		}
		String title = txtCircleName.getText().toString().trim();
		String content = txtCircleDesc.getText().toString().trim();
		if (StringUtil.isEmpty(title) || StringUtil.isEmpty(content)) {
			ToastUtil.showMessage("圈子信息不能为空哦");
			return;
		}
		HttpClientAsync client = HttpClientAsync.getInstance();
		HttpParams params = new HttpParams();
		params.put("userid", userid);
		params.put("title", title);
		params.put("content", content);
		// Each '+' becomes "%2B" and each '/' becomes '-', so the encoded "ab+/" is sent as
		// "ab%2B-".
		params.put("head", data.replace("+","%2B").replace("/","-"));// 图片的Base64编码名字为Head
		// The response is parsed into the class passed as the last argument. onHttpStarted shows
		// the waiting dialog, and both the success and failure handlers dismiss it.
		client.post(HttpUrl.getUrl("services/AddCircle.aspx"), params, new HttpCallBack() {
			@Override
			public void onHttpSuccess(Object obj) {
				dismissWaitingDialog();
				Log.i("quting",obj.toString());
				SimpleReturnEntity entity = (SimpleReturnEntity) obj;
				// When the entity or its data is null, the dialog closes without a message and the
				// form stays open.
				if (entity != null && entity.getData() != null) {
					SimpleReturnEntity.SimpleReturnBean bean = entity.getData();
					ToastUtil.showMessage("创建圈子成功");
					Bundle bundle = new Bundle();
					// The new circle's ID is passed to ActCircleDetail under Constant.TAG.
					bundle.putString(Constant.TAG,bean.getID());
					turnToActivity(ActCircleDetail.class,bundle,false);//圈子详情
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
				// A message from the client is preferred, and the generic failure toast is shown
				// only when it is empty.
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
		// Any other request and result pair only reaches the superclass.
		if(requestCode == 1001 && resultCode == 1004){
			ArrayList<String> path = data.getStringArrayListExtra("photo_path");
			// Only the first path is used. It is stored even when the file is missing, so a later
			// submit reaches fileToBase64String, gets "" and shows the image-data toast.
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
	 * Sends the image at headPath as the user's head picture. On success it saves the returned URL
	 * into the stored user info, clears the image caches and shows the new image in ivCircleImg.
	 */
	private void doUpdateHead(String headPath ) {
		showWaitingDialog();
		String data = fileToBase64String(new File(headPath));
		if (TextUtils.isEmpty(data)) {
			ToastUtil.showMessage("修改失败");
			return;
		}
		HttpClientAsync client = HttpClientAsync.getInstance();
		HttpParams params = new HttpParams();
		params.put("UserId", ShareCookie.getUserInfo().getUserName());
		params.put("HeadData", data.replace("+","%2B").replace("/","-"));// 图片的Base64编码名字为HeadData
		client.post(HttpUrl.getUrl("services/ModifyUserHead.aspx"), params, new HttpCallBack() {
			@Override
			public void onHttpSuccess(Object obj) {
				dismissWaitingDialog();
				HeadEntity entity = (HeadEntity) obj;
				if (entity != null && !TextUtils.isEmpty(entity.getData())) {
					ToastUtil.showMessage("修改成功");
					String imgUrl = entity.getData();
					UserEntity.UserBean b = ShareCookie.getUserInfo();
					b.setHeadImg(imgUrl);
					ShareCookie.saveUserInfo(b);
					// Both caches are cleared so ImageLoader fetches the image again rather than
					// serving a cached copy.
					ImageLoader.getInstance().clearMemoryCache();
					ImageLoader.getInstance().clearDiskCache();
					if (!StringUtil.isEmpty(imgUrl)) {
						ImageLoader.getInstance().displayImage(imgUrl,ivCircleImg,mImageOptions);
					}

				} else {
					ToastUtil.showMessage("修改失败");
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
					ToastUtil.showMessage("修改失败");
				}
			}
		}, BaseEntity.class);

	}

	/**
	 * Sizes the buffer from available() and fills it with one read, then encodes it with
	 * Base64.DEFAULT, which wraps the output into lines. For example, a 3-byte file gives 4 Base64
	 * characters. Any IOException yields "".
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
