/*
 * Selector base for seed-based selection: each completed tap is mapped into mask coordinates,
 * added to mFillSeeds, and passed to selectRegion as a PointF, leaving the actual fill to the
 * subclass's mask job. The seed list also decides hasSelected and, when a selection is redone with
 * ignoreSelectedPoint, supplies the point to reuse.
 */
package com.selrato.tenmate.fusionpictures.image;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.selrato.common.data.MyArrayList;
import com.selrato.common.util.LogUtil;
import com.selrato.tenmate.app.AbstractGalleryActivity;
import com.selrato.tenmate.fusionpictures.ui.MaterialView;

public abstract class SelectorFillBase extends SelectorBase{
	protected MyArrayList<PointF> mFillSeeds;
	
	public SelectorFillBase(final AbstractGalleryActivity activity,Bitmap[] maskImage) {
		super(activity, maskImage);
		mFillSeeds = new MyArrayList<PointF>();
	}
	
	@Override
	public boolean onTouch(MaterialView material, MotionEvent event) {
		if(super.onTouch(material, event)){
			float x = event.getX();
			float y = event.getY();
			float[] points;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				//デバッグ用
				LogUtil.d("marker touch event down", ""+x+", "+y);
				break;
			case MotionEvent.ACTION_MOVE:
				material.invalidate();//表示のマーカ位置を再描画
				break;
			case MotionEvent.ACTION_UP:
				if(mZooming){
					//移動して終わった場合は何もしない
					material.invalidate();
					return false;
				}
				//最後のポイント(座標系変換前)を点として記憶
				points = new float[]{x, y};
				// The inverse view matrix converts the touch from view coordinates into mask
				// bitmap coordinates, the same mapping drawMaskFromPoints uses.
				material.getInvertMatrix(false).mapPoints(points);
				PointF selectedPoint = new PointF(points[0],points[1]);
				mFillSeeds.add(selectedPoint);
				selectRegion(material,selectedPoint);
				
				//マーカの描画
				material.invalidate();
				break;
			case MotionEvent.ACTION_CANCEL:
				break;
			}
			return true;
		}
		return false;
	}

	@Override
	public void selectRegion(MaterialView material, Object point, boolean ignoreSelectedPoint){
		// When redoing, the newest seed takes the place of the given point; if the seed list is
		// empty, the passed point is used.
		super.selectRegion(material, (ignoreSelectedPoint && mFillSeeds.size()>0)?mFillSeeds.get(mFillSeeds.size()-1):point, ignoreSelectedPoint);// point(このタッチ時に付加したポイントを削除用とする）
	}

	@Override
	public void resetSelectPointAndMask() {
		try{
			super.resetSelectPointAndMask();
			// The base method catches its own exceptions, so the seeds are cleared even if
			// clearing the mask fails.
			mFillSeeds.clear();
		}catch(Exception e){
			LogUtil.e("SelectorFillBase","resetSelectPointAndMask",e);
		}

	}

	/**
	 * Left empty so a zoom reset from the base onTouch keeps the seeds; only
	 * resetSelectPointAndMask clears them.
	 */
	@Override
	public void resetSelectPoint() {
	}

	@Override
	public boolean hasSelected(){
		return !mFillSeeds.isEmpty();
	}
}
