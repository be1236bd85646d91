/*
 * Shows one work sheet's station, start time and workers, and lists either inspection items or
 * trouble items, chosen by the intent's "trouble" flag. Save and Submit both run a photo pass that
 * walks the items one at a time, compressing each chosen photo, watermarking it with its
 * coordinates and capture time, storing it under a fixed name in imageDir and saving the item to
 * the local database. When Submit started the pass, its end leads into submitAll, which checks the
 * items, then uploads their pictures one after another and finally sends the detail list. procMsg
 * then marks the items uploaded and closes the screen, unless some inspection uploads are queued
 * for a retry round. The index fields act as cursors shared by these callback chains, and camera
 * results and location fixes are written into whichever item carries the click-me flag.
 */
package com.quaroren.zima;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quaroren.zima.adapter.BaseListAdapter;
import com.quaroren.zima.adapter.LazyDataAdapter;
import com.quaroren.zima.image.CompressCallback;
import com.quaroren.zima.ImageCompressor;
import com.quaroren.zima.data.entity.AddTaskPicData;
import com.quaroren.zima.data.entity.EntryWorker;
import com.quaroren.zima.data.entity.ImgFile;
import com.quaroren.zima.data.entity.InspectDetail;
import com.quaroren.zima.data.entity.InspectItem;
import com.quaroren.zima.data.entity.JsonQueryInfo;
import com.quaroren.zima.data.entity.RetInfo;
import com.quaroren.zima.data.entity.Station;
import com.quaroren.zima.data.entity.TroubleDetail;
import com.quaroren.zima.data.entity.TroubleItem;
import com.quaroren.zima.data.entity.UpInspectList;
import com.quaroren.zima.data.entity.UpTroubleList;
import com.quaroren.zima.data.entity.WorkSheel;
import com.quaroren.zima.LocalDatabase;
import com.quaroren.zima.http.HttpUtil;
import com.quaroren.zima.http.UploadCallback;
import com.quaroren.zima.picasso.multi_image_selector.MultiImageSelector;
import com.quaroren.zima.tools.BackgroundExecutor;
import com.quaroren.zima.tools.JsonUtils;
import com.quaroren.zima.tools.KeyboardHeightWatcher;
import com.quaroren.zima.tools.StateCallback;
import com.quaroren.zima.util.ActionCallback2;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.MessageUtils;
import com.quaroren.zima.util.NetworkUtil;
import com.quaroren.zima.util.StringUtils2;
import com.quaroren.zima.util.ZL;
import com.quaroren.zimaemnew.R;

import org.xutils.common.Callback.CancelledException;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * 功能描述:  预防性项目项
 */
public class PreventiveActivity extends ZimaBaseActivity implements View.OnClickListener {
    /**
     * Set in readIntentArgs, which onCreate runs first, because getWorkSheel and the item loading
     * in onCreate need it.
     */
    private LocalDatabase dataService;

    private LinearLayout stationLayout;
    private EditText worker1Input, worker2Input, worker3Input, worker4Input, worker5Input;
    private ImageView picNext1, picNext2, picNext3, picNext4, picNext5;
    private TextView stationIdView, stationNameView, stationAddressView;
    private RelativeLayout workerRow1, workerRow2, workerRow3, workerRow4, workerRow5;
    private EditText startTimeInput;
    private BaseAdapter itemAdapter;
    private ListView listView;
    private Button submitButton, saveButton;
    /**
     * Taken from the intent's "trouble" extra; it picks the item list, the adapter, the photo
     * pass, the upload chain and the reply code used.
     */
    private boolean troubleMode = false;
    private Station stationInfo;
    private List<InspectItem> inspectItems;
    /**
     * Inspection items whose upload failed while their file still existed; they are uploaded again
     * after the details are sent, and submitAll empties this list before each submission.
     */
    private List<InspectItem> pendingInspectItems;
    /**
     * Items that fail again during a retry round; at the end of the round they become the next
     * pending list.
     */
    private List<InspectItem> failedInspectItems;
    private List<TroubleItem> troubleItems;
    /**
     * Emptied at the start of a trouble submission and checked in procMsg to decide whether to
     * show the retry prompt.
     */
    private List<TroubleItem> failedTroubleItems;
    private Dialog progressDialog; // 进度框
    private WorkSheel workSheet;

    /**
     * Filled by bindWorkSheet from the worker with the matching index 0 to 4; an index with no
     * worker leaves its field null and its row's visibility unchanged.
     */
    AddTaskPicData workerPic1 = null, workerPic2 = null, workerPic3 = null, workerPic4 = null, workerPic5 = null;

    /**
     * Sheet id from the intent; it is also part of every generated photo name, such as
     * "<uid>_inspect_<itemId>.jpg".
     */
    private String sheetUid;
    /**
     * imageDir is the prefix of every processed photo path and is cut off when the stored file
     * name is built; uploadUrl is the target of each picture upload.
     */
    private String imageDir, uploadUrl;
    /**
     * Config value read under key "200"; the value "0" hides the picture block in bindViews.
     */
    private String picEnabled;
    private PreventiveReceiver broadcastReceiver;
    /**
     * Set by saveOrSubmit. When the photo pass ends, true leads into submitAll, and false shows a
     * "saved" toast.
     */
    private boolean submitMode = false;
    /**
     * inspectIndex and troubleIndex are the photo-pass cursors. picIndex drives the first upload
     * pass, and retryIndex drives the retry pass.
     */
    int inspectIndex = 0, troubleIndex = 0;
    int picIndex = 0, retryIndex = 0;
    /**
     * Y positions of the last down and up touch, compared in dispatchTouchEvent.
     */
    float touchDownY = 0, touchUpY = 0;

    /**
     * Set to the activity itself in readIntentArgs and used as the context for dialogs, toasts and
     * the compressor.
     */
    Context appContext;

