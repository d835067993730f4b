/*
 * Parses a C, P:(...) or O:(...) property expression and prints each brace-listed number set found
 * in it.
 */
package br.com.meldaria.skw.environment.analisadorcmp;

import com.meldaria.util.StringUtils;

import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SkwEnvironmentJirau {

  /**
   * Must match the whole trimmed value; group 1 is P or O and group 2 is the text inside the
   * parentheses, which cannot contain a closing parenthesis.
   */
  private static final Pattern patternPropertyStructure = Pattern.compile("^(?:C|(P|O)\\:\\(([^)]+)\\))$");

  public static void main(String[] args) throws Exception {
  }

  private static void getProfileProperties(String propertyValue) throws Exception {
    Matcher matcher = patternPropertyStructure.matcher(propertyValue.trim());
    if (!matcher.find()) {
      throw new IllegalStateException("Expressão inválida: " + propertyValue);
    }

    String values = matcher.group(2);
    values = StringUtils.replaceString(values, "(", "").trim();
    values = StringUtils.replaceString(values, ")", "").trim();

    // Splits only on commas outside braces, so a{1,2}, b yields the tokens a{1,2} and b.
    for (String token : values.split(",(?![^{]*\\})")) {
      String value = token.trim();
      int profileOptStartIndex = value.indexOf("{");
      int profileOptEndIndex = value.indexOf("}");
      String opts;
      if (profileOptStartIndex > -1 && profileOptEndIndex > -1) {
        opts = value.substring(profileOptStartIndex + 1, profileOptEndIndex).trim();
        // Keeps only digits and commas, so { 1, x2 } becomes 1,2; if nothing is left the whole
        // expression is rejected.
        opts = opts.replaceAll("[^\\d,]", "");
        value = value.substring(0, profileOptStartIndex).trim();

        if (!StringUtils.isEmpty(opts)) {
          System.out.println("valor: " + value);
          System.out.println("Array: ");
          for(String s: Arrays.asList(opts.split(","))) {
            System.out.println("  " + s);
          }
        } else {
          throw new IllegalStateException("Expressão inválida: " + propertyValue);
        }
      } else {
        // Tokens without a brace pair are skipped rather than reported.
        continue;
      }
    }
  }
}
