/*
 * Typed holder for the import dialog, which has two text inputs, each an edit field inside its own
 * TextInputLayout. inflate creates the tree from R.layout.dialog_import_text, and bind fetches all
 * four views by ID. Because the layouts and edit fields are held separately, callers can read text
 * from one and set hints or errors on the other. The root is a LinearLayout returned by getRoot,
 * and there is no state beyond the final fields.
 */
package ru.seltemex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.seltemex.app.R;

public final class DialogImportTextBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Holds the text for the config entry; its decoration belongs to importConfigLayout.
   */
  @NonNull
  public final TextInputEditText importConfig;

  @NonNull
  public final TextInputLayout importConfigLayout;

  /**
   * Holds the text for the name entry, paired with importNameLayout.
   */
  @NonNull
  public final TextInputEditText importName;

  @NonNull
  public final TextInputLayout importNameLayout;

  /**
   * Private and fed only by bind, so all four inputs are present in every instance.
   */
  private DialogImportTextBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText importConfig, @NonNull TextInputLayout importConfigLayout,
      @NonNull TextInputEditText importName, @NonNull TextInputLayout importNameLayout) {
    this.rootView = rootView;
    this.importConfig = importConfig;
    this.importConfigLayout = importConfigLayout;
    this.importName = importName;
    this.importNameLayout = importNameLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogImportTextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogImportTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is kept out of inflation so the value passed to bind is always the layout root.
    View root = inflater.inflate(R.layout.dialog_import_text, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if attachment is requested with a null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogImportTextBinding bind(@NonNull View rootView) {
    int id;
    // Lookups go config, config layout, name, name layout; the first null ends the block. For
    // example, with both name views missing, only importName is reported.
    missingId: {
      id = R.id.importConfig;
      TextInputEditText importConfig = ViewBindings.findChildViewById(rootView, id);
      if (importConfig == null) {
        break missingId;
      }

      id = R.id.importConfigLayout;
      TextInputLayout importConfigLayout = ViewBindings.findChildViewById(rootView, id);
      if (importConfigLayout == null) {
        break missingId;
      }

      id = R.id.importName;
      TextInputEditText importName = ViewBindings.findChildViewById(rootView, id);
      if (importName == null) {
        break missingId;
      }

      id = R.id.importNameLayout;
      TextInputLayout importNameLayout = ViewBindings.findChildViewById(rootView, id);
      if (importNameLayout == null) {
        break missingId;
      }

      // The LinearLayout cast fails if the layout's root element is of another type.
      return new DialogImportTextBinding((LinearLayout) rootView, importConfig,
          importConfigLayout, importName, importNameLayout);
    }
    // Builds the error from the resource name of the failed ID, so the message matches the layout
    // entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
