/* Stand-in of the platform's AbstractReportColumn. */
package kd.bos.entity.report;

public abstract class AbstractReportColumn {
}
