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

/**
 * Each method uses a platform API added in API level 31; callers must check the SDK level first.
 */
public abstract class ApiCompatHelper {
  /**
   * Returns the builder for chaining; applySeamlessResizeOff does the same but discards it.
   */
  public static PictureInPictureParams.Builder disableSeamlessResize(PictureInPictureParams.Builder paramBuilder) {
    return paramBuilder.setSeamlessResizeEnabled(false);
  }

  public static void applySeamlessResizeOff(PictureInPictureParams.Builder paramBuilder) {
    paramBuilder.setSeamlessResizeEnabled(false);
  }

  /**
   * The platform returns null when the display reports no rounded corner at that position.
   */
  public static RoundedCorner getTopLeftCorner(WindowInsets paramWindowInsets) {
    return paramWindowInsets.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT);
  }

  public static RoundedCorner getTopRightCorner(WindowInsets paramWindowInsets) {
    return paramWindowInsets.getRoundedCorner(RoundedCorner.POSITION_TOP_RIGHT);
  }

  public static void setCommunicationDevice(AudioManager paramAudioManager, AudioDeviceInfo paramAudioDeviceInfo) {
    paramAudioManager.setCommunicationDevice(paramAudioDeviceInfo);
  }

  /**
   * paramInt is the content source, one of the ContentInfo.SOURCE_ constants.
   */
  public static ContentInfo.Builder createContentInfoBuilder(ClipData paramClipData, int paramInt) {
    return new ContentInfo.Builder(paramClipData, paramInt);
  }

  public static void setContentFlags(ContentInfo.Builder paramBuilder, int paramInt) {
    paramBuilder.setFlags(paramInt);
  }

  public static void setContentLinkUri(ContentInfo.Builder paramBuilder, Uri paramUri) {
    paramBuilder.setLinkUri(paramUri);
  }

  public static void setContentExtras(ContentInfo.Builder paramBuilder, Bundle paramBundle) {
    paramBuilder.setExtras(paramBundle);
  }
}
