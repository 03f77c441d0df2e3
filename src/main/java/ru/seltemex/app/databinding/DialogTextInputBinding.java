/*
 * Binds a single-field text input dialog whose layout root is itself a TextInputLayout wrapping
 * one edit text. inflate builds the tree from R.layout.dialog_text_input, and bind looks up only
 * the edit text. The wrapping layout is taken from the root itself, so rootView and
 * textInputLayout refer to the same object.
 */
package ru.seltemex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.seltemex.app.R;

public final class DialogTextInputBinding implements ViewBinding {
  @NonNull
  private final TextInputLayout rootView;

  @NonNull
  public final TextInputEditText textInputEdit;

  /**
   * The same object as rootView, exposed under a field name that says what it is.
   */
  @NonNull
  public final TextInputLayout textInputLayout;

  private DialogTextInputBinding(@NonNull TextInputLayout rootView,
      @NonNull TextInputEditText textInputEdit, @NonNull TextInputLayout textInputLayout) {
    this.rootView = rootView;
    this.textInputEdit = textInputEdit;
    this.textInputLayout = textInputLayout;
  }

  @Override
  @NonNull
  public TextInputLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTextInputBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTextInputBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Kept unattached, because bind needs the layout root and not the parent.
    View root = inflater.inflate(R.layout.dialog_text_input, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTextInputBinding bind(@NonNull View rootView) {
    // Only the edit text is searched for, since findChildViewById looks among the root's
    // descendants and would not return the root itself.
    int id = R.id.textInputEdit;
    TextInputEditText textInputEdit = ViewBindings.findChildViewById(rootView, id);
    if (textInputEdit == null) {
      // There is one lookup, so the failure is reported inline without a labeled block.
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
    // The root is cast instead of looked up; a root of another type raises ClassCastException
    // here.
    TextInputLayout textInputLayout = (TextInputLayout) rootView;

    return new DialogTextInputBinding((TextInputLayout) rootView, textInputEdit, textInputLayout);
  }
}
