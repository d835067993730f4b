/*
 * Lists three locales, each paired with a code; parse finds a constant by its name ignoring case
 * and returns null when none matches, while match compares against the code.
 */
package br.com.meldaria.skw.environment.builder.dd;

public enum DDLocale {
  PT_BR("pt_BR"), EN_US("en_US"), ES_ES("es_ES");

  private String value;

  private DDLocale(String value) {
    this.value = value;
  }

  public String getValue() {
    return this.value;
  }

  public static DDLocale parse(String locale) {
    for (DDLocale loc : DDLocale.values()) {
      if (loc.toString().equalsIgnoreCase(locale)) {
        return loc;
      }
    }
    return null;
  }
  
  public boolean match(String locale) {
    return this.value.equalsIgnoreCase(locale);
  }
}
