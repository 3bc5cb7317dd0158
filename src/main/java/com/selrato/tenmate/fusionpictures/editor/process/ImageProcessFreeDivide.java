/*
 * Turns a one-finger freehand stroke on a material into a selection region, then cuts that region
 * out into a new material. Raw touch points collect in touchXs/touchYs during onTouch. Each render
 * consumes them four at a time as Bezier control points, tessellates them into pathPoints, clips
 * the result to the material rect into clipPoints, and draws them through GL buffers together with
 * the contours found by RegionExtractor. getMask fills pathPoints into a bitmap in image
 * coordinates, and splitMaterial uses that mask and the clipped bounds to split the bitmap.
 * setMaterial (or a first touch) must bind materialRef before render, getMask or splitMaterial are
 * called.
 */
package com.selrato.tenmate.fusionpictures.editor.process;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;

import com.selrato.common.data.MyArrayList;
import com.selrato.common.graphics.LineClipper;
import com.selrato.common.util.BitmapUtils;
import com.selrato.common.util.LogUtil;
import com.selrato.common.util.MyDebugUtils;
import com.selrato.glview.drawer.BezierCurveBuilder;
import com.selrato.glview.drawer.BezierCurveModel;
import com.selrato.glview.drawer.BufferedFloatVertex;
import com.selrato.glview.gl.GLCanvas;
import com.selrato.glview.gl.GLPaint;
import com.selrato.glview.media.MediaItem;
import com.selrato.glview.texture.BitmapScreenNail;
import com.selrato.glview.texture.BitmapTexture;
import com.selrato.tenmate.R;
import com.selrato.tenmate.fusionpictures.image.RegionExtractor;
import com.selrato.tenmate.fusionpictures.ui.GLScaleView;
import com.selrato.tenmate.fusionpictures.ui.MaterialView;
import com.selrato.tenmate.fusionpictures.ui.Materials;
import com.selrato.tenmate.ui.TileImageViewAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import javax.microedition.khronos.opengles.GL11;

public class ImageProcessFreeDivide extends ImageProcessSlave implements Materials.OnTouchMaterialListener {

	WeakReference<MaterialView> previousMaterialRef;
	WeakReference<MaterialView> materialRef;
	/**
	 * Touch points waiting to become curves, one float per point; the two lists grow together and
	 * leftovers short of a full group of four carry over to the next render.
	 */
	MyArrayList<Float> touchXs = new MyArrayList<Float>();
	MyArrayList<Float> touchYs = new MyArrayList<Float>();
	/**
	 * Interleaved x,y pairs of the path after clipping to the material rect; ACTION_UP treats more
	 * than five floats, i.e. at least three points, as a usable region.
	 */
	MyArrayList<Float> clipPoints = new MyArrayList<Float>();
	/**
	 * Interleaved x,y pairs of the tessellated path in view (touch) coordinates, not image
	 * coordinates.
	 */
	MyArrayList<Float> pathPoints = new MyArrayList<Float>();
	GLPaint stripPaint = new GLPaint();
	GLPaint clipPaint = new GLPaint();
	GLPaint contourPaint = new GLPaint();
	/**
	 * 選択されたノードのIndex<br/>
	 * -1が未選択
	 */
	private int selectedPoint = -1;
	/**
	 * Holds three buffers once built: index 0 the raw strip, 1 the clipped strip, 2 the endpoints;
	 * updateStrokeBuffers appends to them by these indices.
	 */
	ArrayList<BufferedFloatVertex> strokeBuffers = new ArrayList<BufferedFloatVertex>();
	MyArrayList<MyArrayList<Float>> contours;
	private LineClipper lineClipper;
	private RegionExtractor regionExtractor;
	private Bitmap maskBitmap;
	private boolean showMask;
	/**
	 * Captured on every render so destroy and resetSelection, which run outside rendering, can
	 * delete GL buffers.
	 */
	GL11 glInstance;
	private OnRegionEditListener regionEditListener;
	private BufferedFloatVertex[] contourBuffers;
	private boolean contoursDirty = false;
	private float[] lastTouch = new float[2];

