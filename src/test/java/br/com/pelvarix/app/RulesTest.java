/*
 * Checks the pure rules without Robolectric. OfferParser turns screen text into an offer or null.
 * VoiceCommands maps recognized words to a command and reads Vosk result JSON. DistanceFilter
 * decides whether a new GPS point adds distance and how much.
 */
package br.com.pelvarix.app;

import static br.com.pelvarix.app.VoiceCommands.Command.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the jobs rest on: OfferParser, VoiceCommands, DistanceFilter. */
public class RulesTest {
  private static OfferParser.Offer offer(String... lines) {
    // Lines are joined with '\n', the form parse receives.
    return OfferParser.parse(String.join("\n", lines));
  }

  @Test
  public void offerScreensOfTheThreeApps() {
    // Extra lines, such as a bonus amount, a street address and a per-km rate, sit among the
    // offer's own lines.
    OfferParser.Offer uber = offer("UberX  Perfil Essencial", "+R$ 3,50 incluído", "R$ 15,00",
        "4 min (1,5 km) de distância", "Viagem: 12 min (6,0 km)", "Rua das Flores, 120 - Centro", "R$ 2,00/km");
    assertEquals("uber", uber.app);
    assertEquals(15.0, uber.fare, 1e-9);
    assertEquals(1.5, uber.pickupKm, 1e-9);
    assertEquals(4, uber.pickupMin, 1e-9);
    assertEquals(6.0, uber.tripKm, 1e-9);
    assertEquals(12, uber.tripMin, 1e-9);
    assertEquals("Centro", uber.dropoffArea);
    assertEquals("uber|1500|75", uber.key());

    // 99: hours, metres, the fare among tarifa/taxa/promo lines, the area after the city dash.
    OfferParser.Offer pop = offer("99Pop", "Tarifa dinâmica R$ 2,00", "Promo R$ 1,00",
        "Você recebe R$ 58,90", "8 min (516 m)", "1 h 5 min (56,3 km)", "Jardim Botânico - Curitiba");
    // "1 h 5 min" reads as 65 minutes and "516 m" as 0.516 km; the fare is the amount after "Você
    // recebe", not the tarifa or promo amounts.
    assertEquals("99", pop.app);
    assertEquals(58.9, pop.fare, 1e-9);
    assertEquals(0.516, pop.pickupKm, 1e-9);
    assertEquals(65, pop.tripMin, 1e-9);
    assertEquals("Curitiba", pop.dropoffArea);

    // inDrive: one leg (the trip), whole hours, the fare from "aceitar por".
    OfferParser.Offer inDrive = offer("Oferta de R$ 9,00/km", "1 h (56,3 km)", "ACEITAR POR R$ 41,58");
    // The per-km amount is not taken as the fare; with one leg the pickup stays 0, and "1 h" is 60
    // minutes.
    assertEquals(41.58, inDrive.fare, 1e-9);
    assertEquals(0, inDrive.pickupKm, 1e-9);
    assertEquals(60, inDrive.tripMin, 1e-9);
    assertEquals("", inDrive.dropoffArea);
    // Without a known app header the app is "outros", and the dot is read as a thousands
    // separator.
    OfferParser.Offer other = offer("R$ 1.234,50", "3 min (2 km)");
    assertEquals("outros", other.app);
    assertEquals(1234.5, other.fare, 1e-9);
  }

  @Test
  public void screensThatAreNoOffer() {
    assertNull(OfferParser.parse(null));
    assertNull(offer("Você está online", "Procurando viagens"));
    assertNull(offer("Viagem: 12 min (6,0 km)")); // no fare
    // 600 km is over the distance bound and 2.500,00 over the fare bound, while 1.234,50 above
    // still passes.
    assertNull(offer("R$ 15,00", "Viagem: 12 min (600 km)")); // too far
    assertNull(offer("R$ 2.500,00", "Viagem: 12 min (6 km)")); // too dear
  }

