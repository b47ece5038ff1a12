/*
 * Binds the fragment_pat_layout view tree to final references for two images, a RecyclerView and a
 * subtitle TextView under a ConstraintLayout root. inflate delegates to bind, which looks up each
 * child in order, builds the binding only when every lookup succeeds, and otherwise throws with
 * the name of the first missing ID.
 */
package com.lanrania.module_custom.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanrania.module_custom.R;

public final class FragmentPatLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivTop;

  /**
   * Resolved through R.id.ivTop2, an ID separate from ivTop, so the two images must keep distinct
   * IDs in the layout.
   */
  @NonNull
  public final ImageView ivTop2;

  @NonNull
  public final RecyclerView rvContent;

  @NonNull
  public final TextView tvSubtitle;

  private FragmentPatLayoutBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView ivTop,
      @NonNull ImageView ivTop2, @NonNull RecyclerView rvContent, @NonNull TextView tvSubtitle) {
    this.rootView = rootView;
    this.ivTop = ivTop;
    this.ivTop2 = ivTop2;
    this.rvContent = rvContent;
    this.tvSubtitle = tvSubtitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPatLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // A detached inflation: there is no parent, so the root's layout_ attributes stay unresolved
    // until a caller adds the view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPatLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_pat_layout, parent, false);
    // The inflater always gets false, and attaching happens here. A null parent with
    // attachToParent true fails at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPatLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order ivTop, ivTop2, rvContent, tvSubtitle. The first null breaks out
    // with id still holding that constant, and the constructor is skipped.
    missingId: {
      id = R.id.ivTop;
      ImageView ivTop = ViewBindings.findChildViewById(rootView, id);
      if (ivTop == null) {
        break missingId;
      }

      id = R.id.ivTop2;
      ImageView ivTop2 = ViewBindings.findChildViewById(rootView, id);
      if (ivTop2 == null) {
        break missingId;
      }

      id = R.id.rvContent;
      RecyclerView rvContent = ViewBindings.findChildViewById(rootView, id);
      if (rvContent == null) {
        break missingId;
      }

      id = R.id.tvSubtitle;
      TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle == null) {
        break missingId;
      }

      // The root cast fails with ClassCastException if the layout's top element is not a
      // ConstraintLayout.
      return new FragmentPatLayoutBinding((ConstraintLayout) rootView, ivTop, ivTop2, rvContent,
          tvSubtitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
