/*
 * Drives MainActivity under Robolectric as the page and the system would. The constructor builds
 * the activity and takes the WebView's androidBridge handler. call() posts a Capacitor message
 * with a fresh callbackId through that handler, and idle() pumps loopers until the reply script is
 * evaluated and parsed into replies. idle() also starts queued service intents, destroys services
 * that stopped themselves and reports speech engines ready, repeating until nothing changes. The
 * answer* methods and projectionGrant play the system prompts, and show, spoken and bubble reach
 * the screen, speech and overlay that tests check.
 */
package br.com.pelvarix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Binder;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays, under Robolectric, the parts around the real app: the web page posting bridge messages
 * to RideCopilot, the system running the services and showing its prompts, and the phone's screen.
 */
class Host {
  final Application app = RuntimeEnvironment.getApplication();
  final MainActivity activity;
  final WebView webView;
  private final MessageHandler page;
  /**
   * Replies keyed by the callbackId string parsed from each evaluated script; a later reply for
   * the same id replaces the earlier one.
   */
  private final Map<String, JSONObject> replies = new HashMap<>();
  /**
   * One controller per service class, kept so later start intents reach the same instance; removed
   * once that service stops itself.
   */
  private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
  /**
   * Engines already sent onInit, so each one is reported ready only once.
   */
  private final Set<TextToSpeech> ttsReady = new HashSet<>();
  /**
   * Compared by identity, so a script still current after a later task is not parsed a second
   * time.
   */
  private String lastJs;
  /**
   * Last callbackId used; tests read it to fetch the reply of a call that was pending.
   */
  int calls;
  /**
   * Static, so the ML Kit provider is set up once per JVM, across Host instances and test classes.
   */
  private static boolean mlKit;
  private CopilotService copilot; // the latest, kept after it stops: what it spoke stays readable
  /**
   * The callback the app passed to the granted projection's start, kept so a test can call onStop
   * as the system would.
   */
  IMediaProjectionCallback projection;

  Host() {
    // The static running flags outlive a test, so they are cleared to start each Host with ride
    // mode and km counting off.
    CopilotService.running = false;
    KmTrackerService.running = false;
    // Robolectric creates no content providers; the system would create ML Kit's, once a process.
    if (!mlKit) Robolectric.setupContentProvider(com.google.mlkit.common.internal.MlKitInitProvider.class);
    mlKit = true;
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "130.0.0.0";
    // Registered before the activity is built, since the Capacitor bridge and its WebView are
    // created during setup().
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    webView = activity.getBridge().getWebView();
    // The handler Capacitor registered under androidBridge; postMessage on it is the page's side
    // of the bridge.
    page = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    // Drains startup tasks so the plugin is loaded before the first call.
    idle();
  }

  /** Posts what the page posts for RideCopilot[method](options); the reply, or null while pending. */
  JSONObject call(String method, String options) {
    // Ids start at 1 and grow per Host; the same id is the key that reply() looks up.
    String id = String.valueOf(++calls);
    // options is spliced in raw, so it must already be a JSON object literal such as "{}".
    page.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"RideCopilot\","
        + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    idle();
    // Null while the plugin has not resolved, e.g. while a permission or activity prompt waits for
    // an answer.
    return reply(calls);
  }

  JSONObject reply(int callbackId) {
    return replies.get(String.valueOf(callbackId));
  }

  /** Runs what is due on the plugin thread and the main thread, and the services started meanwhile. */
  void idle() {
    // Starting a service or reporting an engine ready can post more work, so the pump repeats
    // until runServices changes nothing.
    do {
      // Plugin and app handler threads are found by scanning all live threads; one whose looper is
      // not yet prepared is skipped.
      for (Thread t : Thread.getAllStackTraces().keySet()) {
        if (t instanceof HandlerThread && t.isAlive() && ((HandlerThread) t).getLooper() != null) {
          shadowOf(((HandlerThread) t).getLooper()).idle();
        }
      }
      while (!shadowOf(Looper.getMainLooper()).isIdle()) {
        // One task at a time, so the last evaluated script is checked after each task; idling the
        // whole looper would leave only the final script visible.
        shadowOf(Looper.getMainLooper()).runOneTask();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        if (js != null && js != lastJs) {
          lastJs = js;
          try {
            // A reply script wraps one JSON object in a call, so the text between the first '('
            // and the last ')' is that object; anything else fails the test with the script as
            // message.
            JSONObject r = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            replies.put(r.optString("callbackId"), r);
          } catch (org.json.JSONException e) {
            throw new AssertionError(js, e);
          }
        }
      }
    } while (runServices());
  }

