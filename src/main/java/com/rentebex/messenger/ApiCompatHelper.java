/*
 * Static wrappers over Android framework calls: picture-in-picture seamless resize, the window's
 * rounded corners, the audio communication device, and building a ContentInfo and setting its
 * fields. No state is kept; each method forwards its arguments to one platform call and adds no
 * checks of its own.
 */
package com.rentebex.messenger;

import android.app.PictureInPictureParams;
import android.content.ClipData;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;
import android.view.RoundedCorner;
import android.view.WindowInsets;

public abstract class ApiCompatHelper {
  /**
   * Returns the same builder so a caller can keep chaining setters; applySeamlessResizeOff makes
   * the same call and drops that return value.
   */
  public static PictureInPictureParams.Builder disableSeamlessResize(PictureInPictureParams.Builder builder) {
    return builder.setSeamlessResizeEnabled(false);
  }

  public static void applySeamlessResizeOff(PictureInPictureParams.Builder builder) {
    builder.setSeamlessResizeEnabled(false);
  }

  public static RoundedCorner getTopLeftCorner(WindowInsets insets) {
    // The platform returns null when the display has no rounded corner at this position, and this
    // wrapper passes that null on.
    return insets.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT);
  }

  public static RoundedCorner getTopRightCorner(WindowInsets insets) {
    return insets.getRoundedCorner(RoundedCorner.POSITION_TOP_RIGHT);
  }

  public static void setCommunicationDevice(AudioManager audio, AudioDeviceInfo device) {
    audio.setCommunicationDevice(device);
  }

  /**
   * source is one of the ContentInfo.SOURCE_ constants.
   */
  public static ContentInfo.Builder createContentInfoBuilder(ClipData clip, int source) {
    return new ContentInfo.Builder(clip, source);
  }

  public static void setContentFlags(ContentInfo.Builder builder, int flags) {
    builder.setFlags(flags);
  }

  public static void setContentLinkUri(ContentInfo.Builder builder, Uri linkUri) {
    builder.setLinkUri(linkUri);
  }

  public static void setContentExtras(ContentInfo.Builder builder, Bundle extras) {
    builder.setExtras(extras);
  }
}
