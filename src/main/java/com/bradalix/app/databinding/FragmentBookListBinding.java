/*
 * Wraps an inflated fragment_book_list layout in typed fields: a FrameLayout root holding a
 * RecyclerView, a text view and a progress bar. Inflation always goes through bind, which checks
 * the three children in turn and throws before any object exists if one is absent.
 */
package com.bradalix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bradalix.app.R;

/**
 * Each field is fixed at construction, and the constructor is private, so every instance comes
 * from bind.
 */
public final class FragmentBookListBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RecyclerView bookList;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final ProgressBar progress;

  private FragmentBookListBinding(@NonNull FrameLayout rootView, @NonNull RecyclerView bookList,
      @NonNull TextView emptyText, @NonNull ProgressBar progress) {
    this.rootView = rootView;
    this.bookList = bookList;
    this.emptyText = emptyText;
    this.progress = progress;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBookListBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root gets no container layout params and stays unattached, so
    // placing it is left to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBookListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the return value as the layout root. When attachToParent is true, the
    // view is added afterwards, and parent must then be non-null.
    View root = inflater.inflate(R.layout.fragment_book_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBookListBinding bind(@NonNull View rootView) {
    // Any missing child view leaves the block with its id for the error below.
    int id;
    missingId: {
      id = R.id.bookList;
      RecyclerView bookList = ViewBindings.findChildViewById(rootView, id);
      if (bookList == null) {
        break missingId;
      }

      id = R.id.emptyText;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      // Reached only when all three lookups succeeded; the root must be a FrameLayout or the cast
      // throws.
      return new FragmentBookListBinding((FrameLayout) rootView, bookList, emptyText, progress);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
