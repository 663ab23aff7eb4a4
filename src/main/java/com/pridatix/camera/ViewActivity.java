/*
 * Shows one saved photo or looping video full screen from the path given as the intent's path
 * extra, treating a .jpg suffix as a photo and anything else as video. Buttons share the file to
 * one specific app, share it through the system chooser, or ask for delete confirmation. A yes
 * answer deletes the media and closes the screen. Each resume also sets the base activity's
 * interstitial flag.
 */
package com.pridatix.camera;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.pridatix.fisheye.R;

import java.io.File;
import java.util.List;

public class ViewActivity extends BaseActivity
		implements MediaPlayer.OnPreparedListener, View.OnClickListener,
					YesNoDialog.YesNoObserver {
	String imagePath; 
	boolean isImage;
	ImageView imageView;
	VideoView videoView;
	BitmapDrawable imageDrawable;
	
	@Override
	public void onAnswer(boolean yes) {
		if (yes){
			MediaUtils.deleteMedia(this, imagePath);
			finish();
		}
	}

	/**
	 * A file URI of the shown path, used both for sharing and for video playback.
	 */
	Uri getFileUri() {
		File file = new File(imagePath);
		return Uri.fromFile(file);	
	}

	/**
	 * Lists the apps that accept the send intent and pins the intent to the named package; if that
	 * package is absent, a toast is shown and nothing is shared.
	 */
	void shareToInstagram() {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType(isImage ? "image/jpeg" : "video/avc");

		PackageManager pm = getPackageManager();
		List<ResolveInfo> resInfos = pm.queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);
		boolean found = false;
		for (int i = 0; i < resInfos.size(); i++) {
			ResolveInfo resInfo = resInfos.get(i);
			String packageName = resInfo.activityInfo.packageName;
			if (packageName != null &&  packageName.equals("com.instagram.android")) {
				share.setPackage(packageName);
				found = true;
				break;
			}
		}
		if (!found) {
			showToast(R.string.msg_no_instagram);
		} else{
			share.putExtra(Intent.EXTRA_STREAM, getFileUri());
			startActivity(Intent.createChooser(share,
					getResources().getString(R.string.msg_share)));
		}
	}

	void shareImage() {
		Intent share = new Intent(Intent.ACTION_SEND);
		// Files that are not jpg are shared as video/avc.
		share.setType(isImage ? "image/jpeg" : "video/avc");
		share.putExtra(Intent.EXTRA_STREAM, getFileUri());
		startActivity(Intent.createChooser(share,
				getResources().getString(R.string.msg_share)));
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
			case R.id.shareig:
				shareToInstagram();
				logButton("shareig");
				break;
			case R.id.share:
				shareImage();
				logButton("share");
				break;
			case R.id.delete:
				deleteImage();
				logButton("delete");
				break;
		}		
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view);

		Bundle extras = getIntent().getExtras();
		imagePath = extras.getString("path");
		// Only the .jpg suffix decides the mode; the extras and the path must be present.
		isImage = imagePath.endsWith(".jpg");


		findViewById(R.id.shareig).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		findViewById(R.id.delete).setOnClickListener(this);

		if (isImage) {
			findViewById(R.id.view_video).setVisibility(View.GONE);
			findViewById(R.id.view_image).setVisibility(View.VISIBLE);

			// The whole file is decoded at full size into one bitmap.
			Bitmap bitmap = BitmapFactory.decodeFile(imagePath, null);
			imageDrawable = new BitmapDrawable(getResources(), bitmap);
			imageView = findViewById(R.id.view_image);
			imageView.setImageDrawable(imageDrawable);
		} else {
			videoView = findViewById(R.id.view_video);
			videoView.setOnPreparedListener(this);
			videoView.setVideoURI(getFileUri());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Video pauses with the activity and restarts in onResume; images need neither.
		if (!isImage) {
			videoView.pause();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Make it loop
		mp.setLooping(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!isImage) {
			videoView.start();
		}
		markAdShown();
	}

	void deleteImage() {
		YesNoDialog.showYesNoDialog(this, R.string.msg_delete);
	}
}
