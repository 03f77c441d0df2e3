/*
 * Binds the split tunnel screen: either inflate overload builds the tree from
 * R.layout.activity_split_tunnel, and bind resolves fifteen child views by ID into public final
 * fields. The radio buttons, their RadioGroup, the list section, the search field and its
 * TextInputLayout are each fetched separately from the same root. Because of that, how they are
 * nested inside one another does not change how they are found. The root must be a LinearLayout,
 * and getRoot returns it for the caller to attach. No state exists besides the fields assigned
 * once in the constructor.
 */
package ru.seltemex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.seltemex.app.R;

/**
 * A single instance ties one inflated tree to its fields; binding a second tree needs a second
 * call to bind.
 */
public final class ActivitySplitTunnelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView allModeHint;

  @NonNull
  public final RecyclerView appList;

  @NonNull
  public final MaterialButton clearAllButton;

  /**
   * Found by its own ID regardless of what it contains, so the views inside it stay reachable
   * through their own fields as well.
   */
  @NonNull
  public final LinearLayout listSection;

  @NonNull
  public final RadioButton modeAll;

  @NonNull
  public final RadioButton modeAllExcept;

  /**
   * The group and each of its three buttons are held separately, so a caller can read the checked
   * ID from the group or address a single button directly.
   */
  @NonNull
  public final RadioGroup modeGroup;

  @NonNull
  public final RadioButton modeOnlySelected;

  @NonNull
  public final ProgressBar progress;

  /**
   * The editable text lives in searchInput, while hint and error decoration belong to the wrapping
   * searchLayout below; both must exist for bind to succeed.
   */
  @NonNull
  public final TextInputEditText searchInput;

  @NonNull
  public final TextInputLayout searchLayout;

  @NonNull
  public final MaterialButton selectAllButton;

  @NonNull
  public final TextView selectedCounter;

  @NonNull
  public final MaterialSwitch showSystemSwitch;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivitySplitTunnelBinding(@NonNull LinearLayout rootView, @NonNull TextView allModeHint,
      @NonNull RecyclerView appList, @NonNull MaterialButton clearAllButton,
      @NonNull LinearLayout listSection, @NonNull RadioButton modeAll,
      @NonNull RadioButton modeAllExcept, @NonNull RadioGroup modeGroup,
      @NonNull RadioButton modeOnlySelected, @NonNull ProgressBar progress,
      @NonNull TextInputEditText searchInput, @NonNull TextInputLayout searchLayout,
      @NonNull MaterialButton selectAllButton, @NonNull TextView selectedCounter,
      @NonNull MaterialSwitch showSystemSwitch, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.allModeHint = allModeHint;
    this.appList = appList;
    this.clearAllButton = clearAllButton;
    this.listSection = listSection;
    this.modeAll = modeAll;
    this.modeAllExcept = modeAllExcept;
    this.modeGroup = modeGroup;
    this.modeOnlySelected = modeOnlySelected;
    this.progress = progress;
    this.searchInput = searchInput;
    this.searchLayout = searchLayout;
    this.selectAllButton = selectAllButton;
    this.selectedCounter = selectedCounter;
    this.showSystemSwitch = showSystemSwitch;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplitTunnelBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with a null parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplitTunnelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached on purpose, so bind always receives the layout root;
    // attachment, when asked for, follows as a separate step.
    View root = inflater.inflate(R.layout.activity_split_tunnel, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true, otherwise this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplitTunnelBinding bind(@NonNull View rootView) {
    // Updated before each lookup so that, on failure, it still names the view that was not found.
    int id;
    // Lookups run in field order, and the first null jumps past the constructor to the exception.
    // For example, a layout missing both progress and toolbar reports only progress.
    missingId: {
      id = R.id.allModeHint;
      TextView allModeHint = ViewBindings.findChildViewById(rootView, id);
      if (allModeHint == null) {
        break missingId;
      }

      id = R.id.appList;
      RecyclerView appList = ViewBindings.findChildViewById(rootView, id);
      if (appList == null) {
        break missingId;
      }

      id = R.id.clearAllButton;
      MaterialButton clearAllButton = ViewBindings.findChildViewById(rootView, id);
      if (clearAllButton == null) {
        break missingId;
      }

      id = R.id.listSection;
      LinearLayout listSection = ViewBindings.findChildViewById(rootView, id);
      if (listSection == null) {
        break missingId;
      }

      id = R.id.modeAll;
      RadioButton modeAll = ViewBindings.findChildViewById(rootView, id);
      if (modeAll == null) {
        break missingId;
      }

      id = R.id.modeAllExcept;
      RadioButton modeAllExcept = ViewBindings.findChildViewById(rootView, id);
      if (modeAllExcept == null) {
        break missingId;
      }

      id = R.id.modeGroup;
      RadioGroup modeGroup = ViewBindings.findChildViewById(rootView, id);
      if (modeGroup == null) {
        break missingId;
      }

      id = R.id.modeOnlySelected;
      RadioButton modeOnlySelected = ViewBindings.findChildViewById(rootView, id);
      if (modeOnlySelected == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.searchInput;
      TextInputEditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.searchLayout;
      TextInputLayout searchLayout = ViewBindings.findChildViewById(rootView, id);
      if (searchLayout == null) {
        break missingId;
      }

      id = R.id.selectAllButton;
      MaterialButton selectAllButton = ViewBindings.findChildViewById(rootView, id);
      if (selectAllButton == null) {
        break missingId;
      }

      id = R.id.selectedCounter;
      TextView selectedCounter = ViewBindings.findChildViewById(rootView, id);
      if (selectedCounter == null) {
        break missingId;
      }

      id = R.id.showSystemSwitch;
      MaterialSwitch showSystemSwitch = ViewBindings.findChildViewById(rootView, id);
      if (showSystemSwitch == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The LinearLayout cast fails with ClassCastException if the layout root is any other type,
      // even when all fifteen children were found.
      return new ActivitySplitTunnelBinding((LinearLayout) rootView, allModeHint, appList,
          clearAllButton, listSection, modeAll, modeAllExcept, modeGroup, modeOnlySelected,
          progress, searchInput, searchLayout, selectAllButton, selectedCounter, showSystemSwitch,
          toolbar);
    }
    // The message uses the full resource name from getResourceName, so a layout and code that
    // disagree show which entry is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
