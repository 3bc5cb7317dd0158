/*
 * Forwards Android lifecycle calls to a delegate that may not exist yet. Setup calls (inflate,
 * create, create view, start, resume) go through whenReady, which runs them at once or queues them
 * and asks the subclass's createDelegate for a delegate. The listener passed there stores the
 * delegate, replays the queue in order and drops the saved bundle. Teardown calls forward when a
 * delegate exists; otherwise they cancel queued setup at or above their level, so a start followed
 * by a stop before the delegate arrives is not replayed.
 */
package com.google.android.gms.dynamic;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.LinkedList;

public abstract class DeferredLifecycle<T extends LifecycleDelegate> {
   private T delegate;
   private Bundle savedState;
   /**
    * Created lazily by whenReady and kept in call order; teardown calls trim it from the tail.
    */
   private LinkedList<LifecycleAction> pendingActions;
   private final f<T> readyListener = new f<T>() {
      public final void a(T delegate) {
         DeferredLifecycle.this.delegate = delegate;

         // Replays in queue order, so onCreate reaches the delegate before onCreateView and
         // onStart; the merged bundle is then dropped because the delegate now holds the state.
         for (LifecycleAction action : DeferredLifecycle.this.pendingActions) {
            action.run();
         }

         DeferredLifecycle.this.pendingActions.clear();
         DeferredLifecycle.this.savedState = null;
      }
   };

   // Drops queued actions from the end of the queue whose level is at or above the given one.
   private void discardPendingActions(int level) {
      // Example: the queue holds create(1), view(2), start(4); onStop passes 4 and removes only
      // start, then onDestroyView passes 2 and removes view, leaving create. It stops at the first
      // lower level, so entries before that one stay.
      while(!this.pendingActions.isEmpty() && this.pendingActions.getLast().getLevel() >= level) {
         this.pendingActions.removeLast();
      }

   }

   // Runs the action at once if the delegate exists, otherwise queues it and requests the delegate.
   private void whenReady(Bundle state, LifecycleAction action) {
      if (this.delegate != null) {
         action.run();
      } else {
         if (this.pendingActions == null) {
            this.pendingActions = new LinkedList<>();
         }

         this.pendingActions.add(action);
         if (state != null) {
            // The first bundle is cloned so later merges leave the caller's bundle unchanged;
            // later bundles are merged with putAll, their keys overwriting earlier ones.
            if (this.savedState == null) {
               this.savedState = (Bundle)state.clone();
            } else {
               this.savedState.putAll(state);
            }
         }

         // Called for every queued action while no delegate exists; if the listener is invoked
         // synchronously, the queue, including this action, runs before this returns.
         this.createDelegate(this.readyListener);
      }

   }

   /**
    * Fills the frame with a vertical layout holding a message text derived from the availability
    * status. A button is added only when its text is non-null, and clicking it starts an activity
    * from an intent built from that same status.
    */
   public static void buildErrorView(FrameLayout frame) {
      final Context context = frame.getContext();
      final int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
      String message = GooglePlayServicesUtil.b(context, status);
      String buttonText = GooglePlayServicesUtil.c(context, status);
      LinearLayout container = new LinearLayout(frame.getContext());
      container.setOrientation(LinearLayout.VERTICAL);
      container.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      frame.addView(container);
      TextView messageView = new TextView(frame.getContext());
      messageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      messageView.setText(message);
      container.addView(messageView);
      if (buttonText != null) {
         Button button = new Button(context);
         button.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
         button.setText(buttonText);
         container.addView(button);
         button.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
               context.startActivity(GooglePlayServicesUtil.aj(status));
            }
         });
      }

   }

   public abstract void createDelegate(f<T> listener);

   public T getDelegate() {
      return this.delegate;
   }

   public void onCreate(final Bundle savedInstanceState) {
      this.whenReady(savedInstanceState, new LifecycleAction() {
         public final int getLevel() {
            return 1;
         }

         public final void run() {
            DeferredLifecycle.this.delegate.onCreate(savedInstanceState);
         }
      });
   }

   public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
      final FrameLayout frame = new FrameLayout(inflater.getContext());
      this.whenReady(savedInstanceState, new LifecycleAction() {
         public final int getLevel() {
            return 2;
         }

         public final void run() {
            // Clears the error view placed earlier, so the frame then holds only the delegate's
            // view.
            frame.removeAllViews();
            frame.addView(DeferredLifecycle.this.delegate.onCreateView(inflater, container, savedInstanceState));
         }
      });
      // Still null means the delegate was not delivered during whenReady; the returned frame shows
      // the error view until the queued action replaces it.
      if (this.delegate == null) {
         showErrorView(frame);
      }

      return frame;
   }

   public void onDestroy() {
      if (this.delegate != null) {
         this.delegate.onDestroy();
      } else {
         this.discardPendingActions(1);
      }
   }

   public void onDestroyView() {
      if (this.delegate != null) {
         this.delegate.onDestroyView();
      } else {
         this.discardPendingActions(2);
      }
   }

   public void onInflate(final Activity activity, final Bundle attrs, final Bundle savedInstanceState) {
      this.whenReady(savedInstanceState, new LifecycleAction() {
         public final int getLevel() {
            return 0;
         }

         public final void run() {
            DeferredLifecycle.this.delegate.onInflate(activity, attrs, savedInstanceState);
         }
      });
   }

   /**
    * Not queued: with no delegate the call is dropped.
    */
   public void onLowMemory() {
      if (this.delegate != null) {
         this.delegate.onLowMemory();
      }

   }

   public void onPause() {
      if (this.delegate != null) {
         this.delegate.onPause();
      } else {
         this.discardPendingActions(5);
      }
   }

   public void onResume() {
      // Passes null so the saved bundle is left unchanged.
      this.whenReady(null, new LifecycleAction() {
         public final int getLevel() {
            return 5;
         }

         public final void run() {
            DeferredLifecycle.this.delegate.onResume();
         }
      });
   }

   public void onSaveInstanceState(Bundle outState) {
      if (this.delegate != null) {
         this.delegate.onSaveInstanceState(outState);
      } else if (this.savedState != null) {
         outState.putAll(this.savedState);
      }

   }

   public void onStart() {
      this.whenReady(null, new LifecycleAction() {
         public final int getLevel() {
            return 4;
         }

         public final void run() {
            DeferredLifecycle.this.delegate.onStart();
         }
      });
   }

   public void onStop() {
      if (this.delegate != null) {
         this.delegate.onStop();
      } else {
         this.discardPendingActions(4);
      }
   }

   public void showErrorView(FrameLayout frame) {
      buildErrorView(frame);
   }

   // A lifecycle call deferred until the delegate exists; the level orders it within the lifecycle.
   interface LifecycleAction {
      /**
       * Levels used: inflate 0, create 1, create view 2, start 4, resume 5; onDestroy,
       * onDestroyView, onStop and onPause discard by 1, 2, 4 and 5.
       */
      int getLevel();

      void run();
   }
}
