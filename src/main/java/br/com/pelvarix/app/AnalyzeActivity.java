/*
 * Handles the "analyze ride" shortcut: if CopilotService reports it is running, it is sent the
 * analyze action; otherwise a toast asks the user to turn ride mode on and MainActivity is opened.
 */
package br.com.pelvarix.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Atalho "Analisar corrida": delega o comando de análise ao CopilotService.
 * Se o modo corrida estiver desligado, avisa e abre o app pra ligar.
 */
public class AnalyzeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (CopilotService.running) {
            startService(new Intent(this, CopilotService.class).setAction(CopilotService.ACTION_ANALYZE));
        } else {
            Toast.makeText(this, "Abra o Steve e ligue o modo corrida.", Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }

        // Finishes on both paths so this activity never stays on screen, and the zero transition
        // hides the exit animation.
        finish();
        overridePendingTransition(0, 0);
    }
}
