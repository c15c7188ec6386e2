/*
 * Wraps an inflated dialog_contact_author layout in typed fields: a ScrollView root with one image
 * view and three text views. Both inflate overloads end in bind, which finds all four children
 * before it builds the object, so a returned binding always has every field set.
 */
package com.bradalix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bradalix.app.R;

/**
 * The constructor is private, so instances come only from bind, and the final fields never change
 * afterwards.
 */
public final class DialogContactAuthorBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView authorEmail;

  @NonNull
  public final ImageView authorQr;

  @NonNull
  public final TextView authorWechatId;

  @NonNull
  public final TextView authorWechatOfficial;

  private DialogContactAuthorBinding(@NonNull ScrollView rootView, @NonNull TextView authorEmail,
      @NonNull ImageView authorQr, @NonNull TextView authorWechatId,
      @NonNull TextView authorWechatOfficial) {
    this.rootView = rootView;
    this.authorEmail = authorEmail;
    this.authorQr = authorQr;
    this.authorWechatId = authorWechatId;
    this.authorWechatOfficial = authorWechatOfficial;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogContactAuthorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogContactAuthorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater always gets false, so parent only supplies the root's layout params and the
    // call returns the layout root rather than the parent. Attaching happens below; if
    // attachToParent is true and parent is null, the addView call fails.
    View root = inflater.inflate(R.layout.dialog_contact_author, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogContactAuthorBinding bind(@NonNull View rootView) {
    // Any missing child view leaves the block with its id for the error below.
    int id;
    missingId: {
      id = R.id.authorEmail;
      TextView authorEmail = ViewBindings.findChildViewById(rootView, id);
      if (authorEmail == null) {
        break missingId;
      }

      id = R.id.authorQr;
      ImageView authorQr = ViewBindings.findChildViewById(rootView, id);
      if (authorQr == null) {
        break missingId;
      }

      id = R.id.authorWechatId;
      TextView authorWechatId = ViewBindings.findChildViewById(rootView, id);
      if (authorWechatId == null) {
        break missingId;
      }

      id = R.id.authorWechatOfficial;
      TextView authorWechatOfficial = ViewBindings.findChildViewById(rootView, id);
      if (authorWechatOfficial == null) {
        break missingId;
      }

      // The cast assumes rootView is the layout's ScrollView root; any other view type throws
      // ClassCastException here.
      return new DialogContactAuthorBinding((ScrollView) rootView, authorEmail, authorQr,
          authorWechatId, authorWechatOfficial);
    }
    // The id left over from the block names the first missing view, for example authorQr when
    // authorEmail was found. getResourceName gives its full package:id/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
