package br.com.pelvarix.app;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/*
 * Interpreta localmente o texto transcrito pelo reconhecedor.
 *
 * Um comando só vale se a palavra de chamada ("steve") vier ANTES dele. As exceções são
 * "analisa"/"analise"/"analisar" e "aceitei", que valem sozinhas.
 */
public final class VoiceCommands {

  private VoiceCommands() {}

  public enum Command { NONE, ANALYZE, OPEN, REPEAT, ACCEPT }

  // Formas em que a chamada "steve" pode ser transcrita.
  static final Set<String> WAKE = new HashSet<>(Arrays.asList("steve", "estive", "esteve"));
  // Valem sem a chamada antes.
  static final Set<String> ANALYZE_ALONE = new HashSet<>(Arrays.asList("analisa", "analisar", "analise"));
  // Valem só depois da chamada.
  static final Set<String> ANALYZE = new HashSet<>(Arrays.asList("analisa", "analise", "analisar", "olha", "vale"));
  static final Set<String> OPEN = new HashSet<>(Arrays.asList("abre", "abrir", "abra"));
  static final Set<String> REPEAT = new HashSet<>(Arrays.asList("repete", "repita", "repetir"));

  // "Aceitei" vale sozinha; "aceito" e "peguei" exigem a chamada antes.
  static final Set<String> ACCEPT_ALONE = new HashSet<>(Arrays.asList("aceitei"));
  static final Set<String> ACCEPT = new HashSet<>(Arrays.asList("aceitei", "aceito", "peguei"));

  // Gramática do reconhecedor em JSON: só as palavras dos comandos; o resto vira "[unk]".
  static String grammarJson() {
    // ANALYZE_ALONE and ACCEPT_ALONE are subsets of ANALYZE and ACCEPT, so the grammar covers them
    // too.
    Set<String> all = new HashSet<>();
    all.addAll(WAKE);
    all.addAll(ANALYZE);
    all.addAll(OPEN);
    all.addAll(REPEAT);
    all.addAll(ACCEPT);
    StringBuilder b = new StringBuilder("[");
    // Words are written unescaped, so none may contain a quote or backslash. The order follows the
    // HashSet and is not fixed.
    for (String w : all) b.append('"').append(w).append("\", ");
    return b.append("\"[unk]\"]").toString();
  }

  /** Interpreta o que o reconhecedor transcreveu. */
  public static Command parse(String raw) {
    if (raw == null) return Command.NONE;
    // Minúsculas, sem acento e sem pontuação, separado em palavras.
    String n = Normalizer.normalize(raw.toLowerCase(Locale.ROOT), Normalizer.Form.NFD);
    // NFD splits "á" into "a" plus a combining accent, which is removed here: "análise" becomes
    // "analise".
    n = n.replaceAll("\\p{M}", "");              // tira acento
    // Digits become spaces as well.
    n = n.replaceAll("[^a-z\\s]", " ");          // tira pontuação
    // An empty input yields [""], which matches nothing and gives NONE.
    String[] words = n.trim().split("\\s+");
    boolean heard = false;
    for (String w : words) {
      // Formas que não precisam da chamada.
      if (ANALYZE_ALONE.contains(w)) return Command.ANALYZE;
      if (ACCEPT_ALONE.contains(w)) return Command.ACCEPT;
      if (WAKE.contains(w)) { heard = true; continue; }
      if (!heard) continue;
      if (ANALYZE.contains(w)) return Command.ANALYZE;
      if (OPEN.contains(w)) return Command.OPEN;
      if (REPEAT.contains(w)) return Command.REPEAT;
      if (ACCEPT.contains(w)) return Command.ACCEPT;
    }
    return Command.NONE;
  }

  /**
   * Extrai o valor de "text" de um resultado JSON do reconhecedor, sem parser JSON.
   *   {"text": "quase doze trevas", "result": [...]}  ->  "quase doze trevas"
   */
  public static String textOf(String json) {
    if (json == null) return "";
    int k = json.indexOf("\"text\"");
    if (k < 0) return "";
    // The value runs from the first quote after the colon that follows "text" up to the next
    // quote. Example: {"text": "oi"} gives "oi".
    int q1 = json.indexOf('"', json.indexOf(':', k) + 1);
    int q2 = q1 < 0 ? -1 : json.indexOf('"', q1 + 1);
    return (q1 < 0 || q2 < 0) ? "" : json.substring(q1 + 1, q2);
  }
}
