/*
 * Wraps an inflated item_cursor_job layout in typed fields: a MaterialCardView root with three
 * text views. bind looks up jobMeta, jobPrompt and jobStatus in that order and builds the object
 * only after all three succeed.
 */
package com.bradalix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bradalix.app.R;
import com.google.android.material.card.MaterialCardView;

/**
 * Holds the card and its three text views; the private constructor leaves bind as the only source
 * of instances.
 */
public final class ItemCursorJobBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView jobMeta;

  @NonNull
  public final TextView jobPrompt;

  @NonNull
  public final TextView jobStatus;

  private ItemCursorJobBinding(@NonNull MaterialCardView rootView, @NonNull TextView jobMeta,
      @NonNull TextView jobPrompt, @NonNull TextView jobStatus) {
    this.rootView = rootView;
    this.jobMeta = jobMeta;
    this.jobPrompt = jobPrompt;
    this.jobStatus = jobStatus;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    // Returns the stored card typed as MaterialCardView, so card-specific setters need no cast.
    return rootView;
  }

  @NonNull
  public static ItemCursorJobBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCursorJobBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated unattached, so the layout root is returned. When attachToParent is true, the
    // card is added below and parent must not be null.
    View root = inflater.inflate(R.layout.item_cursor_job, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCursorJobBinding bind(@NonNull View rootView) {
    // Any missing child view leaves the block with its id for the error below.
    int id;
    missingId: {
      id = R.id.jobMeta;
      TextView jobMeta = ViewBindings.findChildViewById(rootView, id);
      if (jobMeta == null) {
        break missingId;
      }

      id = R.id.jobPrompt;
      TextView jobPrompt = ViewBindings.findChildViewById(rootView, id);
      if (jobPrompt == null) {
        break missingId;
      }

      id = R.id.jobStatus;
      TextView jobStatus = ViewBindings.findChildViewById(rootView, id);
      if (jobStatus == null) {
        break missingId;
      }

      return new ItemCursorJobBinding((MaterialCardView) rootView, jobMeta, jobPrompt, jobStatus);
    }
    // Reached only through break; id still holds the lookup that failed, and its resource name
    // goes into the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
