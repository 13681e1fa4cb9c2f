package bridavo.com.bridavo.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class FormatNumberTest {

    // Contadores del perfil: tal cual bajo 1000, luego k y M truncando a un decimal
    @Test
    public void formatoDeContadores() {
        assertEquals("0", FormatNumber.format(0));
        assertEquals("999", FormatNumber.format(999));
        assertEquals("1k", FormatNumber.format(1000));
        assertEquals("1.5k", FormatNumber.format(1550));
        assertEquals("1.9k", FormatNumber.format(1999));
        assertEquals("999.9k", FormatNumber.format(999999));
        assertEquals("1M", FormatNumber.format(1000000));
        assertEquals("2.3M", FormatNumber.format(2350000));
    }
}
