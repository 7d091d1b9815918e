/**
 * Holds seventeen byte thresholds: the first six are 80 or 100, and the rest are 20.
 */
public interface ThresholdTable {

    byte[] thresholds = {80, 80, 100, 80, 80, 80, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20};
}
