/*
 * Extracts a ride offer from screen text, working line by line. parse collects every distance and
 * time leg with LEG, or with LEG_HOURS on lines where LEG finds nothing. With two or more legs the
 * first is pickup and the second is the trip; a single leg is the trip. The fare comes from fare,
 * the app from keyword checks in app, and the drop-off area from the lines after the second leg.
 * parse returns null when there are no legs, the fare is not above 0 and at most 2000, or the
 * total km is not above 0 and at most 500.
 */
package br.com.pelvarix.app;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lê o texto de uma tela de oferta do 99/Uber/inDrive e tira dele o que o motorista
 * precisa ver: valor pra mim, km, minutos, área de destino e o app de origem.
 */
public final class OfferParser {

    // "12 min (2,0 km)" "5 min [1,8 km]" "17 mín (9,1 km)" "1 h 5 min (56,3 km)" "8 min (516 m)"
    private static final Pattern LEG = Pattern.compile(
            "(?:(\\d{1,2})\\s*h\\s*)?(\\d{1,3})\\s*m[i\u00edl1]n\\.?\\s*[(\\[]\\s*(\\d{1,4}(?:[.,]\\d{1,2})?)\\s*(km|m)\\s*[)\\]]",
            Pattern.CASE_INSENSITIVE);

    // "R$ 11,20" / "R$11,20" / "R$ 43,41" / "R$ 258,04" / "R$ 12.72" (OCR que perde a vírgula)
    private static final Pattern MONEY = Pattern.compile(
            "R\\s?\\$\\s*(\\d{1,3}(?:\\.\\d{3})*(?:,\\d{2})|\\d{1,4}(?:[.,]\\d{2}))");

    // Linha só com o valor: "R$ 17,10".
    private static final Pattern FARE_LINE = Pattern.compile(
            "^\\+?\\s*R\\s?\\$\\s*(\\d{1,3}(?:\\.\\d{3})*,\\d{2}|\\d{1,4}[.,]\\d{2})\\s*$");

    // inDrive: "ACEITAR POR R$ 11,58"
    private static final Pattern ACCEPT_FOR = Pattern.compile(
            "aceitar\\s+por\\s+R\\s?\\$\\s*(\\d{1,4}[.,]\\d{2})", Pattern.CASE_INSENSITIVE);

    /**
     * Only static parsing helpers; it is never instantiated.
     */
    private OfferParser() {}

    public static final class Offer {
        public double fare;       // valor pra mim; é o que o motorista recebe
        public double pickupKm;   // até o passageiro (perna 1)
        public double pickupMin;
        public double tripKm;     // corrida até o destino (perna 2)
        public double tripMin;
        public String app = "outros";
        public String dropoffArea = ""; // área genérica do destino, sem números

        public double km() { return pickupKm + tripKm; }

        /** Chave de dedup da oferta. */
        public String key() {
            // Example: app "uber", fare 11.20 and 2.0 + 9.1 km give "uber|1120|111"; rounding
            // folds tiny differences into the same key.
            return app + "|" + Math.round(fare * 100) + "|" + Math.round(km() * 10);
        }
    }

    public static Offer parse(String text) {
        if (text == null || text.isEmpty()) return null;
        // Java's \s does not match a no-break space, so it becomes a plain space before matching.
        text = text.replace('\u00a0', ' ').replace("R $", "R$");
        String[] lines = text.split("\\r?\\n");

        List<double[]> legs = new ArrayList<>(); // [km, min]
        int lastLegLine = -1;
        for (int i = 0; i < lines.length; i++) {
            Matcher m = LEG.matcher(lines[i]);
            boolean hit = false;
            while (m.find()) {
                // Example: "1 h 5 min (56,3 km)" gives 60 + 5 = 65 min and 56.3 km.
                int min = m.group(1) != null ? Integer.parseInt(m.group(1)) * 60 : 0;
                min += Integer.parseInt(m.group(2));
                legs.add(new double[]{ toKm(m.group(3), m.group(4)), min });
                hit = true;
            }
            if (!hit) { // só horas, sem minutos: 1 h (56,3 km)
                Matcher h = LEG_HOURS.matcher(lines[i]);
                while (h.find()) {
                    legs.add(new double[]{ toKm(h.group(2), h.group(3)), Integer.parseInt(h.group(1)) * 60 });
                    hit = true;
                }
            }
            // Records the first line where the second leg appears, which is the line the drop-off
            // area is read below.
            if (hit && legs.size() >= 2 && lastLegLine < 0) lastLegLine = i;
        }
        if (legs.isEmpty()) return null;

        Offer o = new Offer();
        if (legs.size() >= 2) {
            o.pickupKm = legs.get(0)[0]; o.pickupMin = legs.get(0)[1];
            o.tripKm = legs.get(1)[0]; o.tripMin = legs.get(1)[1];
        } else {
            // With one leg, pickupKm and pickupMin stay 0.
            o.tripKm = legs.get(0)[0]; o.tripMin = legs.get(0)[1];
        }

        o.fare = fare(lines, text);
        if (o.fare <= 0 || o.fare > 2000 || o.km() <= 0 || o.km() > 500) return null;

        o.app = app(text);
        // The area is filled only when two legs were found; otherwise it stays "".
        if (lastLegLine >= 0) o.dropoffArea = area(lines, lastLegLine);
        return o;
    }

