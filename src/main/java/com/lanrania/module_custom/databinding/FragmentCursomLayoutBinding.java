/*
 * Binds the fragment_cursom_layout view tree to typed, final references, so callers can reach its
 * flashlight and sound cards, seek bars, switches, labels and buttons without repeated lookups.
 * Both inflate overloads end in bind. bind resolves every required ID in a fixed order and only
 * then builds the object through the private constructor. The object keeps the root
 * ConstraintLayout, returned by getRoot, plus one field per bound child, and none of these change
 * after construction. If the layout lacks any listed ID, bind throws instead of returning a partly
 * filled object.
 */
package com.lanrania.module_custom.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanrania.module_custom.R;

/**
 * Instances come only from bind or inflate because the constructor is private, and every public
 * field is non-null because bind refuses to construct when any lookup returns null.
 */
public final class FragmentCursomLayoutBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which narrows the ViewBinding return type to
   * ConstraintLayout. bind casts the given root to this type, so a layout whose top element is
   * another class fails there with ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView btnFlashlightApply;

  @NonNull
  public final TextView btnFlashlightReset;

  @NonNull
  public final TextView btnSoundApply;

  @NonNull
  public final TextView btnSoundReset;

  @NonNull
  public final LinearLayout flashlightButtons;

  @NonNull
  public final ConstraintLayout flashlightCard;

  /**
   * R.id.ivTop is the same constant the home and pat bindings look up, and each binding searches
   * only under the root it was given, so the shared name does not mix layouts.
   */
  @NonNull
  public final ImageView ivTop;

  @NonNull
  public final SeekBar seekBarDuration;

  @NonNull
  public final SeekBar seekBarFlashlight1;

  @NonNull
  public final SeekBar seekBarFlashlight2;

  @NonNull
  public final SeekBar seekBarVolume;

  @NonNull
  public final LinearLayout soundButtons;

  @NonNull
  public final ConstraintLayout soundCard;

  @NonNull
  public final Switch switchFlashlight;

  @NonNull
  public final Switch switchSound;

  @NonNull
  public final TextView tvFlashlightInterval1;

  @NonNull
  public final TextView tvFlashlightInterval2;

  @NonNull
  public final TextView tvFlashlightSubtitle;

  @NonNull
  public final TextView tvFlashlightTitle;

  @NonNull
  public final TextView tvFlashlightValue1;

  @NonNull
  public final TextView tvFlashlightValue2;

  @NonNull
  public final TextView tvSoundDuration;

  @NonNull
  public final TextView tvSoundDurationValue;

  @NonNull
  public final TextView tvSoundSubtitle;

  @NonNull
  public final TextView tvSoundTitle;

  @NonNull
  public final TextView tvSoundVolume;

  @NonNull
  public final TextView tvSoundVolumeValue;

  /**
   * Parameters follow the same order in which bind resolves the views. Adding a view means adding
   * a field, a parameter, an assignment here and a lookup in bind. Most parameters share the
   * TextView type, so two arguments swapped in bind's constructor call would still compile and
   * silently bind the wrong widgets.
   */
  private FragmentCursomLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView btnFlashlightApply, @NonNull TextView btnFlashlightReset,
      @NonNull TextView btnSoundApply, @NonNull TextView btnSoundReset,
      @NonNull LinearLayout flashlightButtons, @NonNull ConstraintLayout flashlightCard,
      @NonNull ImageView ivTop, @NonNull SeekBar seekBarDuration,
      @NonNull SeekBar seekBarFlashlight1, @NonNull SeekBar seekBarFlashlight2,
      @NonNull SeekBar seekBarVolume, @NonNull LinearLayout soundButtons,
      @NonNull ConstraintLayout soundCard, @NonNull Switch switchFlashlight,
      @NonNull Switch switchSound, @NonNull TextView tvFlashlightInterval1,
      @NonNull TextView tvFlashlightInterval2, @NonNull TextView tvFlashlightSubtitle,
      @NonNull TextView tvFlashlightTitle, @NonNull TextView tvFlashlightValue1,
      @NonNull TextView tvFlashlightValue2, @NonNull TextView tvSoundDuration,
      @NonNull TextView tvSoundDurationValue, @NonNull TextView tvSoundSubtitle,
      @NonNull TextView tvSoundTitle, @NonNull TextView tvSoundVolume,
      @NonNull TextView tvSoundVolumeValue) {
    this.rootView = rootView;
    this.btnFlashlightApply = btnFlashlightApply;
    this.btnFlashlightReset = btnFlashlightReset;
    this.btnSoundApply = btnSoundApply;
    this.btnSoundReset = btnSoundReset;
    this.flashlightButtons = flashlightButtons;
    this.flashlightCard = flashlightCard;
    this.ivTop = ivTop;
    this.seekBarDuration = seekBarDuration;
    this.seekBarFlashlight1 = seekBarFlashlight1;
    this.seekBarFlashlight2 = seekBarFlashlight2;
    this.seekBarVolume = seekBarVolume;
    this.soundButtons = soundButtons;
    this.soundCard = soundCard;
    this.switchFlashlight = switchFlashlight;
    this.switchSound = switchSound;
    this.tvFlashlightInterval1 = tvFlashlightInterval1;
    this.tvFlashlightInterval2 = tvFlashlightInterval2;
    this.tvFlashlightSubtitle = tvFlashlightSubtitle;
    this.tvFlashlightTitle = tvFlashlightTitle;
    this.tvFlashlightValue1 = tvFlashlightValue1;
    this.tvFlashlightValue2 = tvFlashlightValue2;
    this.tvSoundDuration = tvSoundDuration;
    this.tvSoundDurationValue = tvSoundDurationValue;
    this.tvSoundSubtitle = tvSoundSubtitle;
    this.tvSoundTitle = tvSoundTitle;
    this.tvSoundVolume = tvSoundVolume;
    this.tvSoundVolumeValue = tvSoundVolumeValue;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflater has nothing to build the root's LayoutParams from, so the layout_
   * attributes on the root element are not applied until some caller adds the view to a container.
   */
  @NonNull
  public static FragmentCursomLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCursomLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false, so the inflater returns the layout's own root rather than the parent,
    // while a non-null parent still supplies the root's LayoutParams.
    View root = inflater.inflate(R.layout.fragment_cursom_layout, parent, false);
    // Attaching is done by hand here instead. With attachToParent true and a null parent, this
    // call throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Returns a fully populated binding or throws. There is no partial result, so callers never need
   * null checks on the fields.
   */
  @NonNull
  public static FragmentCursomLayoutBinding bind(@NonNull View rootView) {
    // Holds the ID of the latest lookup, so the code after the labeled block can name the view
    // that was not found.
    int id;
    // A failed lookup breaks out of this block and skips the constructor call, so only the first
    // missing ID in sequence is reported. For example, if both ivTop and seekBarVolume were
    // absent, the error would name ivTop because its lookup runs earlier.
    missingId: {
      id = R.id.btnFlashlightApply;
      TextView btnFlashlightApply = ViewBindings.findChildViewById(rootView, id);
      if (btnFlashlightApply == null) {
        break missingId;
      }

      id = R.id.btnFlashlightReset;
      TextView btnFlashlightReset = ViewBindings.findChildViewById(rootView, id);
      if (btnFlashlightReset == null) {
        break missingId;
      }

      id = R.id.btnSoundApply;
      TextView btnSoundApply = ViewBindings.findChildViewById(rootView, id);
      if (btnSoundApply == null) {
        break missingId;
      }

      id = R.id.btnSoundReset;
      TextView btnSoundReset = ViewBindings.findChildViewById(rootView, id);
      if (btnSoundReset == null) {
        break missingId;
      }

      id = R.id.flashlightButtons;
      LinearLayout flashlightButtons = ViewBindings.findChildViewById(rootView, id);
      if (flashlightButtons == null) {
        break missingId;
      }

      id = R.id.flashlightCard;
      ConstraintLayout flashlightCard = ViewBindings.findChildViewById(rootView, id);
      if (flashlightCard == null) {
        break missingId;
      }

      id = R.id.ivTop;
      ImageView ivTop = ViewBindings.findChildViewById(rootView, id);
      if (ivTop == null) {
        break missingId;
      }

      id = R.id.seekBarDuration;
      SeekBar seekBarDuration = ViewBindings.findChildViewById(rootView, id);
      if (seekBarDuration == null) {
        break missingId;
      }

      id = R.id.seekBarFlashlight1;
      SeekBar seekBarFlashlight1 = ViewBindings.findChildViewById(rootView, id);
      if (seekBarFlashlight1 == null) {
        break missingId;
      }

      id = R.id.seekBarFlashlight2;
      SeekBar seekBarFlashlight2 = ViewBindings.findChildViewById(rootView, id);
      if (seekBarFlashlight2 == null) {
        break missingId;
      }

      id = R.id.seekBarVolume;
      SeekBar seekBarVolume = ViewBindings.findChildViewById(rootView, id);
      if (seekBarVolume == null) {
        break missingId;
      }

      id = R.id.soundButtons;
      LinearLayout soundButtons = ViewBindings.findChildViewById(rootView, id);
      if (soundButtons == null) {
        break missingId;
      }

      id = R.id.soundCard;
      ConstraintLayout soundCard = ViewBindings.findChildViewById(rootView, id);
      if (soundCard == null) {
        break missingId;
      }

      id = R.id.switchFlashlight;
      Switch switchFlashlight = ViewBindings.findChildViewById(rootView, id);
      if (switchFlashlight == null) {
        break missingId;
      }

      id = R.id.switchSound;
      Switch switchSound = ViewBindings.findChildViewById(rootView, id);
      if (switchSound == null) {
        break missingId;
      }

      id = R.id.tvFlashlightInterval1;
      TextView tvFlashlightInterval1 = ViewBindings.findChildViewById(rootView, id);
      if (tvFlashlightInterval1 == null) {
        break missingId;
      }

      id = R.id.tvFlashlightInterval2;
      TextView tvFlashlightInterval2 = ViewBindings.findChildViewById(rootView, id);
      if (tvFlashlightInterval2 == null) {
        break missingId;
      }

      id = R.id.tvFlashlightSubtitle;
      TextView tvFlashlightSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvFlashlightSubtitle == null) {
        break missingId;
      }

      id = R.id.tvFlashlightTitle;
      TextView tvFlashlightTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvFlashlightTitle == null) {
        break missingId;
      }

      id = R.id.tvFlashlightValue1;
      TextView tvFlashlightValue1 = ViewBindings.findChildViewById(rootView, id);
      if (tvFlashlightValue1 == null) {
        break missingId;
      }

      id = R.id.tvFlashlightValue2;
      TextView tvFlashlightValue2 = ViewBindings.findChildViewById(rootView, id);
      if (tvFlashlightValue2 == null) {
        break missingId;
      }

      id = R.id.tvSoundDuration;
      TextView tvSoundDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvSoundDuration == null) {
        break missingId;
      }

      id = R.id.tvSoundDurationValue;
      TextView tvSoundDurationValue = ViewBindings.findChildViewById(rootView, id);
      if (tvSoundDurationValue == null) {
        break missingId;
      }

      id = R.id.tvSoundSubtitle;
      TextView tvSoundSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSoundSubtitle == null) {
        break missingId;
      }

      id = R.id.tvSoundTitle;
      TextView tvSoundTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSoundTitle == null) {
        break missingId;
      }

      id = R.id.tvSoundVolume;
      TextView tvSoundVolume = ViewBindings.findChildViewById(rootView, id);
      if (tvSoundVolume == null) {
        break missingId;
      }

      id = R.id.tvSoundVolumeValue;
      TextView tvSoundVolumeValue = ViewBindings.findChildViewById(rootView, id);
      if (tvSoundVolumeValue == null) {
        break missingId;
      }

      // Reached only after all 27 lookups have succeeded. rootView itself is not looked up, only
      // cast.
      return new FragmentCursomLayoutBinding((ConstraintLayout) rootView, btnFlashlightApply,
          btnFlashlightReset, btnSoundApply, btnSoundReset, flashlightButtons, flashlightCard, ivTop,
          seekBarDuration, seekBarFlashlight1, seekBarFlashlight2, seekBarVolume, soundButtons,
          soundCard, switchFlashlight, switchSound, tvFlashlightInterval1, tvFlashlightInterval2,
          tvFlashlightSubtitle, tvFlashlightTitle, tvFlashlightValue1, tvFlashlightValue2,
          tvSoundDuration, tvSoundDurationValue, tvSoundSubtitle, tvSoundTitle, tvSoundVolume,
          tvSoundVolumeValue);
    }
    // getResourceName turns the numeric ID into its full package:type/entry name, and it throws
    // Resources.NotFoundException if these resources do not know the ID.
    String missingId = rootView.getResources().getResourceName(id);
    // The resolved name is appended to the message, so the failure points at the exact ID that
    // must exist in the layout.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
