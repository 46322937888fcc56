/*
 * Runs a report query the way the report page would and gives the id of the page that holds the
 * result, so the page can be printed. Closing it holds nothing, but callers close it after use.
 */
package kd.fi.aef.helper;

import java.util.Map;

import kd.bos.servicehelper.report.ReportServiceHelper;

public class ReportPrintUtil implements AutoCloseable {

    /**
     * Returns the report page id, or null when the search finds no rows.
     */
    public String simulateReportSearch(String billType, Map<String, Object> params) {
        return ReportServiceHelper.search(billType, params);
    }

    @Override
    public void close() {
    }
}
