/*
 * Connects the web layer to two foreground services (CopilotService for ride mode,
 * KmTrackerService for distance), the phone's text-to-speech engine and the system dictation
 * screen. Settings and credentials are kept in shared preferences, while whether each service is
 * running is read from its static flags. Ride mode starts in two steps: start() checks its
 * arguments and the overlay permission, saves the credentials and asks the user to share the
 * screen, and onScreenCaptureResult then passes that grant to CopilotService. Voice and auto
 * toggles are always saved, but they are sent to the service only when it is already running. Each
 * speak call's promise stays pending until its utterance ends, and only one such call is held at a
 * time.
 */
package br.com.pelvarix.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.Locale;

// Modo corrida: o Steve lê a tela via MediaProjection num foreground service.
@CapacitorPlugin(
  name = "RideCopilot",
  permissions = {
    @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO }),
    @Permission(alias = "location", strings = {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION })
  }
)
public class RideCopilotPlugin extends Plugin {

  // Name of the preferences file. prefs() and start() both open this file, and start() writes the
  // ride credentials into it.
  static final String PREFS = "steve_copilot";

  @PluginMethod
  public void status(PluginCall call) {
    // Snapshot for the web layer. "voice" defaults to false and "auto" to true when they were
    // never saved, and "autoAvailable" is always true.
    JSObject r = new JSObject();
    r.put("running", CopilotService.running);
    r.put("overlay", Settings.canDrawOverlays(getContext()));
    r.put("voice", prefs(getContext()).getBoolean("voice", false));
    r.put("mic", getPermissionState("microphone") == PermissionState.GRANTED);
    r.put("listening", CopilotService.listening);
    // Comando por voz só está disponível se o modelo vier no APK.
    r.put("voiceAvailable", voiceModelBundled());
    r.put("auto", prefs(getContext()).getBoolean("auto", true));
    r.put("autoAvailable", true);
    call.resolve(r);
  }

  // True only if the "model-pt" asset folder lists at least one entry. An empty folder, or any
  // exception while listing it, counts as not bundled.
  private boolean voiceModelBundled() {
    try {
      String[] f = getContext().getAssets().list("model-pt");
      return f != null && f.length > 0;
    } catch (Exception e) {
      return false;
    }
  }

  // Liga/desliga comando por voz. Pede o microfone só ao ligar.
  @PluginMethod
  public void setVoice(PluginCall call) {
    // Boolean.TRUE.equals turns a null value into false, so a missing "enabled" means off.
    boolean on = Boolean.TRUE.equals(call.getBoolean("enabled", false));
    // The prompt appears only when turning voice on. Turning it off never asks. The same call is
    // resumed in onMicPermission.
    if (on && getPermissionState("microphone") != PermissionState.GRANTED) {
      requestPermissionForAlias("microphone", call, "onMicPermission");
      return;
    }
    saveVoice(call, on);
  }

  @PermissionCallback
  private void onMicPermission(PluginCall call) {
    // This callback runs whether the user granted or denied, so the state has to be checked again
    // here.
    if (getPermissionState("microphone") != PermissionState.GRANTED) {
      call.reject("Sem o microfone, o Steve não consegue ouvir você.", "MIC_DENIED");
      return;
    }
    saveVoice(call, true);
  }

  private void saveVoice(PluginCall call, boolean on) {
    // apply() writes in the background, but later reads of the same preferences in this process
    // already see the new value.
    prefs(getContext()).edit().putBoolean("voice", on).apply();
    // O serviço já rodando precisa acompanhar a mudança.
    if (CopilotService.running) {
      // The intent carries no value, so the service learns the change only through the preference
      // saved just above.
      getContext().startService(new Intent(getContext(), CopilotService.class)
          .setAction(CopilotService.ACTION_VOICE));
    }
    JSObject r = new JSObject();
    r.put("voice", on);
    call.resolve(r);
  }

  // Liga/desliga o disparo automático.
  @PluginMethod
  public void setAuto(PluginCall call) {
    // Defaults to true, unlike setVoice, which matches the default that status reports.
    boolean on = Boolean.TRUE.equals(call.getBoolean("enabled", true));
    prefs(getContext()).edit().putBoolean("auto", on).apply();
    // When the service is stopped, only the preference changes and nothing is started.
    if (CopilotService.running) {
      getContext().startService(new Intent(getContext(), CopilotService.class)
          .setAction(CopilotService.ACTION_AUTO));
    }
    JSObject r = new JSObject();
    r.put("auto", on);
    call.resolve(r);
  }

