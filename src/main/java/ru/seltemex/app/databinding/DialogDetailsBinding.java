/*
 * Binds the details dialog layout, whose three child views are a text view, a refresh button and a
 * checkbox. inflate creates the tree from R.layout.dialog_details and passes it to bind, which
 * resolves each child by ID and builds the holder. getRoot returns the LinearLayout root for the
 * caller to place. Beyond these final references the object holds no state.
 */
package ru.seltemex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;

import ru.seltemex.app.R;

public final class DialogDetailsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView detailsText;

  @NonNull
  public final MaterialButton refreshStats;

  @NonNull
  public final MaterialCheckBox showPrivate;

  /**
   * Called only by bind once all three lookups have returned non-null views.
   */
  private DialogDetailsBinding(@NonNull LinearLayout rootView, @NonNull TextView detailsText,
      @NonNull MaterialButton refreshStats, @NonNull MaterialCheckBox showPrivate) {
    this.rootView = rootView;
    this.detailsText = detailsText;
    this.refreshStats = refreshStats;
    this.showPrivate = showPrivate;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout params here; attachment happens separately
    // below.
    View root = inflater.inflate(R.layout.dialog_details, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, where a null parent causes NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDetailsBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id before searching, so the code after the block reports the exact view
    // that was missing; only the first absent view is named.
    missingId: {
      id = R.id.detailsText;
      TextView detailsText = ViewBindings.findChildViewById(rootView, id);
      if (detailsText == null) {
        break missingId;
      }

      id = R.id.refreshStats;
      MaterialButton refreshStats = ViewBindings.findChildViewById(rootView, id);
      if (refreshStats == null) {
        break missingId;
      }

      id = R.id.showPrivate;
      MaterialCheckBox showPrivate = ViewBindings.findChildViewById(rootView, id);
      if (showPrivate == null) {
        break missingId;
      }

      // Requires a LinearLayout root; any other root type raises ClassCastException at this cast.
      return new DialogDetailsBinding((LinearLayout) rootView, detailsText, refreshStats,
          showPrivate);
    }
    // Missing views surface as NullPointerException rather than a null field, so callers never see
    // a partly bound object.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
