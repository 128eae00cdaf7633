/*
 * Runs the daily publicity meeting summary form through ReportRun, with an explicit sign-in in
 * each test. The tests check the default filters, the refusal without an org, the per-row counts,
 * and the bill list opened from a meeting-count cell.
 */
package kd.mmc.sfc.report.manuftech;

import java.io.IOException;
import java.time.LocalDate;

import org.junit.Test;

import kd.mmc.sfc.report.ReportRun;

/** One test a job of the daily publicity meeting summary, through the runner. */
public class DailyPublicizeJobsTest {

    private static final String FORM = "sfc_dailypublicize_rpt";

    @Test
    public void openDefaultsToThePermittedOrgAndThePreviousMonth() throws IOException {
        // The expected range runs from the first to the last day of the previous month, taken from
        // the clock, so the expectation moves with the run date.
        LocalDate first = LocalDate.now().minusMonths(1).withDayOfMonth(1);
        // The first sign-in permits only org 100 and gets it filled in. The second passes 200 as
        // its second argument with only 100 permitted, and org stays empty.
        new ReportRun(FORM, "user 1 100 100", "open", "user 2 200 100", "open")
                .has("> open\nvalue org = 100\nvalue startDate = " + first + "\nvalue endDate = "
                        + first.withDayOfMonth(first.lengthOfMonth()) + "\n", "> open\nvalue org = \n");
    }

    @Test
    public void searchCountsMeetingsAndAttendeesPerTypeAndIndustry() throws IOException {
        // The full-month search yields two rows. Narrowing the end date drops the second row and
        // leaves row 1's counts unchanged. Row 2 shows one count blank while the last two are 0.
        new ReportRun(FORM, "user 1 100 100", "open", "set startDate 2026-11-01", "set endDate 2026-11-30", "search",
                "set endDate 2026-11-12", "search")
                .has("row 1: 早会 | 机械 | 3 | 5 | 2 | 3\n", "row 2: 安全宣讲 | 电子 | 1 |  | 0 | 0\n",
                        "nowpeoplenumber\nrow 1: 早会 | 机械 | 3 | 5 | 2 | 3\nrows: 1\n");
    }

    @Test
    public void searchWithoutOrgIsRefused() throws IOException {
        // An empty org stops the search with a tip before any query runs.
        new ReportRun(FORM, "user 2 200 100", "open", "search").has("tip: 查询组织为空。\nsearch: not run");
    }

    @Test
    public void meetingLinkListsTheCountedBills() throws IOException {
        // Links list, by billno, the bills counted in the cell: DP-001, DP-002 and DP-007 for row
        // 1, and DP-004 for row 3. Once billstatus C is set, row 1 counts only DP-001 and DP-002.
        // After the sign-in is narrowed to org 200, the links still filter by the counted bills
        // but with load=false. The DP-003 link also passes isExistData=false.
        new ReportRun(FORM, "user 1 200 100,200", "open", "set org 100", "set startDate 2026-11-01",
                "set endDate 2026-11-30", "search", "link 1 meetingnumber", "link 3 meetingnumber", "set billstatus C",
                "search", "link 1 meetingnumber", "user 1 200 200", "link 2 meetingnumber", "set endDate 2026-11-12", "search",
                "link 1 meetingnumber")
                .has("form: sfc_dailypublicize_lay multi=true load=true filters=[] filter=billno = 'DP-001' or "
                        + "(billno = 'DP-002') or (billno = 'DP-007') selected=[] params={filterOrg=总部工厂, isExistData=true}",
                        "filter=billno = 'DP-004' selected=[]",
                        "filter=billno = 'DP-001' or (billno = 'DP-002') selected=[]",
                        "load=false filters=[] filter=billno = 'DP-003' selected=[] params={filterOrg=总部工厂, isExistData=false}",
                        "load=false filters=[] filter=billno = 'DP-001' or (billno = 'DP-002') selected=[]");
    }
}
