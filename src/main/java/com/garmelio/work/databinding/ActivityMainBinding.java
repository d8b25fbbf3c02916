/*
 * Binds the activity_main layout to typed, non-null references for its seventeen views: a
 * FrameLayout root plus sixteen children found by ID. Callers either inflate the layout through
 * one of the two inflate methods or pass an already inflated root to bind. Both paths end in bind,
 * which looks up every child and then calls the private constructor. The resulting object holds
 * only view references, so it keeps no other state and lives as long as the views it points to.
 */
package com.garmelio.work.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.garmelio.work.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and handed out only through getRoot, which satisfies the ViewBinding interface
   * while keeping the field itself hidden.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView offBanner;

  @NonNull
  public final MaterialButton offConnect;

  @NonNull
  public final LinearLayout offNames;

  @NonNull
  public final TextInputEditText offPin;

  @NonNull
  public final TextInputLayout offPinWrap;

  @NonNull
  public final TextView offQueued;

  @NonNull
  public final MaterialButton offScan;

  @NonNull
  public final MaterialButton offSignIn;

  @NonNull
  public final MaterialButton offSignOut;

  @NonNull
  public final TextView offWho;

  @NonNull
  public final LinearLayout offline;

  @NonNull
  public final SwipeRefreshLayout refresh;

  @NonNull
  public final MaterialButton retry;

  @NonNull
  public final MaterialButton server;

  @NonNull
  public final TextView srvdot;

  @NonNull
  public final WebView web;

  /**
   * Only bind calls this, and only after every lookup has succeeded, so each field is assigned
   * exactly once with a view that was actually found.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull TextView offBanner,
      @NonNull MaterialButton offConnect, @NonNull LinearLayout offNames,
      @NonNull TextInputEditText offPin, @NonNull TextInputLayout offPinWrap,
      @NonNull TextView offQueued, @NonNull MaterialButton offScan, @NonNull MaterialButton offSignIn,
      @NonNull MaterialButton offSignOut, @NonNull TextView offWho, @NonNull LinearLayout offline,
      @NonNull SwipeRefreshLayout refresh, @NonNull MaterialButton retry,
      @NonNull MaterialButton server, @NonNull TextView srvdot, @NonNull WebView web) {
    this.rootView = rootView;
    this.offBanner = offBanner;
    this.offConnect = offConnect;
    this.offNames = offNames;
    this.offPin = offPin;
    this.offPinWrap = offPinWrap;
    this.offQueued = offQueued;
    this.offScan = offScan;
    this.offSignIn = offSignIn;
    this.offSignOut = offSignOut;
    this.offWho = offWho;
    this.offline = offline;
    this.refresh = refresh;
    this.retry = retry;
    this.server = server;
    this.srvdot = srvdot;
    this.web = web;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent, so the root's layout parameters from the XML are not resolved against
   * any container and the returned view is left unattached.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so the call returns the layout's own root rather than
    // parent. The parent still supplies layout parameters, and attaching is done separately below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // A non-null parent is required when attachToParent is true, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup writes its ID into id before searching. Breaking out of this labelled block
    // therefore leaves id holding the first ID, in this fixed order, whose view was not found, and
    // the code after the block turns it into an error.
    missingId: {
      id = R.id.offBanner;
      // ViewBindings.findChildViewById searches the views beneath rootView and returns null
      // instead of throwing when none has the ID, which is why every lookup is followed by a null
      // check.
      TextView offBanner = ViewBindings.findChildViewById(rootView, id);
      if (offBanner == null) {
        break missingId;
      }

      id = R.id.offConnect;
      MaterialButton offConnect = ViewBindings.findChildViewById(rootView, id);
      if (offConnect == null) {
        break missingId;
      }

      id = R.id.offNames;
      LinearLayout offNames = ViewBindings.findChildViewById(rootView, id);
      if (offNames == null) {
        break missingId;
      }

      id = R.id.offPin;
      TextInputEditText offPin = ViewBindings.findChildViewById(rootView, id);
      if (offPin == null) {
        break missingId;
      }

      id = R.id.offPinWrap;
      TextInputLayout offPinWrap = ViewBindings.findChildViewById(rootView, id);
      if (offPinWrap == null) {
        break missingId;
      }

      id = R.id.offQueued;
      TextView offQueued = ViewBindings.findChildViewById(rootView, id);
      if (offQueued == null) {
        break missingId;
      }

      id = R.id.offScan;
      MaterialButton offScan = ViewBindings.findChildViewById(rootView, id);
      if (offScan == null) {
        break missingId;
      }

      id = R.id.offSignIn;
      MaterialButton offSignIn = ViewBindings.findChildViewById(rootView, id);
      if (offSignIn == null) {
        break missingId;
      }

      id = R.id.offSignOut;
      MaterialButton offSignOut = ViewBindings.findChildViewById(rootView, id);
      if (offSignOut == null) {
        break missingId;
      }

      id = R.id.offWho;
      TextView offWho = ViewBindings.findChildViewById(rootView, id);
      if (offWho == null) {
        break missingId;
      }

      id = R.id.offline;
      LinearLayout offline = ViewBindings.findChildViewById(rootView, id);
      if (offline == null) {
        break missingId;
      }

      id = R.id.refresh;
      SwipeRefreshLayout refresh = ViewBindings.findChildViewById(rootView, id);
      if (refresh == null) {
        break missingId;
      }

      id = R.id.retry;
      MaterialButton retry = ViewBindings.findChildViewById(rootView, id);
      if (retry == null) {
        break missingId;
      }

      id = R.id.server;
      MaterialButton server = ViewBindings.findChildViewById(rootView, id);
      if (server == null) {
        break missingId;
      }

      id = R.id.srvdot;
      TextView srvdot = ViewBindings.findChildViewById(rootView, id);
      if (srvdot == null) {
        break missingId;
      }

      id = R.id.web;
      WebView web = ViewBindings.findChildViewById(rootView, id);
      if (web == null) {
        break missingId;
      }

      // The cast assumes the inflated or supplied root is a FrameLayout; any other root type
      // throws ClassCastException here, even after all sixteen lookups have succeeded.
      return new ActivityMainBinding((FrameLayout) rootView, offBanner, offConnect, offNames,
          offPin, offPinWrap, offQueued, offScan, offSignIn, offSignOut, offWho, offline, refresh,
          retry, server, srvdot, web);
    }
    // getResourceName gives the qualified resource name, such as one ending in id/retry when the
    // retry button is absent, so the message names the missing view rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
