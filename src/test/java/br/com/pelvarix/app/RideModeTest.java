/*
 * Runs ride mode end to end. start() launches an AnalysisServer on a free local port, calls the
 * plugin's start and grants screen capture, so CopilotService runs with its bubble. show() puts
 * text rows on screen, and an analysis is set off by the clock, a plugin call, a bubble touch, the
 * analyze activity or a voice result. after() then waits for the next spoken line. Overlay
 * permission is granted before each Host, and the server is stopped after each test.
 */
package br.com.pelvarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import analysis.AnalysisServer;
import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.vosk.android.RecognitionListener;

/** Ride mode end to end: the plugin, CopilotService, the stand-in analysis server; OCR stood in for. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Shadows.Ocr.class, instrumentedPackages = "com.google.mlkit.vision.text")
public class RideModeTest {
  /**
   * The verdict for offer("15,00"): 15,00 over 1,5 + 6,0 = 7,5 km gives R$ 2,00 per km.
   */
  private static final String VALE = "Vale a pena. R$ 15,00 por 1,5 km até o passageiro e 6,0 km de corrida, R$ 2,00 por km.";
  private Host host;
  private AnalysisServer server;

  @Before
  public void open() {
    ShadowSettings.setCanDrawOverlays(true);
    host = new Host();
  }

  @After
  public void close() {
    if (server != null) server.stop();
  }

  /** An offer under the screen's top quarter. */
  private static String[] offer(String fare) {
    // Four empty rows come first, so the offer lines fill the lower half of the eight.
    return new String[] {"", "", "", "", "UberX", "R$ " + fare, "4 min (1,5 km)", "12 min (6,0 km)"};
  }

  private JSONObject start(String apiKey, int limit) throws Exception {
    // The server is made once per test, so a second start() keeps the first limit; port 0 takes a
    // free port.
    if (server == null) server = new AnalysisServer(0, 2.0, 1.4, limit);
    host.call("start", "{\"endpoint\":\"http://127.0.0.1:" + server.port() + "/\",\"deviceToken\":\"d1\",\"apiKey\":\"" + apiKey + "\"}");
    // The capture prompt is answered OK with a granted projection, which resolves the pending
    // start call.
    host.answerActivity(Activity.RESULT_OK, host.projectionGrant());
    return host.reply(host.calls);
  }

  /** Runs the action and waits for the analysis it starts; what the app then said, or null. */
  private String after(Runnable action) throws Exception {
    int said = host.spoken().size();
    int[] polls = {0};
    action.run();
    CopilotService s = host.service(CopilotService.class);
    // polls grows only in rounds where the service is not busy, so after more than 20 idle rounds
    // with nothing said it gives up; await itself stops after about 15 s.
    host.await(() -> host.spoken().size() > said || !(Boolean) ReflectionHelpers.getField(s, "busy") && ++polls[0] > 20);
    List<String> spoken = host.spoken();
    // Null when nothing new was spoken.
    return spoken.size() > said ? spoken.get(spoken.size() - 1) : null;
  }

  private String scan() throws Exception {
    // 600 ms on the clock lets the periodic capture come due.
    return after(() -> ShadowSystemClock.advanceBy(Duration.ofMillis(600)));
  }

  private static void touch(View v, int action, float x) {
    // A touch at x with y 0, so only horizontal movement varies.
    v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 0, 0));
  }

  @Test
  public void startRejectsOrRunsInTheForegroundWithTheBubble() throws Exception {
    String options = "{\"endpoint\":\"http://127.0.0.1:9/\",\"deviceToken\":\"d1\",\"apiKey\":\"k1\"}";
    // Options missing fields are rejected at once.
    assertEquals("MISSING", host.call("start", "{\"endpoint\":\"x\"}").getJSONObject("error").get("code"));
    ShadowSettings.setCanDrawOverlays(false);
    assertEquals("OVERLAY", host.call("start", options).getJSONObject("error").get("code"));
    ShadowSettings.setCanDrawOverlays(true);
    host.call("start", options);
    // Cancelling the capture prompt rejects start and leaves the service off.
    host.answerActivity(Activity.RESULT_CANCELED, null);
    assertEquals("DENIED", host.reply(host.calls).getJSONObject("error").get("code"));
    assertFalse(CopilotService.running);
    assertTrue(start("k1", 9).getBoolean("success"));
    assertTrue(CopilotService.running);
    assertEquals(4210, shadowOf(host.service(CopilotService.class)).getLastForegroundNotificationId());
    assertNotNull(host.bubble());
  }

  @Test
  public void analyzeSendsWhatTheScreenShowsAndSpeaksTheReply() throws Exception {
    assertEquals("NOT_RUNNING", host.call("analyzeNow", "{}").getJSONObject("error").get("code"));
    // With ride mode off, the analyze activity shows a toast and opens MainActivity instead.
    Robolectric.buildActivity(AnalyzeActivity.class).setup();
    assertEquals("Abra o Steve e ligue o modo corrida.", ShadowToast.getTextOfLatestToast());
    assertEquals(MainActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());

    start("k1", 9);
    host.show(offer("15,00"));
    assertEquals(VALE, after(() -> host.call("analyzeNow", "{}")));
    View bubble = host.bubble();
    // A spoken verdict gives the bubble a coloured background, which is gone 12 s later.
    assertEquals(0xFF22C55E, ((GradientDrawable) bubble.getBackground()).getColor().getDefaultColor());
    ShadowSystemClock.advanceBy(Duration.ofSeconds(12));
    host.idle();
    assertNull(bubble.getBackground());

    host.show("Você está online. Procurando viagens");
    // The 90 px move makes this a drag, so no analysis starts and nothing is said.
    assertNull(after(() -> { touch(bubble, MotionEvent.ACTION_DOWN, 0); touch(bubble, MotionEvent.ACTION_MOVE, 90);
      touch(bubble, MotionEvent.ACTION_UP, 90); })); // a drag moves the bubble
    // A press and release at the same place is a tap, which analyses the screen.
    assertEquals("Li a tela e não encontrei nenhuma corrida.", after(() -> {
      touch(bubble, MotionEvent.ACTION_DOWN, 0); touch(bubble, MotionEvent.ACTION_UP, 0); }));
    host.show("Oi");
    // Through the analyze activity, an empty screen is reported with a different sentence.
    assertEquals("Recebi a imagem da tela e não encontrei nenhuma corrida.",
        after(() -> Robolectric.buildActivity(AnalyzeActivity.class).setup()));
  }

  @Test
  public void automaticScanSendsEachNewOfferQuietlyUntilTheLimit() throws Exception {
    // The server allows 3 analyses.
    start("k1", 3);
    host.show(offer("15,00"));
    assertEquals(VALE, scan());
    assertNull(scan()); // the same offer within 60 s
    host.show("R$ 30,00", "4 min (1,5 km)", "12 min (6,0 km)"); // in the top quarter only
    assertNull(scan());
    // With the switch off, the clock passing sends nothing.
    host.call("setAuto", "{\"enabled\":false}");
    host.show(offer("9,00"));
    assertNull(scan());
    host.call("setAuto", "{\"enabled\":true}");
    // 9,00 and then 12,00 over the same 7,5 km give R$ 1,20 and 1,60 per km, and the verdict's
    // opening words change.
    assertTrue(scan().startsWith("Não compensa. R$ 9,00"));
    host.show(offer("12,00"));
    assertTrue(scan().startsWith("No limite. R$ 12,00"));
    host.show(offer("20,00"));
    // The fourth offer passes the limit of 3; the app says so and turns the automatic switch off,
    // so the next offer goes unsent.
    assertEquals("Você chegou ao limite de 3 análises. O automático foi desligado.", scan());
    host.show(offer("25,00"));
    assertNull(scan());
  }

  @Test
  public void automaticScanStaysQuietWithoutAVerdict() throws Exception {
    start("", 9); // the server refuses a missing apikey
    host.show(offer("15,00"));
    // A failed automatic scan says nothing, while the same failure after analyzeNow is spoken.
    assertNull(scan());
    assertEquals("Deu um erro aqui. Tenta de novo.", after(() -> host.call("analyzeNow", "{}")));
  }

  /** What the service's recognizer listener gets from Vosk when it hears these words. */
  private String hear(String words) throws Exception {
    RecognitionListener ear = ReflectionHelpers.getField(host.service(CopilotService.class), "voiceListener");
    // A final result in Vosk's JSON form, with the words as its text.
    return after(() -> ear.onResult("{\"text\" : \"" + words + "\"}"));
  }

  @Test
  public void voiceCommandsAnalyzeOpenRepeatAndAccept() throws Exception {
    start("k1", 9);
    host.show(offer("15,00"));
    // Before any verdict, repeat and accept are each answered with a notice.
    assertEquals("Ainda não analisei nenhuma corrida.", hear("steve repete"));
    assertEquals("Ainda não analisei nenhuma corrida para anotar.", hear("aceitei"));
    String verdict = hear("steve analisa");
    assertEquals(VALE, verdict);
    // The misheard wake word still repeats the last verdict word for word.
    assertEquals(verdict, hear("estive repete"));
    assertEquals("Anotei a corrida. Boa viagem!", hear("aceitei"));
    // Accepting clears the verdict, so a second accept has nothing to note.
    assertEquals("Ainda não analisei nenhuma corrida para anotar.", hear("aceitei"));
    hear("steve abre");
    assertEquals(MainActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
  }

  private void assertStopped() {
    assertNull(host.service(CopilotService.class));
    assertFalse(CopilotService.running);
    assertNull(host.bubble());
  }

  @Test
  public void stopsFromThePluginTheNotificationAndTheSystem() throws Exception {
    start("k1", 9);
    // Three stop paths in turn, each checked the same way: the plugin's stop, the notification's
    // first action, and the system ending the projection through the callback Host kept.
    host.call("stop", "{}");
    assertStopped();
    start("k1", 9);
    android.app.Notification shown = shadowOf(host.service(CopilotService.class)).getLastForegroundNotification();
    assertEquals("Desligar", shown.actions[0].title);
    shown.actions[0].actionIntent.send();
    host.idle();
    assertStopped();
    start("k1", 9);
    host.projection.onStop();
    host.idle();
    assertStopped();
  }
}
