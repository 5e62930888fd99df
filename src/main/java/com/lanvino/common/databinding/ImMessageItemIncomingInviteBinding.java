/*
 * Binds the incoming-invite message layout, keeping its root FrameLayout and six child views as
 * final fields. inflate creates the view tree, attaches it if asked, and then delegates to bind.
 * bind looks up each child by ID in a fixed order and builds the instance only if all of them are
 * present; it reports the first absent ID in a NullPointerException.
 */
package com.lanvino.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvino.common.R;
import com.google.android.material.button.MaterialButton;

import de.hdodenhof.circleimageview.CircleImageView;

public final class ImMessageItemIncomingInviteBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CircleImageView imItemAvatar;

  @NonNull
  public final LinearLayout imItemBubble;

  @NonNull
  public final TextView imItemDescription;

  @NonNull
  public final MaterialButton imItemJoinButton;

  @NonNull
  public final MaterialButton imItemShareButton;

  @NonNull
  public final TextView imItemTitle;

  /**
   * Only bind calls this, after confirming that each view exists, so no field is ever null.
   */
  private ImMessageItemIncomingInviteBinding(@NonNull FrameLayout rootView,
      @NonNull CircleImageView imItemAvatar, @NonNull LinearLayout imItemBubble,
      @NonNull TextView imItemDescription, @NonNull MaterialButton imItemJoinButton,
      @NonNull MaterialButton imItemShareButton, @NonNull TextView imItemTitle) {
    this.rootView = rootView;
    this.imItemAvatar = imItemAvatar;
    this.imItemBubble = imItemBubble;
    this.imItemDescription = imItemDescription;
    this.imItemJoinButton = imItemJoinButton;
    this.imItemShareButton = imItemShareButton;
    this.imItemTitle = imItemTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ImMessageItemIncomingInviteBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attachment, the root has no container layout parameters until it
    // is added somewhere later.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ImMessageItemIncomingInviteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here: parent only supplies layout parameters, inflate returns
    // the layout root, and attachment happens below when requested.
    View root = inflater.inflate(R.layout.im_message_item_incoming_invite, parent, false);
    // If attachToParent is true and parent is null, addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImMessageItemIncomingInviteBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its ID so the error can name it.
    int id;
    missingId: {
      // The avatar is checked first, so a layout missing several views reports im_item_avatar
      // before any later ID.
      id = R.id.im_item_avatar;
      CircleImageView imItemAvatar = ViewBindings.findChildViewById(rootView, id);
      if (imItemAvatar == null) {
        break missingId;
      }

      id = R.id.im_item_bubble;
      LinearLayout imItemBubble = ViewBindings.findChildViewById(rootView, id);
      if (imItemBubble == null) {
        break missingId;
      }

      id = R.id.im_item_description;
      TextView imItemDescription = ViewBindings.findChildViewById(rootView, id);
      if (imItemDescription == null) {
        break missingId;
      }

      id = R.id.im_item_join_button;
      MaterialButton imItemJoinButton = ViewBindings.findChildViewById(rootView, id);
      if (imItemJoinButton == null) {
        break missingId;
      }

      id = R.id.im_item_share_button;
      MaterialButton imItemShareButton = ViewBindings.findChildViewById(rootView, id);
      if (imItemShareButton == null) {
        break missingId;
      }

      id = R.id.im_item_title;
      TextView imItemTitle = ViewBindings.findChildViewById(rootView, id);
      if (imItemTitle == null) {
        break missingId;
      }

      // The cast requires the layout root to be a FrameLayout; otherwise ClassCastException is
      // thrown even though every child was found.
      return new ImMessageItemIncomingInviteBinding((FrameLayout) rootView, imItemAvatar,
          imItemBubble, imItemDescription, imItemJoinButton, imItemShareButton, imItemTitle);
    }
    // id still holds the ID of whichever lookup broke out of the block, and its full resource name
    // goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
