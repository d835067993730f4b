package com.meldaria.util;


public class NumeroTelefone
{
    public int ddd;
    public long numero;
    
    
    public static NumeroTelefone parse(String telefone) {
        telefone = StringUtils.getEmptyAsNull(telefone);
        NumeroTelefone result = null;
        if (telefone != null) {
            result = new NumeroTelefone();
            int indexOfEspaco = telefone.indexOf(' ');
            if (indexOfEspaco >= 0) {
                result.ddd = Integer.parseInt(telefone.substring(0,indexOfEspaco).trim());
                result.numero = Long.parseLong(telefone.substring(indexOfEspaco).trim().replaceAll("",""));
            } else {
                result.numero = Long.parseLong(telefone.substring(Math.max(telefone.length()-8,0)).trim());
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
