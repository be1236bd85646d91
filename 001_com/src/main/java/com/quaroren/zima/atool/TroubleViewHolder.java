/*
 * Shows one trouble record as a list row with two photo slots (in and out), two location slots, a
 * remark field and a selection box, and writes the user's edits back to the local database field
 * by field. createView wires the views once; bindData fills them for the current item and decides
 * whether the title is red. Clicks and long clicks read the `item` field set by the last bindData,
 * mark which item and slot were tapped across the shared list, then open a photo, start a capture,
 * request a new location or clear a photo. Remark edits are saved when the soft keyboard hides.
 */
package com.quaroren.zima.atool;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quaroren.zima.ZimaApplication;
import com.quaroren.zima.adapter.BaseListAdapter;
import com.quaroren.zima.data.entity.TroubleItem;
import com.quaroren.zima.LocalDatabase;
import com.quaroren.zima.picasso.multi_image_selector.MultiImageSelector;
import com.quaroren.zima.tools.KeyboardHeightWatcher;
import com.quaroren.zima.tools.StateCallback;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.StringUtils2;
import com.quaroren.zimaemnew.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the click and long-click listener for every interactive child, so onClick
 * and onLongClick tell the views apart by id.
 */
public class TroubleViewHolder extends BaseHolder<TroubleItem>
        implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Obtained from the application context, so it lives beyond any one Activity and is shared by
     * every holder.
     */
    private LocalDatabase database = LocalDatabase.getInstance(ZimaApplication.getGlobalContext());
    private ImageView inImage;
    private ImageView outImage;
    private TextView titleView;
    private EditText remarkInput;
    private ImageView deleteButton;
    /**
     * Set only by bindData; every listener and the keyboard callback read it when they fire, so
     * they act on the item bound at that moment.
     */
    private TroubleItem item;
    private TextView locationInText;
    private TextView locationOutText;
    /**
     * Created lazily by showRemarkDialog and kept for the life of the holder, so each holder
     * registers at most one keyboard listener.
     */
    private KeyboardHeightWatcher inputDialog;
    /**
     * The adapter's own data list, kept by reference so the tap flags can be reset on every row's
     * item, not only this one.
     */
    List<TroubleItem> items = new ArrayList<>();
    BaseListAdapter adapter;
    private LinearLayout locationInLayout;
    private LinearLayout locationOutLayout;
    private CheckBox selectBox;

    /**
     * The list and adapter passed here must be the ones that drive this row; onClick walks the
     * list and later refreshes the adapter.
     */
    public TroubleViewHolder(Context context, BaseListAdapter adapter, List<TroubleItem> data) {
        super(context);
        this.items=data;
        this.adapter=adapter;

    }

    /**
     * The context must be an Activity, or the cast throws ClassCastException. The result arrives
     * in that Activity's permission callback under the given request code.
     */
    private void requestPermission(final String permission, String rationale, final int requestCode) {
        Activity activity = (Activity) context;
        // True when the user has already refused once. Then the rationale dialog comes first and
        // asks again only on OK; Cancel just closes it.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.mis_permission_dialog_title)
                    .setMessage(rationale)
                    .setPositiveButton(R.string.mis_permission_dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, requestCode);
                        }
                    })
                    .setNegativeButton(R.string.mis_permission_dialog_cancel, null)
                    .create().show();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

    /**
     * The Activity passed in is used only the first time; later calls return at once because the
     * watcher already exists.
     */
    private final void showRemarkDialog(final Activity activity) {
        if(inputDialog == null) {
            inputDialog = new KeyboardHeightWatcher(activity);
            inputDialog.setListener(new KeyboardHeightWatcher.KeyboardListener() {
                @Override
                public void onKeyboardChanged(boolean visible, int height) {
                    // Save the remark once the keyboard is hidden, from the row on screen: the list also
                    // builds rows only to measure them, and their empty fields would overwrite the remark
                    if (!visible && remarkInput.isShown()) {
                        item.setRemark(remarkInput.getText().toString().trim());
                        database.updateTroubleItemField(item, "remark");
                    }
                }
            });
        }
    }

    @Override
    protected View createView(Context context) {
        // Children are looked up once here and kept in fields, so bindData can refill the same
        // views without searching again.
        View view = View.inflate(context, R.layout.list_item_trouble, null);
        inImage = (ImageView) view.findViewById(R.id.imgIn);
        outImage = (ImageView) view.findViewById(R.id.imgOut);
        titleView = (TextView) view.findViewById(R.id.title);
        remarkInput = (EditText) view.findViewById(R.id.remark);
        deleteButton = (ImageView) view.findViewById(R.id.delete);
        locationInText = (TextView) view.findViewById(R.id.locationIn);
        locationOutText = (TextView) view.findViewById(R.id.locationOut);
        locationInLayout = (LinearLayout) view.findViewById(R.id.locationRootIn);
        locationOutLayout = (LinearLayout) view.findViewById(R.id.locationRootOut);
        selectBox = (CheckBox) view.findViewById(R.id.checkBox);

        inImage.setOnClickListener(this);
        outImage.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        locationInLayout.setOnClickListener(this);
        locationOutLayout.setOnClickListener(this);
        // Only the two photos take long clicks; they are how a chosen picture is cleared.
        inImage.setOnLongClickListener(this);
        outImage.setOnLongClickListener(this);
        selectBox.setOnClickListener(this);

        return view;
    }
    /**
     * Opens the image selector for one picture, or asks for storage access first if it is missing.
     */
    public void pickImage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // READ_EXTERNAL_STORAGE exists as a runtime permission only from API 16 (Jelly Bean),
            // so older devices skip the check.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, context.getString(R.string.mis_permission_rationale), 101);
                // Returns without opening the selector, so the user must tap the slot again once
                // access has been granted.
                return;
            }
        }
        // Camera always offered, gallery only when the feature check on the database passes, and
        // at most one image chosen.
        MultiImageSelector instance = MultiImageSelector.create();
        instance.showCamera(true);
        instance.showGallery(StringUtils2.isFeature209Enabled(database));
        instance.count(1);
        instance.multi();
        // The chosen image comes back to the hosting Activity's result handler under request code
        // 2, not to this holder.
        instance.start((Activity)context, 2);
    }
    @Override
    protected void bindData(TroubleItem item) {
        // A null item leaves the views and the `item` field as they were.
        if(item == null) {
            return;
        }
        this.item = item;
        // The fields are filled only if the database still has a record for this item. Otherwise
        // only `item` changes and the views keep what they showed before.
        boolean userTransId = database.getTroubleItem(item) != null;
        if(userTransId) {
            String detail = item.getItemDetail();
            String title = item.getItemTitle();
            // With a title the row reads title, a space, then detail, for example "Pump leak" as
            // the title and "B2" as the detail give "Pump leak B2".
            if (title != null) {
                detail = title + " " + detail;
            }
            // A latitude of exactly 0 counts as no location, so that text view is not written.
            if (item.getLatIn() != 0) {
                locationInText.setText(item.getLatIn() + ", " + item.getLngIn());
            }
            if (0 != item.getLatOut()) {
                locationOutText.setText(item.getLatOut() + ", " + item.getLngOut());
            }
            // An empty path shows the add_img placeholder. Later checks compare against that
            // drawable to decide whether a photo exists.
            if (!StringUtils2.isEmpty(item.getPathIn())) {
                AppUtils.loadImage(item.getPathIn(), context, inImage);
            } else {
                inImage.setImageResource(R.drawable.add_img);
            }
            if (!StringUtils2.isEmpty(item.getPathOut())) {
                AppUtils.loadImage(item.getPathOut(), context, outImage);
            } else {
                outImage.setImageResource(R.drawable.add_img);
            }
            titleView.setText(detail);
            remarkInput.setText(item.getRemark());

            // A selected item is only complete with both photos and a remark
            boolean allOk = !AppUtils.isShowingDrawable(context, inImage, R.drawable.add_img);
            // Example: a selected item with an in-photo and a remark but the out slot still on the
            // placeholder gives allOk false, so the title turns red.
            if (AppUtils.isShowingDrawable(context, outImage, R.drawable.add_img)) {
                allOk = false;
            }
            if (StringUtils2.isEmpty(remarkInput.getText().toString().trim())) {
                allOk = false;
            }
            selectBox.setChecked(item.isSel());
            boolean isSelect = selectBox.isChecked();
            // An unselected item counts as complete whatever its photos or remark, so only
            // selected rows can show red.
            if (!isSelect) {
                allOk = true;
            }
            int textColor = AppUtils.getColor(context, allOk ? R.color.dark_grey : R.color.red);
            titleView.setTextColor(textColor);
            // The result is stored on the item itself, so code that holds the list can read
            // completeness without redrawing rows.
            item.setOk(allOk);
            remarkInput.setText(this.item.getRemark());
            // Must come after the views are bound; it only creates the keyboard watcher the first
            // time.
            showRemarkDialog((Activity) context);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.imgIn:
                // Clears both tap flags on every item, then sets one on this item. Afterwards
                // exactly this item is marked, with the in or out flag telling which slot was
                // tapped.
                for (TroubleItem item3 : items) {
                    item3.setClickMeIn(false);
                    item3.setClickMeOut(false);
                }
                item.setClickMeIn(true);

                // A real photo opens full size; the placeholder starts picking a new image
                // instead.
                if (!AppUtils.isShowingDrawable(context, inImage, R.drawable.add_img)) {
                    AppUtils.showBigImage(context, item.getPathIn());
                } else {
                    pickImage();
                }
                break;
            case R.id.imgOut:
                for (TroubleItem item3 : items) {
                    item3.setClickMeIn(false);
                    item3.setClickMeOut(false);
                }
                item.setClickMeOut(true);

                if (!AppUtils.isShowingDrawable(context, outImage, R.drawable.add_img)) {
                    AppUtils.showBigImage(context, item.getPathOut());
                } else {
                    pickImage();
                }
                break;
            case R.id.locationRootIn:
                for (TroubleItem item3 : items) {
                    item3.setClickMeIn(false);
                    item3.setClickMeOut(false);
                }
                item.setClickMeIn(true);

                // With no stored location (latitude 0) the request goes out at once. Otherwise the
                // user first confirms replacing the existing location.
                if (item.getLatIn() == 0) {
                    // Sends the item id as a string. A receiver must register this exact action
                    // string, trailing space included.
                    AppUtils.sendBroadcast("www.quaroren.com.preventive_broadcast ", item.getItemId() + "");
                } else {
                    AppUtils.showConfirmDialog(context, context.getString(R.string.prevent_holder_fresh_location), new StateCallback() {
                        @Override
                        public void onPrimaryState() {

                        }

                        @Override
                        public void onSecondaryState() {
                            // Only this branch of the confirm dialog sends the location request.
                            AppUtils.sendBroadcast("www.quaroren.com.preventive_broadcast ", "" + item.getItemId());
                        }
                    });
                }
                break;
            case R.id.locationRootOut:
                for (TroubleItem item3 : items) {
                    item3.setClickMeIn(false);
                    item3.setClickMeOut(false);
                }
                item.setClickMeOut(true);

                if (item.getLatOut() == 0) {
                    AppUtils.sendBroadcast("www.quaroren.com.preventive_broadcast ", item.getItemId() + "");
                } else {
                    AppUtils.showConfirmDialog(context, context.getString(R.string.prevent_holder_fresh_location), new StateCallback() {
                        @Override
                        public void onPrimaryState() {

                        }

                        @Override
                        public void onSecondaryState() {
                            AppUtils.sendBroadcast("www.quaroren.com.preventive_broadcast ", "" + item.getItemId());
                        }
                    });
                }
                break;
            case R.id.checkBox:
                // The CheckBox has already toggled itself when onClick runs, so its new state is
                // copied to the item and saved.
                item.setSel(selectBox.isChecked());
                database.updateTroubleItemField(item, "sel");
                // Rebinding every row recomputes allOk, so this row's title colour follows the new
                // selection.
                adapter.notifyDataSetChanged();
                break;
        }

    }
    @Override
    public boolean onLongClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.imgIn:
                for (TroubleItem item3 : items) {
                    item3.setClickMeIn(false);
                    item3.setClickMeOut(false);
                }
                item.setClickMeIn(true);

                // A long press on the placeholder does nothing; clearing is offered only when a
                // photo is shown.
                if (!AppUtils.isShowingDrawable(context, inImage, R.drawable.add_img)) {
                    AppUtils.showConfirmDialog(context, context.getString(R.string.add_task_detail_clear_pic), new StateCallback() {
                        @Override
                        public void onPrimaryState() {

                        }

                        @Override
                        public void onSecondaryState() {
                            Drawable drawable = AppUtils.getDrawable(context, R.drawable.add_img);
                            inImage.setImageDrawable(drawable);
                            // The path becomes an empty string, not null, which bindData reads as
                            // no photo and shows the placeholder.
                            item.setPathIn("");
                            database.updateTroubleItemField(item, "pathIn");
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
                break;
            case R.id.imgOut:
                for (TroubleItem item3 : items) {
                    item3.setClickMeIn(false);
                    item3.setClickMeOut(false);
                }
                item.setClickMeOut(true);

                if (!AppUtils.isShowingDrawable(context, outImage, R.drawable.add_img)) {
                    AppUtils.showConfirmDialog(context, context.getString(R.string.add_task_detail_clear_pic), new StateCallback() {
                        @Override
                        public void onPrimaryState() {

                        }

                        @Override
                        public void onSecondaryState() {
                            Drawable drawable = AppUtils.getDrawable(context, R.drawable.add_img);
                            outImage.setImageDrawable(drawable);
                            item.setPathOut("");
                            database.updateTroubleItemField(item, "pathOut");
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
                break;
            default:
                break;
        }
        // Returns true even for views it ignores, so a long press is consumed and never also fires
        // onClick.
        return true;
    }
}
