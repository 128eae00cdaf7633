/*
 * Checks the pieces the outsourcing report relies on. StringAddAggFunction, the static
 * order-number splitter and getBaseDataSql are called directly. The date, order and row-status
 * filters are driven through ReportRun.
 */
package kd.mmc.sfc.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

import kd.bos.algo.DataType;
import kd.bos.orm.query.QFilter;

/** The rules that the outsourcing report's jobs rest on. */
public class OutPurExectionRptRulesTest {

    @Test
    public void aggregateJoinsValuesWithoutRepeats() {
        StringAddAggFunction function = new StringAddAggFunction("e_outordernumber", DataType.StringType);
        StringBuilder value = function.newAggValue();
        // The input "a", "b", null, "a" ends as "a,b": the null is skipped and the repeated "a" is
        // dropped, keeping first-seen order.
        for (String number : new String[]{"a", "b", null, "a"}) {
            value = function.addValue(value, number);
        }
        assertEquals("a,b", function.getResult(value));
        StringBuilder part = function.addValue(function.newAggValue(), "c");
        // Combining with a part holding "c" appends it after a comma. Combining an empty value
        // with the same part gives plain "c" with no leading comma.
        assertEquals("a,b,c", function.getResult(function.combineAggValue(value, part)));
        assertEquals("c", function.getResult(function.combineAggValue(function.newAggValue(), part)));
    }

    @Test
    public void orderNumbersSplitOnBothSeparatorsAndDropBlanks() {
        // Splits on ASCII and full-width semicolons and commas, trims spaces and drops empty
        // pieces. The double comma and the trailing ';' add nothing, so four numbers come out.
        assertEquals(Arrays.asList("A01", "A02", "A03", "A04"),
                OutPurExectionRptPlugin.getInputOrderNos("A01；A02,, A03，A04;"));
        // Blank, empty and null input each give an empty list, not null.
        assertTrue(OutPurExectionRptPlugin.getInputOrderNos(" ").isEmpty());
        assertTrue(OutPurExectionRptPlugin.getInputOrderNos("").isEmpty());
        assertTrue(OutPurExectionRptPlugin.getInputOrderNos(null).isEmpty());
    }

    @Test
    public void dateRangesIncludeTheWholeEndDayOnly() throws IOException {
        // The finish range alone keeps 2 rows. On the start range, row 2 of the jobs test plans
        // its start at 08:00 on the day after the first end date. That row is left out until the
        // end moves to that day, so an end date covers its whole day and no more.
        ReportRun.withOrg("set finishbegin 2026-11-05", "set finishend 2026-11-08", "search", "set finishbegin", "set finishend",
                "set begintime 2026-11-03", "set endtime 2026-11-05", "search", "set endtime 2026-11-06", "search",
                "set endtime")
                .has("rows: 2\n> set finishbegin", "row 1: 100 | MFT-001 | MO-001 | 0010 |\u0020",
                        "rows: 1\n> set endtime 2026-11-06", "rows: 2\n> set endtime\n");
    }

    @Test
    public void orderNumbersAndRowStatusesNarrowTheRows() throws IOException {
        // Clearing orderto leaves MO-002 as a lower bound only, keeping MO-002 and MO-005 (2
        // rows). Setting orderto to MO-002 keeps 1 row. Two order numbers give 3 rows: MO-001
        // twice and MO-005. The row status list ",A,B," then leaves 2 rows, the second being
        // MO-001's operation 0030.
        ReportRun.withOrg("set order MO-002", "set orderto", "search", "set orderto MO-002", "search", "set order MO-001,MO-005",
                "search", "set manftechrowstatus ,A,B,", "search")
                .has("rows: 2\n> set orderto MO-002", "rows: 1\n> set order MO-001,MO-005",
                        "rows: 3\n> set manftechrowstatus",
                        "2026-11-08 17:00:00 | 200 | 302 | 件 | 10 | 10 |  |  | 8 | 8\nrows: 2");
    }

    @Test
    public void headFiltersOnBaseDataBecomeIdTests() {
        OutPurExectionRptQueryPlugin plugin = new OutPurExectionRptQueryPlugin();
        // "is null" becomes "= 0" and "is not null" becomes "> 0" on the id column. An equality on
        // a name or a like on a number becomes an "in" list of the matching ids. A value that
        // matches nothing gives an empty string.
        assertEquals("e_supplier= 0",
                plugin.getBaseDataSql(new QFilter("e_supplier", "is null", null), "bd_supplier", "e_supplier", "number"));
        assertEquals("e_supplier> 0",
                plugin.getBaseDataSql(new QFilter("e_supplier", "is not null", null), "bd_supplier", "e_supplier", "number"));
        assertEquals("e_org in (100)",
                plugin.getBaseDataSql(new QFilter("e_org", "=", "总部工厂"), "bos_org", "e_org", "name"));
        assertEquals("e_material in (401,402)",
                plugin.getBaseDataSql(new QFilter("e_material", "like", "MAT%"), "bd_material", "e_material", "number"));
        assertEquals("",
                plugin.getBaseDataSql(new QFilter("e_supplier", "=", "SUP09"), "bd_supplier", "e_supplier", "number"));
    }
}
