/*
 * Boots the app through Host and checks what the page relies on. The RideCopilot plugin must be
 * registered, and the local server's page must carry the plugin proxy. A first status call must
 * answer with ride mode off, no voice available and the automatic switch on.
 */
package br.com.pelvarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.lang.reflect.Proxy;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  @Test
  public void opensTheMainScreenWithRideCopilotAnsweringStatus() throws Exception {
    Host host = new Host();
    assertNotNull(host.activity.getBridge().getPlugin("RideCopilot"));
    assertEquals("https://localhost", host.webView.getUrl());
    // The request for the site root is a proxy: getUrl, getMethod and getRequestHeaders answer as
    // a plain GET, and every other call gets TRUE.
    WebResourceRequest page = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> m.getName().equals("getUrl")
            ? Uri.parse("https://localhost/") : m.getName().equals("getMethod") ? "GET"
            : m.getName().equals("getRequestHeaders") ? Map.of() : Boolean.TRUE);
    String html = new String(host.activity.getBridge().getLocalServer()
        .shouldInterceptRequest(page).getData().readAllBytes());
    assertTrue(html.contains("window.Capacitor.Plugins.RideCopilot"));

    // status answers synchronously inside Host.call, so the reply is already present here.
    JSONObject reply = host.call("status", "{}");
    assertTrue(reply.getBoolean("success"));
    JSONObject data = reply.getJSONObject("data");
    assertEquals(false, data.getBoolean("running"));
    assertEquals(false, data.getBoolean("voiceAvailable"));
    assertEquals(true, data.getBoolean("auto"));
  }
}
