/*
 * Runs a filter-editing session on one MaterialView inside the gallery activity. setMaterial must
 * be called before startFilterShow. startFilterShow builds the UIController, hands the undo, redo,
 * reset and panel menu items to its History, and puts the parent Materials into target mode. It
 * then passes the view's bitmap to a BitmapFilterTask, which loads it through the ImageLoader off
 * the UI thread and then shows the filters panel. finishFilterShow ends the session with a
 * FinishJob on the activity's thread pool that reverts or applies the edits and leaves target
 * mode, after which the UIController is released on the UI thread.
 */
package com.selrato.tenmate.fusionpictures.editor;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.selrato.common.task.Future;
import com.selrato.common.task.FutureListener;
import com.selrato.common.task.ThreadPool;
import com.selrato.common.util.LogUtil;
import com.selrato.glview.gl.GLView;
import com.selrato.tenmate.R;
import com.selrato.tenmate.app.AbstractGalleryActivity;
import com.selrato.tenmate.fusionpictures.editor.cache.ImageLoader;
import com.selrato.tenmate.fusionpictures.editor.provider.SharedImageProvider;
import com.selrato.tenmate.fusionpictures.ui.MaterialView;
import com.selrato.tenmate.fusionpictures.ui.Materials;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.lang.ref.WeakReference;

public class MaterialFilterShow implements FilterShowInterface {

    protected static final boolean ANIMATE_PANELS = true;

	private Future<?> pendingFuture;

	/**
	 * Held weakly and only dismissed in completeSaveImage if the dialog still exists.
	 */
	private WeakReference<ProgressDialog> progressDialogRef;
    private History history;

    private UIController uIController;

    private AbstractGalleryActivity activity;

    /**
     * Set when startFilterShow starts a load and cleared only by onPostExecute after an
     * uncancelled load; finishFilterShow cancels it while it is still set.
     */
    private MaterialFilterShow.BitmapFilterTask filterTask;
    /**
     * Set by setMaterial and cleared at the end of finishFilterShow, so after that getImageView
     * returns null and a new setMaterial is needed before the next session.
     */
    private WeakReference<MaterialView> materialViewRef;
    /**
     * Together with saveRequested, this must be set for completeSaveImage to notify
     * SharedImageProvider.
     */
    private File outputFile = null;
    private boolean saveRequested = false;
    /**
     * Null until startFilterShow creates one, so getImageLoader returns null before a session
     * starts.
     */
    private ImageLoader imageLoader = null;

    public MaterialFilterShow(AbstractGalleryActivity activity)
    {
        this.cancelled = false;
        this.activity = activity;
        RelativeLayout galleryRoot = (RelativeLayout)this.activity.findViewById(R.id.gallery_root);
        // Created once per instance; each session calls build on it and finishFilterShow releases
        // it.
        this.uIController = new UIController(this.activity, galleryRoot, R.layout.filtershow_bottom_control);
    }

    public void setMaterial(MaterialView materialView)
    {
        this.materialViewRef = new WeakReference<MaterialView>(materialView);
    }

