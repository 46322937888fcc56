/*
 * Hands out the data provider the logic units load their records through.
 */
package kd.fi.aef.logic.datainput;

public class DataProviderFactory {

    private static final DataProvider PROVIDER = new DefaultDataProvider();

    public static DataProvider getCurrentDataProvider() {
        return PROVIDER;
    }
}
