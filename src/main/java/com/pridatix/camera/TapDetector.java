/*
 * Turns single taps on RecyclerView rows into item-click callbacks by feeding every intercepted
 * event to a gesture detector that only reports tap-up.
 */
package com.pridatix.camera;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class TapDetector implements RecyclerView.OnItemTouchListener {

	public interface OnItemClickListener {
		void onItemClick(View view, int position);
	}

	private OnItemClickListener listener;
	GestureDetector detector;

	public TapDetector(Context context, OnItemClickListener listener){
		this.listener = listener;
		this.detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener(){
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return true;
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent event) {
		boolean clicked = false;
		View childView = view.findChildViewUnder(event.getX(), event.getY());
		// Returning true on a tap claims the gesture. The position can be RecyclerView.NO_POSITION
		// if the child is no longer in the adapter.
		if(childView != null && listener != null && detector.onTouchEvent(event)){
			listener.onItemClick(childView, view.getChildAdapterPosition(childView));
			clicked = true;
		}
		return clicked;
	}

	@Override
	public void onTouchEvent(RecyclerView view, MotionEvent event) {

	}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
	}
}
