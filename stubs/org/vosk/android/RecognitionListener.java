// Stand-in for vosk-android's org.vosk.android.RecognitionListener (not served by any registry):
// written from CopilotService's use of it. What SpeechService reports to its listener.
package org.vosk.android;

public interface RecognitionListener {
    void onPartialResult(String hypothesis);

    void onResult(String hypothesis);

    void onFinalResult(String hypothesis);

    void onError(Exception exception);

    void onTimeout();
}
