/*
 * Drives the outsourcing tracking report form "sfc_outpurexection_rpt" through ReportRun, one user
 * scenario per test, and checks the printed transcript by substring. Tests built on
 * ReportRun.withOrg start signed in with all orgs and org 100 already set. The others use run so
 * they can choose the sign-in or act before an org exists. Because matching is by contains, each
 * expected text only pins down its own fragment. Where a fragment spans a command echo such as ">
 * set org", it also fixes what is printed between two commands.
 */
package kd.mmc.sfc.report;

import java.io.IOException;

import org.junit.Test;

/** One test a job of the outsourcing tracking report, through the runner. */
public class OutPurExectionRptJobsTest {

    /**
     * For scenarios that need a sign-in other than withOrg's, or steps taken before an org is set.
     */
    private static ReportRun run(String... commands) throws IOException {
        return new ReportRun("sfc_outpurexection_rpt", commands);
    }

    @Test
    public void searchGivesOneRowPerReleasedOutsourcedOperation() throws IOException {
        // The detail switch is on, so the two number columns follow the quantities. Row 3 shows
        // two numbers in each, comma-joined as StringAddAggFunction does in the rules test. Row 4
        // (MO-005) keeps its operation although most later columns are blank. The closing "rows:
        // 4" makes the four rows the whole result.
        ReportRun.withOrg("set isopenorderdetails true", "search").has(
                "row 1: 100 | MFT-001 | MO-001 | 0010 | 501 | 外协热处理 | 401 | 齿轮 | 2026-11-03 08:00:00 | "
                        + "2026-11-05 17:00:00 | 100 | 301 | 件 | 10 | 10 | 4 | 10 | 10 | 6 | OA-001 | PO-001\n",
                "row 2: 100 | MFT-001 | MO-001 | 0030 | 502 | 外协电镀 | 401 | 齿轮 | 2026-11-06 08:00:00 | "
                        + "2026-11-08 17:00:00 | 200 | 302 | 件 | 10 | 10 |  |  | 8 | 8 | OA-002 | PO-002\n",
                "row 3: 100 | MFT-002 | MO-002 | 0010 | 501 | 外协热处理 | 402 | 轴 | 2026-11-10 08:00:00 | "
                        + "2026-11-12 17:00:00 | 100 | 301 | 根 | 5 | 5 | 2 |  |  | -2 | OA-003,OA-004 | PO-003,PO-004\n",
                "row 4: 100 | MFT-005 | MO-005 | 0010 | 502 | 外协电镀 | 402 | 轴 | 2026-11-20 08:00:00 | "
                        + "2026-11-21 17:00:00 |  |  | 根 | 3 |  |  |  |  |  |  | \nrows: 4");
    }

    @Test
    public void searchIsRefusedWithoutOrgOrWithFinishBeforeStart() throws IOException {
        // Three searches are checked. The first, with no org, is refused for the missing org. The
        // second has both finish bounds earlier than the matching start bounds and reports both
        // problems in one message. After finishend moves to equal endtime, only the first problem
        // remains. lacks("rows:") proves that none of the three searches produced a grid.
        run("user 1 100 all", "open", "search", "set org 100", "set begintime 2026-11-05", "set endtime 2026-11-08",
                "set finishbegin 2026-11-04", "set finishend 2026-11-07", "search", "set finishend 2026-11-08", "search")
                .has("message: 请完善查询条件 | 生产组织不能为空\nsearch: not run",
                        "message: 请完善查询条件 | 最早计划完工日期不能早于最早计划开工日期  最晚计划完工日期不能早于最晚计划开工日期\nsearch: not run",
                        "message: 请完善查询条件 | 最早计划完工日期不能早于最早计划开工日期\nsearch: not run")
                .lacks("rows:");
    }

    @Test
    public void orderNumbersOutsideTheReleasedOrdersOfTheOrgAreRefused() throws IOException {
        // Typing an order before an org only asks for the org. After org 100 is set, each refusal
        // names just the offending numbers, each followed by ';' (MO-004 of the MO-001,MO-004
        // list). orderto refuses more than one number. The final accepted value shows that valid
        // input still takes.
        run("user 1 100 all", "open", "set order MO-001", "set org 100", "set order MO-9", "set order MO-001,MO-004",
                "set order MO-003", "set orderto MO-001,MO-002", "set order MO-001")
                .has("> set order MO-001\ntip: 请先录入生产组织。\nupdate: order\n> set org 100",
                        "> set order MO-9\ntip: 工单号[MO-9;]不在可选范围内\nupdate: order\n>",
                        "> set order MO-001,MO-004\ntip: 工单号[MO-004;]不在可选范围内\nupdate: order\n>",
                        "> set order MO-003\ntip: 工单号[MO-003;]不在可选范围内\nupdate: order\n>",
                        "> set orderto MO-001,MO-002\ntip: 工单（至）不能多选\nupdate: orderto\n> set order MO-001\nvalue order = MO-001");
    }

