/*
 * Exercises the RideCopilot plugin method by method through Host.call, as the page would, and the
 * km counter fed by simulated GPS locations. Speech voices are registered before the Host is
 * built, so the plugin's engine chooses among them. Calls that raise a system prompt return null
 * until the test answers it, and the reply is then read back by callbackId.
 */
package br.com.pelvarix.app;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/** RideCopilot's calls as the page makes them, and the km counter. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
  private Host host;

  @Before
  public void open() {
    Locale br = new Locale("pt", "BR");
    // Two pt-BR voices that differ in being network or local, a third pt-BR voice and one en-US
    // voice; the speak test expects pt-br-x-ptd-local to be chosen.
    for (String name : new String[] {"pt-br-x-ptd-network", "pt-br-x-ptd-local", "pt-BR-female-local", "en-us-male-local"}) {
      ShadowTextToSpeech.addVoice(new Voice(name, name.startsWith("en") ? Locale.US : br,
          Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, name.endsWith("network"), null));
    }
    host = new Host();
  }

  private JSONObject data(JSONObject reply) throws Exception {
    return reply.getJSONObject("data");
  }

  /**
   * The code of a rejected call; throws if the reply carries no error.
   */
  private String error(JSONObject reply) throws Exception {
    return reply.getJSONObject("error").getString("code");
  }

  @Test
  public void setVoiceAsksForTheMicrophoneOnlyWhenTurningOn() throws Exception {
    // Turning voice off answers at once and opens no permission prompt.
    assertFalse(data(host.call("setVoice", "{\"enabled\":false}")).getBoolean("voice"));
    assertNull(shadowOf(host.activity).getLastRequestedPermission());
    // Turning it on waits for the microphone prompt, so the reply is pending.
    assertNull(host.call("setVoice", "{\"enabled\":true}"));
    host.answerPermissions();
    // With nothing allowed the call is rejected and the voice switch stays off.
    assertEquals("MIC_DENIED", error(host.reply(host.calls)));
    assertFalse(data(host.call("status", "{}")).getBoolean("voice"));
    host.call("setVoice", "{\"enabled\":true}");
    host.answerPermissions(RECORD_AUDIO);
    assertTrue(data(host.reply(host.calls)).getBoolean("voice"));
    JSONObject status = data(host.call("status", "{}"));
    assertTrue(status.getBoolean("voice") && status.getBoolean("mic"));
  }

  @Test
  public void setAutoSavesTheSwitchOnByDefault() throws Exception {
    assertFalse(data(host.call("setAuto", "{\"enabled\":false}")).getBoolean("auto"));
    assertFalse(data(host.call("status", "{}")).getBoolean("auto"));
    // Without an enabled field the switch reads as on.
    assertTrue(data(host.call("setAuto", "{}")).getBoolean("auto"));
  }

  @Test
  public void pushIsNotReadyWithoutAFirebaseConfig() throws Exception {
    assertFalse(data(host.call("pushReady", "{}")).getBoolean("ready"));
  }

  @Test
  public void openOverlaySettingsOpensThePermissionScreenForThisApp() {
    host.call("openOverlaySettings", "{}");
    Intent opened = shadowOf(host.app).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.getAction());
    // The overlay settings screen is opened for this app's own package.
    assertEquals("package:br.com.pelvarix.app", opened.getDataString());
  }

  /**
   * seconds sets both the wall time and the elapsed realtime; north is added to the latitude in
   * degrees, where 0.001 is about 111.2 m.
   */
  private void fix(LocationManager gps, long seconds, double north) {
    Location l = new Location(LocationManager.GPS_PROVIDER);
    l.setLatitude(-25.43 + north);
    l.setLongitude(-49.27);
    l.setAccuracy(5);
    l.setTime(seconds * 1000);
    l.setElapsedRealtimeNanos(seconds * 1_000_000_000L);
    shadowOf(gps).simulateLocation(l);
    // Idles so the service handles this location before the next one.
    host.idle();
  }

  private double meters() throws Exception {
    return data(host.call("kmStatus", "{}")).getDouble("meters");
  }

  @Test
  public void kmCounterCountsGpsFixesForItsSession() throws Exception {
    // Without location permission the service stops itself, so no instance remains after idle.
    host.app.startService(new Intent(host.app, KmTrackerService.class)); // a restart without permission
    host.idle();
    assertNull(host.service(KmTrackerService.class));
    assertNull(host.call("kmStart", "{\"sessionId\":\"s1\"}"));
    host.answerPermissions();
    // Refusing location rejects kmStart.
    assertEquals("LOCATION_DENIED", error(host.reply(host.calls)));

    host.call("kmStart", "{\"sessionId\":\"s1\"}");
    host.answerPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    KmTrackerService service = host.service(KmTrackerService.class);
    assertTrue(KmTrackerService.running);
    assertEquals(4211, shadowOf(service).getLastForegroundNotificationId());
    LocationManager gps = host.app.getSystemService(LocationManager.class);
    // Points 10 s apart, each 0.001 degrees further north: 0 + 111.2 + 111.2 gives 222.4 m.
    fix(gps, 0, 0);
    fix(gps, 10, 0.001);
    fix(gps, 20, 0.002);
    assertEquals(222.4, meters(), 0.5);
    assertEquals("0,1 km hoje · para quando você pausar ou encerrar o dia", shadowOf(host.app.getSystemService(
        NotificationManager.class)).getNotification(4211).extras.getString("android.text"));

    // Pausing stops the service, so the location at 30 s is never counted and the total holds.
    host.call("kmPause", "{}");
    assertNull(host.service(KmTrackerService.class));
    fix(gps, 30, 0.003);
    assertEquals(222.4, meters(), 0.5);
    // Starting again with the same session id keeps the 222.4 m.
    host.call("kmStart", "{\"sessionId\":\"s1\"}");
    assertEquals(222.4, meters(), 0.5);
    // kmStop returns the session's total and id, after which the counter reads 0.
    JSONObject stop = data(host.call("kmStop", "{}"));
    assertEquals(222.4, stop.getDouble("meters"), 0.5);
    assertEquals("s1", stop.getString("sessionId"));
    assertEquals(0, meters(), 0);
    host.call("kmStart", "{\"sessionId\":\"s2\"}");
    // The first location after a stop counts 0 and the next one 111.2 m.
    fix(gps, 40, 0.004);
    fix(gps, 50, 0.005);
    assertEquals(111.2, meters(), 0.5);
    // A new session id restarts the count from 0.
    host.call("kmStart", "{\"sessionId\":\"s3\"}");
    assertEquals(0, meters(), 0);
  }

  private boolean done(JSONObject reply) throws Exception {
    return reply != null && data(reply).getBoolean("done");
  }

  @Test
  public void speakResolvesWhenTheSpeechEndsInAMalePtBrVoice() throws Exception {
    RideCopilotPlugin plugin = (RideCopilotPlugin) host.activity.getBridge().getPlugin("RideCopilot").getInstance();
    TextToSpeech tts = ReflectionHelpers.getField(plugin, "tts");
    // Of the voices registered in open(), this one is in use.
    assertEquals("pt-br-x-ptd-local", shadowOf(tts).getCurrentVoice().getName());
    // Empty text resolves as done at once.
    assertTrue(done(host.call("speak", "{\"text\":\"\"}")));
    assertTrue(done(host.call("speak", "{\"text\":\"Oi, motorista\"}")));
    assertEquals("Oi, motorista", shadowOf(tts).getLastSpokenText());

    // The saved listener lets the test report an utterance done later.
    UtteranceProgressListener engine = shadowOf(tts).getUtteranceProgressListener();
    tts.setOnUtteranceProgressListener(null); // the engine stops telling when speech ends
    assertNull(host.call("speak", "{\"text\":\"um\"}"));
    int first = host.calls;
    // A new speak resolves the one still pending, so the first call is answered done.
    assertNull(host.call("speak", "{\"text\":\"dois\"}"));
    assertTrue(done(host.reply(first)));
    // Reporting the pending utterance done through the saved listener resolves the second call.
    engine.onDone(ReflectionHelpers.getField(plugin, "pendingId"));
    host.idle();
    assertTrue(done(host.reply(host.calls)));
    assertNull(host.call("speak", "{\"text\":\"tres\"}"));
    // stopSpeaking takes its own callbackId, so the pending "tres" call is the one before it.
    host.call("stopSpeaking", "{}");
    assertTrue(done(host.reply(host.calls - 1)));
  }

  @Test
  public void listenDictatesThroughTheSystemRecognizer() throws Exception {
    assertNull(host.call("listen", "{\"prompt\":\"Fale\"}"));
    Intent asked = shadowOf(host.activity).peekNextStartedActivityForResult().intent;
    assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
    // The recognizer is asked for Brazilian Portuguese and shows the page's prompt.
    assertEquals("pt-BR", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    assertEquals("Fale", asked.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
    host.answerActivity(Activity.RESULT_OK, new Intent().putStringArrayListExtra(
        RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("quanto fiz hoje"))));
    assertEquals("quanto fiz hoje", data(host.reply(host.calls)).getString("text"));
    host.call("listen", "{}");
    host.answerActivity(Activity.RESULT_CANCELED, null);
    // A cancelled recognizer answers empty text, not an error.
    assertEquals("", data(host.reply(host.calls)).getString("text"));
    // With activity checking on, an intent no activity handles fails to start, so listen rejects
    // at once with NO_RECOGNIZER.
    shadowOf(host.app).checkActivities(true);
    assertEquals("NO_RECOGNIZER", error(host.call("listen", "{}")));
  }
}
