/*
 * Photo grid for a work sheet, showing the sheet's photos followed by one extra "add" slot. A tap
 * first requires the sheet to have a finish location. Then it opens the photo full size, or, for a
 * slot showing the placeholder, starts the image picker. pickImage asks for storage permission
 * (request code 101) before starting the selector (request code 2), and both results go back to
 * the host activity. A long press is handled by PhotoLongClickListener, which reads these fields
 * through ClearPhotoCallback.
 */
package com.quaroren.zima.adapter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.quaroren.zima.data.entity.PhotoData;
import com.quaroren.zima.data.entity.WorkSheel;
import com.quaroren.zima.picasso.multi_image_selector.MultiImageSelector;
import com.quaroren.zima.LocalDatabase;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.MessageUtils;
import com.quaroren.zima.util.StringUtils2;
import com.quaroren.zimaemnew.R;

import java.util.ArrayList;
import java.util.List;

public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {
	/**
	 * Package-private so PhotoLongClickListener and ClearPhotoCallback can change the list and the
	 * database.
	 */
	List<PhotoData> photos = new ArrayList<PhotoData>();
	Activity activity;
	LocalDatabase helper;
	WorkSheel workSheet;

	public PhotoAdapter(Activity activity, List<PhotoData> photos, WorkSheel workSheet) {
		this.activity = activity;
		this.photos = photos;
		this.workSheet = workSheet;
		helper = LocalDatabase.getInstance(activity);
	}

	@Override
	public void onBindViewHolder(final PhotoViewHolder holder, final int position) {
		// Placeholder set first so a recycled holder starts clean.
		holder.imageView.setImageDrawable(AppUtils.getDrawable(activity, R.drawable.add_img));
		// position == photos.size() is the extra add slot that getItemCount reserves.
		if (position == photos.size()) {
			holder.imageView.setImageDrawable(AppUtils.getDrawable(activity, R.drawable.add_img));
		} else {
			String url = photos.get(position).getPath();
			AppUtils.loadImage(url, activity, holder.imageView);
		}
		holder.imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Whether a slot counts as "add" depends on the drawable it currently shows, not
				// on its position.
				boolean isPlaceHolder = AppUtils.isShowingDrawable(activity, holder.imageView, R.drawable.add_img);
				if (workSheet.getFinishAddr() != null) {
					workSheet.getFinishAddr().isEmpty();
				}
				// A null or zero finishL means no GPS fix yet, so the toast asks for location and
				// the action stops.
				if (workSheet.getFinishL() == null || workSheet.getFinishL() == 0) {
					MessageUtils.showToastText(0, activity.getString(R.string.gps_get_location));
					return;
				}
				if (!isPlaceHolder) {
					AppUtils.showBigImage(activity, photos.get(position).getPath());
				} else {
					pickImage();
				}
			}
		});
		// The listener stores the position from bind time.
		holder.imageView.setOnLongClickListener(new PhotoLongClickListener(this, holder, position));
	}

	/**
	 * When Android says a rationale is due, a dialog is shown first, and only its OK button sends
	 * the request; Cancel sends nothing. Otherwise the permission is requested directly. The
	 * result reaches the activity's onRequestPermissionsResult with requestCode.
	 */
	private void requestPermissionWithRationale(final String permission, final String rationale, final int requestCode) {
		final Activity thisActivity = activity;
		if (ActivityCompat.shouldShowRequestPermissionRationale(thisActivity, permission)) {
			new AlertDialog.Builder(activity)
					.setTitle(R.string.mis_permission_dialog_title)
					.setMessage(rationale)
					.setPositiveButton(R.string.mis_permission_dialog_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ActivityCompat.requestPermissions(thisActivity, new String[]{permission}, requestCode);
						}
					})
					.setNegativeButton(R.string.mis_permission_dialog_cancel, null)
					.create().show();
		} else {
			ActivityCompat.requestPermissions(thisActivity, new String[]{permission}, requestCode);
		}
	}

	@Override
	public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new PhotoViewHolder(LayoutInflater.from(activity).inflate(R.layout.list_item_img, parent, false));
	}

	public void pickImage() {
		// READ_EXTERNAL_STORAGE was added in API 16, so the runtime check runs only from
		// JELLY_BEAN on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
				&& ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			requestPermissionWithRationale(
					Manifest.permission.READ_EXTERNAL_STORAGE,
					activity.getString(R.string.mis_permission_rationale),
					101);
		} else {
			MultiImageSelector selector = MultiImageSelector.create();
			selector.showCamera(true);
			// The gallery is offered only when the feature flag read from the local database is
			// on; the camera is always offered, with a limit of one image.
			selector.showGallery(StringUtils2.isFeature209Enabled(helper));
			selector.count(1);
			selector.multi();
			// The selection comes back to the activity's onActivityResult with request code 2.
			selector.start(activity, 2);
		}
	}

	@Override
	public int getItemCount() {
		// One more than the photo count, for the trailing add slot.
		return photos.size() +1;
	}

	class PhotoViewHolder extends RecyclerView.ViewHolder {
		ImageView imageView;

		PhotoViewHolder(View itemView) {
			super(itemView);
			imageView = (ImageView) itemView.findViewById(R.id.img);
		}
	}
}
