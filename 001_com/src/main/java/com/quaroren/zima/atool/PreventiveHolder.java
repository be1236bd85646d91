/*
 * Binds one InspectItem to a checklist row and writes the user's edits back to LocalDatabase.
 * createView inflates the row and wires its listeners. bindData overlays the locally saved fields
 * onto the item, then builds option checkboxes from the colon-separated option string and re-ticks
 * saved choices. It also derives the item's isOk flag and the title colour. The status switch,
 * option ticks, image and location taps each update a single field through updateInspectItemField
 * and call notifyDataSetChanged, so every row is rebound from stored data. selectList and
 * shouldNotChangeImage are shared between bindData and onCheckedChanged, and the flag must be true
 * around programmatic setChecked calls.
 */
package com.quaroren.zima.atool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quaroren.zima.ZimaApplication;
import com.quaroren.zima.adapter.LazyDataAdapter;
import com.quaroren.zima.data.entity.InspectItem;
import com.quaroren.zima.LocalDatabase;
import com.quaroren.zima.picasso.multi_image_selector.MultiImageSelector;
import com.quaroren.zima.tools.KeyboardHeightWatcher;
import com.quaroren.zima.tools.StateCallback;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.StringUtils2;
import com.quaroren.zima.widget.SwitchButton;
import com.quaroren.zimaemnew.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A single instance is the click, long-click and checked-change listener for the image, the
 * location area, the status switch and every option checkbox it creates. onCheckedChanged tells
 * the switch apart by view id and the two option styles apart by tag.
 */