    /**
     * Registered in onResume for the same action string, so the two strings must stay identical
     * character for character. A broadcast whose extras carry a "msg" string starts a location
     * request.
     */
    private class PreventiveReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "www.quaroren.com.preventive_broadcast ":
                    if (intent.getExtras().getString("msg") != null) {
                        requestLocation();
                    }
                    break;
            }
        }
    }

    /**
     * The order matters: readIntentArgs sets dataService, sheetUid and picEnabled, bindViews looks
     * up the widgets that bindWorkSheet then fills, and the adapter must exist before
     * setListViewHeight measures its rows.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preventive);

        readIntentArgs();
        if (AppUtils.isTablet())
            prepareBaseLayout();
        workSheet = dataService.getWorkSheel(sheetUid);
        bindViews();
        bindWorkSheet();
        listView = findViewById(R.id.lv);
        saveButton = findViewById(R.id.save);
        submitButton = findViewById(R.id.submit);
        saveButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        // Trouble items for this sheet are loaded from the database. When none exist yet, the full
        // template list is copied, tagged with the sheet uid and inserted, so a later visit reuses
        // the stored rows with their saved paths and choices.
        if (troubleMode) { //故障模式
            troubleItems = new ArrayList<>();
            failedTroubleItems = new ArrayList<>();
            List<TroubleItem> p01 = dataService.getTroubleItems(workSheet.getUid());
            if (StringUtils2.isListEmpty(p01)) {
                troubleItems = dataService.getTroubleItemsAll();
                for (TroubleItem t : troubleItems) {
                    t.setSheeluid(workSheet.getUid());
                    dataService.insertTroubleItem1(t);
                }
            } else
                troubleItems = p01;
            // Rows are shown in ascending item id order.
            Collections.sort(troubleItems, new Comparator<TroubleItem>() {
                @Override
                public int compare(TroubleItem o1, TroubleItem o2) {
                    return o1.getItemId().compareTo(o2.getItemId());
                }
            });
        } else {
            // Inspection items are loaded from getInspectItems, which takes no sheet argument.
            // Each is tagged with the sheet uid and starts with status 1 and isOk 1, so an item
            // only counts as unfilled in submitAll if something changes isOk afterwards.
            inspectItems = new ArrayList<>();
            pendingInspectItems = new ArrayList<>();
            failedInspectItems = new ArrayList<>();
            List<InspectItem> infos = dataService.getInspectItems();
            for (InspectItem i : infos) {
                i.setSheeluid(sheetUid);
                i.setStatus((short) 1);
                i.setIsOk((short) 1);
                inspectItems.add(i);
            }
            // Only lists of fewer than 200 items are sorted by id; larger lists keep the order the
            // database returned.
            if (inspectItems.size() < 200) {
                Collections.sort(inspectItems, new Comparator<InspectItem>() {
                    @Override
                    public int compare(InspectItem o1, InspectItem o2) {
                        return o1.getItemId().compareTo(o2.getItemId());
                    }
                });
            }
        }
        // The trouble list uses BaseListAdapter and the inspection list uses LazyDataAdapter; both
        // are given the ListView and this activity.
        itemAdapter = troubleMode ? new BaseListAdapter<>(troubleItems, listView, this)
                : new LazyDataAdapter<>(inspectItems, listView, this);
        listView.setAdapter(itemAdapter);
        // Called after setAdapter because the height is computed from the adapter's rows.
        setListViewHeight(listView);
        listenKeyboard(this);
        // Work type 4 selects the trouble title, 3 the maintenance title, and any other type keeps
        // the default preventive title.
        String What_Activity = getString(R.string.preventive_title);
        if (workSheet.getWorkType() == 4) {
            What_Activity = getString(R.string.preventive_trouble_title);
        }
        if (workSheet.getWorkType() == 3) {
            What_Activity = getString(R.string.preventive_maintenance_title);
        }
        MessageUtils.setupToolbar(this, What_Activity, -1, true);
    }

    /**
     * A drag is detected from the vertical distance between the down and up events. For example, a
     * down at y 300 and an up at y 240 differ by 60, which is more than 50, so the keyboard is
     * hidden. The event is always passed on to the superclass afterwards.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            ev.getX();
            touchDownY = ev.getY();
        }
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            ev.getX();
            touchUpY = ev.getY();
            if (Math.abs(touchDownY - touchUpY) > 50) {
                AppUtils.hideSoftKeyboard(this, listView);
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * 根据ListView的所有子项的高度设置ListView的高度
     */
    private void setListViewHeight(ListView listView) {
        if (listView == null) {
            return;
        }
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            // A spec of 0 is MeasureSpec.UNSPECIFIED with size 0, so each row is measured at its
            // own preferred size.
            listItem.measure(0, 0); // 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight
                + (listView.getDividerHeight() * (listAdapter.getCount() - 1)) + MessageUtils.dpToPx(appContext, 30);
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度
        listView.setLayoutParams(params);
    }

    /**
     * Shows a worker's picture record: the phone and id fields are filled, a thumbnail comes from
     * the thumbnail base URL plus the image path, and tapping it opens the full-size image from
     * the full base URL. The dialog's title is the picture name.
     */
    private void showPicDialog(final AddTaskPicData data) {
        View view = getLayoutInflater().inflate(R.layout.dialog_pic_show, null);
        EditText phone = view.findViewById(R.id.pic_dialog_phone);
        EditText pid = view.findViewById(R.id.pic_dialog_pid);
        Button okButton = view.findViewById(R.id.ok);
        Button cancelButton = view.findViewById(R.id.cancel);
        ImageView picImg = view.findViewById(R.id.pic_dialog_img);
        phone.setText(data.getPhone());
        pid.setText(data.getPid());
        AppUtils.loadImage(AppUtils.getThumbBaseUrl(this) + data.getImg_path(), this, picImg);
        picImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String path = AppUtils.getFullBaseUrl(PreventiveActivity.this) + data.getImg_path();
                AppUtils.showBigImage(PreventiveActivity.this, path);
            }
        });
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle(data.getPic_name());
        builder.setCancelable(true);
        builder.setView(view);
        // The listeners below are attached after show() so that they can refer to the dialog it
        // returns; both buttons only dismiss it.
        final androidx.appcompat.app.AlertDialog dialog = builder.show();
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    public void dismissProgress() {
        MessageUtils.dismissDialog(progressDialog);
    }

    /**
     * The progress dialog is created once and reused by both show methods, so a single instance is
     * shown, relabelled and dismissed across all the chains.
     */
    private void showProgressDialog(Context context) {
        if (progressDialog == null) {
            progressDialog = new Dialog(context, R.style.progress_dialog);
            progressDialog.setContentView(R.layout.dialog);
        }
        MessageUtils.showLoadingDialog(context, progressDialog, getString(R.string.uploading));
    }

    private void showProgressDialogWithMessage(Context c, String msg) {
        if (progressDialog == null) {
            progressDialog = new Dialog(c, R.style.progress_dialog);
            progressDialog.setContentView(R.layout.dialog);
        }
        MessageUtils.showLoadingDialog(c, progressDialog, msg);
    }

    /**
     * Starts the station detail screen for this sheet's station with request code 666 in either
     * layout; onActivityResult only resets zimaBaseShowPwd for that code.
     */
    private void openStationDetail() {
        if (AppUtils.isTablet()) {
            Intent it = new Intent(appContext, StationDetailActivity.class);
            it.putExtra("station", workSheet.getStationNo());
            startActivityForResult(it, 666);
        } else {
            Intent it = new Intent(appContext, StationDetailActivity.class);
            it.putExtra("station", workSheet.getStationNo());
            startActivityForResult(it, 666);
        }
    }

    /**
     * 申请
     */
    public void requestLocation() {
        if (!AppUtils.isLocationEnabled(this)) {
            checkGpsEnabled();
        } else {
            startLocating();
        }
    }

    private void finishLocating() {
        dismissProgress();
        stopLocation();
    }

    /**
     * Uploads pendingInspectItems one by one, using retryIndex as the cursor. At the end of the
     * list, items that failed again become the new pending list and the user is asked whether to
     * run another round. For example, with 3 pending items of which the second fails, the cursor
     * reaches 3 and a new round holds that one item. With no failures, every inspection item is
     * marked uploaded and the screen closes.
     */
    private void retryFailedInspectPics() {
        if (retryIndex >= pendingInspectItems.size()) {
            if (failedInspectItems.size() > 0) {
                retryIndex = 0;
                // The list of failures is swapped in as the list to walk, and a fresh list
                // collects new failures, so each round covers only what failed in the round
                // before.
                pendingInspectItems = failedInspectItems;
                failedInspectItems = new ArrayList<>();
                // Only the secondary choice starts another round; the primary choice does nothing.
                AppUtils.showConfirmDialog(appContext, getString(R.string.prevent_retryupload_img), new StateCallback() {
                    @Override
                    public void onPrimaryState() {
                    }

                    @Override
                    public void onSecondaryState() {
                        restartRetryUploads();
                    }
                });
            } else {
                dismissProgress();
                MessageUtils.showToastText(0, getString(R.string.em_upfinish));
                for (InspectItem i : inspectItems) {
                    i.setIsUpload((short) 1);
                    dataService.updateInspectItemField(i, "isUpload");
                }
                finish();
            }
            return;
        }
        if (retryIndex < pendingInspectItems.size())
            retryInspectPic(pendingInspectItems.get(retryIndex));
    }

    /**
     * Nothing is sent if the session is invalid or the list is null. The payload is sent with
     * query code 26519 and query type 1, and procMsg acts on a message whose what equals that same
     * code.
     */
    private void uploadInspectDetails(List<InspectDetail> l) {
        if (AppUtils.isSessionInvalid(dataService))
            return;

        if (l == null)
            return;
        JsonQueryInfo j = NetworkUtil.buildQuery(26519, new HashMap<>(), "");
        j.queryType = 1;
        j.obj = new UpInspectList(l);
        procJson(j);
    }

    /**
     * Same as the inspection upload, but with code 26627 and a trouble list payload; procMsg
     * matches the reply on 26627.
     */
    private void uploadTroubleDetails(List<TroubleDetail> l) {
        if (AppUtils.isSessionInvalid(dataService))
            return;

        if (l == null)
            return;

        JsonQueryInfo j = NetworkUtil.buildQuery(26627, new HashMap<>(), "");
        j.queryType = 1;
        j.obj = new UpTroubleList(l);
        procJson(j);
    }

    /**
     * picIndex counts two slots per trouble item: picIndex / 2 picks the item, an even index picks
     * its in photo and an odd index its out photo. For example, picIndex 5 means item 2, out
     * photo. At 2 × size every slot has been handled and the details are submitted.
     */
    private void uploadTroublePics() {
        if (picIndex >= troubleItems.size() * 2) {
            submitTroubleDetails();
            return;
        }
        uploadTroublePic(troubleItems.get(picIndex / 2));
    }

    private void uploadTroublePic(final TroubleItem t) {
        // An unselected item is only reached on its even slot, so adding 2 skips both of its
        // photos.
        if (!t.isSel()) {
            picIndex += 2;
            uploadTroublePics();
            return;
        }
        String path = (picIndex % 2 == 0) ? t.getPathIn() : t.getPathOut();
        // An empty path skips just this slot and moves on to the next.
        if (path == null || path.isEmpty()) {
            picIndex++;
            uploadTroublePics();
            return;
        }
        ZL.logMessage("PreventiveActivity", "--------------------------------" + path);
        final String finalPath = path;
        // A reply whose parsed ret is 0 moves to the next slot. Any other reply, or a reply that
        // cannot be parsed, stops the chain with the progress dialog dismissed, leaving picIndex
        // where it was.
        HttpUtil.uploadFile(uploadUrl, path, new UploadCallback() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onResult(String msg) {
                RetInfo retData = JsonUtils.fromJson2(msg, RetInfo.class);
                boolean success = (retData != null && retData.ret == 0);
                if (success) {
                    picIndex++;
                    uploadTroublePics();
                } else {
                    dismissProgress();
                    MessageUtils.showToastText(0, getString(R.string.upload_img_fail));
                }
            }

            // A transport error stops the trouble chain and names the item, adding a note when the
            // photo file no longer exists on disk.
            @Override
            public void onError(Throwable ex, boolean isHan) {
                if (!new File(finalPath).exists()) {
                    MessageUtils.showInfoDialog(3, getString(R.string.upload_img_fail) + "\n" + t.getItemDetail() + ", " + appContext.getString(R.string.pic_deleted), appContext);
                } else
                    MessageUtils.showInfoDialog(3, getString(R.string.upload_img_fail) + "\n" + t.getItemDetail(), appContext);
                dismissProgress();
            }

            @Override
            public void onCancel(CancelledException ce) {
                dismissProgress();
            }
        });
    }

    /**
     * Uploads one inspection photo and continues the chain through uploadInspectPics. Items
     * without a photo are skipped without any request.
     */
    private void uploadInspectPic(final InspectItem i) {
        String path = i.getPath();
        if (path == null || path.isEmpty()) {
            picIndex++;
            uploadInspectPics();
            return;
        }
        ZL.logMessage("PreventiveActivity", "--------------------------------" + path);
        final String finalPath = path;
        HttpUtil.uploadFile(uploadUrl, path, new UploadCallback() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onResult(String msg) {
                RetInfo retData = JsonUtils.fromJson2(msg, RetInfo.class);
                boolean success = (retData != null && retData.ret == 0);
                if (success) {
                    picIndex++;
                    uploadInspectPics();
                } else {
                    dismissProgress();
                    MessageUtils.showToastText(0, getString(R.string.upload_img_fail));
                }
            }

            @Override
            public void onError(Throwable ex, boolean isHan) {
                if (!new File(finalPath).exists()) {
                    MessageUtils.showInfoDialog(3, getString(R.string.upload_img_fail) + "\n" + i.getItemDetail() + ", " + appContext.getString(R.string.pic_deleted), appContext);
                    dismissProgress();
                } else {
                    picIndex++;
                    uploadInspectPics();
                    pendingInspectItems.add(i);
                }
            }

            @Override
            public void onCancel(CancelledException ce) {
                dismissProgress();
            }
        });
    }

    /**
     * Same as the first upload pass, but it advances retryIndex and continues through
     * retryFailedInspectPics.
     */
    private void retryInspectPic(final InspectItem i) {
        String path = i.getPath();
        if (path == null || path.isEmpty()) {
            retryIndex++;
            retryFailedInspectPics();
            return;
        }
        ZL.logMessage("PreventiveActivity", "--------------------------------" + path);
        HttpUtil.uploadFile(uploadUrl, path, new UploadCallback() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onResult(String msg) {
                RetInfo retData = JsonUtils.fromJson2(msg, RetInfo.class);
                boolean success = (retData != null && retData.ret == 0);
                if (success) {
                    retryIndex++;
                    retryFailedInspectPics();
                } else {
                    dismissProgress();
                    MessageUtils.showToastText(0, getString(R.string.upload_img_fail));
                }
            }

            // A transport error records the item for the next round and continues, so a round only
            // stops early on a non-zero server reply or a cancel.
            @Override
            public void onError(Throwable ex, boolean isHan) {
                MessageUtils.showToastText(0, getString(R.string.upload_img_fail));
                failedInspectItems.add(i);
                retryIndex++;
                retryFailedInspectPics();
            }

            @Override
            public void onCancel(CancelledException ce) {
                dismissProgress();
            }
        });
    }

    /**
     * When picIndex passes the last inspection item, every photo has been tried and the detail
     * list is built and sent.
     */
    private void uploadInspectPics() {
        if (picIndex >= inspectItems.size()) {
            submitInspectDetails();
            return;
        }
        if (picIndex < inspectItems.size())
            uploadInspectPic(inspectItems.get(picIndex));
    }

    /**
     * The restart helpers reset their cursor before starting, so a new submission or retry round
     * always begins at the first entry.
     */
    private void restartInspectPicUploads() {
        picIndex = 0;
        uploadInspectPics();
    }

    private void restartTroublePicUploads() {
        picIndex = 0;
        uploadTroublePics();
    }

    private void restartRetryUploads() {
        retryIndex = 0;
        retryFailedInspectPics();
    }

    /**
     * Builds one InspectDetail and one ImgFile record, of file type 3, for every inspection item,
     * even one without a photo. The photo pass runs before any submission and turns a null path
     * into "", which the replace call below relies on.
     */
    private void submitInspectDetails() {
        List<InspectDetail> dl = new ArrayList<>();
        for (InspectItem i : inspectItems) {
            InspectDetail d = new InspectDetail();
            d.setSheeluid(workSheet.getUid());
            d.setItemId(i.getItemId());
            d.setSelectItem(buildSelectedOptions(i));
            // The image index is the item id narrowed to a short, and the same id is used as the
            // file index below.
            d.setImgIndex(i.getItemId().shortValue());
            d.setStatus(i.getStatus());
            d.setRemark(i.getRemark());
            dl.add(d);

            ImgFile f = new ImgFile();
            f.setSheeluid(i.getSheeluid());
            f.setFiletype(3);
            f.setFileindex(i.getItemId());
            f.setRemark(i.getRemark());
            // The stored name is relative to imageDir. For example, with imageDir "/p/" and path
            // "/p/U_inspect_7.jpg", it becomes "U_inspect_7.jpg".
            f.setFilename(i.getPath().replace(imageDir, ""));
            f.setLockno(workSheet.getDeviceNo());
            f.setLat(i.getLat());
            f.setLng(i.getLng());
            f.setAlt(i.getAlt());
            f.setCapTime(i.getCapTime());

            dataService.saveImgFile(f);
        }
        uploadInspectDetails(dl);
    }

    /**
     * Only selected trouble items are sent, and i counts selected items only, so the image indexes
     * stay contiguous. For example, selected items at list positions 0 and 3 get image indexes 0/1
     * and 2/3.
     */
    private void submitTroubleDetails() {
        List<TroubleDetail> dl = new ArrayList<>();
        int i = 0;
        for (TroubleItem t : troubleItems) {
            if (!t.isSel())
                continue;
            TroubleDetail d = new TroubleDetail();
            d.setSheeluid(workSheet.getUid());
            d.setItemId(t.getItemId());
            d.setImg1index(i * 2);
            d.setImg2index(i * 2 + 1);
            d.setStatus(t.getStatus());
            d.setRemark(t.getRemark());
            dl.add(d);

            // One ImgFile of type 4 is filled with the in photo's data and saved, then the same
            // object is changed to the out photo's index, name, coordinates and time and saved
            // again. The altitude of 0 set before the first save is kept for the second.
            ImgFile f = new ImgFile();
            f.setSheeluid(t.getSheeluid());
            f.setFiletype(4);
            f.setRemark(t.getRemark());
            f.setLockno(workSheet.getDeviceNo());

            f.setFileindex(i * 2);
            f.setFilename(t.getPathIn().replace(imageDir, ""));
            f.setLat(t.getLatIn());
            f.setLng(t.getLngIn());
            f.setCapTime(t.getCapTimeIn());
            f.setAlt(0d);
            dataService.saveImgFile(f);

            f.setFileindex(i * 2 + 1);
            f.setFilename(t.getPathOut().replace(imageDir, ""));
            f.setLat(t.getLatOut());
            f.setLng(t.getLngOut());
            f.setCapTime(t.getCapTimeOut());
            dataService.saveImgFile(f);

            i++;
        }
        uploadTroubleDetails(dl);
    }

    /**
     * Runs on the background pool. A blank path is stored as "" and skipped. A path that already
     * equals the target name was processed by an earlier save, so the item is only saved again.
     * Any other path is compressed, decoded, watermarked and written as
     * "<uid>_inspect_<itemId>.jpg".
     */
    private void processInspectPhoto(final InspectItem i) {
        BackgroundExecutor.getInstance().getDefaultPool().execute(new Runnable() {
            @Override
            public void run() {
                String newPath = imageDir + sheetUid + "_inspect_" + i.getItemId() + ".jpg";
                String path = i.getPath();
                if (path == null || path.trim().isEmpty()) {
                    i.setPath("");
                    dataService.saveInspectItem1(i);
                    // These early branches call nextInspectItem from the pool thread, which is why
                    // the end of the pass posts submitAll to the UI thread.
                    inspectIndex++;
                    nextInspectItem();
                    return;
                }

                if (path.equals(newPath)) {
                    try {
                        dataService.saveInspectItem1(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    inspectIndex++;
                    nextInspectItem();
                    return;
                }

                ImageCompressor.Builder c = ImageCompressor.with(appContext);
                c.load(new File(path));
                c.setCompressListener(new CompressCallback() {
                    @Override
                    public void onStart() {

                    }

                    // A failure to compress or decode ends the pass with a toast. The cursor is
                    // not advanced, so later items are not processed and submitAll is not reached.
                    @Override
                    public void onError(Throwable e) {
                        dismissProgress();
                        MessageUtils.showToastText(0, getString(R.string.task_detail_rar_fail));
                    }

                    @Override
                    public void onSuccess(final File compressed) {
                        Bitmap bmp = BitmapFactory.decodeFile(compressed.getPath());
                        if (bmp == null) {
                            dismissProgress();
                            MessageUtils.showToastText(0, getString(R.string.task_detail_rar_fail));
                            return;
                        }
                        // Two-line watermark of latitude,longitude and the formatted capture time;
                        // for example, a photo taken at 31.2, 121.5 gets "31.2,121.5" above the
                        // time.
                        String stamp = i.getLat() + "," + i.getLng() + "\n" + StringUtils2.formatDateTime(i.getCapTime());
                        bmp = AppUtils.drawWatermark(bmp, stamp);
                        final String name = sheetUid + "_inspect_" + i.getItemId() + ".jpg";
                        final boolean saveSuccess = AppUtils.saveBitmap(bmp, imageDir, name);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (saveSuccess) {
                                    String pt = imageDir + name;
                                    i.setPath(pt);
                                    dataService.saveInspectItem1(i);
                                    inspectIndex++;
                                    nextInspectItem();

                                    // The compressed temporary file is only deleted after the
                                    // watermarked copy has been written.
                                    AppUtils.deleteFile(compressed);
                                } else {
                                    i.setPath("");
                                    dataService.saveInspectItem1(i);
                                    inspectIndex++;
                                    nextInspectItem();
                                    MessageUtils.showToastText(0, getString(R.string.task_detail_rar_fail));
                                }
                            }
                        });
                    }
                });
                c.launch();
            }
        });
    }

    /**
     * The photo pass ends once the cursor passes the last item; the progress dialog is closed
     * either way.
     */
    private void nextInspectItem() {
        if (inspectIndex >= inspectItems.size()) {
            if (!submitMode)
                MessageUtils.showToastText(0, getString(R.string.save_ok));
            dismissProgress();
            if (submitMode) {
                AppUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        submitAll();
                    }
                });
            }
            return;
        }
        if (inspectIndex < inspectItems.size())
            processInspectPhoto(inspectItems.get(inspectIndex));

    }

    /**
     * Trouble items have two photos, handled over two visits to this method. When the in photo
     * still needs compressing, the method returns, and the compression callback calls
     * nextTroubleItem without advancing troubleIndex. The second visit then finds pathIn equal to
     * its target name, or empty, and moves on to the out photo.
     */
    private void processTroublePhotos(final TroubleItem t) {
        if (!t.isSel()) {
            troubleIndex++;
            nextTroubleItem();
            return;
        }

        BackgroundExecutor.getInstance().getDefaultPool().execute(new Runnable() {
            @Override
            public void run() {
                final String nameIn = sheetUid + "_trouble_" + t.getItemId() + "_0.jpg";
                final String nameOut = sheetUid + "_trouble_" + t.getItemId() + "_1.jpg";
                final String newPathIn = imageDir + nameIn;
                final String newPathOut = imageDir + nameOut;

                // 1 means the in photo needs no compression: it is blank or already has its final
                // name.
                int doneIn = 0;
                if (t.getPathIn() == null || t.getPathIn().trim().isEmpty()) {
                    t.setPathIn("");
                    dataService.insertTroubleItem1(t);
                    doneIn = 1;
                }

                if (doneIn == 0) {
                    if (t.getPathIn().equals(newPathIn)) {
                        try {
                            dataService.insertTroubleItem1(t);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        doneIn = 1;
                    }
                }

                if (doneIn == 0) {
                    ImageCompressor.Builder c = ImageCompressor.with(appContext);
                    c.load(new File(t.getPathIn()));
                    c.setCompressListener(new CompressCallback() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            dismissProgress();
                            MessageUtils.showToastText(0, getString(R.string.task_detail_rar_fail));
                        }

                        @Override
                        public void onSuccess(final File compressed) {
                            Bitmap bmp = BitmapFactory.decodeFile(compressed.getPath());
                            if (bmp == null) {
                                dismissProgress();
                                MessageUtils.showToastText(0, getString(R.string.task_detail_rar_fail));
                                return;
                            }
                            String stamp = t.getLatIn() + "," + t.getLngIn() + "\n" + StringUtils2.formatDateTime(t.getCapTimeIn());
                            bmp = AppUtils.drawWatermark(bmp, stamp);
                            final boolean saveSuccess = AppUtils.saveBitmap(bmp, imageDir, nameIn);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (saveSuccess) {
                                        String pt = imageDir + nameIn;
                                        t.setPathIn(pt);
                                        dataService.insertTroubleItem1(t);

                                        AppUtils.deleteFile(compressed);
                                    } else {
                                        t.setPathIn("");
                                        dataService.insertTroubleItem1(t);
                                        MessageUtils.showToastText(0, getString(R.string.task_detail_rar_fail));
                                    }
                                    // 重新处理本项, 继续处理第二张图片
                                    nextTroubleItem();
                                }
                            });
                        }
                    });
                    c.launch();
                }
                // 等待压缩回调
                if (doneIn == 0)
                    return;

                // Same checks for the out photo; only after it is done, either directly or in its
                // callback, does troubleIndex move to the next item.
                int doneOut = 0;
                if (t.getPathOut() == null || t.getPathOut().trim().isEmpty()) {
                    t.setPathOut("");
                    dataService.insertTroubleItem1(t);
                    doneOut = 1;
                }

                if (doneOut == 0) {
                    if (t.getPathOut().equals(newPathOut)) {
                        try {
                            dataService.insertTroubleItem1(t);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        doneOut = 1;
                    }
                }

                if (doneOut != 0) {
                    troubleIndex++;

                    nextTroubleItem();
                    return;
                }

                ImageCompressor.Builder c = ImageCompressor.with(appContext);
                c.load(new File(t.getPathOut()));
                c.setCompressListener(new CompressCallback() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgress();
                        MessageUtils.showToastText(0, getString(R.string.task_detail_rar_fail));
                    }

                    @Override
                    public void onSuccess(final File compressed) {
                        Bitmap bmp = BitmapFactory.decodeFile(compressed.getPath());
                        if (bmp == null) {
                            dismissProgress();
                            MessageUtils.showToastText(0, getString(R.string.task_detail_rar_fail));
                            return;
                        }
                        String stamp = t.getLatOut() + "," + t.getLngOut() + "\n" + StringUtils2.formatDateTime(t.getCapTimeOut());
                        bmp = AppUtils.drawWatermark(bmp, stamp);
                        final boolean saveSuccess = AppUtils.saveBitmap(bmp, imageDir, nameOut);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (saveSuccess) {
                                    String pt = imageDir + nameOut;
                                    t.setPathOut(pt);
                                    dataService.insertTroubleItem1(t);

                                    AppUtils.deleteFile(compressed);
                                } else {
                                    t.setPathOut("");
                                    dataService.insertTroubleItem1(t);
                                    MessageUtils.showToastText(0, getString(R.string.task_detail_rar_fail));
                                }
                                troubleIndex++;

                                nextTroubleItem();
                            }
                        });
                    }
                });
                c.launch();
            }
        });
    }

    /**
     * Counterpart of nextInspectItem for trouble items; as there, the chain may reach here on the
     * pool thread, so submitAll is posted to the UI thread.
     */
    private void nextTroubleItem() {
        if (troubleIndex >= troubleItems.size()) {
            if (!submitMode)
                MessageUtils.showToastText(0, getString(R.string.save_ok));
            dismissProgress();
            if (submitMode) {
                AppUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        submitAll();
                    }
                });
            }
            return;
        }
        if (troubleIndex < troubleItems.size())
            processTroublePhotos(troubleItems.get(troubleIndex));

    }

    /**
     * Both buttons run the same photo pass from the first item; only the submit flag decides
     * whether submitAll follows it.
     */
    private void saveOrSubmit(boolean isSubmit) {
        submitMode = isSubmit;
        showProgressDialog(appContext);
        if (troubleMode){
            troubleIndex = 0;
            nextTroubleItem();
        }
        else{
            inspectIndex = 0;
            nextInspectItem();
        }
    }

    /**
     * 校验各项已填写后开始上传图片
     */
    private void submitAll() {
        if (troubleMode) {
            failedTroubleItems.clear();
            TroubleItem unfilled = null;
            boolean hasSelected = false;
            for (TroubleItem t : troubleItems) {
                if (!t.isOk()) {
                    unfilled = t;
                    break;
                }
                if (t.isSel())
                    hasSelected = true;
            }
            if (!hasSelected && unfilled == null) {
                MessageUtils.showToastText(0, getString(R.string.add_task_detail_no_sel));
                itemAdapter.notifyDataSetChanged();
                return;
            }
            if (unfilled != null) {
                String itemDetail = unfilled.getItemDetail();
                if (!StringUtils2.isEmpty(unfilled.getItemTitle()))
                    itemDetail = unfilled.getItemTitle() + " " + unfilled.getItemDetail();
                MessageUtils.showToastText(0, itemDetail + ", " + getString(R.string.add_task_detail_no_fill));
                itemAdapter.notifyDataSetChanged();
                return;
            }
            showProgressDialogWithMessage(appContext, getString(R.string.uploading));
            AppUtils.requireLogin(dataService, appContext, new ActionCallback2() {
                @Override
                public void onSuccess() {
                    restartTroublePicUploads();
                }
            });
        } else {
            // Clearing the retry queue keeps items queued by an earlier attempt out of this
            // submission.
            pendingInspectItems.clear();
            InspectItem unfilled = null;
            // An inspection item counts as unfilled when isOk is 0; the first such item is
            // reported and the upload does not start.
            for (InspectItem i : inspectItems) {
                if (i.getIsOk() == 0) {
                    unfilled = i;
                    break;
                }
            }
            if (unfilled != null) {
                String itemDetail = unfilled.getItemDetail();
                if (!StringUtils2.isEmpty(unfilled.getItemTitle()))
                    itemDetail = unfilled.getItemTitle() + " " + unfilled.getItemDetail();
                MessageUtils.showToastText(0, itemDetail + ", " + getString(R.string.add_task_detail_no_fill));
                itemAdapter.notifyDataSetChanged();
                return;
            }
            showProgressDialogWithMessage(appContext, getString(R.string.uploading));
            AppUtils.requireLogin(dataService, appContext, new ActionCallback2() {
                @Override
                public void onSuccess() {
                    restartInspectPicUploads();
                }
            });
        }
    }

    /**
     * selectItem and selectItem1 are colon-separated lists. For each position in the selected list
     * whose value appears among the options, ":" plus that position is appended. For example,
     * selected "B:C" with options "A:B:C" gives ":0:1", which is returned as "0:1". A null or
     * empty selection returns "".
     */
    private String buildSelectedOptions(InspectItem i) {
        String selected = i.getSelectItem();
        String out = "";
        if (selected != null && !selected.isEmpty()) {
            String[] selIndex = selected.split(":");
            for (int idx = 0; idx < selIndex.length; idx++) {
                String options = i.getSelectItem1();
                if (options != null && !options.isEmpty()) {
                    String[] optAry = options.split(":");
                    for (String opt : optAry) {
                        if (selIndex[idx].equals(opt))
                            out += ":" + idx;
                    }
                }
            }
        }
        // Drops the leading colon; an empty result is returned as it is.
        return out.length() > 1 ? out.substring(1, out.length()) : out;
    }

    /**
     * When the keyboard closes, the list is redrawn; the keyboard opening only reaches the log
     * call.
     */
    private void listenKeyboard(Activity activity) {
        KeyboardHeightWatcher provider = new KeyboardHeightWatcher(activity);
        provider.setListener(new KeyboardHeightWatcher.KeyboardListener() {

            @Override
            public void onKeyboardChanged(boolean isShow, int keyboardHeight) {
                ZL.logMessage("666666666", "isShow = [" + isShow + "], keyboardHeight = [" + keyboardHeight + "]");
                if (!isShow)
                    itemAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * If the intent has no extras, reading them throws and is caught, leaving sheetUid "" and
     * troubleMode false; if extras exist without "uid", sheetUid becomes null. The fields after
     * the try block are set in every case.
     */
    private void readIntentArgs() {
        Bundle i = getIntent().getExtras();
        sheetUid = "";
        try {
            sheetUid = (String) i.get("uid");
            troubleMode = i.getBoolean("trouble", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        appContext = this;
        dataService = LocalDatabase.getInstance(this);
        imageDir = AppUtils.getPicDir();
        picEnabled = AppUtils.getConfigValue("200", dataService);
    }

    private void prepareBaseLayout() {
    }

    /**
     * Returns at once if location is on or the GPS provider is enabled. Otherwise a dialog offers
     * the location settings screen, opened with request code 901, and onActivityResult starts
     * locating if the user turned location on. Cancel only shows a toast.
     */
    private void checkGpsEnabled() {
        if (AppUtils.isLocationEnabled(this))
            return;
        LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            return;

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setMessage(R.string.gps_fail);

        builder.setPositiveButton(getString(R.string.ok2), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 901);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                MessageUtils.showContextToastResource(PreventiveActivity.this, R.string.key_gps_fail);
            }
        });
        builder.show();
    }

    /**
     * Looks up the station header, the picture block and the five worker rows. The station header
     * and the five arrow icons send their clicks to onClick.
     */
    private void bindViews() {
        stationLayout = (LinearLayout) findViewById(R.id.show_station);
        stationIdView = (TextView) findViewById(R.id.station_id);
        stationNameView = (TextView) findViewById(R.id.station_name);
        stationAddressView = (TextView) findViewById(R.id.station_address);
        LinearLayout pic = (LinearLayout) findViewById(R.id.pic);
        final TextView pic_title = (TextView) findViewById(R.id.pic_title);
        // picEnabled must be set before this runs; only the value "0" hides the block.
        pic.setVisibility(picEnabled.equals("0") ? View.GONE : View.VISIBLE);
        workerRow1 = (RelativeLayout) findViewById(R.id.pic_rl1);
        workerRow2 = (RelativeLayout) findViewById(R.id.pic_rl2);
        workerRow3 = (RelativeLayout) findViewById(R.id.pic_rl3);
        workerRow4 = (RelativeLayout) findViewById(R.id.pic_rl4);
        workerRow5 = (RelativeLayout) findViewById(R.id.pic_rl5);
        worker1Input = (EditText) findViewById(R.id.pic1);
        worker2Input = (EditText) findViewById(R.id.pic2);
        worker3Input = (EditText) findViewById(R.id.pic3);
        worker4Input = (EditText) findViewById(R.id.pic4);
        worker5Input = (EditText) findViewById(R.id.pic5);

        picNext1 = findViewById(R.id.pic_next1);
        picNext2 = findViewById(R.id.pic_next2);
        picNext3 = findViewById(R.id.pic_next3);
        picNext4 = findViewById(R.id.pic_next4);
        picNext5 = findViewById(R.id.pic_next5);

        stationLayout.setOnClickListener(this);
        picNext1.setOnClickListener(this);
        picNext2.setOnClickListener(this);
        picNext3.setOnClickListener(this);
        picNext4.setOnClickListener(this);
        picNext5.setOnClickListener(this);
        startTimeInput = (EditText) findViewById(R.id.start_time);
    }

    /**
     * imageDir and uploadUrl are set before the null check, so uploads have a target even when the
     * sheet is missing. An empty station number or address is shown as a label followed by a
     * placeholder.
     */
    private void bindWorkSheet() {
        imageDir = AppUtils.getPicDir();
        uploadUrl = AppUtils.getPicUploadUrl();
        if (workSheet == null)
            return;
        stationInfo = dataService.getStationByNo(workSheet.getStationNo());
        if (stationInfo != null) {
            String siteId = stationInfo.getSno();
            if (siteId == null || siteId.isEmpty())
                siteId = getString(R.string.site_id_no) + AppUtils.getPlaceholder();

            stationIdView.setText(siteId);
            stationNameView.setText(stationInfo.getStationName());

            String address = stationInfo.getStationAb();
            if (address == null || address.isEmpty())
                address = getString(R.string.task_item_address) + AppUtils.getPlaceholder();
            stationAddressView.setText(address);
        }
        startTimeInput.setText(StringUtils2.formatDateTime(workSheet.getStarttime()));
        List<EntryWorker> wk = workSheet.getWorkers();
        if (wk != null) {
            for (EntryWorker w : wk) {
                // Worker indexes 0 to 4 map to rows 1 to 5; a worker with any other index is not
                // shown.
                switch (w.getWorkerindex()) {
                    case 0:
                        workerRow1.setVisibility(View.VISIBLE);
                        worker1Input.setText(w.getWorkerName());
                        workerPic1 = AppUtils.toPicData(w);
                        break;
                    case 1:
                        workerRow2.setVisibility(View.VISIBLE);
                        worker2Input.setText(w.getWorkerName());
                        workerPic2 = AppUtils.toPicData(w);
                        break;
                    case 2:
                        workerRow3.setVisibility(View.VISIBLE);
                        worker3Input.setText(w.getWorkerName());
                        workerPic3 = AppUtils.toPicData(w);
                        break;
                    case 3:
                        workerRow4.setVisibility(View.VISIBLE);
                        worker4Input.setText(w.getWorkerName());
                        workerPic4 = AppUtils.toPicData(w);
                        break;
                    case 4:
                        workerRow5.setVisibility(View.VISIBLE);
                        worker5Input.setText(w.getWorkerName());
                        workerPic5 = AppUtils.toPicData(w);
                        break;
                }
            }
        }
    }

    /**
     * Without read permission, the request is made with code 101, and onRequestPermissionsResult
     * calls this method again once it is granted. The selector allows the camera, allows the
     * gallery only when the feature check passes, returns one image and replies with request code
     * 2.
     */
    public void pickImage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            requestPermissionWithRationale(Manifest.permission.READ_EXTERNAL_STORAGE,
                    getString(R.string.mis_permission_rationale), 101);
            return;
        }

        MultiImageSelector multiImageSelector = MultiImageSelector.create();
        multiImageSelector.showCamera(true);
        multiImageSelector.showGallery(StringUtils2.isFeature209Enabled(dataService));
        multiImageSelector.count(1);
        multiImageSelector.multi();
        multiImageSelector.start(this, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        zimaBaseShowPwd = false;
        // The first selected path goes to every item currently flagged as clicked, and its capture
        // time is set from the adjusted clock. Each change is saved field by field, and the list
        // is redrawn.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            List<String> select = data.getStringArrayListExtra("select_result");
            String cap_path = select.get(0);
            if (troubleMode) {
                for (TroubleItem i : troubleItems) {
                    // Because of the else-if, a trouble item flagged for both its in and out
                    // photos only gets the in photo.
                    if (i.isClickMeIn()) {
                        i.setPathIn(cap_path);
                        i.setCapTimeIn(new Timestamp(StringUtils2.getAdjustedTimeMillis()));
                        dataService.updateTroubleItemField(i, "pathIn");
                    } else if (i.isClickMeOut()) {
                        i.setPathOut(cap_path);
                        i.setCapTimeOut(new Timestamp(StringUtils2.getAdjustedTimeMillis()));
                        dataService.updateTroubleItemField(i, "pathOut");
                    }
                }
            } else {
                for (InspectItem i : inspectItems) {
                    if (i.isClickMe()) {
                        i.setPath(cap_path);
                        i.setCapTime(new Timestamp(StringUtils2.getAdjustedTimeMillis()));
                        dataService.updateInspectItemField(i, "path");
                    }
                }
            }
            itemAdapter.notifyDataSetChanged();
        }
        if (requestCode == 666) {
            zimaBaseShowPwd = false;
        }
        // Reached when the user returns from the location settings opened by checkGpsEnabled;
        // locating starts only if location is now on.
        if (requestCode == 901) {
            if (AppUtils.isLocationEnabled(this)) {
                MessageUtils.showContextToastResource(this, R.string.key_gps_ok);
                startLocating();
            } else {
                dismissProgress();
                MessageUtils.showContextToastResource(this, R.string.key_gps_fail);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.get_location_ll:
                requestLocation();
                break;
            case R.id.save:
                saveOrSubmit(false);
                break;
            case R.id.submit:
                saveOrSubmit(true);
                break;
            case R.id.show_station:
                openStationDetail();
                break;
            case R.id.pic_next1:
                showPicDialog(workerPic1);
                break;
            case R.id.pic_next2:
                showPicDialog(workerPic2);
                break;
            case R.id.pic_next3:
                showPicDialog(workerPic3);
                break;
            case R.id.pic_next4:
                showPicDialog(workerPic4);
                break;
            case R.id.pic_next5:
                showPicDialog(workerPic5);
                break;
        }
    }

    /**
     * The callback passes longitude before latitude, and applyLocation takes latitude first, so
     * the two are swapped here on purpose. The work runs on the UI thread because the list and
     * dialogs are updated.
     */
    @Override
    public void procLocation(final Double Longitude, final Double Latitude, final Double altitude, final String address) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (StringUtils2.isEmpty(address)) {
                    getString(R.string.google_maps_nodata);
                }
                applyLocation(Latitude, Longitude, altitude, address);
                dismissProgress();
                stopLocation();
            }
        });
    }

    /**
     * In inspection mode only the first flagged item gets latitude, longitude and altitude; if
     * none is flagged, locating stops without a redraw. In trouble mode every item flagged for its
     * in or out photo gets that side's coordinates, with no altitude.
     */
    private void applyLocation(double lat, double lng, double alt, String addr) {
        if (!troubleMode) {
            boolean found = false;
            for (InspectItem i : inspectItems) {
                if (i.isClickMe()) {
                    i.setLat(lat);
                    i.setLng(lng);
                    i.setAlt(alt);
                    dataService.updateInspectItemField(i, "lat");
                    found = true;
                    break;
                }
            }
            if (!found) {
                finishLocating();
                return;
            }
        } else {
            for (TroubleItem t : troubleItems) {
                if (t.isClickMeIn()) {
                    t.setLatIn(lat);
                    t.setLngIn(lng);
                    dataService.updateTroubleItemField(t, "locationIn");
                }
                if (t.isClickMeOut()) {
                    t.setLatOut(lat);
                    t.setLngOut(lng);
                    dataService.updateTroubleItemField(t, "locationOut");
                }
            }
        }
        itemAdapter.notifyDataSetChanged();
        finishLocating();
    }

    /**
     * Shows the progress dialog and starts locating through the base class with both flags true;
     * the fix comes back through procLocation.
     */
    public void startLocating() {
        showProgressDialog(this);
        startLocation(true, true);
    }

    /**
     * The receiver is unregistered here and a new one is registered in onResume, so broadcasts are
     * only handled while the screen is in the foreground.
     */
    @Override
    public void onPause() {
        ZL.logMessage("PreventiveActivity:onPause", this.toString());
        unregisterReceiver(broadcastReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        broadcastReceiver = new PreventiveReceiver();//动态注册广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("www.quaroren.com.preventive_broadcast ");
        registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Closes the progress dialog and stops any location request still running.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        finishLocating();
    }

    /**
     * Handles the reply to a detail upload; a null RetInfo returns false without calling the
     * superclass. After an inspection upload, any queued items lead to the retry prompt; otherwise
     * every item is marked uploaded and the screen closes. After a trouble upload with no
     * failures, both upload flags of every item are set and saved under "isUpload" before closing.
     */
    @Override
    public boolean procMsg(Message msg) {
        if (msg.what == 26519) {
            RetInfo info = (RetInfo) msg.obj;
            if (info == null)
                return false;

            if (pendingInspectItems.size() > 0) {
                AppUtils.showConfirmDialog(appContext, getString(R.string.prevent_retryupload_img), new StateCallback() {
                    @Override
                    public void onPrimaryState() {
                    }

                    @Override
                    public void onSecondaryState() {
                        restartRetryUploads();
                    }
                });
            } else {
                dismissProgress();
                MessageUtils.showToastText(0, getString(R.string.em_upfinish));
                for (InspectItem i : inspectItems) {
                    i.setIsUpload((short) 1);
                    dataService.updateInspectItemField(i, "isUpload");
                }
                finish();
            }
        }
        if (msg.what == 26627) {
            RetInfo info = (RetInfo) msg.obj;
            if (info == null)
                return false;

            if (failedTroubleItems.size() > 0) {
                AppUtils.showConfirmDialog(appContext, getString(R.string.prevent_retryupload_img), new StateCallback() {
                    @Override
                    public void onPrimaryState() {
                    }

                    @Override
                    public void onSecondaryState() {

                    }
                });
            } else {
                dismissProgress();
                MessageUtils.showToastText(0, getString(R.string.em_upfinish));
                for (TroubleItem t : troubleItems) {
                    t.setUploadIn((short) 1);
                    t.setUploadOut((short) 1);
                    dataService.updateTroubleItemField(t, "isUpload");
                }
                finish();
            }
        }
        // Replies with any other code, and replies handled above, still reach the superclass
        // handler.
        return super.procMsg(msg);
    }

    /**
     * Any message with a non-zero arg1 closes the progress dialog after the superclass has seen
     * it.
     */
    @Override
    public void preProcMsg(Message msg) {
        super.preProcMsg(msg);
        if (msg.arg1 != 0)
            dismissProgress();
    }

    /**
     * Only request code 101, the storage permission asked for by pickImage, is handled here;
     * granting it reopens the picker, and every other code goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int resultCode, @NonNull String[] permissions, @NonNull int[] grantResult) {
        if (resultCode == 101) {
            if (grantResult[0] == PackageManager.PERMISSION_GRANTED)
                pickImage();
        } else {
            super.onRequestPermissionsResult(resultCode, permissions, grantResult);
        }
    }

    /**
     * Shows an explanation dialog first when the system says a rationale is due, and requests the
     * permission when the user confirms it; otherwise the permission is requested directly.
     */
    private void requestPermissionWithRationale(final String permission, final String rationale, final int requestCode) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            new AlertDialog.Builder(this).setTitle(R.string.mis_permission_dialog_title).setMessage(rationale)
                    .setPositiveButton(R.string.mis_permission_dialog_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(PreventiveActivity.this, new String[]{permission}, requestCode);
                                }
                            })
                    .setNegativeButton(R.string.mis_permission_dialog_cancel, null).create().show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }

}
