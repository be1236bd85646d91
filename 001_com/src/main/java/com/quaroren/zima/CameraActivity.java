/*
 * Manages three photo slots, each an ImageView paired with an ImageViewAndUrlData record in
 * mImgDataLs at indices 0 to 2. Tapping a filled slot opens its file in an external image viewer,
 * and long-pressing a filled slot asks for confirmation and then empties it. A picked image
 * arrives through onActivityResult and goes into whichever slot selectImgView last pointed at, so
 * the click handlers must set selectImgView before a result or a delete dialog uses it. init must
 * run after setContentView so that findViewById can locate the slot views.
 */
package com.quaroren.zima;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.quaroren.zima.data.entity.ImageViewAndUrlData;
import com.squareup.picasso.Picasso;
import com.quaroren.zima.tools.StateCallback;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.MessageUtils;
import com.quaroren.zimaemnew.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CameraActivity extends ZimaBaseActivity implements View.OnClickListener, View.OnLongClickListener {
    String uploadUrl = "http://192.168.1.10:8080/emplatform/upimg.do";
    private ImageView imgOne, imgTwo, imgThree;
    private Button mButton;
    private ImageView selectImgView;
    private ArrayList<String> listImage;
    private File tempFile;
    private String currentLockId;

    /**
     * Slot records in the same order as imgOne, imgTwo and imgThree; the pos or idx passed between
     * methods is a position in this list.
     */
    private List<ImageViewAndUrlData> mImgDataLs = new ArrayList<>();

    /**
     * Only the secondary state of the dialog acts. It shows the placeholder drawable in
     * selectImgView, which onLongClick set to the view of slot idx, and marks that record empty
     * with an empty path, so openImage and onLongClick skip the slot afterwards.
     */
    private void showAlertDialog(final int idx) {
        AppUtils.showConfirmDialog(this, "你确定要删除这张图片吗?", new StateCallback() {
            @Override
            public void onPrimaryState() {

            }

            @Override
            public void onSecondaryState() {
                Picasso.get().load(R.drawable.tack_photo).into(selectImgView);
                ImageViewAndUrlData mImageViewAndUrlData = mImgDataLs.get(idx);
                mImageViewAndUrlData.setmIsFilled(false);
                mImageViewAndUrlData.setmPath("");
            }
        });
    }

    private void init() {
        MessageUtils.setupToolbar(this, "相机", -1, true);
        imgOne = findViewById(R.id.img1);
        imgTwo = findViewById(R.id.img2);
        imgThree = findViewById(R.id.img3);
        mButton = findViewById(R.id.upload);

        imgOne.setOnClickListener(this);
        imgTwo.setOnClickListener(this);
        imgThree.setOnClickListener(this);
        mButton.setOnClickListener(this);

        imgOne.setOnLongClickListener(this);
        imgTwo.setOnLongClickListener(this);
        imgThree.setOnLongClickListener(this);

        // Every slot starts empty, so taps and long presses do nothing until a picture is stored.
        ImageViewAndUrlData id1data = new ImageViewAndUrlData();
        ImageViewAndUrlData id2data = new ImageViewAndUrlData();
        ImageViewAndUrlData id3data = new ImageViewAndUrlData();

        id1data.setmIsFilled(false);
        id1data.setmView(imgOne);
        id2data.setmIsFilled(false);
        id2data.setmView(imgTwo);
        id3data.setmIsFilled(false);
        id3data.setmView(imgThree);
        // The explicit indices 0, 1 and 2 tie each record to its view, and onActivityResult and
        // onClick depend on this order.
        mImgDataLs.add(0, id1data);
        mImgDataLs.add(1, id2data);
        mImgDataLs.add(2, id3data);
    }

    private void openImage(int idx) {
        if (mImgDataLs.get(idx).ismIsFilled()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(mImgDataLs.get(idx).getmPath())), "image/*");
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 2 with RESULT_OK is handled, and only the first path in the
        // select_result list is used.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            listImage = data.getStringArrayListExtra("select_result");
            String path = listImage.get(0);
            ImageViewAndUrlData imageViewAndUrlData = null;
            // selectImgView is compared with each slot view to find its record; if it matches
            // none, no record is updated, but the image is still loaded into that view.
            if (selectImgView.equals(imgOne)) {
                imageViewAndUrlData = mImgDataLs.get(0);
            } else if (selectImgView.equals(imgTwo)) {
                imageViewAndUrlData = mImgDataLs.get(1);
            } else if (selectImgView.equals(imgThree)) {
                imageViewAndUrlData = mImgDataLs.get(2);
            }
            if (imageViewAndUrlData != null) {
                imageViewAndUrlData.setmIsFilled(true);
                imageViewAndUrlData.setmPath(path);
            }
            // The picture is resized to 400 by 300 dp converted to pixels and center-cropped, and
            // then its path is shown in a long toast.
            Picasso.get().load(new File(path)).resize(MessageUtils.dpToPx(CameraActivity.this, 400.0F),
                    MessageUtils.dpToPx(CameraActivity.this, 300.0F)).centerCrop().into(selectImgView);
            Toast.makeText(CameraActivity.this, path, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View v) {
        // Maps the tapped view to its slot index; any other view, including the upload button,
        // returns in the default branch without opening anything.
        int pos = 0;
        switch (v.getId()) {
            case R.id.img1:
                selectImgView = imgOne;
                pos = 0;
                break;
            case R.id.img2:
                selectImgView = imgTwo;
                pos = 1;
                break;
            case R.id.img3:
                selectImgView = imgThree;
                pos = 2;
                break;
            default:
                return;
        }
        openImage(pos);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        tempFile = AppUtils.getTempFile();
        currentLockId = "EEB0342C6897B06627319883EC82510CC869A38E";
        init();
    }

    @Override
    public boolean onLongClick(View v) {
        // Uses the same mapping as onClick, but an empty slot returns early without a dialog;
        // returning true in every case consumes the long press so that no click follows it.
        int pos = 0;
        switch (v.getId()) {
            case R.id.img1:
                selectImgView = imgOne;
                pos = 0;
                if (!mImgDataLs.get(0).ismIsFilled()) return true;
                break;
            case R.id.img2:
                selectImgView = imgTwo;
                pos = 1;
                if (!mImgDataLs.get(1).ismIsFilled()) return true;
                break;
            case R.id.img3:
                selectImgView = imgThree;
                pos = 2;
                if (!mImgDataLs.get(2).ismIsFilled()) return true;
                break;
            default:
                return true;
        }
        showAlertDialog(pos);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 101) {
            int grantResult = grantResults[0];
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
