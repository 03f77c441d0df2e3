/*
 * Binds the views of a tunnel list item layout to typed fields. The inflate methods build the view
 * tree from the layout and pass its root to bind, which looks up each required child by ID and
 * either returns a binding with every reference filled or throws, naming the first ID not found.
 * The root must be a MaterialCardView, because bind casts it. All fields are set once in the
 * constructor and never change afterwards.
 */
package ru.seltemex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;

import ru.seltemex.app.R;

/**
 * View binding for {@link R.layout#item_tunnel}.
 */
@SuppressWarnings("unused")
public final class ItemTunnelBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView bundledBadge;

  @NonNull
  public final TextView tunnelEndpoint;

  @NonNull
  public final ImageButton tunnelMenu;

  @NonNull
  public final TextView tunnelName;

  @NonNull
  public final LinearLayout tunnelSplitRow;

  @NonNull
  public final TextView tunnelSplitValue;

  @NonNull
  public final TextView tunnelStatus;

  @NonNull
  public final MaterialSwitch tunnelSwitch;

  /**
   * Only bind calls this, and only after every lookup has returned non-null, so no field of a
   * built binding is null.
   */
  private ItemTunnelBinding(@NonNull MaterialCardView rootView, @NonNull TextView bundledBadge,
      @NonNull TextView tunnelEndpoint, @NonNull ImageButton tunnelMenu,
      @NonNull TextView tunnelName, @NonNull LinearLayout tunnelSplitRow,
      @NonNull TextView tunnelSplitValue, @NonNull TextView tunnelStatus,
      @NonNull MaterialSwitch tunnelSwitch) {
    this.rootView = rootView;
    this.bundledBadge = bundledBadge;
    this.tunnelEndpoint = tunnelEndpoint;
    this.tunnelMenu = tunnelMenu;
    this.tunnelName = tunnelName;
    this.tunnelSplitRow = tunnelSplitRow;
    this.tunnelSplitValue = tunnelSplitValue;
    this.tunnelStatus = tunnelStatus;
    this.tunnelSwitch = tunnelSwitch;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTunnelBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout params are not resolved against a container, and the view
    // is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTunnelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater's own attach flag is always false, so the returned view is the item root rather
    // than the parent, which bind needs; attaching is done by hand below. A true attachToParent
    // with a null parent fails at addView.
    View root = inflater.inflate(R.layout.item_tunnel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTunnelBinding bind(@NonNull View rootView) {
    // Holds the ID last tried, so the error after the labeled block names exactly the view whose
    // lookup failed.
    int id;
    // Each null result breaks out of this block, skipping the return and falling through to the
    // throw.
    missingId: {
      id = R.id.bundledBadge;
      TextView bundledBadge = ViewBindings.findChildViewById(rootView, id);
      if (bundledBadge == null) {
        break missingId;
      }

      id = R.id.tunnelEndpoint;
      TextView tunnelEndpoint = ViewBindings.findChildViewById(rootView, id);
      if (tunnelEndpoint == null) {
        break missingId;
      }

      id = R.id.tunnelMenu;
      ImageButton tunnelMenu = ViewBindings.findChildViewById(rootView, id);
      if (tunnelMenu == null) {
        break missingId;
      }

      id = R.id.tunnelName;
      TextView tunnelName = ViewBindings.findChildViewById(rootView, id);
      if (tunnelName == null) {
        break missingId;
      }

      id = R.id.tunnelSplitRow;
      LinearLayout tunnelSplitRow = ViewBindings.findChildViewById(rootView, id);
      if (tunnelSplitRow == null) {
        break missingId;
      }

      id = R.id.tunnelSplitValue;
      TextView tunnelSplitValue = ViewBindings.findChildViewById(rootView, id);
      if (tunnelSplitValue == null) {
        break missingId;
      }

      id = R.id.tunnelStatus;
      TextView tunnelStatus = ViewBindings.findChildViewById(rootView, id);
      if (tunnelStatus == null) {
        break missingId;
      }

      id = R.id.tunnelSwitch;
      MaterialSwitch tunnelSwitch = ViewBindings.findChildViewById(rootView, id);
      if (tunnelSwitch == null) {
        break missingId;
      }

      // A root of any other type raises ClassCastException here, after all child lookups have
      // passed.
      return new ItemTunnelBinding((MaterialCardView) rootView, bundledBadge, tunnelEndpoint,
          tunnelMenu, tunnelName, tunnelSplitRow, tunnelSplitValue, tunnelStatus, tunnelSwitch);
    }
    // For example, if bundledBadge and tunnelEndpoint are found but tunnelMenu is not, id is
    // R.id.tunnelMenu and its full resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
