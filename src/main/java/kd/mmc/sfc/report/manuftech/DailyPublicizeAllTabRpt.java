/*
 * Builds the report rows: per meeting type and industry, the number of meetings, required
 * attendees, absentees and attendees. One query over the meeting bills and their attendee entries
 * gives one row per entry, narrowed by the date range and the optional status, org, type and
 * industry filters. The same data set is grouped four times (all rows, rows with an attendee,
 * absent rows, present rows). The counts are joined back on the two grouping texts.
 */
package kd.mmc.sfc.report.manuftech;

import java.util.Calendar;
import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinHint;
import kd.bos.algo.JoinType;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

//所有与会会议统计汇总
public class DailyPublicizeAllTabRpt extends AbstractReportListDataPlugin {
    /**
     * Identifies this report's data set query by the class name.
     */
    private String algoKey = this.getClass().getName();

    public DataSet query(ReportQueryParam reportQueryParam, Object obj) {
        FilterInfo filterInfo = reportQueryParam.getFilter();

        StringBuilder selectStr = new StringBuilder();
        selectStr.append("meetingtype.name meetingtypetext,");// 会议类型
        selectStr.append("industry.name industrytext,");//行业
        selectStr.append("billno meetingnumber,");// 会议数
        selectStr.append("persentry.persentryper.name mustpeoplenumber,");// 必须参与人
        selectStr.append("persentry.persentryisjoin nowpeoplenumber");// 是否参与

        // The start date bound is inclusive.
        QFilter qFilter = new QFilter("meetingbegintime", ">=", filterInfo.getValue("startDate"));
        // The end date is a day at midnight, so the bound is the next midnight, exclusive, and
        // meetings at any time of the end day count.
        qFilter.and(new QFilter("meetingbegintime", "<", dayAfter(filterInfo.getDate("endDate"))));
        // Empty status text means the filter is left open.
        if (!"".equals(filterInfo.getString("billstatus"))) {
            qFilter.and(new QFilter("billstatus", "=", filterInfo.getValue("billstatus")));
        }
        if (!"".equals(filterInfo.getString("meetingstatus"))) {
            qFilter.and(new QFilter("meetingstatus", "=", filterInfo.getValue("meetingstatus")));
        }
        if (filterInfo.getDynamicObject("org") != null) {
            qFilter.and(new QFilter("org", "=", filterInfo.getDynamicObject("org").getPkValue()));
        }
        // Type and industry are optional, and are matched by primary key when given.
        if (filterInfo.getValue("meetingtype") != null) {
            qFilter.and(new QFilter("meetingtype", "=", filterInfo.getDynamicObject("meetingtype").getPkValue()));
        }

        if (filterInfo.getValue("industry") != null) {
            qFilter.and(new QFilter("industry", "=", filterInfo.getDynamicObject("industry").getPkValue()));
        }

        DataSet dataSet = QueryServiceHelper.queryDataSet(this.algoKey, "sfc_dailypublicize", selectStr.toString(), qFilter.toArray(), null);
        String[] groupFields = {"meetingtypetext", "industrytext"};
        GroupbyDataSet groupedByType = dataSet.groupBy(groupFields);
        // A meeting with three attendee entries yields three rows with one bill number, so
        // countDistinct counts it once.
        DataSet meetingCounts = groupedByType.countDistinct(new String[]{"meetingnumber"}).finish();

        // Rows without a named person in the entry, such as a meeting with no attendee entries,
        // are left out of all three person counts.
        DataSet attendeeRows = dataSet.where("mustpeoplenumber !=null");

        GroupbyDataSet groupedAttendees = attendeeRows.groupBy(new String[]{"meetingtypetext", "industrytext"});
        DataSet attendeeCounts = groupedAttendees.count("mustpeoplenumber").finish();
        JoinDataSet joinDataSet = meetingCounts.join(attendeeCounts, JoinType.LEFT);
        // The left join keeps every group that has meetings even if it has no counted attendees.
        DataSet withAttendeeCounts = joinDataSet.on("meetingtypetext", "meetingtypetext").on("industrytext", "industrytext").select(new String[]{"meetingtypetext", "industrytext", "meetingnumber"}, new String[]{"mustpeoplenumber"}).finish();


        // Rows whose join flag is not true count as absent and fill nopeoplenumber.
        DataSet absentRows = dataSet.where("nowpeoplenumber != true").where("mustpeoplenumber !=null");

        GroupbyDataSet groupedAbsent = absentRows.groupBy(new String[]{"meetingtypetext", "industrytext"});
        DataSet absentCounts = groupedAbsent.count("nopeoplenumber").finish();

        JoinHint absentHint = new JoinHint();
        // With null-as-zero, a group with attendees but nobody absent shows 0 instead of an empty
        // cell.
        absentHint.setNullAsZero(true);
        JoinDataSet absentJoin = withAttendeeCounts.join(absentCounts, JoinType.LEFT).hint(absentHint);

        DataSet withAbsentCounts = absentJoin.on("meetingtypetext", "meetingtypetext").on("industrytext", "industrytext")
                .select(new String[]{"meetingtypetext", "industrytext", "meetingnumber", "mustpeoplenumber"}, new String[]{"nopeoplenumber"})
                .hint(absentHint).finish();

        // Present rows fill nowpeoplenumber. The full join keeps groups from both sides, with
        // missing counts shown as 0.
        DataSet presentRows = dataSet.where("nowpeoplenumber = true").where("mustpeoplenumber !=null");

        GroupbyDataSet groupedPresent = presentRows.groupBy(new String[]{"meetingtypetext", "industrytext"});
        DataSet presentCounts = groupedPresent.count("nowpeoplenumber").finish();

        JoinHint presentHint = new JoinHint();
        presentHint.setNullAsZero(true);
        JoinDataSet presentJoin = withAbsentCounts.join(presentCounts, JoinType.FULL).hint(presentHint);

        return presentJoin.on("meetingtypetext", "meetingtypetext").on("industrytext", "industrytext")
                .select(new String[]{"meetingtypetext", "industrytext", "meetingnumber", "mustpeoplenumber", "nopeoplenumber"},
                        new String[]{"nowpeoplenumber"})
                .hint(presentHint).finish();

    }

    /**
     * The midnight that ends the given day, the exclusive upper bound of a range that covers the
     * whole day; null stays null.
     */
    static Date dayAfter(Date day) {
        // Keeps an empty end date empty rather than failing.
        if (day == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day);
        // Adding a calendar day turns a day at 00:00 into the next day at 00:00, so a meeting at
        // 23:30 on the end day is still below the bound.
        calendar.add(Calendar.DATE, 1);
        return calendar.getTime();
    }

}
