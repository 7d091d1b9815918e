/**
 * Shop table read by GameScreen: priceTable[item][column] is the gold price of a vending-machine
 * item; the column (0 or 1) is picked by the shop screen.
 */
public interface Updatable {

    short[][] priceTable = {
            {10, 15}, {10, 15}, {15, 20}, {15, 20}, {20, 25}, {20, 25}, {25, 30}, {25, 30}, {30, 40},
            {30, 40}, {40, 50}, {40, 50}, {50, 60}, {50, 60}, {60, 80}, {60, 80}, {80, 100}, {80, 100}
    };
}
