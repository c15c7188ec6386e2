/*
 * Wraps an inflated item_stock_topic layout in typed fields: a MaterialCardView root with three
 * text views. Inflation and binding share one path: inflate creates the view and optionally
 * attaches it, then bind finds topicMeta, topicSummary and topicTitle or throws.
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
 * The private constructor assigns the fields once, so each instance reflects the views found by a
 * single bind call.
 */
public final class ItemStockTopicBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView topicMeta;

  @NonNull
  public final TextView topicSummary;

  @NonNull
  public final TextView topicTitle;

  private ItemStockTopicBinding(@NonNull MaterialCardView rootView, @NonNull TextView topicMeta,
      @NonNull TextView topicSummary, @NonNull TextView topicTitle) {
    this.rootView = rootView;
    this.topicMeta = topicMeta;
    this.topicSummary = topicSummary;
    this.topicTitle = topicTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemStockTopicBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with a null parent and no attaching, which leaves placing the card to the
    // caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemStockTopicBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so it returns the card rather than the parent. A requested
    // attach is done next and needs a non-null parent.
    View root = inflater.inflate(R.layout.item_stock_topic, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemStockTopicBinding bind(@NonNull View rootView) {
    // Any missing child view leaves the block with its id for the error below.
    int id;
    missingId: {
      id = R.id.topicMeta;
      TextView topicMeta = ViewBindings.findChildViewById(rootView, id);
      if (topicMeta == null) {
        break missingId;
      }

      id = R.id.topicSummary;
      TextView topicSummary = ViewBindings.findChildViewById(rootView, id);
      if (topicSummary == null) {
        break missingId;
      }

      id = R.id.topicTitle;
      TextView topicTitle = ViewBindings.findChildViewById(rootView, id);
      if (topicTitle == null) {
        break missingId;
      }

      // All three lookups passed; the root must be a MaterialCardView or this cast throws
      // ClassCastException.
      return new ItemStockTopicBinding((MaterialCardView) rootView, topicMeta, topicSummary,
          topicTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
