/*
 * Shows the media list as a grid of thumbnails, reloads it every 30 seconds while the activity is
 * in front, and opens a tapped item in ViewActivity. onResume calls loadAlbum, whose LoadAlbumTask
 * lists media off the UI thread and passes the result to showMedia. showMedia fills the adapter,
 * shows an empty or error message, restores any saved scroll position once, and schedules the next
 * reload unless paused. onPause sets paused and cancels the pending reload. onCreate sizes the
 * columns, spacing and thumbnail cache from the screen metrics.
 */
package com.pridatix.camera;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pridatix.fisheye.R;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AlbumActivity extends BaseActivity {

    RecyclerView grid;
    AlbumAdapter adapter;
    BitmapCache thumbnails;
    Parcelable gridState;
    Handler handler;
    /**
     * Set in onPause and cleared in onResume. showMedia checks it, so a load that finishes after a
     * pause schedules no further reload.
     */
    boolean paused;
    /**
     * Blocks a second tap from opening another viewer. It is cleared in onResume, or at once when
     * openItem fails.
     */
    boolean opening;
    /**
     * Holds the pending reload, or null when none is pending. A new scheduler replaces it on each
     * schedule, and cancelReload shuts it down.
     */
    ScheduledExecutorService scheduler;

    void openViewer(String path) {
        Intent intent = new Intent(this, ViewActivity.class);
        Bundle extras = new Bundle();
        extras.putString("path", path);
        intent.putExtras(extras);
        startActivity(intent);
    }

    /**
     * id is a media id. A false return lets the tap handler clear opening at once.
     */
    boolean openItem(int id) {
        String path = MediaUtils.getPathById(this, id);
        // When the id resolves to no path, no viewer opens.
        if (path == null) {
            return false;
        }
        openViewer(path);
        return true;
    }

    void showEmptyState(int state) {
        TextView message = findViewById(R.id.message);
        // Any state other than 1 or 2 hides the message view and clears its text.
        switch (state) {
            case 1:
                message.setText(getResources().getString(R.string.msg_album_empty));
                message.setVisibility(View.VISIBLE);
                return;
            case 2:
                message.setText(getResources().getString(R.string.msg_album_error));
                message.setVisibility(View.VISIBLE);
                return;
            default:
                message.setVisibility(View.GONE);
                message.setText("");
                return;
        }
    }

    private class LoadAlbumTask extends AsyncTask<Void, Void, List<MediaItem>> {

        /**
         * Runs on the AsyncTask worker thread through doInBackground.
         */
        protected List<MediaItem> loadMedia(Void... voids) {
            return MediaUtils.listMedia(AlbumActivity.this);
        }

        protected void showMedia(List<MediaItem> items) {
            // 0 = items found, 1 = album empty, 2 = listing failed
            int emptyState = 0;
            // A null list counts as a failed listing, which is kept apart from an empty one.
            if (items == null) {
                emptyState = 2;
            } else if (items.size() == 0) {
                emptyState = 1;
            }
            if (emptyState == 0) {
                adapter.setItems(items);
                // The saved layout state is applied only once items are set, so the layout manager
                // has rows to scroll to.
                if (gridState != null) {
                    grid.getLayoutManager().onRestoreInstanceState(gridState);
                }
            } else {
                adapter.setItems(null);
            }
            adapter.notifyDataSetChanged();
            showEmptyState(emptyState);
            // Each finished load schedules the next, which keeps a 30 second reload loop going
            // while the activity is resumed.
            if (!paused) {
                scheduleReload();
            }
            // Cleared so that later reloads keep the current scroll position instead of jumping
            // back to the saved one.
            gridState = null;
        }

        @Override
        protected List<MediaItem> doInBackground(Void... voidArr) {
            return loadMedia(voidArr);
        }

        @Override
        protected void onPostExecute(List<MediaItem> list) {
            showMedia(list);
        }
    }

    void loadAlbum() {
        // Drops any pending timed reload, so this load and a scheduled one do not both run.
        cancelReload();
        new LoadAlbumTask().execute();
    }

    // Reloads the album on the UI thread after 30 seconds
    void scheduleReload() {
        // Keeps only one reload pending: the old scheduler is shut down before a new one is made.
        cancelReload();
        this.scheduler = Executors.newScheduledThreadPool(1);
        this.scheduler.schedule(new Callable<Object>() {
            @Override
            public Object call() {
                try {
                    // call runs on the scheduler thread. It posts to handler, which was created on
                    // the UI thread in onCreate, because AsyncTask.execute must be started there.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadAlbum();
                        }
                    });
                    return null;
                } catch (Exception e) {
                    return null;
                }
            }
        }, 30, TimeUnit.SECONDS);
    }

    void cancelReload() {
        if (this.scheduler != null) {
            // Nulling the field makes later calls a no-op until a new reload is scheduled.
            this.scheduler.shutdownNow();
            this.scheduler = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int cols;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        this.handler = new Handler();
        this.grid = findViewById(R.id.grid);
        this.grid.addOnItemTouchListener(new TapDetector(this, new TapDetector.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The holder is null when that position is not laid out, and the tap is then
                // ignored.
                AlbumAdapter.AlbumViewHolder vh = (AlbumAdapter.AlbumViewHolder) grid.findViewHolderForAdapterPosition(position);
                if (vh != null && !opening) {
                    opening = true;
                    ViewFader.fadeOut(vh.highlight);
                    // A true result leaves opening set until onResume, which stops repeat taps
                    // while the viewer starts.
                    opening = openItem((int)vh.boundId);
                    logButton("grid");
                }
            }
        }));
        // Example 1080x1920: usable width 972, 3 columns, spacing ((1080-810)/4)/2 = 33. A short
        // side under 300 px gives 0 columns.
        int min = Math.min(metrics.widthPixels, metrics.heightPixels);
        int max = Math.max(metrics.widthPixels, metrics.heightPixels);
        // Fit 270px tiles into 90% of the short side and spread the rest as spacing
        int usableWidth = (min * 90) / 100;
        cols = usableWidth / 270;
        // The leftover short-side width is split over cols+1 gaps and then halved.
        int spacing = ((min - (cols * 270)) / (cols + 1)) / 2;
        this.grid.setPadding(spacing, spacing, spacing, spacing);
        // Lets items scroll through the padding area instead of being cut off at its edge.
        this.grid.setClipToPadding(false);
        this.grid.setHasFixedSize(true);
        this.grid.addItemDecoration(new SpacingDecoration(spacing));
        this.grid.setLayoutManager(new GridLayoutManager(this, cols));
        // Cache size: rows spanning the long side times columns
        int cacheSize = ((int) Math.ceil((((double) max) * cols) / min)) * cols;
        this.thumbnails = new BitmapCache(cacheSize);
        this.adapter = new AlbumAdapter(this, 270, this.thumbnails);
        this.grid.setAdapter(this.adapter);
        if (savedInstanceState != null) {
            // Held until the first load finishes, since the adapter is still empty at this point.
            this.gridState = savedInstanceState.getParcelable("gridState");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.thumbnails.clear();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Frees the cached thumbnails. Rows then have to load their images again.
        this.thumbnails.clear();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Set before cancelReload, so a load that is already running does not schedule a reload
        // when it finishes.
        this.paused = true;
        cancelReload();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the viewer resumes here, so taps may open items again.
        this.opening = false;
        this.paused = false;
        // Each resume reloads the list, which also restarts the reload timer through showMedia.
        loadAlbum();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This state comes back in onCreate and is applied by showMedia after the first successful
        // load.
        outState.putParcelable("gridState", this.grid.getLayoutManager().onSaveInstanceState());
    }
}
