/*
 * Holds typed references to the views of the main screen layout, so callers use fields instead of
 * looking views up by ID. Both inflate overloads build a new view tree from R.layout.activity_main
 * and pass it to bind. bind finds each required child by ID and hands them to the private
 * constructor, and it can also be called directly on a tree that is already inflated. Apart from
 * the final fields set once at construction there is no state, and getRoot returns the tree's top
 * view for the caller to attach.
 */
package ru.seltemex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import ru.seltemex.app.R;

/**
 * Instances come only from bind, because the constructor is private, so every public field is
 * non-null once an object exists.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, as ViewBinding requires; its type matches the cast
   * bind applies to the inflated root.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final TextView adLine;

  @NonNull
  public final TextView emptyView;

  @NonNull
  public final ExtendedFloatingActionButton importFab;

  @NonNull
  public final MaterialButton newTrialButton;

  @NonNull
  public final TextView siteLine;

  @NonNull
  public final MaterialButton supportButton;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView trialLine;

  @NonNull
  public final RecyclerView tunnelList;

  private ActivityMainBinding(@NonNull CoordinatorLayout rootView, @NonNull TextView adLine,
      @NonNull TextView emptyView, @NonNull ExtendedFloatingActionButton importFab,
      @NonNull MaterialButton newTrialButton, @NonNull TextView siteLine,
      @NonNull MaterialButton supportButton, @NonNull MaterialToolbar toolbar,
      @NonNull TextView trialLine, @NonNull RecyclerView tunnelList) {
    this.rootView = rootView;
    this.adLine = adLine;
    this.emptyView = emptyView;
    this.importFab = importFab;
    this.newTrialButton = newTrialButton;
    this.siteLine = siteLine;
    this.supportButton = supportButton;
    this.toolbar = toolbar;
    this.trialLine = trialLine;
    this.tunnelList = tunnelList;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the tree stays detached and its root gets no layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false flag stops the inflater from attaching, so the returned View is always the layout
    // root and not the parent; a non-null parent still supplies layout params.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // Calling with attachToParent true and a null parent throws NullPointerException here, so
      // any caller that attaches must pass a container.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Holds the ID being looked up, so the code after the block can name whichever view was
    // absent.
    int id;
    // Any failed lookup breaks out of this labeled block, skips construction and falls through to
    // the throw; lookups run in a fixed order, so only the first missing ID is reported.
    missingId: {
      id = R.id.adLine;
      TextView adLine = ViewBindings.findChildViewById(rootView, id);
      if (adLine == null) {
        break missingId;
      }

      id = R.id.emptyView;
      TextView emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.importFab;
      ExtendedFloatingActionButton importFab = ViewBindings.findChildViewById(rootView, id);
      if (importFab == null) {
        break missingId;
      }

      id = R.id.newTrialButton;
      MaterialButton newTrialButton = ViewBindings.findChildViewById(rootView, id);
      if (newTrialButton == null) {
        break missingId;
      }

      id = R.id.siteLine;
      TextView siteLine = ViewBindings.findChildViewById(rootView, id);
      if (siteLine == null) {
        break missingId;
      }

      id = R.id.supportButton;
      MaterialButton supportButton = ViewBindings.findChildViewById(rootView, id);
      if (supportButton == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.trialLine;
      TextView trialLine = ViewBindings.findChildViewById(rootView, id);
      if (trialLine == null) {
        break missingId;
      }

      id = R.id.tunnelList;
      RecyclerView tunnelList = ViewBindings.findChildViewById(rootView, id);
      if (tunnelList == null) {
        break missingId;
      }

      // The cast requires the layout's top element to be a CoordinatorLayout; any other root type
      // raises ClassCastException even after every child was found.
      return new ActivityMainBinding((CoordinatorLayout) rootView, adLine, emptyView, importFab,
          newTrialButton, siteLine, supportButton, toolbar, trialLine, tunnelList);
    }
    // For example, if tunnelList is absent, id still equals R.id.tunnelList, and getResourceName
    // turns it into a package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
