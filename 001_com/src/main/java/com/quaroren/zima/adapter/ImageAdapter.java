/*
 * RecyclerView adapter that shows thumbnails for a list of PhotoData. Each path is added to the
 * thumbnail base URL, and a tap opens the full image from the full-size base URL.
 */
package com.quaroren.zima.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.quaroren.zima.data.entity.PhotoData;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zimaemnew.R;

import java.util.ArrayList;
import java.util.List;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {
	/**
	 * The empty default list is replaced by the one passed to the constructor.
	 */
	private List<PhotoData> photos = new ArrayList<PhotoData>();
	private Activity activity;

	public ImageAdapter(Activity activity, List<PhotoData> photos) {
		this.activity = activity;
		this.photos = photos;
	}

	@Override
	public void onBindViewHolder(ImageViewHolder holder, final int position) {
		// Resets to the default image first, so a recycled holder does not show the previous photo
		// while the new one loads.
		holder.imageView.setImageDrawable(AppUtils.getDrawable(activity, R.drawable.moren));
		String baseUrl = AppUtils.getThumbBaseUrl(activity);
		// Path "a.jpg" becomes thumbnail base URL + "a.jpg".
		String thumbUrl = baseUrl + photos.get(position).getPath();
		AppUtils.loadImage(thumbUrl, activity, holder.imageView);
		holder.imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the position captured at bind time, which the adapter's rebinding keeps
				// current.
				AppUtils.showBigImage(activity, AppUtils.getFullBaseUrl(activity) + photos.get(position).getPath());
			}
		});
	}

	@Override
	public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ImageViewHolder(LayoutInflater.from(activity).inflate(R.layout.list_item_img, parent, false));
	}

	@Override
	public int getItemCount() {
		return photos.size();
	}

	class ImageViewHolder extends RecyclerView.ViewHolder {
		ImageView imageView;

		ImageViewHolder(View itemView) {
			super(itemView);
			imageView = (ImageView) itemView.findViewById(R.id.img);
		}
	}
}
