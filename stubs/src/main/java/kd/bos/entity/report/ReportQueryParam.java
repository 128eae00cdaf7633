/* Stand-in of the platform's ReportQueryParam: the filter and the sort text. */
package kd.bos.entity.report;

public class ReportQueryParam {

    private final FilterInfo filter;
    private String sortInfo;

    public ReportQueryParam(FilterInfo filter) {
        this.filter = filter;
    }

    public FilterInfo getFilter() {
        return filter;
    }

    public String getSortInfo() {
        return sortInfo;
    }

    public void setSortInfo(String sortInfo) {
        this.sortInfo = sortInfo;
    }
}
