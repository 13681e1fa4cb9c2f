package bridavo.com.bridavo.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LocationDistanceTest {

    // Metros enteros bajo 1 km, un decimal truncado hasta 10 km, km enteros desde ahí
    @Test
    public void formatDistTresRangos() {
        assertEquals("850m", LocationDistance.formatDist(850.7f));
        assertEquals("1.0km", LocationDistance.formatDist(1000f));
        assertEquals("2.3km", LocationDistance.formatDist(2399f));
        assertEquals("10km", LocationDistance.formatDist(10000f));
        assertEquals("15km", LocationDistance.formatDist(15678f));
    }
}
