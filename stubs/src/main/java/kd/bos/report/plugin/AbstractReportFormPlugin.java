/* Stand-in of the platform's report form plug-in base: the report events, doing nothing unless overridden. */
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.events.SortAndFilterEvent;

public class AbstractReportFormPlugin extends AbstractFormPlugin {

    public void initDefaultQueryParam(ReportQueryParam queryParam) {
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
    }

    public void afterQuery(ReportQueryParam queryParam) {
    }
}
