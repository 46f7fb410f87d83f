/*
 * onActivityResult tells the two sources apart by request code. A camera result carries the bitmap
 * itself under the extra "data", which is saved to the cache and cropped first when mIsCrop is
 * set. A picker result with code 1099 carries paths. Any other result returns with nothing shown
 * and the screen open. An empty list of paths shows a toast and also leaves the screen open for
 * another try.
 */
package com.android.jacoustic.act;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import com.android.jacoustic.BaseActivity;
import com.android.jacoustic.R;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.ViewInject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Gets a photo: takes one with the camera or picks one through ActChoosePicList, and answers
 * result code 1004 with the paths under "photo_path". With the extra "iscrop" the photo is cut to
 * its centre square first (head photos, circle images).
 */
public class ActCamera extends BaseActivity {

    private static final int REQUEST_TAKE_PHOTO = 1001;
    private static final int REQUEST_PICK_PHOTO = 1002;
    /**
     * Side in pixels of the square cropCenter returns.
     */
    private static final int CROP_SIZE = 300;

    @ViewInject(id = R.id.id_btn_takePhoto, click = true)
    private Button mBtnTakePhoto;
    @ViewInject(id = R.id.id_btn_pickPhoto, click = true)
    private Button mBtnPickPhoto;
    @ViewInject(id = R.id.id_btn_cancel, click = true)
    private Button mBtnCancel;

    private boolean mIsCrop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_camera);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // initViews runs inside setContentView from onCreate, so mIsCrop is read before any click
        // can reach onClick.
        mIsCrop = getIntent().getBooleanExtra("iscrop", false);
    }

    public void onClick(View v) {
        if (v == mBtnTakePhoto) {
            try {
                // No output file is given, so the camera app hands back a small bitmap in the
                // extras. The catch covers a device with no app for this action.
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                        REQUEST_TAKE_PHOTO);
            } catch (ActivityNotFoundException e) {
                ToastUtil.showMessage("无法打开相机");
            }
        } else if (v == mBtnPickPhoto) {
            Intent intent = new Intent(this, ActChoosePicList.class);
            intent.putExtra("_flag", 1);
            startActivityForResult(intent, REQUEST_PICK_PHOTO);
        } else if (v == mBtnCancel) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Starts empty, so a failed save leaves it empty and the shared check below reports the
        // failure.
        ArrayList<String> paths = new ArrayList<String>();
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK && data != null
                && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
            // Without an output file the camera hands back the photo itself.
            Bitmap photo = (Bitmap) data.getExtras().get("data");
            String path = save(mIsCrop ? cropCenter(photo) : photo);
            if (path != null) {
                paths.add(path);
            }
        } else if (requestCode == REQUEST_PICK_PHOTO && resultCode == 1099 && data != null
                && data.getStringArrayListExtra("photo_path") != null) {
            paths = data.getStringArrayListExtra("photo_path");
            // With cropping, only the first picked path is used and the rest are dropped, so the
            // answer holds at most one path.
            if (mIsCrop && !paths.isEmpty()) {
                Bitmap photo = BitmapFactory.decodeFile(paths.get(0));
                // decodeFile gives null for an unreadable file; the crop is then skipped and paths
                // ends up empty.
                String path = photo == null ? null : save(cropCenter(photo));
                paths = new ArrayList<String>();
                if (path != null) {
                    paths.add(path);
                }
            }
        } else {
            // Covers a cancelled camera, a picker answering another code and unknown requests.
            return;
        }
        if (paths.isEmpty()) {
            ToastUtil.showMessage("获取图片失败");
            return;
        }
        Intent intent = new Intent();
        intent.putStringArrayListExtra("photo_path", paths);
        setResult(1004, intent);
        finish();
    }

    /**
     * The largest centred square of the photo, scaled to CROP_SIZE pixels a side.
     */
    private static Bitmap cropCenter(Bitmap photo) {
        // Example: a 400x300 photo gives side 300, x offset (400 - 300) / 2 = 50 and y offset 0;
        // that 300x300 square is then scaled to CROP_SIZE.
        int side = Math.min(photo.getWidth(), photo.getHeight());
        Bitmap square = Bitmap.createBitmap(photo, (photo.getWidth() - side) / 2,
                (photo.getHeight() - side) / 2, side, side);
        return Bitmap.createScaledBitmap(square, CROP_SIZE, CROP_SIZE, true);
    }

    /**
     * Writes the photo as a JPEG file in the cache and returns its path, or null on failure.
     */
    private String save(Bitmap photo) {
        File dir = new File(getCacheDir(), "photo");
        dir.mkdirs();
        // Files go under cacheDir/photo, which mkdirs creates if missing, and are named by the
        // current time in milliseconds.
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // out stays null when the stream could not be opened, so close runs only for an opened
            // stream.
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
