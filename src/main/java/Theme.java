/**
 * Shared colour and score tables; each row of locationStyles is an outfit row and an accessory row
 * of the wardrobe.
 */
public interface Theme {
    int[][] gradientColors = {
            {200, 148, 255, 115, 88, 255},
            {141, 162, 229, 96, 153, 206},
            {170, 169, 235, 129, 155, 214},
            {47, 53, 75, 29, 50, 67},
            {167, 1, 183, 187, 114, 98}
    };
    int[][] locationStyles = {
            {0, 3},
            {1, 4},
            {2, 2},
            {0, 3},
            {4, 1}
    };

    int[] posePenalties = {
            0, 0, 0, 0, 0, 0, 0, 0, 0,
            100, 100, 100, 100, 100,
            -40
    };

    int[][] medalThresholds = {
            {26, 40, 65},
            {40, 42, 45},
    };

    /**
     * Each row holds three shades of one hue; the middle entry is the brightest.
     */
    int[][] accessoryColors = {
            {0xCE0000, 0xFF010D, 0x9E0008},
            {0x0091CE, 0x01C0FF, 0x00739E},
            {0xCEC700, 0xFCFF01, 0x9E9800},
            {0x18CE00, 0x19FF01, 0x169E00},
            {0xCE8800, 0xFFBA01, 0x9E6C00},
    };
}