    /**
     * Matches "1 h (56,3 km)", which has hours but no minutes, so the line's time is hours times
     * 60.
     */
    private static final Pattern LEG_HOURS = Pattern.compile(
            "(\\d{1,2})\\s*h\\s*[(\\[]\\s*(\\d{1,4}(?:[.,]\\d{1,2})?)\\s*(km|m)\\s*[)\\]]",
            Pattern.CASE_INSENSITIVE);

    /**
     * Valor pra mim: primeiro a linha só com R$ (sem "+" na frente), depois o
     * "aceitar por" do inDrive e, por fim, o primeiro valor que não é tarifa,
     * taxa, "inclui" nem promo.
     */
    static double fare(String[] lines, String text) {
        for (String line : lines) {
            Matcher m = FARE_LINE.matcher(line.trim());
            // FARE_LINE accepts a leading "+", so this check is what skips "+ R$" lines.
            if (m.find() && !line.trim().startsWith("+")) return money(m.group(1));
        }
        Matcher acc = ACCEPT_FOR.matcher(text);
        if (acc.find()) return money(acc.group(1));
        // Fallback: primeiro valor que não é tarifa, taxa ou promo.
        for (String line : lines) {
            // fold lowercases and strips accents, so keyword checks match any case and accent.
            String f = fold(line);
            if (f.contains("/km") || f.contains("tarifa") || f.contains("taxa")
                    || f.contains("incl") || f.contains("promo") || line.trim().startsWith("+")) continue;
            Matcher mm = MONEY.matcher(line);
            if (mm.find()) return money(mm.group(1));
        }
        // A 0 here makes parse reject the offer.
        return 0;
    }

    static String app(String text) {
        String f = fold(text);
        // The first match wins, so text that contains both "uber" and "99pop" is reported as "99".
        if (f.contains("aceitar por") || f.contains("negocia") || f.contains("99pop") || f.contains("99 pop")) return "99";
        if (f.contains("indrive") || f.contains("in drive")) return "indrive";
        if (f.contains("uber") || f.contains("tarifa base") || f.contains("perfil essencial") || f.contains("comfort")) return "uber";
        return "outros";
    }

    /** As duas linhas logo abaixo do bloco de km/min costumam trazer "Centro, Curitiba" ou "Jardim Botânico - Curitiba". */
    static String area(String[] lines, int legLine) {
        // Looks only at the two lines after the leg line and skips blank lines, leg lines and
        // money lines.
        for (int i = legLine + 1; i < lines.length && i <= legLine + 2; i++) {
            String l = lines[i].trim();
            if (l.isEmpty() || LEG.matcher(l).find() || l.contains("R$")) continue;
            String[] parts = l.split(",");
            for (int p = parts.length - 1; p >= 0; p--) {
                String[] sub = parts[p].split(" - ");
                // Example: "Rua Sete 120, Centro" takes the last comma part, removes the digits
                // and returns "Centro".
                String area = sub[sub.length - 1].replaceAll("[0-9]", "").replaceAll("\\s+", " ").trim();
                // Parts shorter than 3 characters are skipped, and the result is cut to 40
                // characters.
                if (area.length() >= 3) return area.length() > 40 ? area.substring(0, 40) : area;
            }
        }
        return "";
    }

    /** "(2,0 km)" é 2,0 km, mas "(516 m)" é 0,516 km. Unidade junto do número. */
    static double toKm(String n, String unit) {
        double v = number(n);
        // Example: "516" with "m" gives 0.516; the unit check ignores case.
        return "m".equalsIgnoreCase(unit) ? v / 1000.0 : v;
    }

    static double money(String s) {
        s = s.trim();
        // Example: "1.234,56" becomes "1234.56", which is 1234.56; "12.72" has no comma and is
        // parsed as is.
        return number(s.contains(",") ? s.replace(".", "").replace(",", ".") : s);
    }

    static double number(String s) {
        // Unparseable text gives 0, which the range checks in parse then reject.
        try { return Double.parseDouble(s.replace(",", ".")); } catch (NumberFormatException e) { return 0; }
    }

    static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }
}
