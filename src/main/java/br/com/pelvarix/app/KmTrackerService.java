/*
 * Foreground location service that adds up distance driven from GPS fixes and keeps the running
 * total in SharedPreferences. onStartCommand starts tracking, or stops it and the service for the
 * pause and stop actions. Each fix and the last accepted fix are turned into DistanceFilter
 * points. Accepted meters are added to the stored total, and the ongoing notification is rebuilt
 * from that total at most once every 30 s. The static running flag and the last field are shared
 * state: startTracking sets them up, stopTracking clears them, and location callbacks arrive on
 * the main looper.
 */
package br.com.pelvarix.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.Locale;

/**
 * "Meu Ponto — Km": mede a distância rodada ao vivo pelo GPS e guarda o total em
 * SharedPreferences ("steve_km" → meters).
 *
 * <p>Serviço de primeiro plano do tipo localização; a notificação persistente mostra
 * os km do turno (atualiza ~30 s).</p>
 *
 * <p>Regras de bom senso de GPS (precisão, salto de teleporte absurdo, ruído com o
 * carro parado) vivem em {@link DistanceFilter}.</p>
 */
public class KmTrackerService extends Service implements LocationListener {

    /**
     * The prefs file holds the total under the key "meters", stored as the raw long bits of a
     * double.
     */
    static final String PREFS = "steve_km";
    static final String ACTION_PAUSE = "br.com.pelvarix.app.KM_PAUSE";
    static final String ACTION_STOP = "br.com.pelvarix.app.KM_STOP";
    /**
     * A null intent or any action other than pause and stop starts tracking.
     */
    static final String ACTION_START = "br.com.pelvarix.app.KM_START";

    private static final int NOTIFICATION_ID = 4211;
    private static final String CHANNEL_ID = "steve_km";
    /**
     * Passed to requestLocationUpdates, so fixes arrive at most about every 4 s and only after
     * about 10 m of movement.
     */
    private static final long MIN_TIME_MS = 4000;
    private static final float MIN_DISTANCE_M = 10;

    /** true enquanto o serviço está de pé e contando. */
    static volatile boolean running = false;

