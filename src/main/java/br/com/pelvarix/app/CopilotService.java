package br.com.pelvarix.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.ToneGenerator;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;
import org.vosk.android.RecognitionListener;
import org.vosk.android.SpeechService;
import org.vosk.android.StorageService;

/**
 * O Modo Corrida. Foreground service com tipo mediaProjection (exigido pelo Android para ler a tela).
 * Analisa por DUAS vias:
 *   1. AUTOMÁTICO: a cada 600 ms lê a tela sem o quarto de cima (OCR local). Só manda ao servidor
 *      quando reconhece uma oferta nova, ou a mesma oferta depois de 60s, e só fala se houver veredito.
 *   2. MANUAL: toque na bolha flutuante ou comando de voz. Manda a oferta, o texto lido ou, se quase
 *      não houver texto, a imagem da tela.
 *
 * Não decide nada. Pergunta ao servidor e FALA a resposta.
 * Se a projeção for encerrada por fora, o service se desliga sozinho.
 */
public class CopilotService extends Service {

  static final String ACTION_START = "br.com.pelvarix.app.COPILOT_START";
  static final String ACTION_ANALYZE = "br.com.pelvarix.app.COPILOT_ANALYZE";
  static final String ACTION_STOP = "br.com.pelvarix.app.COPILOT_STOP";
  static final String ACTION_VOICE = "br.com.pelvarix.app.COPILOT_VOICE";
  static final String ACTION_AUTO = "br.com.pelvarix.app.COPILOT_AUTO";
  /**
   * Static so other classes can see whether the mode is on.
   */
  static volatile boolean running = false;
  static volatile boolean listening = false; // escutando o comando de voz (espelha a notificação)

  static final String EXTRA_RESULT_CODE = "resultCode";
  static final String EXTRA_DATA = "data";
  private static final String CHANNEL_ID = "steve_copilot";
  private static final int NOTIFICATION_ID = 4210;
  // Largura máxima da captura.
  private static final int CAPTURE_WIDTH = 720;
  static final String TAG = "SteveCopilot";

  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * A single thread runs server calls one at a time, in order.
   */
  private final ExecutorService network = Executors.newSingleThreadExecutor();

  private MediaProjection projection;
  private VirtualDisplay virtualDisplay;
  private ImageReader imageReader;
  private TextToSpeech tts;
  private boolean ttsReady = false;
  private HandlerThread captureThread;
  private Handler captureHandler;
  private WindowManager windowManager;
  private ImageView bubble;
  private volatile boolean busy = false; // true enquanto analisa ou consulta o servidor
  private volatile boolean voiceLoading = false; // unpack do modelo está em curso
  private String lastSpeech = ""; // repetir a última fala sem gastar chamada
  private volatile String lastOfferId = ""; // última oferta recebida — é dela que o "aceitar" salva

  // Escuta contínua do comando de voz (offline, Vosk). Só roda com o modo corrida ligado.
  private TextRecognizer textRecognizer;
  private SpeechService speech;
  private Model voiceModel; // modelo offline carregado do assets/model-pt; dono é o service, não o SpeechService

  // ── MODO AUTOMÁTICO: varredura local da tela, sem tocar em nada.
  private static final long SCAN_EVERY_MS = 600; // intervalo entre olhares
  private static final long SAME_OFFER_MS = 60_000; // mesma corrida: só reenvia depois de um minuto
  private Bitmap lastFrame; // último quadro capturado, reusado pela análise manual
  private String lastOfferKey = "";
  private long lastOfferAt = 0;
  // Começa ligado; applyAutoPreference lê a preferência 'auto'.
  private volatile boolean autoMode = true;