  @Test
  public void voiceCommandsNeedTheWakeWordFirstButForTheWordsThatStandAlone() {
    // The wake word may be steve, esteve or estive and must come first; "análise" and "aceitei"
    // work alone, "abre" and "peguei" only after it, and "peguei 2" matches nothing.
    assertEquals(ANALYZE, VoiceCommands.parse("Steve, analisa!"));
    assertEquals(ANALYZE, VoiceCommands.parse("análise"));
    assertEquals(ANALYZE, VoiceCommands.parse("esteve olha essa"));
    assertEquals(NONE, VoiceCommands.parse("olha essa steve"));
    assertEquals(OPEN, VoiceCommands.parse("Estive, abre o app"));
    assertEquals(NONE, VoiceCommands.parse("abre"));
    assertEquals(REPEAT, VoiceCommands.parse("steve repete"));
    assertEquals(ACCEPT, VoiceCommands.parse("aceitei"));
    assertEquals(NONE, VoiceCommands.parse("peguei 2"));
    assertEquals(ACCEPT, VoiceCommands.parse("steve... peguei"));
    assertEquals(NONE, VoiceCommands.parse(""));
    assertEquals(NONE, VoiceCommands.parse(null));
    // textOf takes the text field of a Vosk result; a partial result or null gives "".
    assertEquals("steve abre", VoiceCommands.textOf("{\n  \"text\" : \"steve abre\"\n}"));
    assertEquals("", VoiceCommands.textOf("{\"partial\" : \"steve\"}"));
    assertEquals("", VoiceCommands.textOf(null));
    // The grammar lists the command words and ends with "[unk]".
    assertTrue(VoiceCommands.grammarJson().contains("\"aceitei\"")
        && VoiceCommands.grammarJson().endsWith("\"[unk]\"]"));
  }

  @Test
  public void distanceFilterCountsOnlyRealMovement() {
    // Points are latitude, longitude, time in ms and accuracy in m, with an optional fifth value.
    DistanceFilter.Point start = new DistanceFilter.Point(-25.43, -49.27, 0, 5f);
    double north = 0.001; // ~111 m
    assertEquals(111.2, DistanceFilter.meters(-25.43, -49.27, -25.43 + north, -49.27), 0.1);
    // A first point with 30 m accuracy is refused; a good first point starts the count at 0.
    assertNull(DistanceFilter.accept(null, new DistanceFilter.Point(-25.43, -49.27, 0, 30f)));
    assertEquals(0.0, DistanceFilter.accept(null, start), 0);
    // 111.2 m in 10 s is about 11 m/s, which counts.
    assertEquals(111.2, DistanceFilter.accept(start, new DistanceFilter.Point(-25.429, -49.27, 10_000, 5f, 11f)), 0.1);
    assertNull(DistanceFilter.accept(start, new DistanceFilter.Point(-25.429, -49.27, 0, 5f)));       // time stands still
    assertNull(DistanceFilter.accept(start, new DistanceFilter.Point(-25.429, -49.27, -4000, 5f)));   // time goes back
    // 111.2 m in 2 s is 55.6 m/s.
    assertNull(DistanceFilter.accept(start, new DistanceFilter.Point(-25.429, -49.27, 2000, 5f)));    // 200 km/h jump
    assertNull(DistanceFilter.accept(start, new DistanceFilter.Point(-25.429, -49.27, 10_000, 5f, 0.5f))); // stopped
    assertNull(DistanceFilter.accept(start, new DistanceFilter.Point(-25.4299, -49.27, 10_000, 8f)));  // 11 m < 5 + 8 m
    // With accuracy 4 the sum is 5 + 4 = 9 m, under the 11.1 m step, so it counts.
    assertEquals(11.1, DistanceFilter.accept(start, new DistanceFilter.Point(-25.4299, -49.27, 10_000, 4f)), 0.1);
  }
}
