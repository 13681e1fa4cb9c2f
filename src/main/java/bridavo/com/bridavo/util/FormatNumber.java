package bridavo.com.bridavo.util;

/**
 * Formatea los contadores del perfil: por debajo de 1000 el número tal cual, después en forma
 * corta con k y M, truncando a un decimal. Por ejemplo, 999 da "999", 1000 da "1k", 1550 da
 * "1.5k" y 2300000 da "2.3M".
 */
public class FormatNumber {

    public static String format(long numero){
        if (numero < 1000) {
            return String.valueOf(numero);
        } else if (numero < 1000000) {
            return formatDecimas(numero / 100) + "k";
        } else {
            return formatDecimas(numero / 100000) + "M";
        }
    }

    // Recibe el número en décimas y quita el ".0" cuando no hay decimal
    private static String formatDecimas(long decimas){
        if (decimas % 10 == 0) {
            return String.valueOf(decimas / 10);
        }
        return (decimas / 10) + "." + (decimas % 10);
    }
}
