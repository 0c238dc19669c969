/*
 * Drives the host through a script of calls read from the calls property (semicolon-separated,
 * each a name and an optional JSON argument, default status), answering what the app asks along
 * the way. After each call it grants the permissions named in allow when a new permission request
 * appeared, answers a pending activity prompt (granting screen capture for start, cancelling any
 * other), waits for new speech after analyzeNow, then prints the reply and the lines spoken during
 * that call.
 */
package br.com.pelvarix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

/** The start: see README. Posts each call in -Dcalls as the page would and prints the reply. */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void run() throws Exception {
    ShadowSettings.setCanDrawOverlays(true);
    Host host = new Host();
    // Names without the android.permission. prefix, split on spaces or commas, e.g.
    // -Dallow=RECORD_AUDIO,CAMERA.
    List<String> allow = List.of(System.getProperty("allow", "").split("[ ,]+"));
    ShadowActivity.PermissionsRequest answered = null;
    for (String call : System.getProperty("calls", "status").split(";")) {
      String[] parts = call.trim().split("\\s+", 2);
      if (parts[0].isEmpty()) continue;
      // Spoken-line count before the call, so only lines said during it are printed below.
      int spoken = host.spoken().size();
      JSONObject reply = host.call(parts[0], parts.length > 1 ? parts[1] : "{}");
      ShadowActivity.PermissionsRequest asked = shadowOf(host.activity).getLastRequestedPermission();
      // Comparing with answered keeps a request that getLastRequestedPermission still reports on
      // later calls from being answered twice.
      if (reply == null && asked != null && asked != answered) {
        answered = asked;
        host.answerPermissions(allow.stream().map(p -> "android.permission." + p).toArray(String[]::new));
      }
      ShadowActivity.IntentForResult prompt = shadowOf(host.activity).peekNextStartedActivityForResult();
      if (reply == null && prompt != null) {
        boolean capture = parts[0].equals("start"); // the dictation prompt is cancelled
        host.answerActivity(capture ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
            capture ? host.projectionGrant() : null);
        if (CopilotService.running) host.show(); // a blank screen to capture
      }
      if (parts[0].equals("analyzeNow") && CopilotService.running) {
        host.await(() -> host.spoken().size() > spoken);
      }
      // Read again because answering a permission or a prompt may have settled a call that was
      // pending.
      reply = host.reply(host.calls);
      System.out.println(parts[0] + " -> " + (reply == null ? "(pending)"
          : reply.optBoolean("success") ? reply.optString("data", "ok") : "rejected " + reply.opt("error")));
      List<String> said = host.spoken();
      // Math.min keeps the sublist valid if the spoken list got shorter than the earlier count.
      for (String line : said.subList(Math.min(spoken, said.size()), said.size())) {
        System.out.println("  Steve: " + line);
      }
    }
  }
}