	public ImageProcessFreeDivide(Context context) {
		super(context);
		stripPaint.setColor(Color.argb(80, 80, 220, 30));
		stripPaint.setLineWidth(5);
		clipPaint.setColor(Color.argb(200, 220, 160, 30));
		clipPaint.setLineWidth(5);
		contourPaint.setColor(Color.argb(180, 220, 250, 20));
		contourPaint.setLineWidth(5);

	}

	@Override
	public void setMaterial(MaterialView material) {
		// Material contours are extracted from its bitmap here; a material without a bitmap leaves
		// contours unset. The layout spans the material's full image size.
		materialRef = new WeakReference<MaterialView>(material);
		lineClipper = new LineClipper(material.getRect());
		if (regionExtractor == null)
			regionExtractor = new RegionExtractor();
		if (material != null && material.getBitmap() != null){
			regionExtractor.extractContour(material.getBitmap(), null, 
					0.5f);
			loadContours();
		}
		layout(0, 0, material.getImageWidth(), material.getImageHeight());
	}

	@Override
	public void unselect() {
		if (materialRef != null) {
			detachMaterial();
			invalidate();
		}
	}
	@Override
	public void detachMaterial() {
		if (materialRef != null 
				&& materialRef.get() != null) {
			MaterialView m = materialRef.get();
			// The component list and the touch listener change under the render lock, so a frame
			// never sees them half updated.
			lockRendering();
			try {
				m.removeComponent(this);
				m.getParentMaterials().setOnTouchMaterialListener(null);
			} catch (Exception e) {
				LogUtil.e("FreeDivideMaterialView", "detachMaterial", e);
			}finally{
				unlockRendering();
			}
		}
	}

