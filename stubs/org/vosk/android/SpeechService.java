// Stand-in for vosk-android's org.vosk.android.SpeechService (not served by any registry): written
// from CopilotService's calls. Reads 16-bit mono PCM from the microphone (AudioRecord) on its own
// thread, feeds it to the org.vosk.Recognizer and reports to the listener on the main thread.
package org.vosk.android;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import org.vosk.Recognizer;

import java.io.IOException;

public class SpeechService {

    private final Recognizer recognizer;
    private final AudioRecord recorder;
    private final int bufferSize;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean paused;
    private Thread thread;

    public SpeechService(Recognizer recognizer, float sampleRate) throws IOException {
        this.recognizer = recognizer;
        bufferSize = Math.round(sampleRate * 0.2f); // 200 ms por leitura
        int min = AudioRecord.getMinBufferSize((int) sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, (int) sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(min, bufferSize * 2));
        if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
            recorder.release();
            throw new IOException("Failed to initialize recorder. Microphone might be already in use.");
        }
    }

    /**
     * Only the untimed form is here, so onTimeout is never called, unlike vosk-android, whose
     * startListening(listener, timeout) reports onTimeout once the time runs out.
     */
    public boolean startListening(RecognitionListener listener) {
        if (thread != null) return false;
        thread = new Thread(() -> listen(listener), "vosk-listen");
        thread.start();
        return true;
    }

    private void listen(RecognitionListener listener) {
        try {
            recorder.startRecording();
            short[] buffer = new short[bufferSize];
            while (!Thread.currentThread().isInterrupted()) {
                int n = recorder.read(buffer, 0, buffer.length);
                if (n < 0) throw new IOException("error reading audio: " + n);
                if (paused || n == 0) continue;
                if (recognizer.acceptWaveForm(buffer, n)) {
                    String result = recognizer.getResult();
                    main.post(() -> listener.onResult(result));
                } else {
                    String partial = recognizer.getPartialResult();
                    main.post(() -> listener.onPartialResult(partial));
                }
            }
            recorder.stop();
            String last = recognizer.getFinalResult();
            main.post(() -> listener.onFinalResult(last));
        } catch (Exception e) {
            main.post(() -> listener.onError(e));
        }
    }

    public void setPause(boolean paused) {
        this.paused = paused;
    }

    /** Stops listening; the listener gets onFinalResult. */
    public boolean stop() {
        if (thread == null) return false;
        thread.interrupt();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        thread = null;
        return true;
    }

    public void shutdown() {
        recorder.release();
    }
}