    private LocationManager lm;
    /**
     * Last accepted fix and the reference for the next distance; every fix stored here had an
     * accuracy of at most 25 m.
     */
    private Location last;
    /**
     * Wall-clock time of the last notification refresh; starting at 0 means the first counted
     * distance refreshes it at once.
     */
    private long lastNotify = 0;

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After a START_STICKY restart the system passes a null intent, which is treated here as a
        // start.
        String action = intent != null ? intent.getAction() : ACTION_START;
        if (ACTION_STOP.equals(action) || ACTION_PAUSE.equals(action)) {
            // Pause and stop do the same thing here; the stored total is left unchanged, so a
            // later start keeps adding to it.
            stopTracking();
            stopSelf();
            return START_NOT_STICKY;
        }
        startTracking();
        return START_STICKY; // se o sistema matar, tenta recriar; o total já está salvo
    }

    private void startTracking() {
        // Sem permissão de localização: derruba o serviço antes do primeiro plano do tipo
        // localização, que sem ela lança SecurityException.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            stopSelf();
            return;
        }

        Notification n = buildNotification();
        // From Q on, the service is declared as a location-type foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, n,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIFICATION_ID, n);
        }

        if (lm == null) lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        last = null; // ponto de partida zerado a cada ligada
        try {
            // Removing the listener first stops repeated start commands from registering it twice.
            lm.removeUpdates(this);
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M,
                    this, Looper.getMainLooper());
            // running becomes true only after registration succeeds; the failure path below never
            // sets it.
            running = true;
        } catch (Exception e) {
            stopSelf();
        }
    }

    private void stopTracking() {
        // This can run twice, from a pause or stop command and again from onDestroy; the null
        // check and the swallowed exception keep the second call harmless.
        running = false;
        if (lm != null) {
            try { lm.removeUpdates(this); } catch (Exception ignored) {}
        }
        last = null;
    }

    @Override
    public void onLocationChanged(Location loc) {
        // A fix with no accuracy gets 999 m, so accept always rejects it; a fix with no speed gets
        // -1, which means unknown.
        DistanceFilter.Point cur = new DistanceFilter.Point(
                loc.getLatitude(), loc.getLongitude(), loc.getTime(),
                loc.hasAccuracy() ? loc.getAccuracy() : 999f,
                loc.hasSpeed() ? loc.getSpeed() : -1f);

        // The reference point is rebuilt without speed, because accept only reads the speed of the
        // current point.
        DistanceFilter.Point prev = last == null ? null
                : new DistanceFilter.Point(last.getLatitude(), last.getLongitude(),
                        last.getTime(), last.getAccuracy());

        Double add = DistanceFilter.accept(prev, cur);
        if (add == null) {
            // Leitura ruim não avança a referência — o próximo cálculo parte do ponto
            // válido anterior.
            // Exceção: enquanto não há prev nenhum, a primeira amostra razoável já vira
            // o ponto de partida.
            if (last == null && loc.hasAccuracy() && loc.getAccuracy() <= DistanceFilter.MAX_ACCURACY_M) {
                last = loc;
            }
            return;
        }
        // Any accepted fix becomes the new reference, including the first one, which adds 0.
        last = loc;
        // accept returns 0 only when there is no previous point.
        if (add <= 0) return; // referência estabelecida, sem soma ainda

        SharedPreferences p = prefs(this);
        // SharedPreferences has no double getter, so the value is decoded from long bits, and the
        // default bits decode to 0.0. Example: 1200.0 stored plus 35.5 gives 1235.5.
        double total = Double.longBitsToDouble(p.getLong("meters", Double.doubleToLongBits(0))) + add;
        // apply() writes asynchronously and does not block the location callback.
        p.edit().putLong("meters", Double.doubleToLongBits(total)).apply();

        // Atualiza o visor a cada ~30 s (não a cada fix).
        long now = System.currentTimeMillis();
        // Example: fixes at 10 s and 25 s after a refresh leave the text unchanged; the first fix
        // more than 30 s later refreshes it.
        if (now - lastNotify > 30000) {
            lastNotify = now;
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
        }
    }

    @Override public void onProviderDisabled(String provider) {}
    @Override public void onProviderEnabled(String provider) {}

    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}

    private Notification buildNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel c = new NotificationChannel(CHANNEL_ID, "Km do Meu Ponto",
                    NotificationManager.IMPORTANCE_LOW);
            // Creating a channel that already exists does nothing, so doing this on every build is
            // harmless.
            nm.createNotificationChannel(c);
        }
        // Example: 1235.5 m gives 1.2355 km, shown as "1,2" because the pt-BR locale uses a comma.
        double km = Double.longBitsToDouble(prefs(this).getLong("meters", Double.doubleToLongBits(0))) / 1000.0;

        // Tocar na notificação volta pro app.
        Intent open = new Intent(this, MainActivity.class);
        // Request code 3 and FLAG_UPDATE_CURRENT reuse the same PendingIntent on each rebuild, and
        // FLAG_IMMUTABLE marks it immutable.
        PendingIntent contentPi = PendingIntent.getActivity(this, 3, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // With ongoing and only-alert-once set, the notification cannot be swiped away, and the 30
        // s refreshes do not alert again.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_steve)
                .setContentTitle("Steve: contando seus km")
                .setContentText(String.format(new Locale("pt", "BR"),
                        "%.1f km hoje · para quando você pausar ou encerrar o dia", km))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(contentPi)
                .build();
    }

    @Override
    public void onDestroy() {
        // Removes the listener and clears running even when the system destroys the service
        // without a stop command.
        stopTracking();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Runs only as a started service; it cannot be bound.
        return null;
    }
}
