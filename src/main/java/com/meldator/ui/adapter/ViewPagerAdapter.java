/*
 * Supplies ViewPager pages from a list of ready-made views, adding each one to the pager when it
 * is instantiated and removing it when it is destroyed. getItemPosition always returns
 * POSITION_NONE, so each notifyDataSetChanged makes the pager rebuild its pages.
 */
package com.meldator.ui.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter
{
	private ViewPager mContainer;
	public List<View> mViews;
	public ViewPagerAdapter(Context context,List<View> list)
	{
		mViews=list;
	}
	
	public void setContainer(ViewPager view)
	{
		mContainer=view;
	}
	
	public void setViews(List<View> views)
	{
		mViews = views;
		notifyDataSetChanged();
	}
	 
	/**
	 * A view equal to the current one stays in place; otherwise the old view leaves both the pager
	 * and the list, and the new one takes its index. Needs the container, set by setContainer or
	 * by the first instantiateItem.
	 */
	public void setView(int index,View view)
	{
		if(mViews.get(index)==view)
			mViews.set(index, view);
		else
		{
			mContainer.removeView(mViews.remove(index));
			mViews.add(index, view);
		}
		notifyDataSetChanged();
	}
	
	public int getCount() {
		return mViews.size();
	}

	/**
	 * No state is saved.
	 */
	public Parcelable saveState()
	{
		return null;
	}
	
	@Override
	public int getItemPosition(Object object) {
		return PagerAdapter.POSITION_NONE;
	}
	

	public boolean isViewFromObject(View view, Object object) {
		return view==object;
	}

	public void destroyItem(View container, int position, Object object) 
	{
		((ViewPager)container).removeView((View) object);
	}
	
	@Override
	public Object instantiateItem(View container, int position) {
	    // Records the pager on first use so setView can remove views from it.
	    if(mContainer==null) mContainer=(ViewPager) container;
		View view =  mViews.get(position);
		((ViewPager)container).addView(view, 0);
		return view;
	}

}
