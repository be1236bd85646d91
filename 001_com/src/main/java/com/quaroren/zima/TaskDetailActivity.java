package com.quaroren.zima;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.quaroren.zima.adapter.PhotoAdapter;
import com.quaroren.zima.data.entity.PhotoData;
import com.quaroren.zima.data.entity.Station;
import com.quaroren.zima.data.entity.WorkSheel;
import com.quaroren.zima.tools.BackgroundExecutor;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.MessageUtils;
import com.quaroren.zima.util.StringUtils2;
import com.quaroren.zimaemnew.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A work sheet's detail, opened from TaskActivity (extras uid, type, selectedItem; request 555): the
 * station, the times, the content and the place where the sheet is finished, and its photos. The
 * finish place comes from the location service when the sheet has none yet. A photo picked through
 * PhotoAdapter (MultiImageSelector, request 2) goes through PhotoWatermarkTask: compressed,
 * watermarked with the finish place and time, stored under uploadBase and saved in the DAO under the
 * sheet's uid (PhotoSaveResult / PhotoSaveFailure end the progress).
 */
public class TaskDetailActivity extends ZimaBaseActivity {
    Context ctx;
    LocalDatabase db;
    WorkSheel workSheet;
    String workSheetUid;
    String workSheetUidCopy;
    String uploadBase;
    List<PhotoData> photos = new ArrayList<PhotoData>();
    PhotoAdapter photoAdapter;
    private Dialog progressDialog;
    private TextView locationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_detail);
        ctx = this;
        db = LocalDatabase.getInstance(this);
        workSheetUid = getIntent().getStringExtra("uid");
        workSheetUidCopy = workSheetUid;
        workSheet = db.getWorkSheel(workSheetUid);
        if (workSheet == null) {
            finish();
            return;
        }
        uploadBase = AppUtils.getPicDir();
        MessageUtils.setupToolbar(this, getString(R.string.task_detail_title), -1, true);

        Station station = db.getStationByNo(workSheet.getStationNo());
        ((TextView) findViewById(R.id.task_detail_station)).setText(
                station != null ? station.getStationName() : workSheet.getStationNo());
        ((TextView) findViewById(R.id.task_detail_time)).setText(
                StringUtils2.formatDateTime(workSheet.getStarttime()) + " - " + StringUtils2.formatDateTime(workSheet.getEndtime()));
        ((TextView) findViewById(R.id.task_detail_content)).setText(workSheet.getContent());
        locationView = findViewById(R.id.task_detail_location);
        showFinishPlace();

        photos.addAll(db.getPhotoDataByUuid(workSheetUid));
        RecyclerView photoList = findViewById(R.id.recycle_view);
        photoList.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL));
        photoAdapter = new PhotoAdapter(this, photos, workSheet);
        photoList.setAdapter(photoAdapter);

        if (workSheet.getFinishL() == null || workSheet.getFinishL() == 0) {
            showProgress(getString(R.string.gps_get_location));
            startLocation(true, true);
        }
    }

    private void showFinishPlace() {
        if (workSheet.getFinishL() == null || workSheet.getFinishL() == 0) {
            locationView.setText(AppUtils.getPlaceholder());
        } else {
            String addr = workSheet.getFinishAddr() == null ? "" : "\n" + workSheet.getFinishAddr();
            locationView.setText(workSheet.getFinishB() + ", " + workSheet.getFinishL() + addr);
        }
    }

    @Override
    public void procLocation(final Double longitude, final Double latitude, final Double altitude, final String address) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                workSheet.setFinishB(latitude);
                workSheet.setFinishL(longitude);
                workSheet.setFinishAddr(address);
                db.updateWorkSheel(workSheet);
                showFinishPlace();
                dismissProgress();
                stopLocation();
            }
        });
    }

    private void showProgress(String hint) {
        if (progressDialog == null) {
            progressDialog = new Dialog(this, R.style.progress_dialog);
            progressDialog.setContentView(R.layout.dialog);
        }
        MessageUtils.showLoadingDialog(this, progressDialog, hint);
    }

    public void dismissProgress() {
        MessageUtils.dismissDialog(progressDialog);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        zimaBaseShowPwd = false;
        if (requestCode == 2 && resultCode == RESULT_OK && data != null) {
            List<String> select = data.getStringArrayListExtra("select_result");
            if (select == null || select.isEmpty()) {
                return;
            }
            showProgress(getString(R.string.loading));
            for (String path : select) {
                PhotoData photo = new PhotoData();
                photo.setImgIndex(photos.size() + 1);
                photo.setPath(path);
                BackgroundExecutor.execute(new PhotoWatermarkTask(this, photo));
            }
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        super.onBackPressed();
    }
}