  // Push só funciona se o build tiver a config do Firebase (recurso google_app_id).
  @PluginMethod
  public void pushReady(PluginCall call) {
    Context ctx = getContext();
    // getIdentifier returns 0 when no string resource with that name exists in this package, so
    // "ready" is false.
    int id = ctx.getResources().getIdentifier("google_app_id", "string", ctx.getPackageName());
    JSObject r = new JSObject();
    r.put("ready", id != 0);
    call.resolve(r);
  }

  @PluginMethod
  public void openOverlaySettings(PluginCall call) {
    // Opens the overlay permission screen for this package only. The call resolves at once,
    // without waiting for the user's choice, so the caller has to check status afterwards.
    Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        Uri.parse("package:" + getContext().getPackageName()));
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getContext().startActivity(i);
    call.resolve();
  }

  @PluginMethod
  public void start(PluginCall call) {
    String endpoint = call.getString("endpoint");
    String deviceToken = call.getString("deviceToken");
    String apiKey = call.getString("apiKey");
    // All three values are required. Empty strings still pass this check, and only a null value
    // rejects with MISSING.
    if (endpoint == null || deviceToken == null || apiKey == null) {
      call.reject("Faltam dados para ligar o modo corrida.", "MISSING");
      return;
    }
    // The check comes before anything is saved, so a rejection here leaves the earlier credentials
    // in place.
    if (!Settings.canDrawOverlays(getContext())) {
      call.reject("Libere \"mostrar sobre outros apps\" para o Steve.", "OVERLAY");
      return;
    }

    // The credentials are saved before the capture prompt, so they stay stored even if the user
    // then refuses screen sharing.
    getContext()
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit()
        .putString("endpoint", endpoint)
        .putString("deviceToken", deviceToken)
        .putString("apiKey", apiKey)
        .apply();

    // Pede ao usuário para compartilhar a tela.
    MediaProjectionManager mpm =
        (MediaProjectionManager) getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    // The callback name must match the onScreenCaptureResult method exactly.
    startActivityForResult(call, mpm.createScreenCaptureIntent(), "onScreenCaptureResult");
  }

  @ActivityCallback
  private void onScreenCaptureResult(PluginCall call, ActivityResult result) {
    // With no saved call there is nothing to resolve or reject.
    if (call == null) return;
    // If the user refuses, or no data comes back, the call rejects with DENIED and no service is
    // started.
    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
      call.reject(
          "Sem permissão para ver a tela, o Steve não consegue ler as corridas.",
          "DENIED");
      return;
    }

    // The result code and data intent together are the screen-capture grant, which is handed to
    // the service as extras.
    Intent svc = new Intent(getContext(), CopilotService.class)
        .setAction(CopilotService.ACTION_START)
        .putExtra(CopilotService.EXTRA_RESULT_CODE, result.getResultCode())
        .putExtra(CopilotService.EXTRA_DATA, result.getData());
    // The call resolves as soon as the service is launched, not once it is actually capturing.
    ContextCompat.startForegroundService(getContext(), svc);
    call.resolve();
  }

  @PluginMethod
  public void stop(PluginCall call) {
    // ACTION_STOP is sent whether or not the service is running, and the call resolves without
    // waiting for it.
    getContext().startService(
        new Intent(getContext(), CopilotService.class).setAction(CopilotService.ACTION_STOP));
    call.resolve();
  }

  // Analisa o que está na tela agora.
  @PluginMethod
  public void analyzeNow(PluginCall call) {
    // This depends on the static running flag, so an analysis request never starts the service.
    if (!CopilotService.running) {
      call.reject("Ligue o modo corrida primeiro.", "NOT_RUNNING");
      return;
    }
    getContext().startService(
        new Intent(getContext(), CopilotService.class).setAction(CopilotService.ACTION_ANALYZE));
    call.resolve();
  }

  // ─── Contador de km ───
  private static double kmMeters(Context ctx) {
    // Shared preferences have no double type, so the meters are stored as the raw bits of a long.
    // For example, 1523.7 m is saved as its IEEE bits and read back unchanged. A missing value
    // falls back to the bits of 0.0.
    return Double.longBitsToDouble(
        KmTrackerService.prefs(ctx).getLong("meters", Double.doubleToLongBits(0)));
  }

  private JSObject kmState() {
    Context ctx = getContext();
    JSObject r = new JSObject();
    r.put("running", KmTrackerService.running);
    r.put("meters", kmMeters(ctx));
    // "sessionId" is null when no session has been saved.
    r.put("sessionId", KmTrackerService.prefs(ctx).getString("session", null));
    r.put("permission", getPermissionState("location") == PermissionState.GRANTED);
    return r;
  }

  @PluginMethod
  public void kmStatus(PluginCall call) {
    call.resolve(kmState());
  }

  @PluginMethod
  public void kmStart(PluginCall call) {
    // Same pattern as the microphone: ask for permission, then continue in onLocationPermission
    // with the same call.
    if (getPermissionState("location") != PermissionState.GRANTED) {
      requestPermissionForAlias("location", call, "onLocationPermission");
      return;
    }
    startKm(call);
  }

  @PermissionCallback
  private void onLocationPermission(PluginCall call) {
    if (getPermissionState("location") != PermissionState.GRANTED) {
      call.reject("Sem a localização, o Steve não consegue contar os km.", "LOCATION_DENIED");
      return;
    }
    startKm(call);
  }

  private void startKm(PluginCall call) {
    // A different session id resets the count. For example, stored "a" and incoming "b" writes "b"
    // and sets 0 m. The same id keeps the total. A missing id becomes "", which equals an absent
    // stored session, so nothing is reset then.
    String sessionId = call.getString("sessionId", "");
    SharedPreferences p = KmTrackerService.prefs(getContext());
    // Começou outra sessão → zera o acumulado. Mesma sessão (reabriu o app) → continua de onde parou.
    if (!sessionId.equals(p.getString("session", ""))) {
      p.edit().putString("session", sessionId)
          .putLong("meters", Double.doubleToLongBits(0)).apply();
    }
    // The service is started in the foreground even if it is already running.
    ContextCompat.startForegroundService(getContext(),
        new Intent(getContext(), KmTrackerService.class).setAction(KmTrackerService.ACTION_START));
    call.resolve(kmState());
  }

  @PluginMethod
  public void kmPause(PluginCall call) {
    // A pause is sent only to a running service. Otherwise the call just reports the current
    // state.
    if (KmTrackerService.running) {
      getContext().startService(
          new Intent(getContext(), KmTrackerService.class).setAction(KmTrackerService.ACTION_PAUSE));
    }
    call.resolve(kmState());
  }

  @PluginMethod
  public void kmStop(PluginCall call) {
    if (KmTrackerService.running) {
      getContext().startService(
          new Intent(getContext(), KmTrackerService.class).setAction(KmTrackerService.ACTION_STOP));
    }
    // The state is read before the reset, so the reply still holds the final meters. "running" is
    // forced to false because the service may not have handled ACTION_STOP yet.
    JSObject r = kmState();
    r.put("running", false);
    // Zera o acumulado e encerra a sessão.
    KmTrackerService.prefs(getContext()).edit()
        .remove("session")
        .putLong("meters", Double.doubleToLongBits(0)).apply();
    call.resolve(r);
  }


  // ─── Voz ───
  // Texto-para-voz nativo do celular: a voz é a que houver no aparelho.
  private TextToSpeech tts;
  // Holds at most one speak call waiting for its utterance to finish, together with that
  // utterance's id. Access is guarded by synchronizing on this plugin.
  private PluginCall pendingSpeech;
  private String pendingId;
  // Set only after the engine starts successfully. Until then, speak resolves right away without
  // speaking.
  private boolean ttsReady = false;

  @Override
  public void load() {
    // The engine starts asynchronously. Configuration happens in this callback, and only on
    // SUCCESS.
    tts = new TextToSpeech(getContext(), status -> {
      if (status == TextToSpeech.SUCCESS) {
        tts.setLanguage(new Locale("pt", "BR"));
        tts.setSpeechRate(1.15f);
        tts.setPitch(1.0f);
        pickMaleVoice();
        // Progress callbacks may come from another thread, which is why finishSpeech is
        // synchronized.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
          // A Promise resolve no FIM da fala, não no início.
          @Override public void onStart(String id) {}
          @Override public void onDone(String id) { finishSpeech(id); }
          @Override public void onError(String id) { finishSpeech(id); }
          @Override public void onStop(String id, boolean interrupted) { finishSpeech(id); }
        });
        // Set last, so speak never uses the engine before the language, rate and voice are
        // configured.
        ttsReady = true;
      }
    });
  }

  // Escolhe uma voz masculina pt-BR instalada, preferindo as que funcionam offline.
  private void pickMaleVoice() {
    try {
      // Only pt-BR voices are scored. A name containing ptd, ptz, male or mascul scores 10, and
      // not needing the network adds 2. "female" is skipped first because it also contains "male".
      // Example: an offline ptd voice scores 12 and beats a network one at 10. Ties keep the first
      // voice found.
      Voice best = null;
      int bestScore = 0;
      for (Voice v : tts.getVoices()) {
        Locale loc = v.getLocale();
        if (loc == null || !"pt".equals(loc.getLanguage()) || !"BR".equalsIgnoreCase(loc.getCountry())) continue;
        String n = v.getName().toLowerCase(Locale.ROOT);
        if (n.contains("female") || n.contains("femin")) continue;
        int score = 0;
        if (n.contains("ptd") || n.contains("ptz")) score = 10;
        else if (n.contains("male") || n.contains("mascul")) score = 10;
        if (score == 0) continue;
        if (!v.isNetworkConnectionRequired()) score += 2;                // prefere a offline
        if (score > bestScore) { bestScore = score; best = v; }
      }
      // When no voice scores, or an exception is thrown, the engine's default voice stays in use.
      if (best != null) tts.setVoice(best);
    } catch (Exception e) {
      // sem voz masculina disponível: segue com o padrão do motor.
    }
  }

  // Resolve a Promise de quem pediu `speak`. Chamado no FIM da fala.
  private synchronized void finishSpeech(String utteranceId) {
    // Nothing is waiting, so there is nothing to resolve.
    if (pendingSpeech == null) return;
    // A null id resolves whatever call is pending. A stale id, from an utterance that was flushed,
    // is ignored.
    if (utteranceId != null && !utteranceId.equals(pendingId)) return; // fala antiga, já superada
    JSObject r = new JSObject();
    r.put("done", true);
    pendingSpeech.resolve(r);
    pendingSpeech = null;
    pendingId = null;
  }

  @PluginMethod
  public void speak(PluginCall call) {
    String text = call.getString("text", "");
    // "done" is reported as true even though nothing was spoken.
    if (!ttsReady || text == null || text.isEmpty()) {
      // Motor não pronto / texto vazio: resolve já.
      JSObject empty = new JSObject();
      empty.put("done", true);
      call.resolve(empty);
      return;
    }
    String id = "chat-" + System.currentTimeMillis();
    synchronized (this) {
      // The previous call is resolved before it is replaced. QUEUE_FLUSH then drops its utterance,
      // and that utterance's late callbacks carry the old id, so they are ignored.
      finishSpeech(pendingId); // garante que uma Promise antiga de fala interrompida nunca fique presa aqui
      pendingSpeech = call;
      pendingId = id;
    }
    tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id);
  }

  @PluginMethod
  public void stopSpeaking(PluginCall call) {
    // finishSpeech is called directly, so the waiting caller is resolved even if onStop never
    // arrives.
    if (tts != null) tts.stop();
    finishSpeech(pendingId);
    call.resolve();
  }

  @Override
  protected void handleOnDestroy() {
    // Releases the engine when the plugin is destroyed.
    if (tts != null) tts.shutdown();
    super.handleOnDestroy();
  }

  // Ditado pelo reconhecedor de voz do sistema.
  @PluginMethod
  public void listen(PluginCall call) {
    // Asks for free-form pt-BR dictation with a single result, 800 ms and 600 ms silence
    // thresholds, and no preference for offline recognition.
    Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pt-BR")
        .putExtra(RecognizerIntent.EXTRA_PROMPT, call.getString("prompt", "Fale com o Steve"))
        .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        .putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 800L)
        .putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 600L)
        .putExtra("android.speech.extra.PREFER_OFFLINE", false);
    try {
      // An exception here, for example when no activity can handle the intent, rejects with
      // NO_RECOGNIZER.
      startActivityForResult(call, i, "onSpeechResult");
    } catch (Exception e) {
      call.reject("Este celular não tem o ditado por voz do Google.", "NO_RECOGNIZER");
    }
  }

  @ActivityCallback
  private void onSpeechResult(PluginCall call, ActivityResult result) {
    // A cancel or an empty result still resolves, with text "", and never rejects.
    if (call == null) return;
    JSObject r = new JSObject();
    String text = "";
    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
      ArrayList<String> results =
          result.getData().getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
      if (results != null && !results.isEmpty()) text = results.get(0);
    }
    r.put("text", text);
    call.resolve(r);
  }

  // Opens the plugin's own preferences file in private mode.
  static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }
}
