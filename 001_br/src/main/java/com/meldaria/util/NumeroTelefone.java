/*
 * Parses a phone string into an area code (ddd) and a subscriber number, and prints it back as
 * "0", the ddd, a space and the number.
 */
package com.meldaria.util;


public class NumeroTelefone
{
    public int ddd;
    public long numero;
    
    
    public static NumeroTelefone parse(String telefone) {
        telefone = StringUtils.getEmptyAsNull(telefone);
        NumeroTelefone result = null;
        // The result stays null when the normalized input is null, and digits that fail to parse
        // throw NumberFormatException.
        if (telefone != null) {
            result = new NumeroTelefone();
            int indexOfEspaco = telefone.indexOf(' ');
            if (indexOfEspaco >= 0) {
                result.ddd = Integer.parseInt(telefone.substring(0,indexOfEspaco).trim());
                result.numero = Long.parseLong(telefone.substring(indexOfEspaco).trim().replaceAll("",""));
            } else {
                // sem espaço: com mais de nove dígitos (após o zero inicial), os dois primeiros são o DDD
                telefone = telefone.startsWith("0") ? telefone.substring(1) : telefone;
                // Example: "011987654321" loses its leading zero, leaving 11 characters, so ddd =
                // 11 and numero = 987654321; a 9-character string leaves ddd at 0.
                int inicioNumero = telefone.length() > 9 ? 2 : 0;
                if (inicioNumero > 0) {
                    result.ddd = Integer.parseInt(telefone.substring(0, inicioNumero));
                }
                result.numero = Long.parseLong(telefone.substring(inicioNumero).trim());
            }
        }
        return result;
    }

    
    public static void main(String[] args)
    {
        System.out.println(parse(""));
    }

    public String toString() {
        return "0"+ddd+" "+numero;
    }
    
}
