/*
 * Wraps an inflated item_book layout in typed fields: a MaterialCardView root with an image view
 * and three text views. Callers either inflate through this class or pass an existing root to
 * bind, and both paths run the same four lookups before construction.
 */
package com.bradalix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bradalix.app.R;
import com.google.android.material.card.MaterialCardView;

/**
 * All four child fields are non-null by construction, because bind throws before calling the
 * private constructor if any lookup fails.
 */
public final class ItemBookBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView authorText;

  @NonNull
  public final ImageView coverImage;

  @NonNull
  public final TextView metaText;

  @NonNull
  public final TextView titleText;

  private ItemBookBinding(@NonNull MaterialCardView rootView, @NonNull TextView authorText,
      @NonNull ImageView coverImage, @NonNull TextView metaText, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.authorText = authorText;
    this.coverImage = coverImage;
    this.metaText = metaText;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBookBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the card's root layout attributes get no container params and
    // the view is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBookBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false here keeps the returned view as the card itself. The attach flag is handled
    // afterwards, where a null parent would fail.
    View root = inflater.inflate(R.layout.item_book, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBookBinding bind(@NonNull View rootView) {
    // Any missing child view leaves the block with its id for the error below.
    int id;
    // Example: if coverImage is removed from the layout, the second lookup returns null, the block
    // exits with id set to R.id.coverImage, and the error names it.
    missingId: {
      id = R.id.authorText;
      TextView authorText = ViewBindings.findChildViewById(rootView, id);
      if (authorText == null) {
        break missingId;
      }

      id = R.id.coverImage;
      ImageView coverImage = ViewBindings.findChildViewById(rootView, id);
      if (coverImage == null) {
        break missingId;
      }

      id = R.id.metaText;
      TextView metaText = ViewBindings.findChildViewById(rootView, id);
      if (metaText == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      return new ItemBookBinding((MaterialCardView) rootView, authorText, coverImage, metaText,
          titleText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
