/*
 * Keeps the root LinearLayout of one inflated layout together with its single TextView, found once
 * by ID. Each inflate path goes through bind, which either returns a complete instance or throws
 * naming the missing view. Callers then use getRoot to place the layout on screen.
 */
package com.lanrania.moduledev.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanrania.moduledev.R;

public final class JunkComPaisZdsjUiXvxnrm12ActivityXrxzdc2Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvTextEmbxrn;

  private JunkComPaisZdsjUiXvxnrm12ActivityXrxzdc2Binding(@NonNull LinearLayout rootView,
      @NonNull TextView tvTextEmbxrn) {
    this.rootView = rootView;
    this.tvTextEmbxrn = tvTextEmbxrn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static JunkComPaisZdsjUiXvxnrm12ActivityXrxzdc2Binding inflate(
      @NonNull LayoutInflater inflater) {
    // Passes a null parent and no attach, so the caller must add getRoot() to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static JunkComPaisZdsjUiXvxnrm12ActivityXrxzdc2Binding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is forced to false so that the addView below is the only place the view is attached;
    // a null parent with attachToParent true throws there.
    View root = inflater.inflate(R.layout.junk_com_pais_zdsj_ui_xvxnrm12_activity_xrxzdc2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static JunkComPaisZdsjUiXvxnrm12ActivityXrxzdc2Binding bind(@NonNull View rootView) {
    // Breaks out to the error below when the required view is missing.
    int viewId;
    missingId: {
      viewId = R.id.tv_text_embxrn;
      TextView tvTextEmbxrn = ViewBindings.findChildViewById(rootView, viewId);
      if (tvTextEmbxrn == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so a layout whose root has another type fails here.
      return new JunkComPaisZdsjUiXvxnrm12ActivityXrxzdc2Binding((LinearLayout) rootView,
          tvTextEmbxrn);
    }
    // The resource name gives a readable ID in the exception instead of a bare integer.
    String missingId = rootView.getResources().getResourceName(viewId);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