  private final Runnable scan = new Runnable() {
    @Override public void run() {
      if (!running || !autoMode) return;
      try {
        if (!busy) {
          Image image = imageReader.acquireLatestImage();
          if (image != null) {
            Bitmap frame = toBitmap(image); // fecha o image por dentro
            if (frame != null) {
              keepFrame(frame); // reusa se o motorista tocar enquanto o próximo olhar resolve
              // Descarta o quarto de cima da tela antes do OCR.
              int cropTop = frame.getHeight() / 4;
              // The frame is cropped below the top quarter. With a 1600 px frame, cropTop is 400
              // and the OCR sees the lower 1200 px.
              Bitmap lower = Bitmap.createBitmap(frame, 0, cropTop, frame.getWidth(), frame.getHeight() - cropTop);
              String texto = readText(lower);
              lower.recycle();

              OfferParser.Offer offer = OfferParser.parse(texto);
              long agora = System.currentTimeMillis();
              // This sends only on a new offer key, or on the same key once more than 60 s have
              // passed since it was last sent.
              if (offer != null && (!offer.key().equals(lastOfferKey) || agora - lastOfferAt > SAME_OFFER_MS)) {
                lastOfferKey = offer.key();
                lastOfferAt = agora;
                // Quiet: só fala se o servidor devolver veredito ou limite.
                send(offerBody(offer, texto), true);
              }
            }
          }
        }
      } catch (Exception e) {
        // O olho automático NUNCA pode fechar o serviço. A próxima volta tenta de novo.
        Log.w(TAG, "automático: falhou ao olhar a tela", e);
      }
      // The next scan is posted only after this one ends, so scans never overlap. Once running or
      // autoMode turns false, the loop stops itself.
      if (running && autoMode) captureHandler.postDelayed(this, SCAN_EVERY_MS);
    }
  };

  // ── OUVIDO: modelo OFFLINE PT-BR (Vosk model-pt, assets) via vosk-android. Tocar a bolha
  // continua valendo; a voz é um atalho a mais.
  private final RecognitionListener voiceListener = new RecognitionListener() {
    @Override public void onResult(String hypothesis) {
      VoiceCommands.Command cmd = VoiceCommands.parse(VoiceCommands.textOf(hypothesis));
      if (cmd == VoiceCommands.Command.NONE) return; // silêncio, pedaço de conversa, ruído
      main.post(() -> onVoiceCommand(cmd));
    }
    @Override public void onError(Exception e) {
      Log.e(TAG, "voz: erro na escuta", e);
      // After an error, listening restarts after 5 s, and only if the mode is still on and voice
      // is still wanted.
      main.postDelayed(() -> {
        stopVoice();
        if (running && voiceWanted()) startVoice();
      }, 5000);
    }
    @Override public void onTimeout() {}
    @Override public void onPartialResult(String hypothesis) {}
    @Override public void onFinalResult(String hypothesis) {}
  };

  @Override public IBinder onBind(Intent i) { return null; }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent != null ? intent.getAction() : null;

