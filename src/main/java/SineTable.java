/**
 * Sine values come from a 256-entry table covering one turn of 65536 angle units, with a peak of
 * 32768, built on the first sine call. The high bits of the angle pick two neighbouring entries
 * and the low 8 bits weight them. cosine adds 16384, a quarter turn, before calling sine.
 */
public final class SineTable {
    private static int[] sineTable;

    // Builds the first quarter by a rotation recurrence, then mirrors and negates it.
    private static void initSineTable() {
        sineTable = new int[256];
        int seed = 0;
        int last = 32768;
        int n = 0;
        while (n < 64) {
            sineTable[n] = seed;
            last -= (seed * 804) >> 15;
            seed += (last * 804) >> 15;
            n++;
        }
        sineTable[n++] = 32768;
        for (; n <= 128; n++) {
            sineTable[n] = sineTable[64 - (n - 64)];
        }
        for (; n < 256; n++) {
            sineTable[n] = -sineTable[n - 128];
        }
    }

    // Interpolates linearly between neighbouring table entries.
    public static final int sine(int angle) {
        if (sineTable == null) {
            initSineTable();
        }
        int i = angle & 255;
        int frac = angle >> 8;
        return ((sineTable[(frac + 1) & 255] * i) + (sineTable[frac & 255] * (256 - i))) >> 8;
    }

    public static final int cosine(int angle) {
        return sine(angle + 16384);
    }
}
