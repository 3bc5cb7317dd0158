/*
 * Steps an AbstractGLActivity's state stack through an ordered list of ActivityState classes that
 * subclasses put in mActivityFlows. Each goNext starts the state at flowIndex with arguments from
 * buildArgs, and advances the index. It uses startStateForResult when mFlowRequestCode holds a
 * code for that index. onStateResult continues the flow when an OK result arrives for the step
 * just started. Once the list is used up, goNext detaches the flow from the activity and passes
 * the final result to the top state. goBack and cancel unwind the flow, and NullFlow is a shared
 * flow that does nothing.
 */
package com.selrato.tenmate.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseIntArray;

import com.selrato.common.util.LogUtil;
import com.selrato.common.util.MyDebugUtils;
import com.selrato.glview.app.AbstractGLActivity;
import com.selrato.glview.state.ActivityState;
import com.selrato.glview.state.StateManager;
import com.selrato.tenmate.state.GalleryActivityState;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Actions Flow.
 *
 */
public abstract class StateFlow {
    public static final String BUNDLE_KEY_MATERIAL="key-material";

    public static final int REQUEST_ADD_MATERIAL=7;
    public static final int REQUEST_GET_MATERIAL=8;


    protected StateManager mStateManager;
    protected AbstractGLActivity mActivity;
    /**
     * Filled in by subclasses; while it is null, hasNext is false.
     */
    protected ArrayList<Class<? extends ActivityState>> mActivityFlows;
    /**
     * Index of the next step to start: goNext increments it and goBack decrements it.
     */
    private int flowIndex;
    /**
     * Overrides each navigation method to do nothing, so callers can hold this flow instead of
     * null. It passes a null activity, so it has no state manager.
     */
    public static class NullFlow extends StateFlow {
        public NullFlow() { super(null); }
        @Nonnull
        protected Bundle buildArgs(int flowIndex, Bundle arg){
            return new Bundle();
        }
        public boolean goNext(Bundle bundle) { return false;}
        public boolean goNext(Intent intent) { return false;}
        public boolean hasNext(){ return false; }
        public void onBackPressed(){}
        public boolean goBack(){ return false; }
        public void cancel(){}
        public Class<? extends ActivityState> getNextStateClass(){ return null; }
        public boolean onStateResult(int requestCode, int resultCode, Intent intent){ return false;}
    }
    private static NullFlow nullFlow=new NullFlow();
    /**
     * Maps a step index to a request code. SparseIntArray returns 0 for a missing key, so 0 means
     * the step is started without expecting a result.
     */
    protected SparseIntArray mFlowRequestCode=new SparseIntArray();
    public StateFlow(AbstractGLActivity activity){
        // A null activity leaves every field unset, as NullFlow relies on.
        if(activity!=null) {
            mActivity=activity;
            mStateManager = activity.getStateManager();
            flowIndex=0;
        }
    }
    public boolean hasNext(){
        return mActivityFlows!=null && mActivityFlows.size()>flowIndex;
    }
    public boolean goNext() {
        return goNext((Intent) null);
    }

    public boolean goNext(@Nullable Bundle bundle) {
if(hasNext()) {
    LogUtil.d("goNext:" + mActivityFlows);
}

        // The bundle is wrapped as the extras of a fresh Intent so both overloads share one path.
        if(bundle!=null) {
            Intent intent=new Intent();
            intent.putExtras(bundle);
            return goNext(intent);
        }else{
            return goNext((Intent) null);
        }
    }

    /**
     * do the next action in the flow.
     * @param intent     intent for the next action
     * @return           true if the next action was started, or if the finished flow delivered its result.
     */
    public boolean goNext(@Nullable Intent intent){
        boolean result;
        // When the flow is finished, messages and pending tasks are cleared and the flow is
        // detached. The last step's code decides the outcome. For example, in a 3-step flow with
        // code 7 at index 2, the top state gets resultProcess(7, RESULT_OK, intent) and true is
        // returned; with no code, false is returned.
        if (!hasNext()) {
            Crouton.clearCroutonsForActivity(mActivity);
            mStateManager.clearTasks();
            ((AbstractGalleryActivity)mActivity).setStateFlow(null);
            int requestCode=mFlowRequestCode.get(mActivityFlows.size()-1);
            if (requestCode!=0) {
                final GalleryActivityState currentState = (GalleryActivityState) mStateManager.getTopState();
                currentState.resultProcess(requestCode, Activity.RESULT_OK, intent);
                if (MyDebugUtils.isDebug(mActivity)) mActivity.getStateManager().dumpStack();
                mStateManager.resume();
                result=true;
            }else{
                mStateManager.resume();
                result=false;
            }
        } else {
            if (hasNext()) {
                try {
                    final Class<? extends ActivityState> nextState =mActivityFlows.get(flowIndex);
LogUtil.d("goNext:"+nextState);
                    Bundle args = buildArgs(flowIndex, intent!=null ? intent.getExtras() : null);
                    int request = mFlowRequestCode.get(flowIndex);
                    if (request != 0) {
                        mStateManager.startStateForResult(nextState, request, args);
                    } else {
                        mStateManager.startState(nextState, args);
                    }
                    // The index only advances after the state has started. If it throws, the index
                    // stays unchanged and false is returned.
                    flowIndex++;
                    result=true;
                }catch(Exception e){
                    LogUtil.e("StateFlow","goNext",e);
                    result=false;
                }
            } else {
                LogUtil.e("StateFlow", "over flow");
                result=false;
            }
        }
        return result;
    }

    public void onBackPressed() {
        mStateManager.onBackPressed();
    }
    public boolean goBack(){
        // Stepping back from the first step, from 0 to -1, cancels the whole flow and returns
        // false.
        flowIndex--;
        boolean result;
        if(flowIndex<0){
            cancel();
            result=false;
        }else{
            result=true;
        }
        return result;
    }

    @Nonnull
    protected abstract Bundle buildArgs(int flowIndex, @Nullable Bundle arg);
    public boolean onStateResult(int requestCode, int resultCode, Intent intent) {
        int i=flowIndex-1;
        // Only an OK result matching the code registered for the step just started (flowIndex - 1)
        // advances the flow. The indexOfKey check rules out steps without a code. For example,
        // with flowIndex 2 and code 8 at index 1, a request 8 continues with the intent's extras.
        if(resultCode== Activity.RESULT_OK && i>=0 && mFlowRequestCode.indexOfKey(i)>=0 && mFlowRequestCode.get(i)==requestCode){
            goNext(intent.getExtras());
            return true;
        }else{
            return false;
        }
    }

    public static StateFlow getNullFlow() {
        return nullFlow;
    }

    public Class<? extends ActivityState> getNextStateClass() {
        // Returns null once the flow is finished or stepped back before its start.
        if(flowIndex>=0 && mActivityFlows.size()>flowIndex) {
            return mActivityFlows.get(flowIndex);
        }else{
            return null;
        }
    }

    /**
     * Tears down the flow the same way goNext does at its end, but delivers no result and does not
     * resume the state manager.
     */
    public void cancel(){
        Crouton.clearCroutonsForActivity(mActivity);
        mStateManager.clearTasks();
        ((AbstractGalleryActivity)mActivity).setStateFlow(null);
    }
}
