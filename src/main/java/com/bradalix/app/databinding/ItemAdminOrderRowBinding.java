/*
 * Wraps an inflated item_admin_order_row layout in typed fields: a LinearLayout root with a
 * MaterialButton and three text views. The inflate overloads create the view and hand it to bind,
 * which looks up the four children in a fixed order and stops at the first one missing.
 */
package com.bradalix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bradalix.app.R;
import com.google.android.material.button.MaterialButton;

/**
 * There are no setters and the constructor is private, so bind sets a binding's views once and
 * they stay the same.
 */
public final class ItemAdminOrderRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnConfirm;

  @NonNull
  public final TextView metaText;

  @NonNull
  public final TextView orderNoText;

  @NonNull
  public final TextView titleText;

  private ItemAdminOrderRowBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnConfirm, @NonNull TextView metaText, @NonNull TextView orderNoText,
      @NonNull TextView titleText) {
    this.rootView = rootView;
    this.btnConfirm = btnConfirm;
    this.metaText = metaText;
    this.orderNoText = orderNoText;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAdminOrderRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAdminOrderRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument stays false, so the returned view is the row's own root. The optional
    // attach is done explicitly afterwards and needs a non-null parent.
    View root = inflater.inflate(R.layout.item_admin_order_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAdminOrderRowBinding bind(@NonNull View rootView) {
    // Any missing child view leaves the block with its id for the error below.
    int id;
    // Lookups run btnConfirm, metaText, orderNoText, titleText; if several are absent, only the
    // first in this order is reported.
    missingId: {
      id = R.id.btnConfirm;
      MaterialButton btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.metaText;
      TextView metaText = ViewBindings.findChildViewById(rootView, id);
      if (metaText == null) {
        break missingId;
      }

      id = R.id.orderNoText;
      TextView orderNoText = ViewBindings.findChildViewById(rootView, id);
      if (orderNoText == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      return new ItemAdminOrderRowBinding((LinearLayout) rootView, btnConfirm, metaText,
          orderNoText, titleText);
    }
    // The message uses the full resource name, so a missing orderNoText shows its package and id
    // name rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
