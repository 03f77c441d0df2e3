/*
 * Binds one row of the app list: a checkbox, an icon and two text lines inside a LinearLayout
 * root. inflate builds the row from R.layout.item_split_app, and bind fetches the four children by
 * ID into final fields. The fields never change after construction, so one instance always refers
 * to the same row views. With attachToParent false, the three-argument inflate lets a container
 * supply layout params without the row being added to it.
 */
package ru.seltemex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.seltemex.app.R;

public final class ItemSplitAppBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox appCheck;

  @NonNull
  public final ImageView appIcon;

  @NonNull
  public final TextView appName;

  @NonNull
  public final TextView appPackage;

  /**
   * Private, so instances come only from bind, after every child has been found.
   */
  private ItemSplitAppBinding(@NonNull LinearLayout rootView, @NonNull CheckBox appCheck,
      @NonNull ImageView appIcon, @NonNull TextView appName, @NonNull TextView appPackage) {
    this.rootView = rootView;
    this.appCheck = appCheck;
    this.appIcon = appIcon;
    this.appName = appName;
    this.appPackage = appPackage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSplitAppBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSplitAppBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes layout params here; the row is added to it below only on request.
    View root = inflater.inflate(R.layout.item_split_app, parent, false);
    if (attachToParent) {
      // Throws NullPointerException when attachToParent is true and parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSplitAppBinding bind(@NonNull View rootView) {
    int id;
    // Children are resolved in a fixed order and the first absent one ends the block. For example,
    // if appIcon and appPackage are both missing, the error names appIcon.
    missingId: {
      id = R.id.appCheck;
      CheckBox appCheck = ViewBindings.findChildViewById(rootView, id);
      if (appCheck == null) {
        break missingId;
      }

      id = R.id.appIcon;
      ImageView appIcon = ViewBindings.findChildViewById(rootView, id);
      if (appIcon == null) {
        break missingId;
      }

      id = R.id.appName;
      TextView appName = ViewBindings.findChildViewById(rootView, id);
      if (appName == null) {
        break missingId;
      }

      id = R.id.appPackage;
      TextView appPackage = ViewBindings.findChildViewById(rootView, id);
      if (appPackage == null) {
        break missingId;
      }

      // Requires the row's root to be a LinearLayout; any other root fails this cast.
      return new ItemSplitAppBinding((LinearLayout) rootView, appCheck, appIcon, appName,
          appPackage);
    }
    // Turns the failed ID into its full resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