    @Test
    public void severalOrderNumbersDisableOrderToAndOneCopiesIt() throws IOException {
        // Two numbers disable orderto and clear it. A single number enables orderto again and
        // copies itself into it.
        ReportRun.withOrg("set order MO-001,MO-002", "set order MO-002")
                .has("value order = MO-001,MO-002\nenable false: orderto\nvalue orderto = \n",
                        "value order = MO-002\nenable true: orderto\nvalue orderto = MO-002\n");
    }

    @Test
    public void orderPickerListsReleasedOrdersOfTheOrg() throws IOException {
        // The order picker needs an org first. It then opens pom_mftorder multi-select, filtered
        // to bill status C and org 100, with two ids preselected for the two typed numbers. The
        // orderto picker is single-select and starts with nothing selected.
        run("user 1 100 all", "open", "click order", "set org 100", "set order MO-001,MO-002", "click order", "click orderto")
                .has("> click order\ntip: 请先录入生产组织。\n> set org",
                        "form: pom_mftorder multi=true load=true filters=[billstatus = 'C', org = 100] filter=null "
                                + "selected=[9101, 9102] params={}",
                        "form: pom_mftorder multi=false load=true filters=[billstatus = 'C', org = 100] filter=null "
                                + "selected=[] params={}");
    }

    @Test
    public void pickedOrdersFillTheField() throws IOException {
        // Picked numbers are written each followed by ';'. An empty pick on orderto prints nothing
        // before the next prompt. The search gives 3 rows: the MO-001 and MO-002 rows of the first
        // test, without MO-005.
        ReportRun.withOrg("click order", "pick MO-001 MO-002", "click orderto", "pick", "search")
                .has("> pick MO-001 MO-002\nvalue order = MO-001;MO-002;\n", "> pick\n> search", "rows: 3");
    }

    @Test
    public void orgPickerIsLimitedToPermittedOrgs() throws IOException {
        // With permitted orgs 100 and 200, the org picker is filtered to those ids and passes
        // isIncludeAllSub=true. With "all", it opens with no filter and no params.
        run("user 1 100 100,200", "open", "f7 org", "user 1 100 all", "f7 org")
                .has("form: bos_org multi=false load=true filters=[id in (100, 200)] filter=null selected=[] "
                        + "params={isIncludeAllSub=true}\n> user",
                        "form: bos_org multi=false load=true filters=[] filter=null selected=[] params={}");
    }

    @Test
    public void onlyTheEightListedColumnsAreSortableAndFilterable() throws IOException {
        // Both lists hold the same eight columns in the same order.
        ReportRun.withOrg("search").has(
                "sortable: e_org,e_manftech,e_oprno,e_oproperation,e_oprdescription,e_material,e_purchaseorg,e_supplier\n"
                        + "filterable: e_org,e_manftech,e_oprno,e_oproperation,e_oprdescription,e_material,e_purchaseorg,e_supplier\n");
    }

    @Test
    public void detailSwitchHidesOrShowsTheNumberColumns() throws IOException {
        // Without details the column list ends at e_sendnoreturnqty. With details, the two number
        // columns follow it.
        ReportRun.withOrg("search", "set isopenorderdetails true", "search")
                .has(",e_sendnoreturnqty\nrow 1:", ",e_sendnoreturnqty,e_outapplynumber,e_outordernumber\nrow 1:");
    }

    @Test
    public void headerFiltersAndSortNarrowAndOrderTheRows() throws IOException {
        // The supplier filter with a descending sort on e_manftech puts MFT-002 before MFT-001.
        // Adding filters on operation number and material leaves a single row. A filter on an org
        // name that matches nothing gives zero rows rather than being ignored.
        ReportRun.withOrg("headfilter e_supplier = SUP01", "sort e_manftech desc", "search", "headfilter e_oprno = 0010",
                "headfilter e_material = MAT01", "search", "headfilter e_org = 无此组织", "search")
                .has("row 1: 100 | MFT-002 | MO-002 | 0010 |", "row 2: 100 | MFT-001 | MO-001 | 0010 |",
                        "row 1: 100 | MFT-001 | MO-001 | 0010 | 501 | 外协热处理 | 401 | 齿轮 | 2026-11-03 08:00:00 | "
                                + "2026-11-05 17:00:00 | 100 | 301 | 件 | 10 | 10 | 4 | 10 | 10 | 6\nrows: 1",
                        "rows: 0");
    }

    @Test
    public void presetOpenFillsLocksAndSearches() throws IOException {
        // Opening with preset params fills the end of each plan range from the given plan dates
        // and copies the order into orderto. It disables twelve filter fields and searches by
        // itself. The one row found has 501, the oprno passed, in its fifth column.
        run("user 1 100 all",
                "open isfromSFC=true org=100 order=MO-002 oprno=501 planbegintime=2026-11-10 planfinishtime=2026-11-12")
                .has("value endtime = 2026-11-10\n", "value finishend = 2026-11-12\n", "value orderto = MO-002\n",
                        "enable false: org,purchaseorg,planbegintime,planfinishtime,supplier,oprno,oprnumber,"
                                + "manftechrowstatus,order,orderto,manftechno,material\n",
                        "row 1: 100 | MFT-002 | MO-002 | 0010 | 501 |", "rows: 1");
    }
}
