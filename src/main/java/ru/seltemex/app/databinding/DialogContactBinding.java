/*
 * Typed holder for a contact dialog layout of one text line and four buttons. inflate builds the
 * tree from R.layout.dialog_contact, and bind looks up the five children by ID, failing on the
 * first one absent. bind can also wrap a tree inflated elsewhere, as long as its root is a
 * LinearLayout. The fields are final and set once, so the object only maps the tree and keeps no
 * other state.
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

import ru.seltemex.app.R;

public final class DialogContactBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton closeButton;

  @NonNull
  public final TextView contactEmail;

  @NonNull
  public final MaterialButton copyButton;

  @NonNull
  public final MaterialButton mailButton;

  @NonNull
  public final MaterialButton siteButton;

  /**
   * Private so that only bind can create instances, after it has verified every view.
   */
  private DialogContactBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton closeButton,
      @NonNull TextView contactEmail, @NonNull MaterialButton copyButton,
      @NonNull MaterialButton mailButton, @NonNull MaterialButton siteButton) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.contactEmail = contactEmail;
    this.copyButton = copyButton;
    this.mailButton = mailButton;
    this.siteButton = siteButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogContactBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience for dialogs whose content is attached later; the root is left without a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogContactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachment off always yields the layout root itself, which bind needs to
    // search for children.
    View root = inflater.inflate(R.layout.dialog_contact, parent, false);
    if (attachToParent) {
      // Throws NullPointerException when attachment is requested without a parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogContactBinding bind(@NonNull View rootView) {
    int id;
    // Lookups stop at the first missing view: if copyButton and siteButton are both absent, only
    // copyButton is named.
    missingId: {
      id = R.id.closeButton;
      MaterialButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.contactEmail;
      TextView contactEmail = ViewBindings.findChildViewById(rootView, id);
      if (contactEmail == null) {
        break missingId;
      }

      id = R.id.copyButton;
      MaterialButton copyButton = ViewBindings.findChildViewById(rootView, id);
      if (copyButton == null) {
        break missingId;
      }

      id = R.id.mailButton;
      MaterialButton mailButton = ViewBindings.findChildViewById(rootView, id);
      if (mailButton == null) {
        break missingId;
      }

      id = R.id.siteButton;
      MaterialButton siteButton = ViewBindings.findChildViewById(rootView, id);
      if (siteButton == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; a different root fails here even
      // after every lookup succeeded.
      return new DialogContactBinding((LinearLayout) rootView, closeButton, contactEmail,
          copyButton, mailButton, siteButton);
    }
    // id still holds the failed lookup's resource, which getResourceName renders as
    // package:type/entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