	@Override
	public void select() {
		if (materialRef != null) {
			attachToMaterial();
			invalidate();
		}
	}
	@Override
	public void attachToMaterial() {
		if (materialRef != null 
				&& materialRef.get() != null) {
			lockRendering();
			try {
				MaterialView m = materialRef.get();
				m.addComponent(this);
				m.getParentMaterials().setOnTouchMaterialListener(this);
			} catch (Exception e) {
				LogUtil.e("FreeDivideMaterialView", "attachToMaterial", e);
			}finally{
				unlockRendering();
			}
		}
	}
	@Override
	public String getName() {
		return getContext().getString(R.string.masking_freehand);
	}
	/**
	 * Rebuilds contours from scratch, one float list per contour reported by the extractor.
	 */
	private void loadContours() {
		int size = regionExtractor.getContourCount();
		contours = new MyArrayList<MyArrayList<Float>>();
		for (int i = 0; i < size; i++) {
			float[] contour = regionExtractor.getContour(i);
			MyArrayList<Float> contourList = MyArrayList.getFromFloat(contour);
			contours.add(contourList);
		}
	}
	public void setOnRegionSelectedListener(OnRegionEditListener listener) {
		this.regionEditListener = listener;
	}
	@Override
	public void release() {
		destroy();
	}
	public void destroy() {
		if (regionExtractor != null) {
			regionExtractor.release();
			regionExtractor = null;
		}
		if (maskBitmap != null) {
			if (!maskBitmap.isRecycled()) {
				maskBitmap.recycle();
			}
			maskBitmap = null;
		}
		if (previousMaterialRef != null) {
			previousMaterialRef.clear();
		}
		if (materialRef != null) {
			materialRef.clear();
		}
		if(contourBuffers != null && glInstance != null){
			BufferedFloatVertex.deleteBuffers(glInstance, contourBuffers);
			contourBuffers = null;
		}
		if(strokeBuffers != null && strokeBuffers.size() > 0){
			BufferedFloatVertex.deleteBuffers(glInstance, strokeBuffers);
			strokeBuffers = null;
		}
	}
	/**
	 * Converts pending touches into path segments and returns the stroke buffers, or null once the
	 * material is gone. The clipper's rect is refreshed first because the material may have moved
	 * since the last frame.
	 */
	private BufferedFloatVertex[] updateStrokeBuffers(GL11 gl) {
		MaterialView material = materialRef.get();
		if(material == null){
			return null;
		}
		lineClipper.setRect(material.getRect());
		BezierCurveBuilder.setThreshold(0.5f);
		// vertex配列のアップデート
		MyArrayList<Float> strip = new MyArrayList<Float>();
		int remains = 0;
		// While an existing point is being dragged, pending touches are not turned into curves.
		if(selectedPoint < 0){
			Float[] xs = touchXs.toArray(new Float[touchXs.size()]);
			Float[] ys = touchYs.toArray(new Float[touchYs.size()]);
			// Each group of four touch points is one cubic Bezier; e.g. ten touches give curves
			// from points 0–3 and 4–7.
			for(int i = 0; i < xs.length / 4; i++){
				float[] bezier = new float[]{
						xs[i * 4],			ys[i * 4],
						xs[i * 4 + 1],		ys[i * 4 + 1],
						xs[i * 4 + 2],		ys[i * 4 + 2],
						xs[i * 4 + 3],		ys[i * 4 + 3]
				};
				float[] xys = new BezierCurveModel(bezier).tessellate();
				if (strip.size() >= 2 && xys.length >= 2
						&& xys[0] == strip.get(strip.size() - 2) 
						&& xys[1] == strip.get(strip.size() - 1)) {
					// 最初の点が被っている場合は最後のものに一点追加する
					boolean result = strip.addPartial(
							MyArrayList.getFromFloat(xys), 2, xys.length - 2);
					MyDebugUtils.assertTrue(result);
				}else{
					strip.addAll(xys);
				}
			}
			// With ten touches remains is 2, so the first eight are removed and the last two wait
			// for more input.
			remains = xs.length % 4;
			touchXs.removePartial(0, xs.length - remains);
			touchYs.removePartial(0, ys.length - ys.length % 4);
		}

		// 最後に追加部分から最後尾のパスをくっつけておく
		if (pathPoints.size() >= 2 && strip.size() >= 2
				&& strip.get(0).equals(pathPoints.get(pathPoints.size() - 2)) 
				&& strip.get(1).equals(pathPoints.get(pathPoints.size() - 1))) {
			strip = strip.subList(2, strip.size());
		}
		if (strip.size() > 0) {
			pathPoints.addAll(strip);
		}
		// Without buffers (first frame or after resetSelection), the buffers and clipPoints are
		// built from the whole path rather than from the new piece only.
		if (strokeBuffers.isEmpty()) {
			// strip,cliped,arcs全ての要素を追加
			float[] strip_arr = pathPoints.toFloatArray();
			if (strip_arr.length > 0) {
				clipPoints
						.addAll(lineClipper.clipStrip(strip_arr));
			}
			LogUtil.d("FreeDivideMaterialView", "init clips:" + clipPoints.join(","));
			strokeBuffers.add(new BufferedFloatVertex(gl, 3,
					strip_arr, stripPaint));
			strokeBuffers.add(new BufferedFloatVertex(gl, 3, 
					clipPoints.toFloatArray(), clipPaint));
			strokeBuffers.add(new BufferedFloatVertex(gl, 0, 
					extractEndpoints(pathPoints), clipPaint));
		} else if (strip.size() > 0) {
			float[] strip_arr = strip.toFloatArray();
			if (strip_arr.length >= 2) {
				MyArrayList<Float> clipped = lineClipper.clipStrip(strip_arr);
				LogUtil.d("FreeDivideMaterialView", "clips:" + clipped.join(","));
				strokeBuffers.get(0).addVertexBuffer(gl, strip_arr);
				strokeBuffers.get(1).addVertexBuffer(gl, clipped.toFloatArray());
				strokeBuffers.get(2).addVertexBuffer(gl, extractEndpoints(strip));
				clipPoints.addAll(clipped);
			} else {
				LogUtil.w("FreeDivideMaterialView", "strip_arr is empty!");
			}
		}
		return strokeBuffers.toArray(new BufferedFloatVertex[3]);
	}
	/**
	 * Keeps the x,y pairs whose pair index mod 4 is 0 or 3, e.g. pairs 0, 3, 4, 7, 8. The loop
	 * reads two values per step, so the list must hold an even count.
	 */
	private static float[] extractEndpoints(MyArrayList<Float> points){
		Iterator<Float> itr = points.iterator();
		MyArrayList<Float> endpoints = new MyArrayList<Float>();
		int i = 0; 
		while(itr.hasNext()){
			Float x0 = itr.next();
			Float y0 = itr.next();
			if(i % 4 == 0 || i % 4 == 3){
				endpoints.add(x0);
				endpoints.add(y0);
			}
			i++;
		}
		return endpoints.toFloatArray();
	}
	/**
	 * The mask bitmap is allocated at the material's image size only while none exists;
	 * ACTION_DOWN recycles it, so the next call allocates a new one.
	 */
	public Bitmap getMask() {
		MaterialView material = materialRef.get();
		if(material == null){
			return null;
		}
		boolean reuse = true;
		if (maskBitmap == null) {
			maskBitmap = Bitmap.createBitmap(material.getImageWidth(),
					material.getImageHeight(), Bitmap.Config.ARGB_8888);
			reuse = false;
		}
		Canvas canvas = new Canvas(maskBitmap);
		if (reuse) {
			canvas.drawColor(Color.TRANSPARENT);
		}
		drawMaskFromPoints(canvas);

		return maskBitmap;
	}
	public void applyMatToPoints(float[] points) {
		materialRef.get().getTransform().mapPoints(points);
	}

