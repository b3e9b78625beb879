/*
 * Returns the link the app was launched with, as "url", by asking the MainActivity host through
 * takeLaunchLink.
 */
package com.rentebex.messenger;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "LaunchLink")
public class LaunchLinkPlugin extends Plugin {

  /**
   * Отдаёт ссылку, с которой запустили приложение, если она есть.
   */
  @PluginMethod
  public void take(PluginCall call) {
    JSObject out = new JSObject();
    if (getActivity() instanceof MainActivity) {
      String url = ((MainActivity) getActivity()).takeLaunchLink();
      // The key is left out when there is no link or the host is not MainActivity, so JavaScript
      // gets an empty object.
      if (url != null) out.put("url", url);
    }
    call.resolve(out);
  }
}