public class PreventiveHolder extends BaseHolder<InspectItem> implements View.OnClickListener, View.OnLongClickListener,
	CompoundButton.OnCheckedChangeListener{
	
	private TextView title;

	private ImageView img;
	
	private TextView titleBlack;
	
	private TextView location;

	private LinearLayout checkboxs;

	private EditText edtRemark;

	private InspectItem item;
	
	private LocalDatabase db = LocalDatabase.getInstance(ZimaApplication.getGlobalContext());

	LazyDataAdapter adapter;

	private LinearLayout locationLl;
	private SwitchButton status;
	

	/**
	 * Options parsed from getSelectItem split on ":". It is null when the item has no option
	 * string.
	 */
	private String[] morePossibleReason;
	private KeyboardHeightWatcher watch;
	
	/**
	 * Options currently chosen in this row. bindData refills it from the saved selection, and
	 * onCheckedChanged joins it back into selectItem1.
	 */
	private List<String> selectList = new ArrayList<>();

	/**
	 * While true, onCheckedChanged ignores option callbacks, so ticking saved choices during
	 * binding is not written back as a user edit.
	 */
	private boolean shouldNotChangeImage = false;

	/**
	 * The adapter's whole item list, used to clear the clickMe flag on every item before flagging
	 * this row's item.
	 */
	List<InspectItem> items;
	public PreventiveHolder(Context context, LazyDataAdapter adpter, List<InspectItem> item) {
		super(context);
		this.items = item;
		this.adapter = adpter;
	}
	/**
	 * 申请权限
	 */
	private void requestPermission(final String permission, String rationale, final int requestCode) {
		// The context must be an Activity, both for this check and for the request. Android
		// delivers the grant result to that Activity's permission callback with the given request
		// code.
		if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission)) {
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
			//默认第一次申请的时候调用。
			ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, requestCode);
		}
	}


	private void initRemarkInput(Activity act){
		// Only one watcher is created per holder. Its listener reads the item and edtRemark fields
		// when it fires, so it saves into whichever item the holder is bound to at that moment.
		if(watch == null) {
			watch = new KeyboardHeightWatcher(act);
			watch.setListener(new KeyboardHeightWatcher.KeyboardListener() {
				@Override
				public void onKeyboardChanged(boolean isShow, int height) {
					// only the row on screen: the list also builds rows to measure them, with empty remarks
					if (!isShow && edtRemark.isShown()) {
						// The trimmed remark is stored, and only the "remark" field is updated.
						item.setRemark(edtRemark.getText().toString().trim());
						db.updateInspectItemField(item, "remark");
					}
				}
			});

		}
	}
	
	@Override
	protected View createView(Context context) {
		View normalView = View.inflate(context, R.layout.list_item_preventive, null);
		checkboxs = (LinearLayout) normalView.findViewById(R.id.checkboxs);
		edtRemark = (EditText) normalView.findViewById(R.id.remark);
		title = (TextView) normalView.findViewById(R.id.title);
		titleBlack = (TextView) normalView.findViewById(R.id.title_black);
		img = (ImageView) normalView.findViewById(R.id.img);
		location = (TextView) normalView.findViewById(R.id.location);
		locationLl = (LinearLayout) normalView.findViewById(R.id.location_ll);
		status = (SwitchButton) normalView.findViewById(R.id.status);
		img.setOnClickListener(this);
		img.setOnLongClickListener(this);
		locationLl.setOnClickListener(this);
		status.setOnCheckedChangeListener(this);
		return normalView;
	}

	public void openImagePicker() {
		// When permission is missing, this call only requests it, and the picker does not open
		// until the user taps again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
				&& ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// 同意返回 0，拒绝是 -1

			requestPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE,
					context.getString(R.string.mis_permission_rationale),
					101);

		} else {
			MultiImageSelector selector = MultiImageSelector.create();
			selector.showCamera(true);
			//选择是显示缓存原图还是从相册选图
			selector.showGallery(StringUtils2.isFeature209Enabled(db));
			selector.count(1);// 单选图
			selector.multi();
			// Request code 2. The picked image comes back to the hosting Activity's result
			// handler, not to this holder.
			selector.start((Activity) context, 2);
		}
	}
	
	@Override
	protected void bindData(final InspectItem item) {
		if(item == null){
			return;
		}
		this.item = item;
		// The row's item may be stale, so the fields saved earlier in the local database replace
		// it, including the selection, remark, location, status and image path.
		InspectItem item1 = db.getInspectItem(item);//找到本地更新数据，不是立即更新本地的
		if(item1 != null){
			this.item.setPath(item1.getPath());
			this.item.setSelectItem1(item1.getSelectItem1());
			this.item.setRemark(item1.getRemark());
			this.item.setLat(item1.getLat());
			this.item.setLng(item1.getLng());
			this.item.setAlt(item1.getAlt());
			this.item.setStatus(item1.getStatus());
			this.item.setIsOk(item1.getIsOk());
			this.item.setCapTime(item1.getCapTime());
		}
		// A recycled row still holds the previous item's checkboxes and selections, so both are
		// cleared before the new ones are built.
		checkboxs.removeAllViews();
		selectList.clear();
		String testName = "";
		testName = item.getItemDetail();
		testName = item.getItemTitle() == null ? testName : item.getItemTitle() + " " + testName;// 标题
		
		if(item.getLat() != 0){
			location.setText(""+this.item.getLat()+", "+this.item.getLng());
		}
		
		status.setChecked(this.item.getStatus() == 1);

		if(item.getPath() != null && !item.getPath().isEmpty()){
			AppUtils.loadImage(this.item.getPath(), context, img);
		}else{
			img.setImageResource(R.drawable.add_img);
		}
		titleBlack.setText("");
		title.setText(testName);
		edtRemark.setVisibility(this.item.getShowRemark() == 0 ? View.GONE : View.VISIBLE);
		edtRemark.setText(item.getRemark());
		String possible = item.getSelectItem();
		morePossibleReason = null;
		if(possible != null && !possible.isEmpty()){
			// For example, "Leak:Noise" gives two options, each turned into its own checkbox.
			morePossibleReason = possible.split(":");
		}
		
		if (morePossibleReason != null && morePossibleReason.length > 0 && this.item.getShowSel() != 0) {// 只要有选择题，就是有选择题目，否则只有图片
			// For item type 1, each box gets the tag 99, which onCheckedChanged reads as single
			// choice. For type 2, the options are multi-select. Any other type gets no boxes at
			// all.
			if (this.item.getItemType() == (short) 1) {// 单选
				for (String reason : morePossibleReason) {
					CheckBox radio = new CheckBox(context);
					radio.setText(reason);
					radio.setOnCheckedChangeListener(PreventiveHolder.this);
					radio.setTag(Integer.valueOf(99));
					radio.setTextColor(AppUtils.getColor(context, R.color.dark_grey));
					
					String mapResult1 = this.item.getSelectItem1();
					if (mapResult1 != null) {// 单选题是否已经选中
						String[] sequence = mapResult1.split(":");
						for (String resultIndex : sequence) {
							boolean same = StringUtils2.isStringEqual(resultIndex, reason);
							// The listener is already attached, so the flag must be true while
							// setChecked runs. Otherwise the saved tick would be handled as a new
							// user choice.
							shouldNotChangeImage = true;
							if (same) {
								radio.setChecked(true);
								shouldNotChangeImage = false;
								selectList.clear();
								selectList.add(reason);
							} else {
								radio.setChecked(false);
								shouldNotChangeImage = false;
								selectList.remove(reason);
							}
						}
					}
					checkboxs.addView(radio);
				}
			} else if (this.item.getItemType() == (short) 2) {// 多选
				for (String reason : morePossibleReason) {
					CheckBox ckb = new CheckBox(context);
					ckb.setText(reason);
					ckb.setOnCheckedChangeListener(this);
					ckb.setTextColor(AppUtils.getColor(context, R.color.dark_grey));
					shouldNotChangeImage = true;
					ckb.setChecked(false);
					shouldNotChangeImage = false;
					
					String resultItem = this.item.getSelectItem1();
					if (resultItem != null) {
						String[] sequences = resultItem.split(":");
						for (String resultIndex : sequences) {
							if (StringUtils2.isStringEqual(resultIndex, reason)) {
								shouldNotChangeImage = true;
								ckb.setChecked(true);
								shouldNotChangeImage = false;
								// Removing before adding keeps an option from being listed twice
								// when the saved string repeats it.
								selectList.remove(reason);
								selectList.add(reason);
							}
						}
					}
					checkboxs.addView(ckb);
				}
			}
		}

		// The image counts as present only when img is not showing the add placeholder.
		boolean b = !AppUtils.isShowingDrawable(context, img, R.drawable.add_img);
		if(this.item.getShowRemark() != 0){
			initRemarkInput((Activity) context);
			String remark = edtRemark.getText().toString().trim();
			b = b && (remark != null && !remark.isEmpty());
		}
		// A row passes when the image is present and some option is chosen, or options are hidden
		// (showSel 0). The remark must also be non-empty when the remark box is shown, and lat and
		// lng must not both be 0. For example, an image, showSel 0, the remark hidden and lat 31.2
		// give isOk 1 and a dark grey title.
		boolean isPass = selectList.size() != 0 || this.item.getShowSel() == 0;
        isPass = isPass && b;
        int ok;
		if(isPass && !(this.item.getLat() == 0 && this.item.getLng() == 0)){
			item.setIsOk((short) 1);
			ok = AppUtils.getColor(context, R.color.dark_grey);
		}else{
			ok = AppUtils.getColor(context, R.color.red);
			item.setIsOk((short) 0);
		}

		boolean noLocation = item.getLat() == 0 && item.getLng() == 0;
		boolean noRemark = StringUtils2.isEmpty(item.getRemark());
		boolean noSelection = StringUtils2.isEmpty(item.getSelectItem1());
		boolean statusOn = item.getStatus() == (short) 1;
		boolean noPath = StringUtils2.isEmpty(item.getPath());
		// An untouched row with status on also counts as OK: no location, remark, selection or
		// image. The title colour was already chosen above, so it stays red in this case.
		boolean now = noLocation && noRemark && statusOn && noSelection && noPath;
        if(now){
			item.setIsOk((short) 1);
		}
		title.setTextColor(ok);// 标题设置颜色
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(buttonView.getId() == R.id.status){// 状态开关
			// The switch maps checked to 1 and unchecked to 0, and only "status" is written.
			item.setStatus((short)(isChecked ? 1 :  0));
			db.updateInspectItemField(item, "status");
		}else{
			if (shouldNotChangeImage) {// 该校验表示数据回显的时候，勾选了选项，原因是在setchecked的时候，会自动回调oncheckedchangeListener让不需要的选中项被选中
				return;
			}
			String options = (String) buttonView.getText();
			String buttonName = buttonView.getClass().getSimpleName();
			if (isChecked) {
				// A single-choice tick clears the other choices first, so the list holds just the
				// new option. A multi-choice tick removes and re-adds the option to avoid a
				// duplicate.
				if (buttonView.getTag() != null && StringUtils2.isStringEqual(buttonView.getTag().toString(), "99")) {// 单选
					selectList.clear();
				} else {// 多选
					selectList.remove(options);
				}
				selectList.add(options);
			} else {
				selectList.remove(options);
			}
			// Each entry is followed by ":". For example, ["A","B"] gives "A:B:", and an empty
			// list stores "".
			String selectOption = "";
			Iterator iterator = selectList.iterator();
			while (iterator.hasNext()) {
				String optionIndex = (String) iterator.next();
				selectOption += optionIndex + ":";
			}
			item.setSelectItem1(selectOption);
			db.updateInspectItemField(item, "check");
		}		
		// The rebind rebuilds the checkboxes from the saved selection. This is what unticks the
		// previously chosen box in single-choice rows.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.img){
			// Exactly one item in the list ends up flagged with clickMe, namely this row's item.
			for(InspectItem  item : items){
				item.setClickMe(false);
			}
			item.setClickMe(true);
			if (!AppUtils.isShowingDrawable(context, img, R.drawable.add_img)) {
				AppUtils.showBigImage(context, item.getPath());
			}else {
				openImagePicker();
			}
		}else if(id == R.id.location_ll){
			for(InspectItem  item : items){
				item.setClickMe(false);
			}
			item.setClickMe(true);
			// With no latitude yet, the location request is broadcast at once with the item id as
			// text. Otherwise the user must confirm the refresh first.
			if(item.getLat() == 0){
				AppUtils.sendBroadcast("www.quaroren.com.preventive_broadcast ", item.getItemId()+"");
			}else{
				AppUtils.showConfirmDialog(context, context.getString(R.string.prevent_holder_fresh_location), new StateCallback() {
					@Override
					public void onPrimaryState() {
					}

					@Override
					public void onSecondaryState() {
						AppUtils.sendBroadcast("www.quaroren.com.preventive_broadcast ", item.getItemId()+"");
					}
				});
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		if(v.getId() == R.id.img){
			for(InspectItem  i : items){
				i.setClickMe(false);
			}
			item.setClickMe(true);
			if(AppUtils.isShowingDrawable(context, img, R.drawable.add_img)){
				// Nothing can be cleared while the placeholder is showing.
				return true;
			}
			AppUtils.showConfirmDialog(context, context.getString(R.string.add_task_detail_clear_pic), new StateCallback() {
				@Override
				public void onPrimaryState() {}

				@Override
				public void onSecondaryState() {
					Drawable drawable = AppUtils.getDrawable(context, R.drawable.add_img);
					img.setImageDrawable(drawable);//删除成功，加上删除图标
					// An empty path makes bindData show the add placeholder again and marks the
					// image as missing for the isOk check.
					item.setPath("");
					db.updateInspectItemField(item, "path");
					adapter.notifyDataSetChanged();
				}
			});
		}
		// The long press is always reported as consumed, so Android does not also deliver the
		// click that would open the image or the picker.
		return true;
	}

}