    if (ACTION_START.equals(action)) {
      start(intent);
    } else if (ACTION_ANALYZE.equals(action)) {
      analyze();
    } else if (ACTION_VOICE.equals(action)) {
      // A chave do Comando de voz mudou. Reconcilia a escuta.
      if (running) applyVoicePreference();
    } else if (ACTION_AUTO.equals(action)) {
      if (running) applyAutoPreference();
    } else if (ACTION_STOP.equals(action)) {
      stopSelf();
    }
    // The system won't recreate the service after it is killed. A restart would come without the
    // projection intent.
    return START_NOT_STICKY;
  }

  // ── Inicialização ───────────────────────────────────────────────────────────
  private void start(Intent intent) {
    goForeground();
    // goForeground runs before this early return, so every START refreshes the foreground
    // notification and its types, even when already running.
    if (projection != null) return; // já rodando

    int resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, 0);
    Intent data = intent.getParcelableExtra(EXTRA_DATA);
    MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
    projection = mpm.getMediaProjection(resultCode, data);
    if (projection == null) {
      stopSelf();
      return;
    }

    captureThread = new HandlerThread("steve-capture");
    captureThread.start();
    captureHandler = new Handler(captureThread.getLooper());

    // The callback runs on the capture thread. stopSelf is posted to the main thread.
    projection.registerCallback(new MediaProjection.Callback() {
      @Override public void onStop() {
        // Projeção encerrada por fora. Desliga limpo.
        main.post(() -> stopSelf());
      }
    }, captureHandler);

    DisplayMetrics dm = getResources().getDisplayMetrics();
    int w = Math.min(CAPTURE_WIDTH, dm.widthPixels);
    // Height follows the screen ratio. For example, a 1080x2400 screen gives w=720 and
    // h=round(2400*720/1080)=1600.
    int h = Math.round((float) dm.heightPixels * w / dm.widthPixels); // preserva a proporção
    int dpi = dm.densityDpi;

    // Two buffers let acquireLatestImage drop older frames and hand back only the newest.
    imageReader = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2);
    virtualDisplay = projection.createVirtualDisplay(
      "steve-copilot", w, h, dpi,
      DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
      imageReader.getSurface(), null, captureHandler);

    // Setup is asynchronous. ttsReady gates speak until it succeeds. On failure it stays false and
    // nothing is spoken.
    tts = new TextToSpeech(this, status -> {
      if (status == TextToSpeech.SUCCESS) {
        tts.setLanguage(new Locale("pt", "BR"));
        tts.setSpeechRate(1.2f);
        // A escuta pausa enquanto o Steve fala, para não ouvir a própria resposta.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
          // pauseVoice posts to the main handler, so speech is only touched there.
          @Override public void onStart(String id) { pauseVoice(true); }
          @Override public void onDone(String id) { pauseVoice(false); }
          @Override public void onError(String id) { pauseVoice(false); }
        });
        ttsReady = true;
      }
    });

    textRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);

    showBubble();
    // running is set only after setup is done. The scan, analyze and voice paths all check it.
    running = true;
    applyVoicePreference(); // liga a escuta de voz se a chave estiver ligada
    applyAutoPreference();
  }

  /**
   * Liga ou desliga o automático conforme a preferência 'auto' (padrão ligado) e reagenda a varredura.
   */
  private void applyAutoPreference() {
    boolean wantAuto = RideCopilotPlugin.prefs(this).getBoolean("auto", true);
    autoMode = wantAuto;
    if (captureHandler != null) {
      captureHandler.removeCallbacks(scan);
      if (wantAuto) captureHandler.postDelayed(scan, SCAN_EVERY_MS);
    }
  }

  /** A permissão de microfone. Sem ela a escuta nem arranca. */
  private boolean micGranted() {
    return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
      == PackageManager.PERMISSION_GRANTED;
  }

  /** Voz do modo corrida: a chave do app (canal RideCopilot) E a permissão de microfone. */
  private boolean voiceWanted() {
    return RideCopilotPlugin.prefs(this).getBoolean("voice", false) && micGranted();
  }

  /** Foreground mediaProjection, acrescentando microfone SÓ com a chave ligada e a permissão dada. */
  private void goForeground() {
    Notification n = buildNotification();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      int types = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
      // The microphone type is added only on API 30+, and only with the switch on and RECORD_AUDIO
      // granted.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && voiceWanted()) {
        types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
      }
      startForeground(NOTIFICATION_ID, n, types);
    } else {
      startForeground(NOTIFICATION_ID, n);
    }
  }

  /** Reconcilia o mic com o estado atual da chave: chamada ao ligar o service e ao receber
   *  ACTION_VOICE. O tipo do foreground repassado por {@link #goForeground} acompanha a chave. */
  private void applyVoicePreference() {
    if (voiceWanted()) {
      // The foreground type gains the microphone before listening starts.
      goForeground();
      startVoice();
    } else {
      stopVoice();
      // The mic type is dropped only after listening has stopped.
      goForeground(); // devolve ao foreground sem o mic, agora que nenhuma escuta o exige
    }
  }

  // --- escuta contínua (Vosk) ----------------------

  private void startVoice() {
    // This guards against a second start while the model is still unpacking or a SpeechService
    // already exists.
    if (speech != null || voiceLoading) return;
    voiceLoading = true;
    StorageService.unpack(this, "model-pt", "model-pt",
      model -> {
        voiceLoading = false;
        // The model can arrive after the mode or the switch was turned off. It is closed here
        // instead of being kept.
        if (!running || !voiceWanted()) { model.close(); return; }
        try {
          // The model is stored before the recognizer is built, so stopVoice in the catch closes
          // it too.
          voiceModel = model;
          // Gramática restrita aos comandos de VoiceCommands.
          Recognizer rec = new Recognizer(model, 16000.0f, VoiceCommands.grammarJson());
          speech = new SpeechService(rec, 16000.0f);
          speech.startListening(voiceListener);
          listening = true;
          updateNotification();
        } catch (Exception e) {
          Log.e(TAG, "voz: não iniciou", e);
          stopVoice();
        }
      },
      e -> {
        voiceLoading = false;
        Log.e(TAG, "voz: modelo indisponível", e);
      });
  }

  private void stopVoice() {
    listening = false;
    if (speech != null) {
      // Failures are ignored so the model below is still closed.
      try { speech.stop(); speech.shutdown(); } catch (Exception ignored) {}
      speech = null;
    }
    if (voiceModel != null) {
      try { voiceModel.close(); } catch (Exception ignored) {}
      voiceModel = null;
    }
    // Skipped during onDestroy, where running is already false, so no notification is posted after
    // shutdown.
    if (running) updateNotification();
  }

  /**
   * Pausa a escuta enquanto o Steve fala (TTS): o microfone captaria a própria resposta.
   * Não reinicia o SpeechService: só pausa e retoma.
   */
  private void pauseVoice(boolean paused) {
    main.post(() -> {
      if (speech != null) speech.setPause(paused);
    });
  }

  /**
   * Chegou um comando de voz. Tocar a bolha continua valendo; a voz é um atalho a mais.
   */
  private void onVoiceCommand(VoiceCommands.Command cmd) {
    // Bipe curto confirmando que o comando foi entendido.
    try {
      ToneGenerator tg = new ToneGenerator(
        AudioManager.STREAM_NOTIFICATION, 70);
      tg.startTone(ToneGenerator.TONE_PROP_ACK, 150);
      // Release comes 400 ms later, leaving the 150 ms tone time to finish.
      main.postDelayed(tg::release, 400);
    } catch (Exception ignored) {
    }
    switch (cmd) {
      case ANALYZE: analyze(); break;
      case OPEN:
        startActivity(new Intent(this, MainActivity.class)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        break;
      case ACCEPT: acceptLastOffer(); break;
      case REPEAT:
        // Nada falado ainda: avisa em vez de repetir vazio.
        speak(lastSpeech.isEmpty()
          ? "Ainda não analisei nenhuma corrida." : lastSpeech);
        break;
      default: break;
    }
  }

  // ── Bolha flutuante ─────────────────────────────────────────────────────────
  private void showBubble() {
    windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    int size = Math.round(56 * getResources().getDisplayMetrics().density);

    bubble = new ImageView(this);
    bubble.setImageResource(R.drawable.steve_bubble);
    bubble.setContentDescription("Analisar corrida com o Steve");
    bubble.setElevation(12f);

    WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
      size, size,
      WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
      PixelFormat.TRANSLUCENT);
    lp.gravity = Gravity.TOP | Gravity.START;
    // The bubble starts 24 px from the right edge and a third of the way down.
    lp.x = getResources().getDisplayMetrics().widthPixels - size - 24;
    lp.y = getResources().getDisplayMetrics().heightPixels / 3;

    // Toque curto = analisar; arrastar = mover a bolha.
    bubble.setOnTouchListener(new View.OnTouchListener() {
      static final int SLOP = 10; // dp de tremida aceitos antes de contar como arrasto
      float downX, downY;
      int startX, startY;
      boolean moved;

      @Override public boolean onTouch(View v, MotionEvent e) {
        // A slop of 10 dp at density 3 is 30 px.
        int slop = Math.round(SLOP * getResources().getDisplayMetrics().density);
        switch (e.getActionMasked()) {
          case MotionEvent.ACTION_DOWN:
            startX = lp.x; startY = lp.y; downX = e.getRawX(); downY = e.getRawY(); moved = false;
            return true;
          case MotionEvent.ACTION_MOVE:
            int dx = Math.round(e.getRawX() - downX);
            int dy = Math.round(e.getRawY() - downY);
            if (Math.abs(dx) > slop || Math.abs(dy) > slop) moved = true;
            if (moved) {
              lp.x = startX + dx;
              lp.y = startY + dy;
              windowManager.updateViewLayout(bubble, lp);
            }
            return true;
          case MotionEvent.ACTION_UP:
            // Only an UP without movement past the slop counts as a tap.
            if (!moved) analyze(); // só toque curto analisa
            return true;
        }
        // Other actions, such as CANCEL, are not consumed.
        return false;
      }
    });

    windowManager.addView(bubble, lp);
  }

  // ── Ciclo: captura → texto na tela (ML Kit, local) → servidor. Manda a oferta reconhecida, senão o
  // texto lido, senão (pouco texto) a imagem da tela.
  private void analyze() {
    // busy is set on the caller's thread before posting, so a second tap is ignored right away.
    if (!running || busy || captureHandler == null) return;
    busy = true;
    // Captura e OCR rodam no thread da captura (fora do main thread); a rede vai para o `network`.
    captureHandler.post(() -> {
      try {
        Image image = imageReader.acquireLatestImage();
        if (image != null) {
          Bitmap frame = toBitmap(image); // fecha o image por dentro
          if (frame != null) keepFrame(frame);
        }
        // Sem quadro novo, usa o último capturado.
        Bitmap shot = lastFrame;
        if (shot == null) {
          speak("Não consegui ver a tela. Tenta de novo.");
          busy = false;
          return;
        }
        String texto = readText(shot);
        OfferParser.Offer offer = OfferParser.parse(texto);

        if (offer != null) {
          // The offer is recorded here too, so the automatic loop doesn't resend it within 60 s.
          lastOfferKey = offer.key();
          lastOfferAt = System.currentTimeMillis();
          // busy is cleared just before send because send refuses to run while busy is set. send
          // sets it again and holds it until the network call ends, so another tap still can't
          // start a second analysis.
          busy = false;
          send(offerBody(offer, texto), false);
        } else if (texto.trim().length() >= 20) {
          busy = false;
          send(new JSONObject().put("text", texto), false);
        } else {
          busy = false;
          send(new JSONObject().put("image", jpegBase64(lastFrame)), false);
        }
      } catch (Exception e) {
        busy = false;
        speak("Não consegui ver a tela. Tenta de novo.");
      }
    });
  }

  /** O corpo enviado para uma oferta reconhecida, usado pelo manual e pelo automático. */
  private JSONObject offerBody(OfferParser.Offer offer, String texto) throws Exception {
    JSONObject offerJson = new JSONObject()
      .put("app", offer.app)
      .put("fare", offer.fare)
      .put("pickup_km", offer.pickupKm)
      .put("pickup_min", offer.pickupMin)
      .put("trip_km", offer.tripKm)
      .put("trip_min", offer.tripMin)
      .put("dropoff_area", offer.dropoffArea)
      .put("dropoff_city", "");
    return new JSONObject()
      .put("offer", offerJson)
      .put("text", texto.length() > 2000 ? texto.substring(0, 2000) : texto);
  }

  /** Uma análise inteira. Quiet = o laço de fundo: só fala se houver veredito ou limite. */
  private void send(JSONObject body, boolean quiet) {
    if (busy) return;
    busy = true;
    network.execute(() -> {
      try {
        JSONObject res = post(body);
        // Só guarda id que veio: não sobrescreve um id bom com vazio ou "null".
        String offerId = res.optString("offerId", "");
        if (!offerId.isEmpty() && !"null".equals(offerId)) lastOfferId = offerId;
        // Cor do veredito na bolha.
        showVerdict(res.optString("verdict", ""));
        // O servidor avisou que a conta bateu no limite: desliga o automático.
        if (res.optBoolean("limit", false)) autoMode = false;
        String reply = res.optString("speech", "");
        if (reply.isEmpty()) {
          // _code comes from post. When it is missing, 200 is assumed and the "didn't understand"
          // line is used.
          int code = res.optInt("_code", 200);
          reply = code < 400 ? "Não entendi a corrida. Tenta de novo." : "Deu um erro aqui. Tenta de novo.";
        }
        // In quiet mode, speech happens only with a non-null verdict or a limit flag. Manual calls
        // always speak.
        if (!quiet || (res.has("verdict") && !res.isNull("verdict") || res.optBoolean("limit", false))) {
          speak(reply);
        }
      } catch (Exception e) {
        // O laço de fundo não avisa falha de rede; só o toque manual.
        if (!quiet) speak("Sem internet ou o Steve não respondeu. Tenta de novo.");
      } finally {
        // busy is released even when the request or parsing fails.
        busy = false;
      }
    });
  }

  // OCR local com o ML Kit. Bloqueante, com limite de 3s. Devolve "" em qualquer falha.
  private String readText(Bitmap shot) {
    try {
      // Rotation 0. A timeout or any failure falls into the catch and yields "".
      Text result = Tasks.await(textRecognizer.process(InputImage.fromBitmap(shot, 0)), 3, TimeUnit.SECONDS);
      // Reconstitui linhas visuais ordenando por top/left: a ordem entre blocos do ML Kit nem sempre
      // respeita a leitura da tela.
      List<Text.Line> lines = new ArrayList<>();
      for (Text.TextBlock block : result.getTextBlocks()) lines.addAll(block.getLines());
      // A line without a bounding box takes the box of the line before it, so it keeps its place
      // after that line.
      Map<Text.Line, Rect> boxes = new IdentityHashMap<>();
      Rect box = new Rect();
      for (Text.Line line : lines) boxes.put(line, box = line.getBoundingBox() != null ? line.getBoundingBox() : box);
      // Taken by top, a line whose top is 12 px or less below the first top of the current visual
      // row joins that row; a larger gap starts the next one. Rows are ordered top to bottom, and
      // the lines of a row left to right.
      Collections.sort(lines, (line1, line2) -> Integer.compare(boxes.get(line1).top, boxes.get(line2).top));
      Map<Text.Line, Integer> rows = new IdentityHashMap<>();
      int rowTop = 0;
      for (int i = 0; i < lines.size(); i++) {
        int top = boxes.get(lines.get(i)).top;
        if (i == 0 || top - rowTop > 12) rowTop = top;
        rows.put(lines.get(i), rowTop);
      }
      Collections.sort(lines, (line1, line2) -> {
        int byRow = Integer.compare(rows.get(line1), rows.get(line2));
        return byRow != 0 ? byRow : Integer.compare(boxes.get(line1).left, boxes.get(line2).left);
      });
      StringBuilder sb = new StringBuilder();
      for (Text.Line line : lines) sb.append(line.getText()).append('\n');
      return sb.toString();
    } catch (Exception e) {
      Log.w(TAG, "leitura da tela falhou", e);
      return "";
    }
  }

  /** Guarda o quadro e recicla o anterior. */
  private void keepFrame(Bitmap frame) {
    // Recycling is skipped when the same bitmap is stored again.
    if (lastFrame != null && lastFrame != frame) lastFrame.recycle();
    lastFrame = frame;
  }

  /** Converte o quadro em Bitmap e fecha a Image. Devolve null se a conversão falhar. */
  private Bitmap toBitmap(Image image) {
    try {
      int w = image.getWidth(), h = image.getHeight();
      Image.Plane plane = image.getPlanes()[0];
      ByteBuffer buffer = plane.getBuffer();
      int pixelStride = plane.getPixelStride();
      int rowStride = plane.getRowStride();
      int rowPadding = rowStride - pixelStride * w;
      // The buffer rows can be wider than the image. For example, w=720 with pixelStride 4 and
      // rowStride 2944 gives rowPadding 64, so the bitmap is made 736 wide to match the buffer and
      // is then cropped back to 720.
      Bitmap bmp = Bitmap.createBitmap(w + rowPadding / pixelStride, h, Bitmap.Config.ARGB_8888);
      bmp.copyPixelsFromBuffer(buffer);
      if (rowPadding != 0) {
        Bitmap cropped = Bitmap.createBitmap(bmp, 0, 0, w, h);
        bmp.recycle();
        bmp = cropped;
      }
      return bmp;
    } catch (Exception e) {
      return null;
    } finally {
      // The Image is always closed, even on failure. The reader holds only 2 images, and acquiring
      // more while they are held fails.
      image.close();
    }
  }

  private static String jpegBase64(Bitmap bitmap) {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    // Quality 72. NO_WRAP keeps the Base64 on one line for the JSON field.
    bitmap.compress(Bitmap.CompressFormat.JPEG, 72, os);
    return Base64.encodeToString(os.toByteArray(), Base64.NO_WRAP);
  }

  // Quanto fica a cor na bolha, em ms.
  private static final long VERDICT_MS = 12_000;
  private final Runnable clearVerdict = () -> {
    if (bubble == null) return;
    bubble.setBackground(null);
    bubble.setPadding(0, 0, 0, 0);
  };

  /**
   * Pinta o anel da bolha no tom do veredito. Verde = vale. Amarelo = limite.
   * Vermelho = não compensa. Qualquer outro valor não muda a cor.
   */
  private void showVerdict(String verdict) {
    final int color;
    if ("vale".equals(verdict)) color = 0xFF22C55E;
    else if ("limite".equals(verdict)) color = 0xFFFACC15;
    else if ("nao_compensa".equals(verdict)) color = 0xFFEF4444;
    else return; // veredito vazio ou desconhecido: não mexe na bolha

    main.post(() -> {
      if (bubble == null) return;
      GradientDrawable ring = new GradientDrawable();
      ring.setShape(GradientDrawable.OVAL);
      ring.setColor(color);
      bubble.setBackground(ring);
      int pad = Math.round(5 * getResources().getDisplayMetrics().density);
      bubble.setPadding(pad, pad, pad, pad);
      // Any pending clear is dropped, so the newest verdict stays a full 12 s.
      main.removeCallbacks(clearVerdict);
      main.postDelayed(clearVerdict, VERDICT_MS);
    });
  }

  // Aceitou pela voz: pede ao servidor para anotar a última oferta analisada.
  private void acceptLastOffer() {
    if (lastOfferId.isEmpty()) {
      speak("Ainda não analisei nenhuma corrida para anotar.");
      return;
    }
    // The id is copied so a change during the request doesn't alter what gets sent.
    final String id = lastOfferId;
    network.execute(() -> {
      try {
        JSONObject res = post(new JSONObject().put("action", "accept").put("offerId", id));
        String s = res.optString("speech", "");
        speak(s.isEmpty() ? "Não consegui anotar agora. Tenta pelo app." : s);
        // The id is cleared only when the server confirms with ok. On failure, a later "accept"
        // can retry it.
        if (res.optBoolean("ok", false)) lastOfferId = ""; // anotou: não anota de novo a mesma
      } catch (Exception e) {
        speak("Sem internet agora. Anota pelo app depois, na tela do Modo corrida.");
      }
    });
  }

  // ── Rede ───────────────────────────────
  private JSONObject post(JSONObject body) throws Exception {
    SharedPreferences p = RideCopilotPlugin.prefs(this);
    HttpURLConnection conn = null;
    try {
      // An empty endpoint makes the URL throw. The caller's catch then speaks the network message.
      conn = (HttpURLConnection) new URL(p.getString("endpoint", "")).openConnection();
      conn.setRequestMethod("POST");
      conn.setConnectTimeout(8000);
      conn.setReadTimeout(20000);
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/json");
      conn.setRequestProperty("apikey", p.getString("apiKey", ""));
      conn.setRequestProperty("x-device-token", p.getString("deviceToken", ""));
      try (OutputStream os = conn.getOutputStream()) {
        os.write(body.toString().getBytes(StandardCharsets.UTF_8));
      }
      int code = conn.getResponseCode();
      // At 400 and above the error stream is read, so the server can still send a speech line.
      InputStream is = code < 400 ? conn.getInputStream() : conn.getErrorStream();
      String text = readAll(is);
      // An empty body becomes an empty object, so the opt* lookups fall back to their defaults.
      JSONObject parsed = text.isEmpty() ? new JSONObject() : new JSONObject(text);
      // Código HTTP real da resposta, usado para escolher a fala de erro.
      parsed.put("_code", code);
      return parsed;
    } finally {
      if (conn != null) conn.disconnect();
    }
  }

  private static String readAll(InputStream is) throws IOException {
    if (is == null) return "";
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    byte[] b = new byte[4096];
    int n;
    while ((n = is.read(b)) != -1) baos.write(b, 0, n);
    // Response bodies are decoded as UTF-8, matching the request body.
    return baos.toString("UTF-8");
  }

  // ── Voz ───────────────────────────────────────────────────────────────────
  private void speak(String text) {
    // lastSpeech is kept even when TTS is not ready yet, so "repeat" still has the text.
    lastSpeech = text;
    main.post(() -> {
      // QUEUE_FLUSH cuts off whatever is being said. The timestamp gives each utterance its own
      // id.
      if (ttsReady) tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "steve-" + System.currentTimeMillis());
    });
  }

  // ── Notificação ───────────────────────────────────────────────────────────
  private Notification buildNotification() {
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Modo corrida",
        NotificationManager.IMPORTANCE_LOW);
      nm.createNotificationChannel(ch);
    }
    Intent stopIntent = new Intent(this, CopilotService.class).setAction(ACTION_STOP);
    // Request codes 1 and 2 keep the stop and open PendingIntents apart.
    PendingIntent stopPi = PendingIntent.getService(this, 1, stopIntent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    PendingIntent openPi = PendingIntent.getActivity(this, 2, new Intent(this, MainActivity.class),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    return new NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_stat_steve)
      .setContentTitle("Steve: modo corrida ligado")
      .setContentText(listening
        ? "Diga \"Steve, analisa\" ou toque no botão do Steve."
        : "Toque no botão do Steve ou diga \"Ok Google, abrir Steve Analisa\".")
      .setOngoing(true)
      .setContentIntent(openPi)
      .addAction(0, "Desligar", stopPi)
      .build();
  }

  private void updateNotification() {
    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
      .notify(NOTIFICATION_ID, buildNotification());
  }

  @Override public void onDestroy() {
    // running is cleared first so pending callbacks and stopVoice stop rescheduling and notifying.
    running = false;
    stopVoice();
    if (bubble != null && windowManager != null) {
      try { windowManager.removeView(bubble); } catch (Exception ignored) {}
    }
    // The virtual display is released before its reader surface is closed.
    if (virtualDisplay != null) virtualDisplay.release();
    if (imageReader != null) imageReader.close();
    if (projection != null) projection.stop();
    if (captureHandler != null) captureHandler.removeCallbacks(scan);
    if (captureThread != null) captureThread.quitSafely();
    if (tts != null) tts.shutdown();
    if (textRecognizer != null) textRecognizer.close();
    main.removeCallbacks(clearVerdict);
    network.shutdownNow();
    super.onDestroy();
  }
}
