/*
 * Decides whether a new GPS reading counts as travel and how many meters it adds, with no Android
 * dependencies. The caller wraps each fix in a Point and passes it to accept with the previous
 * accepted point. accept returns null to reject the reading, 0 to mark a starting point, or the
 * distance that meters computes with the haversine formula.
 */
package br.com.pelvarix.app;

/**
 * Regras puras para decidir quando uma leitura de GPS conta como deslocamento.
 *
 * <p>Não depende de Android (sem LocationManager, sem notificação, sem SharedPreferences).
 * {@link #accept} mede a distância entre duas leituras com {@link #meters} e decide
 * se ela é somada.</p>
 */
public final class DistanceFilter {

    /** Ignora leituras com precisão pior que isto (metros). */
    public static final float MAX_ACCURACY_M = 25f;

    /** Abaixo disso, o GPS declara o aparelho parado, não em deslocamento. (~3,6 km/h) */
    static final float STOPPED_SPEED_MS = 1.0f;

    /** Acima disso é o GPS pulando, não corrida. (~180 km/h) */
    static final double MAX_SPEED_MS = 50.0;

    /**
     * Holds only static rules and is never instantiated.
     */
    private DistanceFilter() {}

    /** Uma leitura de GPS. */
    public static final class Point {
        final double lat, lon;
        final long timeMs;
        final float accuracy; // metros; pior = mais ruidoso
        final float speed;    // m/s; negativo = desconhecido

        public Point(double lat, double lon, long timeMs, float accuracy, float speed) {
            this.lat = lat; this.lon = lon; this.timeMs = timeMs; this.accuracy = accuracy; this.speed = speed;
        }

        /**
         * Speed becomes -1, so the stopped-speed check in accept never applies to a point built
         * this way.
         */
        public Point(double lat, double lon, long timeMs, float accuracy) {
            this(lat, lon, timeMs, accuracy, -1f);
        }
    }

    /**
     * Decide o quanto somar entre prev e cur.
     *
     * @return metros a acrescentar (pode ser 0 pra aceitar a leitura sem contar
     *         distância), ou {@code null} pra recusar a leitura inteira.
     */
    public static Double accept(Point prev, Point cur) {
        // Accuracy is checked before anything else, so a noisy first sample is rejected too;
        // exactly 25 m still passes.
        if (cur.accuracy > MAX_ACCURACY_M) return null;
        if (prev == null) return 0d; // primeira amostra válida: só define o ponto de partida

        double d = meters(prev.lat, prev.lon, cur.lat, cur.lon);
        double dt = (cur.timeMs - prev.timeMs) / 1000.0;
        // This also keeps the speed check below from dividing by zero when two fixes share a
        // timestamp.
        if (dt <= 0) return null; // tempo incoerente (backward jump)

        // Example: 1500 m in 20 s is 75 m/s, which is above 50, so the reading is rejected.
        if (d / dt > MAX_SPEED_MS) return null;                       // salto absurdo
        if (cur.speed >= 0 && cur.speed < STOPPED_SPEED_MS) return null; // GPS declara parado
        // Deslocamento menor que o erro das duas leituras juntas é balanço do
        // sinal, não movimento real (parado numa sombra, celular na mão).
        if (d < Math.max(10d, prev.accuracy + cur.accuracy)) return null;

        // Example: prev accuracy 8 m and cur 6 m give a 14 m threshold; a 12 m step is rejected
        // and a 20 m step returns 20.
        return d;
    }

    /** Distância em metros entre dois pontos (haversine). */
    public static double meters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 12742017.6 * Math.asin(Math.sqrt(a)); // 2 * raio da Terra em m
    }
}
