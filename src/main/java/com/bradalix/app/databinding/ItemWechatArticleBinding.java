/*
 * Wraps an inflated item_wechat_article layout in typed fields: a MaterialCardView root with three
 * text views. bind is the single place where the views are found and checked; the inflate
 * overloads only create the root and pass it through.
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
 * Every child field is non-null and final once bind returns, and there is no other way to get an
 * instance.
 */
public final class ItemWechatArticleBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView articleMeta;

  @NonNull
  public final TextView articleSummary;

  @NonNull
  public final TextView articleTitle;

  private ItemWechatArticleBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView articleMeta, @NonNull TextView articleSummary,
      @NonNull TextView articleTitle) {
    this.rootView = rootView;
    this.articleMeta = articleMeta;
    this.articleSummary = articleSummary;
    this.articleTitle = articleTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemWechatArticleBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to passing a null parent and false; nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemWechatArticleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never left to the inflater, so the card itself comes back. With attachToParent
    // true, the card is added to parent, which must then be non-null.
    View root = inflater.inflate(R.layout.item_wechat_article, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemWechatArticleBinding bind(@NonNull View rootView) {
    // Any missing child view leaves the block with its id for the error below.
    int id;
    // Example: if articleMeta and articleSummary exist but articleTitle does not, the third check
    // breaks out with id set to R.id.articleTitle, and only that id is reported.
    missingId: {
      id = R.id.articleMeta;
      TextView articleMeta = ViewBindings.findChildViewById(rootView, id);
      if (articleMeta == null) {
        break missingId;
      }

      id = R.id.articleSummary;
      TextView articleSummary = ViewBindings.findChildViewById(rootView, id);
      if (articleSummary == null) {
        break missingId;
      }

      id = R.id.articleTitle;
      TextView articleTitle = ViewBindings.findChildViewById(rootView, id);
      if (articleTitle == null) {
        break missingId;
      }

      return new ItemWechatArticleBinding((MaterialCardView) rootView, articleMeta, articleSummary,
          articleTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
