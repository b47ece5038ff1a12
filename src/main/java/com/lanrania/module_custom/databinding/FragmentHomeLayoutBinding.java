/*
 * Binds the fragment_home_layout view tree to final references: six ImageViews and a RecyclerView
 * under a ConstraintLayout root. Both inflate overloads end in bind, which looks up each child in
 * a fixed order and returns the binding only when all of them exist. Otherwise it throws, naming
 * the first missing ID.
 */
package com.lanrania.module_custom.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanrania.module_custom.R;

public final class FragmentHomeLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivEasyMode;

  @NonNull
  public final ImageView ivGoVip;

  @NonNull
  public final ImageView ivSwitch;

  @NonNull
  public final ImageView ivTop;

  @NonNull
  public final ImageView ivVideoAdFree;

  @NonNull
  public final ImageView ivWhistleMode;

  @NonNull
  public final RecyclerView rvContent;

  /**
   * The argument order in bind must match this parameter list. Six parameters share the ImageView
   * type, so a swap would compile and bind the wrong images.
   */
  private FragmentHomeLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView ivEasyMode, @NonNull ImageView ivGoVip, @NonNull ImageView ivSwitch,
      @NonNull ImageView ivTop, @NonNull ImageView ivVideoAdFree,
      @NonNull ImageView ivWhistleMode, @NonNull RecyclerView rvContent) {
    this.rootView = rootView;
    this.ivEasyMode = ivEasyMode;
    this.ivGoVip = ivGoVip;
    this.ivSwitch = ivSwitch;
    this.ivTop = ivTop;
    this.ivVideoAdFree = ivVideoAdFree;
    this.ivWhistleMode = ivWhistleMode;
    this.rvContent = rvContent;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached. Without a parent, the root's layout_ attributes are not resolved.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view itself. The parent only supplies LayoutParams, and the
    // optional attach happens on the next lines, where a null parent with attachToParent true
    // throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_home_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Each null lookup leaves id set to the failing constant and jumps past the return. For
    // example, a layout without ivSwitch would fail before ivTop is even searched.
    missingId: {
      id = R.id.ivEasyMode;
      ImageView ivEasyMode = ViewBindings.findChildViewById(rootView, id);
      if (ivEasyMode == null) {
        break missingId;
      }

      id = R.id.ivGoVip;
      ImageView ivGoVip = ViewBindings.findChildViewById(rootView, id);
      if (ivGoVip == null) {
        break missingId;
      }

      id = R.id.ivSwitch;
      ImageView ivSwitch = ViewBindings.findChildViewById(rootView, id);
      if (ivSwitch == null) {
        break missingId;
      }

      id = R.id.ivTop;
      ImageView ivTop = ViewBindings.findChildViewById(rootView, id);
      if (ivTop == null) {
        break missingId;
      }

      id = R.id.ivVideoAdFree;
      ImageView ivVideoAdFree = ViewBindings.findChildViewById(rootView, id);
      if (ivVideoAdFree == null) {
        break missingId;
      }

      id = R.id.ivWhistleMode;
      ImageView ivWhistleMode = ViewBindings.findChildViewById(rootView, id);
      if (ivWhistleMode == null) {
        break missingId;
      }

      id = R.id.rvContent;
      RecyclerView rvContent = ViewBindings.findChildViewById(rootView, id);
      if (rvContent == null) {
        break missingId;
      }

      // Casting the root throws ClassCastException if the layout's top element is not a
      // ConstraintLayout.
      return new FragmentHomeLayoutBinding((ConstraintLayout) rootView, ivEasyMode, ivGoVip,
          ivSwitch, ivTop, ivVideoAdFree, ivWhistleMode, rvContent);
    }
    // Converts the numeric ID into its package:type/entry name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