	/**
	 * Fills pathPoints as one closed white shape. The inverted material matrix maps the view-space
	 * points back into bitmap coordinates, and restore in finally undoes it even if drawing
	 * throws.
	 */
	public void drawMaskFromPoints(Canvas dstCanvas) {
		LogUtil.d("FreeDivideMaterialView",
				"drawMaskFromPoints for save mask: clips:"
						+ (clipPoints == null ? 0 : clipPoints.size()));
		MaterialView material = materialRef.get();
		if(material != null){
			dstCanvas.save();
			dstCanvas.concat(material.getInvertMatrix(false));
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(1);
			paint.setStyle(Paint.Style.FILL);
			try {
				if (pathPoints != null
						&& pathPoints.size() > 1) {
					Path path = new Path();
					// The loop below starts again from the first pair, so the path begins by
					// repeating its own start point.
					path.moveTo(pathPoints.get(0), pathPoints.get(1));
					for (Iterator<Float> itr = pathPoints.iterator(); itr
							.hasNext();) {
						float x = itr.next();
						float y = itr.next();
						path.lineTo(x, y);
					}
					dstCanvas.drawPath(path, paint);
				}
			} finally {
				dstCanvas.restore();
			}
		} else {
			LogUtil.e("FreeDivideMaterialView", "Material is null!!");
		}
	}
	@Override
	public void render(GLCanvas canvas) {
		// Contours and the mask are drawn under the material's scaled transform; the stroke
		// buffers are drawn after restore, in the untransformed view space where the touch points
		// live.
		glInstance = canvas.getGLInstance();
		LogUtil.d("FreeDivideMaterialView", "drawContourImage:" + (contours == null ? 0 : contours.size()));
		MaterialView material = materialRef.get();
		if(material != null){
			GL11 gl = glInstance;
			canvas.save();
			final float[] matrixValues = GLScaleView.matrixToArray(material.getScaledTransform());
			canvas.multiplyMatrix(matrixValues, 0);
			try{
				// 輪郭のベクタデータをDLする
				MyArrayList<BufferedFloatVertex> list = new MyArrayList<BufferedFloatVertex>();
				// A dirty flag throws away the uploaded contour buffers so the block below uploads
				// the current contours again.
				if (contoursDirty && contours != null) {
					LogUtil.w("FreeDivideMaterialView", "delete Contour vertex buffers");
					BufferedFloatVertex.deleteBuffers(gl, contourBuffers);
					contourBuffers = null;
				}
				// A material without a bitmap has no contours loaded, and none is drawn.
				if (contourBuffers == null && contours != null) {
					for (MyArrayList<Float> contour : contours) {
						list.add(new BufferedFloatVertex(gl, 
								3, 
								contour.toFloatArray(), contourPaint, false));
					}
					contourBuffers = list.toArray(new BufferedFloatVertex[list.size()]);
					contoursDirty = false;
				}
				canvas.drawVertexes(contourBuffers);
				if(showMask){
					BitmapTexture maskTexture = new BitmapTexture(maskBitmap);
					maskTexture.setOpaque(true);
					canvas.setAlpha(0.5f);
					canvas.drawTexture(maskTexture, 0, 0, maskBitmap.getWidth(), maskBitmap.getHeight());
				}
			}finally{
				canvas.restore();
			}
		}
		// touchXs counts points and pathPoints counts floats, so this needs at least four touches
		// (one curve) or at least two path points.
		if (touchXs.size() > 3 || pathPoints.size() > 3) {
			BufferedFloatVertex[] bezierBuffers = updateStrokeBuffers(glInstance);
			if(bezierBuffers != null){
				canvas.drawVertexes(bezierBuffers);
			}
		}
	}

