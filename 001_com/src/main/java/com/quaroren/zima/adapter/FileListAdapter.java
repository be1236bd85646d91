/*
 * Shows file URIs as numbered rows with an icon picked from the extension. In normal mode the row
 * button removes the URI from the list; in edit mode it downloads remoteDir plus the file name to
 * localDir plus the name, and the name opens the file only once that local copy exists. A finished
 * download returns through DownloadCallback, which refreshes the list and calls openPdf or
 * openFile on the UI thread.
 */
package com.quaroren.zima.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaroren.zima.ViewPdfActivity;
import com.quaroren.zima.http.HttpUtil;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.MessageUtils;
import com.quaroren.zima.util.StringUtils2;
import com.quaroren.zimaemnew.R;

import java.io.File;
import java.util.List;

public class FileListAdapter extends BaseAdapter {
	private List<Uri> files;
	private Activity activity;
	private LayoutInflater inflater;

	private boolean editMode = false;
	private String remoteDir, localDir;

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	public void setLocalDir(String localDir) {
		this.localDir = localDir;
	}

	public void setRemoteDir(String remoteDir) {
		this.remoteDir = remoteDir;
	}

	public FileListAdapter(Context context, List<Uri> files) {
		// The cast requires an Activity, which is used to start the PDF viewer and resolve
		// colours; any other context throws ClassCastException here.
		this.activity = (Activity) context;
		this.files = files;
		this.inflater = LayoutInflater.from(context);
	}

	private void downloadFile(String remote, String local, final boolean isPdf) {
		HttpUtil.downloadFile(activity, remote, local, new DownloadCallback(this, isPdf, local));
	}

	final void openFile(String filename) {
		// Any exception from AppUtils.openFile is turned into a short toast rather than
		// propagating to the click handler.
		try {
			AppUtils.openFile(activity, filename);
		}
		catch (Exception e) {
			MessageUtils.showToastText(0, "Open Failed.");
		}
	}

	final void openPdf(String pdf) {
		Intent intent = new Intent(activity, ViewPdfActivity.class);
		intent.putExtra("pdf", pdf);
		activity.startActivity(intent);
	}

	@Override
	public int getCount() { return this.files.size(); };
	@Override
	public Object getItem(int i) { return this.files.get(i); };
	@Override
	public long getItemId(int i) { return i; };

	private class FileViewHolder {
		TextView nameView;
		TextView indexView;
		ImageView deleteButton;
		ImageView typeIcon;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		FileViewHolder viewHolder;
		if (view == null) {
			viewHolder = new FileViewHolder();
			view = this.inflater.inflate(R.layout.list_item_file, null);
			viewHolder.nameView = (TextView)view.findViewById(R.id.textName);
			viewHolder.indexView = (TextView)view.findViewById(R.id.itemIndex);

			viewHolder.deleteButton = (ImageView)view.findViewById(R.id.delete_file);
			viewHolder.typeIcon = (ImageView)view.findViewById(R.id.file_type);
			// The download icon is applied only when a row view is first inflated, so it reflects
			// editMode at that moment.
			if (editMode) {
				viewHolder.deleteButton.setImageResource(R.drawable.download);
			}

			view.setTag(viewHolder);
		}
		else {
			viewHolder = (FileViewHolder)view.getTag();
		}
		final Uri uri = this.files.get(i);
		// The URI is resolved to a path and stripped to the bare file name, which is both the
		// label and the key appended to remoteDir and localDir.
		final String CurrFileName = AppUtils.getPathFromUri(files.get(i), activity);
		final String PureFileName = StringUtils2.getFileNameFromPath(CurrFileName);
		String extension = StringUtils2.getFileExtension(PureFileName);
		final boolean isPdf;
		// Upper-casing makes matching case-insensitive: report.Pdf gives PDF.
		if (!StringUtils2.isEmpty(extension)) {
			extension = extension.toUpperCase();
		}

		viewHolder.indexView.setText(String.format("%d", i + 1));
		viewHolder.nameView.setText(PureFileName);
		if (StringUtils2.isStringEqual(extension, "DOC") || StringUtils2.isStringEqual(extension, "DOCX")) {
			viewHolder.typeIcon.setImageResource(R.drawable.file_doc);
		}
		if (StringUtils2.isStringEqual(extension, "XLS") || StringUtils2.isStringEqual(extension, "XLSX")) {
			viewHolder.typeIcon.setImageResource(R.drawable.file_xls);
		}
		isPdf = StringUtils2.isStringEqual(extension, "PDF");
		if (StringUtils2.isStringEqual(extension, "PDF")) {
			viewHolder.typeIcon.setImageResource(R.drawable.file_pdf);
		}
		if (StringUtils2.isStringEqual(extension, "PPT") || StringUtils2.isStringEqual(extension, "PPTX")) {
			viewHolder.typeIcon.setImageResource(R.drawable.file_ppt);
		}
		if (StringUtils2.isStringEqual(extension, "JPEG") || StringUtils2.isStringEqual(extension, "JPG")) {
			viewHolder.typeIcon.setImageResource(R.drawable.file_jpg);
		}

		if (editMode) {
			// Directory and name are joined by plain concatenation, so localDir needs its trailing
			// separator: docs/ plus a.pdf gives docs/a.pdf.
			final String path = this.localDir + PureFileName;
			// A missing local file greys the name and clears its listener, since a reused row may
			// still hold a listener from another file.
			if (!new File(path).exists()) {
				viewHolder.nameView.setTextColor(activity.getResources().getColor(R.color.darkgrey));
				viewHolder.nameView.setOnClickListener(null);
			}
			else {
				viewHolder.nameView.setTextColor(activity.getResources().getColor(R.color.colorAccent));
				viewHolder.nameView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (isPdf) {
							openPdf(path);
						}
						else {
							openFile(path);
						}	
					}
				});
			}
		}

		viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (editMode) {
					downloadFile(remoteDir + PureFileName, localDir + PureFileName, isPdf);
				}
				else {
					// Removal goes by the URI captured for this row, not by position, and changes
					// the caller's list because the adapter keeps that same list reference.
					files.remove(uri);
					notifyDataSetChanged();
				}
			}
		});

		return view;
	}
}
