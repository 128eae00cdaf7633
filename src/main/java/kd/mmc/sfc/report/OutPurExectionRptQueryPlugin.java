/*
 * Builds the outsourcing tracking report from the filter panel. It selects the operation rows of
 * sfc_manftech, gathers their order, row and material ids, and uses those ids to query purchase
 * orders, process reports, om completion in-bills, outsourcing applications, resource adjustments
 * and outbound issues, each grouped and summed. These results are left-joined onto the operation
 * rows, grouped twice, given a derived balance column, narrowed by head filters translated through
 * getBaseDataSql, and sorted. query must run before getColumns on the same thread, because
 * hideSwitch stores the detail switch in a ThreadLocal that getColumns reads and then removes.
 */
package kd.mmc.sfc.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 类描述：外协跟踪报表查询插件
 */
public class OutPurExectionRptQueryPlugin extends AbstractReportListDataPlugin {
    /**
     * 存放明细开关变量，按线程隔离
     */
    private static final ThreadLocal<Boolean> isOpenOrderDetails = new ThreadLocal<>();

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        // appendFilter reads the panel through getQueryParam, and the same list drives both
        // sfc_manftech queries below, so the grouped dataset and the id lists cover the same
        // operation rows.
        List<QFilter> qfList = appendFilter();
        // These four lists are filled in one loop with one entry per operation row, so order ids
        // and material ids repeat when an order has several rows; if nothing matches, every IN
        // filter built from them below receives an empty list.
        List<Long> manftechIds = new ArrayList<>(16);
        List<Long> manftechRowIds = new ArrayList<>(16);
        // Holds the same row ids as text for the sfc_processreportbill and
        // sfc_reportresource_adjust filters, whose results are cast back to Long after each query
        // so they can join on oprentryentity.id.
        List<String> manftechRowStrIds = new ArrayList<>(16);
        List<Long> materialIds = new ArrayList<>(16);
        String manSelectFields = this.getManSelectFields();
        DataSet sfcManftechTmpSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sfc_manftech",
            manSelectFields, qfList.toArray(new QFilter[0]), null);
        // Groups on every descriptive field from getManSelectGroupFields and sums the two
        // quantities, so two otherwise identical rows with e_operationqty 5 and 3 become one row
        // with 8.
        GroupbyDataSet groupbyManftechDataSet = sfcManftechTmpSet.groupBy(this.getManSelectGroupFields());
        DataSet sfcManftechToInfoSet = groupbyManftechDataSet.sum("e_operationqty").sum("e_operationbaseqty").finish();
        // sfc_manftech：收集单据id、行id、物料id，作为其他单据的查询条件
        DynamicObjectCollection sfcManftechTmp = QueryServiceHelper.query("sfc_manftech",
            "id, oprentryentity.id, material", qfList.toArray(new QFilter[0]));
        for (DynamicObject manftechObj : sfcManftechTmp) {
            manftechIds.add(manftechObj.getLong("id"));
            manftechRowIds.add(manftechObj.getLong("oprentryentity.id"));
            manftechRowStrIds.add(manftechObj.get("oprentryentity.id").toString());
            materialIds.add(manftechObj.getLong("material"));
        }
        //bd_materialmftinfo：物料生产信息表，bd_materialmftinfo
        QFilter materialFilter = new QFilter("masterid", "in", materialIds);
        // mftunit is aliased e_unit and masterid is the key that step one joins against
        // e_material.
        DataSet materialInfoSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_materialmftinfo",
            "masterid, mftunit e_unit", new QFilter[] {materialFilter}, null);
        // pm_om_purorderbill：采购订单，过滤条件：关联生产订单的id集合，过滤状态
        FilterInfo filter = getQueryParam().getFilter();
        List<QFilter> purOrderQFilterList = new ArrayList<>();
        purOrderQFilterList.add(new QFilter("billentry.techid", "in", manftechIds));
        purOrderQFilterList.add(new QFilter("billentry.oprentryid", "in", manftechRowIds));
        purOrderQFilterList.add(new QFilter("billstatus", "=", "C"));
        appendPurOrgFilter(filter, purOrderQFilterList);
        appendSupplierFilter(filter, purOrderQFilterList);
        // Both pm_om_purorderbill queries share purOrderQFilterList, so supplierSet holds exactly
        // the suppliers of the purchase orders in purOrderTmpSet.
        DataSet purOrderTmpSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
            "pm_om_purorderbill",
            "id purid,billentry.srcbillid,billentry.id,org e_purchaseorg, supplier e_supplier, billno e_outordernumber, billentry.techid, billentry.oprentryid, billentry.baseqty e_purbaseqty",
            purOrderQFilterList.toArray(new QFilter[0]), null);
        // supplierSet later limits im_mdc_omcmplinbill and sfc_outmanftechissue to suppliers that
        // appear on these purchase orders; when no order matches, those IN filters get an empty
        // set.
        Set<Long> supplierSet = new HashSet<>(16);
        DynamicObjectCollection purOrderSupply = QueryServiceHelper.query("pm_om_purorderbill",
            "supplier", purOrderQFilterList.toArray(new QFilter[0]));
        for (DynamicObject dyn : purOrderSupply) {
            supplierSet.add(dyn.getLong("supplier"));
        }
        // One row per purchase order entry; the base quantity is summed and the bill numbers go
        // through the StringAddAggFunction aggregate under the same field name.
        GroupbyDataSet groupbyPurOrderDataSet = purOrderTmpSet.groupBy(
            new String[] {"purid", "billentry.id", "billentry.oprentryid", "e_purchaseorg", "e_supplier",
                "billentry.srcbillid"});
        StringAddAggFunction outOrderInitNumber = new StringAddAggFunction("e_outordernumber", DataType.StringType);
        DataSet purOrderSet = groupbyPurOrderDataSet.sum("e_purbaseqty")
            .agg(outOrderInitNumber, "e_outordernumber", "e_outordernumber").finish();
        // sfc_processreportbill：工序汇报单，过滤条件：关联的工序行id集合，状态(已审核)
        QFilter purOrderRowFilter = new QFilter("sumentry.oprentryid", "in", manftechRowStrIds);
        purOrderRowFilter.and(new QFilter("billstatus", "=", "C"));
        DataSet processRepTmpSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), // 工序汇报单
            "sfc_processreportbill", "sumentry.oprentryid, sumentry.completqty e_purreportbaseqty",
            new QFilter[] {purOrderRowFilter}, null);
        // The cast gives the join key the same Long type as oprentryentity.id, which step five
        // joins on.
        processRepTmpSet =
            processRepTmpSet.select("cast(sumentry.oprentryid as Long) sumentry.oprentryid, e_purreportbaseqty");
        // Leaves one row per operation row with its total completed quantity; for example, reports
        // of 4 and 6 give e_purreportbaseqty 10.
        GroupbyDataSet groupbyProRepDataSet = processRepTmpSet
            .groupBy(new String[] {"sumentry.oprentryid"});
        DataSet processRepSet = groupbyProRepDataSet.sum("e_purreportbaseqty").finish();
        // im_mdc_omcmplinbill：过滤条件：关联工艺id，关联工艺行id，供应商，状态(已审核)
        QFilter omCmpQFilter = new QFilter("billentry.techid", "in", manftechIds);
        omCmpQFilter.and(new QFilter("billentry.oprentryid", "in", manftechRowIds));
        // Only receipts from suppliers found on the selected purchase orders are counted.
        omCmpQFilter.and(new QFilter("supplier", "in", supplierSet));
        omCmpQFilter.and(new QFilter("billstatus", "=", "C"));
        DataSet omCmplinTmpSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_mdc_omcmplinbill",
            "billentry.mainbillentryid,supplier,billentry.techid omtechid,billentry.oprentryid entryid, billentry.baseqty e_puraccptbaseqty",
            new QFilter[] {omCmpQFilter}, null);
        // mainbillentryid is the key matched to the purchase order entry billentry.id in step
        // three, so the accepted quantity attaches to its own purchase order line.
        GroupbyDataSet groupbyOmCmpDataSet = omCmplinTmpSet
            .groupBy(new String[] {"billentry.mainbillentryid", "entryid", "omtechid", "supplier"});
        DataSet omCmplinSet = groupbyOmCmpDataSet.sum("e_puraccptbaseqty").finish();
        // pm_outapplybill：委外申请单，过滤条件：关联生产订单id行id集合，状态(已审核)
        QFilter outApplyFilter = new QFilter("billentry.workproplanid", "in", manftechIds);
        outApplyFilter.and(new QFilter("billentry.workproplannoid", "in", manftechRowIds));
        outApplyFilter.and(new QFilter("billstatus", "=", "C"));
        // Applications are not grouped, so an operation row with two applications appears twice
        // after the application join.
        DataSet outApplySet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_outapplybill",
            "id outid, billno e_outapplynumber, billentry.workproplanid, billentry.workproplannoid", new QFilter[] {outApplyFilter},
            null);
        // sfc_reportresource_adjust：工序汇报资源实耗调整，过滤条件：关联生产订单号，生产订单行字符串，状态（已审核）
        QFilter repAdjustFilter = new QFilter("sumentry.manftechentry", "in", manftechRowStrIds);
        repAdjustFilter.and(new QFilter("sumentry.manftechno", "in", manftechIds));
        repAdjustFilter.and(new QFilter("billstatus", "=", "C"));
        DataSet reportAdjustTmpSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
            "sfc_reportresource_adjust", "sumentry.manftechentry, sumentry.adjustbaseqty e_adjustbaseqty",
            new QFilter[] {repAdjustFilter}, null);
        // Same Long cast as for the process reports, needed for the step six join on
        // oprentryentity.id.
        reportAdjustTmpSet =
            reportAdjustTmpSet.select("cast(sumentry.manftechentry as Long) sumentry.manftechentry, e_adjustbaseqty");
        GroupbyDataSet groupbyRepAdjDataSet = reportAdjustTmpSet
            .groupBy(new String[] {"sumentry.manftechentry"});
        DataSet reportAdjustSet = groupbyRepAdjDataSet.sum("e_adjustbaseqty").finish();
        // sfc_outmanftechissue：委外出库单，过滤条件：关联生产订单的id集合，关联生产订单的行集合，关联供应商集合，状态(已审核)
        // 发料数量（基本）保留一条
        QFilter outManftechFilter = new QFilter("entry.manftechid", "in", manftechIds);
        outManftechFilter.and(new QFilter("entry.manftechentry", "in", manftechRowIds));
        outManftechFilter.and(new QFilter("supplier", "in", supplierSet));
        outManftechFilter.and(new QFilter("billstatus", "=", "C"));
        DataSet outManftechTmpSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
            "sfc_outmanftechissue",
            "supplier outsupplier, entry.manftechentry manftechentry, entry.qty e_outmanftechqty, entry.baseqty e_outmanftechbaseqty",
            new QFilter[] {outManftechFilter}, null);
        // Grouping by supplier and operation row lets step seven match on both keys, so issued
        // quantities attach only to rows whose e_supplier matches.
        GroupbyDataSet groupByOutManftechDataSet = outManftechTmpSet.groupBy(new String[] {"outsupplier", "manftechentry"});
        DataSet outManftechSet =
            groupByOutManftechDataSet.sum("e_outmanftechqty").sum("e_outmanftechbaseqty").finish();

        // ===================================主表合并分组取值============================================
        // 第一步 生产订单信息表，产生行信息表，物料表 关联
        DataSet sfcManftechSet = sfcManftechToInfoSet
            .leftJoin(materialInfoSet).on("e_material", "masterid")
            .select(sfcManftechToInfoSet.getRowMeta().getFieldNames(), materialInfoSet.getRowMeta().getFieldNames())
            .finish();
        // 与委外申请单关联	leftJoin
        DataSet manFtechAndJoinTmpDataSet = sfcManftechSet
            .leftJoin(outApplySet)
            .on("oprentryentity.id", "billentry.workproplannoid")
            .select(sfcManftechSet.getRowMeta().getFieldNames(), outApplySet.getRowMeta().getFieldNames())
            .finish();
        // 第二步 与采购订单关联	leftJoin
        DataSet manFtechAndJoinDataSet = manFtechAndJoinTmpDataSet
            .leftJoin(purOrderSet).on("oprentryentity.id", "billentry.oprentryid").on("outid",
                "billentry.srcbillid")
            .select(manFtechAndJoinTmpDataSet.getRowMeta().getFieldNames(), purOrderSet.getRowMeta().getFieldNames())
            .finish();

        // 有采购组织或供应商条件时，过滤掉未关联到采购订单的行
        if (filter.getDynamicObject("purchaseorg") != null) {
            // The purchase orders were already narrowed by organisation, so a null e_purchaseorg
            // here means the row matched no order, and dropping it makes this join act as an inner
            // join.
            manFtechAndJoinDataSet = manFtechAndJoinDataSet.where("e_purchaseorg is not null");
        }
        // Same reasoning as for the purchase organisation, using the supplier selection.
        if (filter.getDynamicObjectCollection("supplier") != null) {
            manFtechAndJoinDataSet = manFtechAndJoinDataSet.where("e_supplier is not null");
        }
        // 第三步 关联 im_mdc_omcmplinbill
        DataSet manFtechToPurDataSet = manFtechAndJoinDataSet
            .leftJoin(omCmplinSet)
            .on("billentry.id", "billentry.mainbillentryid")
            .select(manFtechAndJoinDataSet.getRowMeta().getFieldNames(), omCmplinSet.getRowMeta().getFieldNames())
            .finish();
        // 第五步 关联工序汇报单
        DataSet manFtechToProRepToPurDataSet = manFtechToPurDataSet
            .leftJoin(processRepSet)
            .on("oprentryentity.id", "sumentry.oprentryid")
            .select(manFtechToPurDataSet.getRowMeta().getFieldNames(), processRepSet.getRowMeta().getFieldNames())
            .finish();
        // 第六步 关联工序汇报资源实耗调整
        DataSet manFtechToRepAdjustDataSet = manFtechToProRepToPurDataSet
            .leftJoin(reportAdjustSet)
            .on("oprentryentity.id", "sumentry.manftechentry")
            .select(manFtechToProRepToPurDataSet.getRowMeta().getFieldNames(),
                reportAdjustSet.getRowMeta().getFieldNames())
            .finish();
        // 第七步 关联委外出库
        DataSet resDataSet = manFtechToRepAdjustDataSet
            .leftJoin(outManftechSet)
            .on("oprentryentity.id", "manftechentry").on("e_supplier", "outsupplier")
            .select(manFtechToRepAdjustDataSet.getRowMeta().getFieldNames(), outManftechSet.getRowMeta().getFieldNames())
            .finish();

        // ===============以上table为过程dataset,合并到主信息dataset================

        // =======================主表按照生产订单工序分组取值==========================================
        // 记录是否显示采购订单号和委外申请单号
        hideSwitch(reportQueryParam);
        // 主表数据按照生产订单工序分组，累计工序汇报=累计工序汇报求和，委外申请单，采购订单求字符串+，生产委外发料最大值
        String[] groupFieldsSet = this.getGroupFields();
        // The first grouping keeps the purchase, acceptance and issue quantities as keys. Rows
        // repeated by the joins collapse only when those values are equal too, while the report
        // quantity is summed and the two number fields are aggregated.
        GroupbyDataSet groupbyDataSet = resDataSet.groupBy(groupFieldsSet);
        // The same two aggregate instances are reused in the second grouping.
        StringAddAggFunction outApplyNumber = new StringAddAggFunction("e_outapplynumber", DataType.StringType);
        StringAddAggFunction outOrderNumber = new StringAddAggFunction("e_outordernumber", DataType.StringType);
        DataSet midDataSet = groupbyDataSet.sum("e_purreportbaseqty")
            .agg(outApplyNumber, "e_outapplynumber", "e_outapplynumber")
            .agg(outOrderNumber, "e_outordernumber", "e_outordernumber").finish();
        // The second grouping drops the quantity keys. It sums purchase and accepted quantities
        // but takes the maximum issue quantity, because each supplier/row issue total is repeated
        // on every joined row. distinct then removes fully identical rows.
        String[] finalGroupFields = this.getFinalGroupFields();
        GroupbyDataSet groupbyFinalDataSet = midDataSet.groupBy(finalGroupFields);
        DataSet finishDataSet = groupbyFinalDataSet.sum("e_purbaseqty")
            .sum("e_puraccptbaseqty")
            .max("e_outmanftechqty")
            .max("e_outmanftechbaseqty")
            .sum("e_purreportbaseqty")
            .agg(outApplyNumber, "e_outapplynumber", "e_outapplynumber")
            .agg(outOrderNumber, "e_outordernumber", "e_outordernumber").finish().distinct();
        // Balance of issued minus accepted. For example, issued 10 and accepted 4 give 6; accepted
        // null gives 10; issued null and accepted 4 give -4; both null take the first branch and
        // give null.
        finishDataSet = finishDataSet.addField(
            "case when e_puraccptbaseqty is NULL then e_outmanftechbaseqty when e_outmanftechbaseqty is null then (0 - e_puraccptbaseqty) else (e_outmanftechbaseqty - e_puraccptbaseqty) end",
            "e_sendnoreturnqty");
        // ===============主表按照生产订单id，工序行id分组取值结束================
        // 查询，表头
        ReportQueryParam queryParam = getQueryParam();
        // The header filters are rewritten as expressions over the finished dataset's aliased
        // fields and joined with AND in s.
        List<QFilter> headFilters = queryParam.getFilter().getHeadFilters();
        String s = "";
        // flag is set when any header condition yields an empty expression, which stops the loop.
        Boolean flag = false;
        if (!headFilters.isEmpty()) {
            for (QFilter headFilter : headFilters) {
                String partSql = "";
                String field = headFilter.getProperty();
                // e_manftech, e_oprno and e_oprdescription hold text, so their filter string is
                // used as is; the other fields hold ids and are resolved through getBaseDataSql.
                if ("e_manftech".equals(field)) {
                    partSql = headFilter.toString();
                } else if ("e_org".equals(field)) {
                    partSql = getBaseDataSql(headFilter, "bos_org", "e_org", "name");
                } else if ("e_purchaseorg".equals(field)) {
                    partSql = getBaseDataSql(headFilter, "bos_org", "e_purchaseorg", "name");
                } else if ("e_material".equals(field)) {
                    partSql = getBaseDataSql(headFilter, "bd_material", "e_material", "number");
                } else if ("e_oprno".equals(field)) {
                    partSql = headFilter.toString();
                } else if ("e_oproperation".equals(field)) {
                    partSql = getBaseDataSql(headFilter, "mpdm_workprocedure", "e_oproperation", "number");
                } else if ("e_oprdescription".equals(field)) {
                    partSql = headFilter.toString();
                } else if ("e_supplier".equals(field)) {
                    partSql = getBaseDataSql(headFilter, "bd_supplier", "e_supplier", "number");
                }
                // A field not listed above also leaves partSql empty, so any unrecognised header
                // field sets flag as well.
                if ("".equals(partSql)) {
                    // 如果根据条件在需要的基础资料库查询不到id,则返回空结果
                    flag = true;
                    break;
                }
                if (!"".equals(s)) {
                    s = s + " AND " + partSql;
                } else {
                    s = partSql;
                }
            }
        }
        if (flag) {
            // The built expression s is discarded, and the rows are filtered on e_org = 0 instead.
            finishDataSet = finishDataSet.filter("e_org = 0");
        } else if (!"".equals(s)) {
            finishDataSet = finishDataSet.filter(s);
        }
        // 排序
        if (queryParam.getSortInfo() != null) {
            // The sort info string is passed as a single orderBy expression.
            return finishDataSet.orderBy(new String[] {queryParam.getSortInfo()});
        }
        return finishDataSet;
    }

    /**
     * 根据条件在需要的基础资料中查询id，拼接成过滤表达式，查询不到时返回空串
     */
    public String getBaseDataSql(QFilter qFilter, String entityName, String field, String pro) {
        // Returns "" when no ids are found; the caller treats that as the empty-result case.
        StringBuilder partSql = new StringBuilder(16);
        StringBuilder selectField = new StringBuilder(field);
        // Null checks need no lookup and become a test on the id field, for example "e_supplier=
        // 0", written without a space.
        if (qFilter.getCP().contains("is null")) {
            return selectField.append("= 0").toString();
        }
        if (qFilter.getCP().contains("not null")) {
            return selectField.append("> 0").toString();
        }
        // This changes the caller's QFilter in place, so it now targets the base data property
        // (name or number) instead of the report field.
        qFilter.setProperty(pro);
        // Nested conditions are retargeted to the same property and added back as AND nests, so
        // the lookup applies the whole condition to the base data.
        List<QFilter.QFilterNest> nests = qFilter.getNests(true);
        if (nests != null) {
            qFilter.clearNests();
            for (QFilter.QFilterNest qFilterNest : nests) {
                QFilter filter = qFilterNest.getFilter();
                filter.setProperty(pro);
                qFilter.addFirstNest(filter, "and");
            }
        }
        DynamicObjectCollection idRows = QueryServiceHelper.query(entityName, "id", qFilter.toArray());
        Iterator<DynamicObject> iterator = idRows.iterator();
        List<String> ids = new ArrayList<>();
        while (iterator.hasNext()) {
            DynamicObject next = iterator.next();
            ids.add(next.getString("id"));
        }
        // For example, ids 11 and 12 build "e_supplier in (11,12," and the trailing comma is cut
        // to give "e_supplier in (11,12)"; a single id gives "e_supplier in (11)".
        if (!ids.isEmpty()) {
            partSql = selectField.append(" in (");
            if (ids.size() == 1) {
                partSql.append(ids.get(0));
            } else {
                for (String id : ids) {
                    partSql.append(id).append(",");
                }
                partSql = new StringBuilder(partSql.substring(0, partSql.length() - 1));
            }
            partSql.append(")");
        }
        return partSql.toString();
    }

    /**
     * Keys for the final grouping: the base fields plus supplier, purchase organisation, unit and
     * the operation quantities. Purchase, acceptance and issue quantities are left out because
     * they are aggregated in the second grouping of query.
     */
    private String[] getFinalGroupFields() {
        String[] manSelectGroupFields = this.getManSelectGroupFields();
        List<String> groupFieldsList = new ArrayList<>(Arrays.asList(manSelectGroupFields));
        groupFieldsList.add("e_supplier");
        groupFieldsList.add("e_purchaseorg");
        groupFieldsList.add("e_unit");
        groupFieldsList.add("e_operationqty");
        groupFieldsList.add("e_operationbaseqty");
        return groupFieldsList.toArray(new String[groupFieldsList.size()]);
    }

    /**
     * The ThreadLocal is written only when an isopenorderdetails item is true or false; otherwise
     * it keeps its previous value on this thread.
     */
    private void hideSwitch(ReportQueryParam reportQueryParam) {
        List<FilterItemInfo> filterItems = reportQueryParam.getFilter().getFilterItems();
        for (FilterItemInfo filterItem : filterItems) {
            if ("isopenorderdetails".equals(filterItem.getPropName()) && filterItem.getValue().equals(false)) {
                isOpenOrderDetails.set(false);
            }
            if ("isopenorderdetails".equals(filterItem.getPropName()) && filterItem.getValue().equals(true)) {
                isOpenOrderDetails.set(true);
            }
        }
    }

    /**
     * The switch must already be set by query on this thread. false hides the application and
     * order number columns, and any other value shows them.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        if (isOpenOrderDetails.get().equals(false)) {
            isHideColumns(columns, true);
        } else {
            isHideColumns(columns, false);
        }
        // Removing the value keeps a later request on a pooled thread from reading a stale switch.
        isOpenOrderDetails.remove();
        return columns;
    }

    /**
     * Only ReportColumn instances with one of the two number field keys are changed; other columns
     * keep their state.
     */
    private void isHideColumns(List<AbstractReportColumn> columns, boolean isHide) {
        for (AbstractReportColumn reportColumn : columns) {
            if (reportColumn instanceof ReportColumn
                && "e_outapplynumber".equals(((ReportColumn) reportColumn).getFieldKey())) {
                ((ReportColumn) reportColumn).setHide(isHide);
            }
            if (reportColumn instanceof ReportColumn
                && "e_outordernumber".equals(((ReportColumn) reportColumn).getFieldKey())) {
                ((ReportColumn) reportColumn).setHide(isHide);
            }
        }
    }

    /**
     * The aliases set here are the field names that the groupings, joins, head filters and
     * getBaseDataSql calls refer to; id and oprentryentity.id stay unaliased because the lists and
     * joins use them directly.
     */
    private String getManSelectFields() {
        StringBuilder sql = new StringBuilder();
        sql.append("id").append(',');
        sql.append("oprentryentity.id").append(',');
        sql.append("org e_org").append(',');
        sql.append("billno e_manftech").append(',');
        sql.append("mftentryseq.entryseq e_mftentryseq").append(',');
        sql.append("mftentryseq.id e_mftentryseq1").append(',');
        sql.append("mftentryseq.headbillno e_manufactureorder").append(',');
        sql.append("oprentryentity.oprparent e_oprseq").append(',');
        sql.append("oprentryentity.oprno e_oprno").append(',');
        sql.append("oprentryentity.oproperation e_oproperation").append(',');
        sql.append("oprentryentity.oprdescription e_oprdescription").append(',');
        sql.append("material.name e_materialname").append(',');
        sql.append("material.id e_material").append(',');
        sql.append("material.modelnum e_model").append(',');
        sql.append("oprentryentity.oproperation.name e_oproperationname").append(',');
        sql.append("oprentryentity.oprplanbegintime e_proplanbegintime").append(',');
        sql.append("oprentryentity.oprplanfinishtime e_proplanendtime").append(',');
        sql.append("oprentryentity.oprunit e_oprunit").append(',');
        sql.append("baseunit e_baseunit").append(',');
        sql.append("oprentryentity.operationqty e_operationqty").append(',');
        sql.append("baseqty e_operationbaseqty");
        return sql.toString();
    }

    /**
     * The names must match the aliases in getManSelectFields. e_operationqty and e_operationbaseqty
     * are left out because they are summed in the first grouping of query.
     */
    private String[] getManSelectGroupFields() {
        List<String> queryFields = new ArrayList<>(16);
        queryFields.add("id");
        queryFields.add("oprentryentity.id");
        queryFields.add("e_org");
        queryFields.add("e_oprdescription");
        queryFields.add("e_manftech");
        queryFields.add("e_mftentryseq");
        queryFields.add("e_mftentryseq1");
        queryFields.add("e_manufactureorder");
        queryFields.add("e_oprseq");
        queryFields.add("e_oprno");
        queryFields.add("e_oproperation");
        queryFields.add("e_materialname");
        queryFields.add("e_material");
        queryFields.add("e_model");
        queryFields.add("e_oproperationname");
        queryFields.add("e_proplanbegintime");
        queryFields.add("e_proplanendtime");
        queryFields.add("e_oprunit");
        queryFields.add("e_baseunit");
        return queryFields.toArray(new String[queryFields.size()]);
    }

    /**
     * 根据查询条件，获取查询filter集合
     */
    public List<QFilter> appendFilter() {
        FilterInfo filter = getQueryParam().getFilter();
        List<QFilter> qfList = new ArrayList<>();
        // Status C and machiningtype 1002 are always applied to sfc_manftech whatever the panel
        // holds.
        qfList.add(new QFilter("billstatus", "=", "C"));
        qfList.add(new QFilter("oprentryentity.machiningtype", "=", "1002"));
        // appendOrgFilter calls getPkValue with no null check, so query needs org to be set on the
        // panel.
        appendOrgFilter(filter, qfList);
        appendStartTimeFilter(filter, qfList);
        appendFinishTimeFilter(filter, qfList);
        appendOprFilter(filter, qfList);
        appendOprNumberFilter(filter, qfList);
        appendManftechRowStatusFilter(filter, qfList);
        appendOrderFilter(filter, qfList);
        appendManftechNoFilter(filter, qfList);
        appendMaterialFilter(filter, qfList);
        return qfList;
    }

    /**
     * Unlike getFinalGroupFields, the quantities are keys here, so the first grouping separates
     * rows whose quantities differ.
     */
    private String[] getGroupFields() {
        String[] manSelectGroupFields = this.getManSelectGroupFields();
        List<String> groupFieldsList = new ArrayList<>(Arrays.asList(manSelectGroupFields));
        groupFieldsList.add("e_supplier");
        groupFieldsList.add("e_purchaseorg");
        groupFieldsList.add("e_operationqty");
        groupFieldsList.add("e_operationbaseqty");
        groupFieldsList.add("e_unit");
        groupFieldsList.add("e_purbaseqty");
        groupFieldsList.add("e_puraccptbaseqty");
        groupFieldsList.add("e_outmanftechqty");
        groupFieldsList.add("e_outmanftechbaseqty");
        return groupFieldsList.toArray(new String[groupFieldsList.size()]);
    }

    /**
     * 组织过滤 不能为空
     */
    private void appendOrgFilter(FilterInfo filter, List<QFilter> qfList) {
        qfList.add(new QFilter("org", "=", filter.getDynamicObject("org").getPkValue()));
    }

    /**
     * 采购组织过滤 可以为空
     */
    private void appendPurOrgFilter(FilterInfo filter, List<QFilter> qfList) {
        // Applied to the purchase order's own org field, not to the production organisation.
        if (filter.getDynamicObject("purchaseorg") != null) {
            qfList.add(
                new QFilter("org", "=", filter.getDynamicObject("purchaseorg").getPkValue()));
        }
    }

    /**
     * 开始时间过滤 可以为空
     */
    private void appendStartTimeFilter(FilterInfo filter, List<QFilter> qfList) {
        // Only when both dates are given; one date alone adds no filter.
        if (filter.getDate("begintime") != null && filter.getDate("endtime") != null) {
            Date beginDate = filter.getDate("begintime");
            Date endDate = filter.getDate("endtime");
            Calendar cal = Calendar.getInstance();
            cal.setTime(beginDate);
            // Zeroing the time fields truncates the date to midnight.
            cal.set(Calendar.HOUR, 0);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            qfList.add(new QFilter("oprentryentity.oprplanbegintime", ">=", cal.getTime()));
            cal.setTime(endDate);
            cal.set(Calendar.HOUR, 0);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // Adding one day makes the upper bound exclusive. For example, begin 3rd 15:20 and end
            // 5th give [3rd 00:00, 6th 00:00), which covers all of the 5th.
            cal.add(Calendar.DATE, 1);
            qfList.add(new QFilter("oprentryentity.oprplanbegintime", "<", cal.getTime()));
        }
    }

    /**
     * 完工时间过滤 可以为空
     */
    private void appendFinishTimeFilter(FilterInfo filter, List<QFilter> qfList) {
        // Same day-range rule as appendStartTimeFilter, applied to the planned finish time.
        if (filter.getDate("finishbegin") != null && filter.getDate("finishend") != null) {
            Date beginDate = filter.getDate("finishbegin");
            Date endDate = filter.getDate("finishend");
            Calendar cal = Calendar.getInstance();
            cal.setTime(beginDate);
            cal.set(Calendar.HOUR, 0);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            qfList.add(new QFilter("oprentryentity.oprplanfinishtime", ">=", cal.getTime()));
            cal.setTime(endDate);
            cal.set(Calendar.HOUR, 0);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.add(Calendar.DATE, 1);
            qfList.add(new QFilter("oprentryentity.oprplanfinishtime", "<", cal.getTime()));
        }
    }

    /**
     * 供应商过滤 可以为空
     */
    private void appendSupplierFilter(FilterInfo filter, List<QFilter> qfList) {
        if (filter.getDynamicObjectCollection("supplier") != null) {
            // Collecting primary keys in a set drops duplicate selections.
            Set<Object> idSet = new HashSet<>(filter.getDynamicObjectCollection("supplier").size());
            filter.getDynamicObjectCollection("supplier").forEach(obj -> idSet.add(obj.getPkValue()));
            qfList.add(new QFilter("supplier", "in", idSet));
        }
    }

    /**
     * 工序过滤 可以为空
     */
    private void appendOprFilter(FilterInfo filter, List<QFilter> qfList) {
        if (filter.getDynamicObjectCollection("oprno") != null) {
            // One selection uses "=" and several use "in"; a non-null empty collection takes the
            // "in" branch with an empty set.
            if (filter.getDynamicObjectCollection("oprno").size() == 1) {
                qfList.add(new QFilter("oprentryentity.oproperation", "=",
                    filter.getDynamicObjectCollection("oprno").get(0).getPkValue()));
            } else {
                Set<Object> idSet = new HashSet<>(filter.getDynamicObjectCollection("oprno").size());
                filter.getDynamicObjectCollection("oprno").forEach(obj -> idSet.add(obj.getPkValue()));
                qfList.add(new QFilter("oprentryentity.oproperation", "in", idSet));
            }
        }
    }

    /**
     * 工序号过滤
     */
    private void appendOprNumberFilter(FilterInfo filter, List<QFilter> qfList) {
        // An empty string is treated like null and adds no condition.
        if (filter.getString("oprnumber") != null && !"".equals(filter.getString("oprnumber"))) {
            qfList.add(new QFilter("oprentryentity.oprno", "=", filter.getString("oprnumber")));
        }
    }

    /**
     * 工序行状态过滤 可以为空
     */
    private void appendManftechRowStatusFilter(FilterInfo filter, List<QFilter> qfList) {
        if (filter.getString("manftechrowstatus") != null) {
            // The first and last characters are removed and the rest is split on commas; for
            // example, ",A,B," becomes ["A","B"].
            qfList.add(new QFilter("oprentryentity.oprstatus", "in",
                filter.getString("manftechrowstatus")
                    .substring(1, filter.getString("manftechrowstatus").length() - 1).split(",")));
        }
    }

    /**
     * 订单号从过滤 可以为空
     */
    private void appendOrderFilter(FilterInfo filter, List<QFilter> qfList) {
        String orderStr = filter.getString("order");
        List<String> inputOrderNos = OutPurExectionRptPlugin.getInputOrderNos(orderStr);
        if (!inputOrderNos.isEmpty()) {
            // One "from" number sets a lower bound with ">=", while several become an exact IN
            // list.
            if (inputOrderNos.size() == 1) {
                qfList.add(new QFilter("mftentryseq.headbillno", ">=", inputOrderNos.get(0)));
            } else {
                qfList.add(new QFilter("mftentryseq.headbillno", "in", inputOrderNos));
            }
        }
        String orderto = filter.getString("orderto");
        List<String> inputordertoNos = OutPurExectionRptPlugin.getInputOrderNos(orderto);
        if (!inputordertoNos.isEmpty()) {
            // Only the first "to" number is used, as an upper bound with "<=". With from MO1 and
            // to MO5, rows satisfy MO1 <= headbillno <= MO5.
            qfList.add(new QFilter("mftentryseq.headbillno", "<=", inputordertoNos.get(0)));
        }
    }

    /**
     * 生产订单 可以为空
     */
    private void appendManftechNoFilter(FilterInfo filter, List<QFilter> qfList) {
        if (filter.getDynamicObjectCollection("manftechno") != null) {
            if (filter.getDynamicObjectCollection("manftechno").size() == 1) {
                // Production orders are matched on the sfc_manftech id itself; one selection uses
                // "=" and several use "in".
                qfList.add(new QFilter("id", "=",
                    filter.getDynamicObjectCollection("manftechno").get(0).getPkValue()));
            } else {
                Set<Object> idSet = new HashSet<>(filter.getDynamicObjectCollection("manftechno").size());
                filter.getDynamicObjectCollection("manftechno").forEach(obj -> idSet.add(obj.getPkValue()));
                qfList.add(new QFilter("id", "in", idSet));
            }
        }
    }

    /**
     * 物料过滤 可以为空
     */
    private void appendMaterialFilter(FilterInfo filter, List<QFilter> qfList) {
        if (filter.getDynamicObjectCollection("material") != null) {
            if (filter.getDynamicObjectCollection("material").size() == 1) {
                // Matches the material field directly; the later material info lookup depends on
                // these same material ids.
                qfList.add(new QFilter("material", "=",
                    filter.getDynamicObjectCollection("material").get(0).getPkValue()));
            } else {
                Set<Object> idSet = new HashSet<>(filter.getDynamicObjectCollection("material").size());
                filter.getDynamicObjectCollection("material").forEach(obj -> idSet.add(obj.getPkValue()));
                qfList.add(new QFilter("material", "in", idSet));
            }
        }
    }

}