	/**
	 * Returns the pair index of the first path point closer than 30 units (squared distance under
	 * 900). E.g. a point at (10,10) and a touch at (30,30) give 400 + 400 = 800, a match.
	 */
	protected int findNeighborPoint(float x0, float y0) {
		Iterator<Float> xItr = pathPoints.iterator();
		int index = 0;
		while(xItr.hasNext()){
			float x1 = xItr.next();
			float y1 = xItr.next();
			if ((y1 - y0) * (y1 - y0) + (x1 - x0) * (x1 - x0) < 900) {
				return index;
			}
			index++;
		}
		return -1;
	}

	/**
	 * Drops the whole current path and its GL buffers, and tells the listener no region is
	 * selected.
	 */
	private void resetSelection() {
		selectedPoint = -1;
		pathPoints.clear();
		BufferedFloatVertex.deleteBuffers(glInstance, strokeBuffers);
		// the next stroke builds new buffers, not appends to the deleted ones
		strokeBuffers.clear();
		if (regionEditListener != null) {
			regionEditListener.onRegionSelected(false);
		}
		
	}
	@Override
	public boolean onTouch(MaterialView touchedMaterial, MotionEvent ev) {
		// The first touching material binds this tool when none is bound or the old one was
		// collected; touches from any other material are refused.
		if(materialRef == null){
			materialRef = new WeakReference<MaterialView>(touchedMaterial);
		}else{
			MaterialView material = materialRef.get();
			if(material == null){
				materialRef = new WeakReference<MaterialView>(touchedMaterial);
			}else if(material != touchedMaterial){
				LogUtil.w("FreeDivideMaterialView", "onTouch: called from different material");
				return false;
			}
		}
		// Multi-touch gestures abandon the pending stroke and are not consumed, leaving them to
		// other handlers.
		if (ev.getPointerCount() > 1) {
			touchXs.clear();
			touchYs.clear();
			return false;
		} else if (ev.getPointerCount() == 1) {
			float x = ev.getX();
			float y = ev.getY();
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				LogUtil.d("FreeDivideMaterialView", "marker touch event down : " + x + ", " + y);
				showMask = false;
				touchXs.clear();
				touchYs.clear();
				if (maskBitmap != null && !maskBitmap.isRecycled()) {
					maskBitmap.recycle();
					maskBitmap = null;
				}
				// 範囲内に点がある場合
				int nearest = pathPoints.size() > 0 ? findNeighborPoint(x, y) : -1;
				if (nearest >= 0) {
					selectedPoint = nearest;
					pathPoints.set(nearest * 2, x);
					pathPoints.set(nearest * 2 + 1, y);
					lastTouch[0] = x;
					lastTouch[1] = y;
				} else {
					resetSelection();
					touchXs.add(x);
					touchYs.add(y);
				}
				if (clipPoints != null) {
					clipPoints.clear();
				}
				break;

			case MotionEvent.ACTION_MOVE:
				// In point-dragging mode MOVE only logs; the dragged point is written on DOWN and
				// UP.
				if (selectedPoint < 0) {
					LogUtil.d("FreeDivideMaterialView", "addPoint:" + touchXs.size());
					touchXs.add(x);
					touchYs.add(y);
				} else {
					LogUtil.d("FreeDivideMaterialView", "neighbor point moving mode:"
									+ selectedPoint);
				}
				invalidate();
				break;

			case MotionEvent.ACTION_UP:
				if (selectedPoint < 0) {
					touchXs.add(x);
					touchYs.add(y);
				} else {
					LogUtil.d("FreeDivideMaterialView", "neighbor point moving mode:"
									+ selectedPoint);
					pathPoints.set(selectedPoint * 2, x);
					pathPoints.set(selectedPoint * 2 + 1, y);
				}
				// The region counts as valid from clipPoints alone; the listener receives the same
				// flag below.
				boolean valid = regionExtractor != null && clipPoints != null
						&& clipPoints.size() > 5;
				if (valid) {
					if (touchedMaterial != null) {
						try {
							float[] fitLinePoints = pathPoints.toFloatArray();
							Matrix inverted = touchedMaterial
									.getInvertMatrix(false);
							inverted.mapPoints(fitLinePoints);
							float[] fitLines = null;
							LogUtil.d("FreeDivideMaterialView", "fitLines:" + (float) fitLines.length / 2);
						} catch (Throwable t) {
							LogUtil.e("FreeDivideMaterialView", "Error:", t);
						}
					}
				} else {
					LogUtil.e("FreeDivideMaterialView", "region extractor is null or few clip points:"
									+ (clipPoints == null ? 0 : clipPoints.size()));
				}
				invalidate();
				if (regionEditListener != null) {
					regionEditListener.onRegionSelected(valid);
				}
				LogUtil.d("FreeDivideMaterialView", "Point:" + touchXs.size());
				break;
			}
		}
		System.out.flush();
		return true;
	}
	public interface OnRegionEditListener {
		public void onRegionSelected(boolean valid);

		public void onRegionSplitted();

	}
	/**
	 * Needs a bound material with a bitmap and a mask. The material keeps what BitmapUtils returns
	 * for the remaining image, and the cut-out part becomes a new item in the parent Materials.
	 */
	public void splitMaterial() {
		MaterialView material = materialRef.get();
		Bitmap maskBitmap = getMask();
		if (material != null && material.getBitmap() != null && maskBitmap != null) {
			float[] points = clipPoints.toFloatArray();
			// clipPoints are in view space, so they are mapped into image coordinates before the
			// bounds are measured.
			material.getInvertMatrix(false).mapPoints(points);
			float[] boundary = RegionExtractor.getBoundarySize(points);
			LogUtil.d("FreeDivideMaterialView", "new bitmap size:" + boundary[0] + "," + boundary[1]
					+ "," + boundary[2] + "," + boundary[3]);
			if (material.getBitmap() != null) {
				// Width and height come from entries 2 and 3, rounded to the nearest pixel; e.g.
				// 99.6 becomes 100.
				Bitmap extracted = Bitmap.createBitmap(
						(int) (boundary[2] + 0.5f), 
						(int) (boundary[3] + 0.5f), Bitmap.Config.ARGB_8888);
				Bitmap replaced = BitmapUtils.splitImageByMask(material.getBitmap(), maskBitmap, 
						extracted, boundary);
				material.replaceBitmap(replaced);
				// create new Material

				LogUtil.d("FreeDivideMaterialView", "create new Material:"
						+ material.getMediaItem() + 1);
				TileImageViewAdapter adapter = new TileImageViewAdapter();
				BitmapScreenNail nail = new BitmapScreenNail(extracted);
				adapter.setScreenNail(nail, extracted.getWidth(), extracted.getHeight());
				nail.setOpaque(false);
				// The new item reuses the source's media item and original rotation;
				// resetSelection then clears the path that was just used.
				MediaItem item = material.getMediaItem();
				Materials parent = material.getParentMaterials();
				float originalRotate = material.getOriginalRotate();
				parent.addItem(item, 
						adapter, originalRotate);
				resetSelection();
				if (regionEditListener != null) {
					regionEditListener.onRegionSplitted();
				}
			}
		}
	}

}
