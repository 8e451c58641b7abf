/*
 * Splits a flat FaceItem list into ViewPager pages of up to 17 faces, each shown in a GridView
 * backed by its own FaceGridViewAdpater. instantiateItem slices a page from facelist and adds the
 * delete item, giving up to 18 cells. A click on any cell is forwarded to every registered
 * FaceObserver. Pages are rebuilt from scratch on each data change, because getItemPosition
 * reports every page as gone.
 */
package com.meldator.ui.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.garlero.vphone.R;
import com.meldator.data.face.FaceItem;

import java.util.ArrayList;
import java.util.List;

public class FaceViewPagerAdapter extends PagerAdapter {

	private Context mContext;
	/**
	 * Number of faces per page, before the delete item is added.
	 */
	private int facePage = 17;
	private List<FaceItem> faceInPage;
	public List<FaceItem> facelist = new ArrayList<FaceItem>();
	private ArrayList<FaceObserver> faceObservers = new ArrayList<FaceObserver>();

	public FaceViewPagerAdapter(Context context) {
		super();
		this.mContext = context;
	}

	public void setData(List<FaceItem> faceList) {
		this.facelist = faceList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Rounds up. For example, 40 faces give ceil(40/17.0) = 3 pages, and the last page holds
		// faces 34 to 39.
		return (int) (Math.ceil(facelist.size()/(double)facePage));
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		return view == obj;
	}
	/**
	 * 返回 POSITION_NONE，数据刷新时重建所有页面
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public Object instantiateItem(View view, int position) {
		// Copies this page's slice of facelist and stops early on the last, shorter page.
		int startIndex = position * facePage;
		faceInPage = new ArrayList<FaceItem>();
		for (int i = startIndex; i < startIndex + facePage; i++) {
			if (i < facelist.size()) {
				faceInPage.add(facelist.get(i));
			} else {
				break;
			}
		}
		// 每页末尾补删除按钮
		if (faceInPage.size() == faceInPage.size()) {
			FaceItem faceItem = FaceItem.getDeleFace();
			faceInPage.add(faceItem);
		}
		View layout = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_face_gridview, null);
		GridView faceGrid = (GridView) layout.findViewById(R.id.face_grid);
		FaceGridViewAdpater adpater = new FaceGridViewAdpater(mContext,faceInPage);
		faceGrid.setAdapter(adpater);
		// The listener reads from this page's own adapter, so a clicked position maps into this
		// page's list, delete item included.
		faceGrid.setOnItemClickListener(new FaceOnItemClickListener(mContext,adpater));
		((ViewPager) view).addView(layout);
		return layout;
	}

	@Override
	public void destroyItem(View view, int position, Object o) {
		View v = (View) o;
		((ViewPager) view).removeView(v);
	}
	
	/**
	 * Observers are called in registration order, on the calling thread.
	 */
	public void notifyFaceStateChanged(FaceItem faceItem){
		for (FaceObserver faceObserver : faceObservers) {
			faceObserver.onFaceStateChanged(faceItem);
		}
	}

	/**
	 * Registering an observer that is already present has no effect.
	 */
	public void registerObserver(FaceObserver observer) {
		synchronized (faceObservers) {
			if (!faceObservers.contains(observer)) {
				faceObservers.add(observer);
			}
		}
	}

	public void unRegisterObserver(FaceObserver observer) {
		synchronized (faceObservers) {
			if (faceObservers.contains(observer)) {
				faceObservers.remove(observer);
			}
		}
	}

	public interface FaceObserver {
		void onFaceStateChanged(FaceItem faceItem);
	}
	
	private class FaceOnItemClickListener implements AdapterView.OnItemClickListener {

		private FaceGridViewAdpater adapter;

		public FaceOnItemClickListener(Context mContext,
				FaceGridViewAdpater adapter) {
			super();
			this.adapter = adapter;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			// Looks the item up in this page's adapter, so the position is relative to the page,
			// not to facelist.
			FaceItem faceItem = adapter.getItem(position);
			notifyFaceStateChanged(faceItem);
		}

	}	

}