    /**
     * ActionBar初期化
     */
	public boolean startFilterShow(Menu menu)
	{
		// Returns false when there is no view to edit or any step throws, and true in every other
		// case, including when target mode is refused.
		try {
			MaterialView materialView=null;
		    if(this.materialViewRef != null) {
		    	materialView=this.materialViewRef.get();
		    }
		    // 対象のビューないの時は処理しない
		    if( materialView==null )
		    {
		    	return false;
		    }
	        // A new loader per session, given this object as its FilterShowInterface and the
	        // application context rather than the activity.
	        this.imageLoader = new ImageLoader(this, this.activity.getApplicationContext());

    	    this.uIController.build(this, materialView);
    	    // History only exists after build, so the menu items below can only be updated after
    	    // this call.
    	    this.history = this.uIController.getHistory();
    	    
    	    //通常時メニュー項目の設定
    	    MenuItem menuItem = menu.findItem(R.id.operationsButton);
    	    if (menuItem != null) {
    	      // Titles follow the current panel state, so each item reads as the opposite of what
    	      // is shown; onSelectActionItem toggles the panels.
    	      if (this.history.isShowingHistoryPanel()) {
    	        menuItem.setTitle(R.string.hide_history_panel);
    	      } else {
    	        menuItem.setTitle(R.string.show_history_panel);
    	      }
    	    }
    	    MenuItem imageStateItem = menu.findItem(R.id.showImageStateButton);
    	    if (imageStateItem != null) {
    	      if (this.history.isShowingImageStatePanel()) {
    	        imageStateItem.setTitle(R.string.hide_imagestate_panel);
    	      } else {
    	        imageStateItem.setTitle(R.string.show_imagestate_panel);
    	      }
    	    }
    	    MenuItem undoButton = menu.findItem(R.id.undoButton);
    	    MenuItem redoButton = menu.findItem(R.id.redoButton);
    	    MenuItem resetButton = menu.findItem(R.id.resetHistoryButton);
    	    // findItem returns null for any item the menu lacks, and History receives that null as
    	    // is.
    	    this.history.setMenuItems(undoButton, redoButton, resetButton);

    	    // ターゲットビューをRequest状態にしておく
    	    Materials materials = materialView.getParentMaterials();
    	    if(materials!=null) {
    	    	// When the group refuses target mode, setup stops here: no bitmap is loaded and no
    	    	// info message is shown, yet true is returned.
    	    	if( !materials.setTargetMode(true) )
    	    	{
    	    		LogUtil.e("MaterialFilterShow","cant start filtershow");
    	    		return true;
    	    	}
    	    }

    	    // ダイアログ表示前に中間状態となるView/DialogをHIDE
    	    Bitmap bm = materialView.getBitmap();
    	    // With no bitmap nothing is loaded, so the loading indicator is not shown and the
    	    // filters panel keeps its visibility.
    	    if( bm!=null) {
    	    	View filtersPanelView = this.findViewById(R.id.filtersPanel);
	    	    // The indicator stays up and the panel hidden until onProgressUpdate reverses both
	    	    // after setBitmap returns.
	    	    findViewById(R.id.loading).setVisibility(View.VISIBLE);
	    	    filtersPanelView.setVisibility(View.INVISIBLE);
	            this.filterTask = new BitmapFilterTask(bm);
	            // doInBackground reads uris[0], so the array must hold at least one element even
	            // though that element is null.
	            this.filterTask.execute(new Uri[] { null });
    	    }

            // info表示
            this.activity.showCrouton(Style.INFO, R.string.preview_info);
        } catch( Exception ex ) {
    		LogUtil.e("MaterialFilterShow", "onCreateActionMode:", ex);
    		return false;
        }
        return true;
    }


    /**
     * Default for the no-argument finishFilterShow; reset to false at the end of each finish so it
     * does not carry into the next session.
     */
    boolean cancelled = false;

    public void setCancel( boolean value )
    {
    	this.cancelled=value;
    }
 
    public boolean isEditing() {
	    return this.uIController.isEditing();
    }

    /**
     * Uses whatever setCancel last stored, so a cancel must be recorded before this call.
     */
    public void finishFilterShow()
    {
        finishFilterShow(cancelled);
	}
    