  /** idle() until the condition holds, for work on the app's own threads (network, OCR). */
  void await(BooleanSupplier condition) throws InterruptedException {
    // At most 300 rounds of 50 ms, about 15 s; it returns without failing when time runs out, so
    // the caller asserts afterwards.
    for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
      Thread.sleep(50);
      idle();
    }
  }

  /** Runs the service intents that the app started, as the system would; true if any ran or stopped. */
  @SuppressWarnings("unchecked")
  private boolean runServices() {
    boolean changed = false;
    // changed is set after each drained intent, so it is true whenever at least one start intent
    // was handled.
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; changed = true) {
      Class<? extends Service> type;
      try { type = (Class<? extends Service>) Class.forName(i.getComponent().getClassName()); }
      catch (ClassNotFoundException e) { throw new AssertionError(e); }
      ServiceController<? extends Service> c = services.get(type);
      // create() runs only for the first intent of a class; later intents reuse the controller, so
      // onCreate runs once per instance.
      if (c == null) services.put(type, c = Robolectric.buildService(type, i).create());
      // Every start is delivered with flags 0 and startId 1.
      c.withIntent(i).startCommand(0, 1);
      // Kept even after that service is destroyed, so spoken() can still read its engine.
      if (c.get() instanceof CopilotService) copilot = (CopilotService) c.get();
    }
    // Iterates over a copy, since entries are removed inside the loop.
    for (Class<?> type : new ArrayList<>(services.keySet())) {
      if (shadowOf(services.get(type).get()).isStoppedBySelf()) {
        services.remove(type).destroy();
        changed = true;
      }
    }
    // Only the newest engine is seen per pass; one created meanwhile is caught on the next pass of
    // idle().
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    if (tts != null && ttsReady.add(tts)) { // Robolectric never reports the engine ready
      shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
      changed = true;
    }
    return changed;
  }

  <T extends Service> T service(Class<T> type) {
    // Null when the service was never started, or stopped itself and was destroyed.
    ServiceController<? extends Service> c = services.get(type);
    return c == null ? null : type.cast(c.get());
  }

  /** The system's permission prompt, answered: these allowed, the others refused. */
  void answerPermissions(String... allowed) {
    ShadowActivity.PermissionsRequest r = shadowOf(activity).getLastRequestedPermission();
    // results runs parallel to requestedPermissions; with no arguments every permission is
    // refused.
    int[] results = new int[r.requestedPermissions.length];
    for (int k = 0; k < results.length; k++) {
      boolean ok = Arrays.asList(allowed).contains(r.requestedPermissions[k]);
      // Also granted on the application, so the app's later permission checks succeed.
      if (ok) shadowOf(app).grantPermissions(r.requestedPermissions[k]);
      results[k] = ok ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
    }
    // What the system's dispatchRequestPermissionsResult does: the next request may be shown.
    ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
    activity.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
    idle();
  }

  /** The activity that the app started for a result answers. */
  void answerActivity(int resultCode, Intent data) {
    shadowOf(activity).receiveResult(
        shadowOf(activity).getNextStartedActivityForResult().intent, resultCode, data);
    idle();
  }

  /** What the screen-capture prompt hands back on OK: a projection that the system grants. */
  Intent projectionGrant() {
    // attachInterface below ties the proxy to this binder, so queryLocalInterface on it returns
    // the proxy itself.
    Binder binder = new Binder();
    IMediaProjection grant = (IMediaProjection) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
          if (method.getName().equals("start")) projection = (IMediaProjectionCallback) args[0];
          if (method.getName().equals("asBinder")) return binder;
          Class<?> type = method.getReturnType();
          // Every other call answers true, 0 or null according to its return type.
          return type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
        });
    binder.attachInterface(grant, "android.media.projection.IMediaProjection");
    Bundle extras = new Bundle();
    // The granted projection travels as a binder extra in the result Intent.
    extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
    return new Intent().putExtras(extras);
  }

  /** Puts rows of text on the phone's screen (one under the other) and hands a frame to the capture. */
  void show(String... rows) {
    Shadows.lines.clear();
    Shadows.lines.addAll(Arrays.asList(rows));
    // Needs a running CopilotService, i.e. ride mode started; the bitmap takes the size of its
    // imageReader.
    ImageReader reader = ReflectionHelpers.getField(service(CopilotService.class), "imageReader");
    Shadows.screen = Bitmap.createBitmap(reader.getWidth(), reader.getHeight(), Bitmap.Config.ARGB_8888);
    Surface surface = reader.getSurface();
    // Posting a canvas queues one frame on the reader for the service to pick up.
    surface.unlockCanvasAndPost(surface.lockCanvas(null));
  }

  /** What the ride-mode service has spoken so far. */
  List<String> spoken() {
    // Empty before ride mode has ever started or while the service holds no engine.
    TextToSpeech tts = copilot == null ? null : ReflectionHelpers.getField(copilot, "tts");
    return tts == null ? List.of() : shadowOf(tts).getSpokenTextList();
  }

  /** The floating bubble, or null when none is on screen. */
  View bubble() {
    List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
    // Appending "" turns a null description into "null", so views without one never match and
    // throw nothing.
    for (View v : views) if ("Analisar corrida com o Steve".contentEquals(v.getContentDescription() + "")) return v;
    return null;
  }
}
