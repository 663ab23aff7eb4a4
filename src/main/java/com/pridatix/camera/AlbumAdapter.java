/*
 * Binds a list of media items to thumbnail cells in a RecyclerView. Each bind first tries the
 * shared bitmap cache and, on a miss, loads the thumbnail in a thread-pool task. The holder's
 * boundId is written on bind and checked by the task before loading and again before display, so a
 * recycled cell never shows a stale image.
 */
package com.pridatix.camera;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pridatix.fisheye.R;

import java.util.ArrayList;
import java.util.List;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> {

	/**
	 * A shared empty list keeps items non-null, so getItemCount returns 0 before setItems is
	 * called.
	 */
	static final List<MediaItem> EMPTY = new ArrayList<>(0);
	List<MediaItem> items = EMPTY;

	int thumbSize;
	BitmapCache cache;
	BaseActivity activity;

	AlbumAdapter(BaseActivity activity,  int thumbSize, BitmapCache cache){
		this.activity = activity;
		this.thumbSize = thumbSize;
		this.cache = cache;
	}

	@Override
	public int getItemCount() { return items.size(); }

	@Override
	public AlbumViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		return inflateViewHolder(viewGroup, viewType);
	}

	@Override
	public void onBindViewHolder(AlbumViewHolder viewHolder, int position) {
		bind(viewHolder, position);
	}

	/**
	 * The image and highlight are reset first because a recycled holder may still show a previous
	 * item. The cache is keyed by the id cast to int.
	 */
	public void bind(AlbumViewHolder holder, int position) {
		MediaItem item = items.get(position);
		holder.boundId = item.id;
		holder.thumb.setImageBitmap(null);
		holder.highlight.setVisibility(View.INVISIBLE);
		Bitmap bitmap = cache.getBitmap((int)item.id);
		if(bitmap != null){
			holder.thumb.setImageBitmap(bitmap);
		} else {
			new ThumbnailTask(holder, item.id, item.kind).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Only swaps the list; telling the RecyclerView about the change is left to the caller. A null
	 * list becomes the empty list.
	 */
	void setItems(List<MediaItem> items) {
		if(items == null){
			this.items = EMPTY;
		} else {
			this.items = items;
		}
	}

	public static class AlbumViewHolder extends RecyclerView.ViewHolder  {
		ImageView thumb;
		View highlight;
		View videoIcon;
		/**
		 * Volatile because the background task reads it while the main thread rebinds the holder.
		 */
		volatile long boundId;

		public AlbumViewHolder(View itemView) {
			super(itemView);
			thumb = itemView.findViewById(R.id.thumb);
			highlight = itemView.findViewById(R.id.highlight);
			videoIcon = itemView.findViewById(R.id.video_icon);
		}
	}

	public AlbumViewHolder inflateViewHolder(ViewGroup viewGroup, int viewType) {
		View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.album_item, viewGroup, false);
		return new AlbumViewHolder(itemView);
	}

	private class ThumbnailTask extends AsyncTask<Void, Void, Bitmap> {
		public ThumbnailTask(AlbumViewHolder holder, long id, int kind) {
			this.holder = holder;
			this.id = id;
			this.kind = kind;
		}

		protected Bitmap loadThumbnail(Void... arguments) {
			return holder.boundId == id ? MediaUtils.getThumbnail(activity, (int)id, kind) : null;
		}

		/**
		 * Runs on the main thread; a result for a holder that was rebound in the meantime is
		 * dropped and not cached.
		 */
		protected void showThumbnail(Bitmap result) {
			if(result != null && holder.boundId == id) {
				holder.thumb.setImageBitmap(result);
				cache.putBitmap((int) id, result);
			}
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			return loadThumbnail(params);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			 showThumbnail(result);
		 }

		long id;
		int kind;
		AlbumViewHolder holder;
	}
}