    public void finishFilterShow(boolean cancel)
    {
    	setCancel(cancel);
        if (this.filterTask != null)
        {
        	// cancel(false) does not interrupt a running setBitmap; it only makes isCancelled
        	// true, which keeps the task's UI callbacks from touching the views.
        	this.filterTask.cancel(false);
        }
        // Stays up until the job's listener dismisses it.
        this.activity.showProgressDialog(R.string.image_filter, R.string.processing, true, false);
        // The view is read from the weak reference now, before it is cleared below, and the job
        // then holds it strongly until it runs.
        FinishJob finishJob = new FinishJob(this.materialViewRef != null ? this.materialViewRef.get() : null, this.cancelled);
        this.activity.getThreadPool().submit(finishJob, new FutureListener<Void>() {
            @Override
            public final void onFutureDone(Future<Void> future)
            {
                System.gc();
                // The listener runs on a pool thread, so releasing the controller and cancelling
                // croutons are posted to the UI thread, while the dialog dismissal is called
                // directly.
                MaterialFilterShow.this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run()
                    {
                    	MaterialFilterShow.this.uIController.release();
                    	Crouton.cancelAllCroutons();
                    }
                });
            	MaterialFilterShow.this.activity.dismissProgressDialogIfShown();
            }
        });
        if(this.materialViewRef!=null)
        {
        	MaterialView materialView = this.materialViewRef.get();
        	if (materialView != null) {
        		// Runs right after submitting, so the job may still be working when the view loses
        		// its touch listener and the reference is cleared.
        		materialView.setOnTouchMaterialListener(null);
        	}
        	this.materialViewRef.clear();
        }
		setCancel(false);
	}


    public boolean onSelectActionItem(MenuItem menuItem)
    {
    	// Stays false for any item not listed below.
    	boolean handled = false;
    	switch (menuItem.getItemId()) 
        {
            case R.id.cancelButton:
            	setCancel(true);
            	finishFilterShow(true);
            	handled = true;
                break;
        	case R.id.undoButton:
                this.uIController.undo();
            	handled = true;
        		break;
            case R.id.redoButton:
                this.uIController.redo();
            	handled = true;
        		break;
            case R.id.resetHistoryButton:
                this.uIController.resetPreset(true);
            	handled = true;
        		break;
            case R.id.operationsButton:
            	this.uIController.toggleHistoryPanel();
            	handled = true;
        		break;
            case R.id.showImageStateButton:
            	this.uIController.toggleImageStatePanel();
            	handled = true;
        		break;
        	default:
              break;
        }
        return handled;
    }
  
    public  void pause()
    {
        if (this.pendingFuture != null)
        {
            this.pendingFuture.cancel();
            this.pendingFuture = null;
        }
    }
  
    public void resume()
    {
    }

    @Override
    public void exit() {
        this.uIController.onBackPressed();
    }

    public void reset() {
        this.uIController.resetPreset(true);

    }

    @Override
    public GLView getImageView() {
        if (this.materialViewRef == null) {
        	return null;
        }
        return this.materialViewRef.get();
    }

    @Override
    public void completeSaveImage(Uri uri) {
        // Only when a save was requested and an output file exists does the provider receive an
        // insert with prepare set to false, at CONTENT_URI plus the URL-encoded absolute path; the
        // uri argument is not used.
        if (this.saveRequested && (this.outputFile != null)) {
            Uri sharedUri = Uri.withAppendedPath(SharedImageProvider.CONTENT_URI, Uri.encode(this.outputFile.getAbsolutePath()));
            ContentValues values = new ContentValues();
            values.put("prepare", false);
            this.activity.getContentResolver().insert(sharedUri, values);
        }
        if (this.progressDialogRef != null) {
            ProgressDialog progressDialog = this.progressDialogRef.get();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
        // Ends by forwarding to the controller's back handling, as cannotLoadImage also does.
        this.exit();
    }


    public void cannotLoadImage() {
        String message = this.activity.getString(R.string.cannot_load_image);
        Toast.makeText(this.activity, message, Toast.LENGTH_SHORT).show();
        this.exit();
    }

    @Override
    public UIController getUIController() {
        return this.uIController;
    }

    @Override
    public View findViewById(int id) {
        return this.uIController.findViewById(id);
    }

    @Override
    public Context getContext() {
        return this.activity.getApplicationContext();
    }

    @Override
    public void runOnUiThread(Runnable action) {
        this.activity.runOnUiThread(action);
    }

    @Override
    public ImageLoader getImageLoader() {
        return this.imageLoader;
    }

    /**
     * Raw AsyncTask, so parameters and results are plain Objects cast inside each method; the
     * bitmap and screen size are captured at construction on the calling thread.
     */
    final class BitmapFilterTask extends AsyncTask {

        Bitmap bitmap;
		int screenSize;

    	public BitmapFilterTask(Bitmap bm)
        {
            this.bitmap = bm;
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            // Display.getSize exists from API 13 (HONEYCOMB_MR2); older versions fall back to
            // getWidth and getHeight.
            if (Build.VERSION_CODES.HONEYCOMB_MR2 <= Build.VERSION.SDK_INT) {
                display.getSize(size);
            } else {
                size.x = display.getWidth();
                size.y = display.getHeight();
            }
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            int shorterSide = Math.min(size.x, size.y);
            // Integer math on the shorter side and the density, e.g. shorterSide=1080, densityDpi=480
            // gives 133*1080/480 = 299 (299.25 truncated).
            this.screenSize = 133*shorterSide/metrics.densityDpi;
        }

		@Override
		protected Object doInBackground(Object[] params) {
			Uri[] uris=(Uri[])params;
			// Runs on a worker thread and passes the null Uri from startFilterShow through
			// unchanged.
			MaterialFilterShow.this.imageLoader.setBitmap(this.bitmap
					,this.screenSize
					,uris[0]);
            // Makes onProgressUpdate run on the UI thread once setBitmap has returned, so the
            // panel is shown before onPostExecute wires the view.
            this.publishProgress(new Void[0]);
			// Autoboxed to Boolean and received by onPostExecute as isLoad, which is only passed
			// to the superclass.
			return false;
		}

		@Override
		protected void onPostExecute(Object result) {
		    Boolean isLoad = (Boolean)result;
            if (!isCancelled()){
            	MaterialView materialView=materialViewRef.get();
            	if(materialView!=null){
            		// The controller's image show replaces the view's own; FinishJob later passes
            		// null to undo this.
            		materialView.setImageShow(uIController.getImageShow(),true);
            		uIController.setMaterialEdit(materialView);
            		// Each time the active component changes, touch events are routed to it
            		// through the parent Materials when there is one, and otherwise set directly
            		// on this view.
            		uIController.setOnChangeComponentListener(new PanelController.OnChangeComponentListener()
            		{
            			@Override
                        public final void onChangeComponent(ImageShowInterface imageShowInterfaceView)
                        {
        		            Materials materials=materialView.getParentMaterials();
        		            if( materials!=null ){
        		            	materials.setOnTouchMaterialListener(imageShowInterfaceView);
        		            } else {
        		            	materialView.setOnTouchMaterialListener(imageShowInterfaceView);
        		            }
                        }
            		});
            	}
            	// Only cleared here, so a cancelled task stays referenced until the next
            	// startFilterShow replaces it.
            	filterTask=null;
            	super.onPostExecute(isLoad);
            }
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			super.onProgressUpdate(values);
            if (!isCancelled()){
        	    View filtersPanelView = findViewById(R.id.filtersPanel);
        	    findViewById(R.id.loading).setVisibility(View.GONE);
        	    filtersPanelView.setVisibility(View.VISIBLE);
            }
		}
    }

    /**
     * Captures the view and the cancel flag at construction, so setCancel calls made after
     * submission do not change what the job does.
     */
    final class FinishJob
        implements ThreadPool.Job
    {
        private final MaterialView materialView;
        private boolean cancelled=false;

        @Override
        public final Object run(ThreadPool.JobContext jc)
        {
            // A cancel goes back to the starting preset; otherwise pending edits are applied
            // before leaving.
            if(cancelled) {
                // スタート時に戻す
            	uIController.resetPreset(false);
            } else {
                //状態を保持する
            	uIController.applyCurrentIfNecessary();
            }
            // Runs for both outcomes, after the reset or apply step.
            uIController.onBackPressed();
            if(materialView!=null) {
            	Materials materials=materialView.getParentMaterials();
                if(materials!=null) {
                	// Listeners are cleared and visibility restored only when leaving target mode
                	// succeeds.
                	if( materials.setTargetMode(false) )
                	{
                		materials.setOnTouchMaterialListener(null);
                		materials.restoreAllVisibilityForOnlyShowMode();
                	}
                }

                // materialViewをキャンセル状態で、ImageShowの差し替え
                materialView.setImageShow(null, !cancelled );
            }


            // The listener only uses completion, so no value is returned.
            return null;
        }

        FinishJob(MaterialView materialView, boolean cancel)
        {
        	cancelled=cancel;
            this.materialView = materialView;
        }
    }


}
