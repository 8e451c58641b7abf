/*
 * Supplies one page of face images to a GridView, one ImageView per FaceItem, and reuses rows
 * through a cached holder.
 */
package com.meldator.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.garlero.vphone.R;
import com.meldator.data.face.FaceItem;

import java.util.List;

public class FaceGridViewAdpater extends BaseAdapter{

	private Context mContext;
	private List<FaceItem> faceLists;

	public FaceGridViewAdpater(Context mContext,List<FaceItem> faceLists) {
		super();
		this.mContext = mContext;
		this.faceLists = faceLists;
	}

	/**
	 * Replaces the list reference and redraws the grid.
	 */
	public void setData(List<FaceItem> faceList) {
		this.faceLists = faceList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return faceLists.size();
	}

	@Override
	public FaceItem getItem(int position) {
		return faceLists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (null == convertView) {
			convertView = View.inflate(mContext, R.layout.layout_face_item, null);
			holder = new ViewHolder();
			holder.ivFace = (ImageView) convertView.findViewById(R.id.iv_emoji);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		FaceItem faceItem = faceLists.get(position);
		if (faceItem.isDeleFace()) {
			holder.ivFace.setImageResource(faceItem.faceSRid);
		}
		// Items with a zero resource id get no image set here. The view's tag holds the position
		// only for items that do have an image.
		if(faceItem.faceSRid != 0){
			holder.ivFace.setTag(position);
			holder.ivFace.setImageResource(faceItem.faceSRid);
		}
		return convertView;	
	}

	private static class ViewHolder {
		ImageView ivFace;
	}
}
