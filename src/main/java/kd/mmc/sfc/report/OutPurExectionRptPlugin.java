/*
 * Drives the filter form of a production-order operation report: it limits the
 * production-organisation picker to the organisations the user may use, and turns on sorting and
 * filtering for a fixed set of result columns. When the form is opened with the isfromSFC custom
 * parameter, it fills the filter from the caller's parameters, locks the filter fields and runs
 * the search at once. The "order" and "orderto" fields can be filled from a pop-up order list or
 * by typing. Both routes need "org" to be set first, and typed numbers are checked against orders
 * of that organisation in status C. Before each query, the org and date-range rules are checked.
 */
package kd.mmc.sfc.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Handles form events through the report plugin base class, and acts as the F7 listener for the
 * basedata fields registered in registerListener.
 */
public class OutPurExectionRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * Filter field keys that afterCreateNewData disables after presetting values, so a report
     * opened with isfromSFC cannot have its preset filter edited.
     */
    private static String[] repQueryFields = new String[]{"org", "purchaseorg", "planbegintime", "planfinishtime",
            "supplier", "oprno", "oprnumber", "manftechrowstatus", "order", "orderto", "manftechno", "material"};

    /**
     * The two order text fields get click listeners, so beforeClick can replace typing with a list
     * pop-up. Five basedata fields get F7 listeners, but beforeF7Select only changes the picker
     * for "org".
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit t = getControl("order");
        t.addClickListener(this);
        t = getControl("orderto");
        t.addClickListener(this);
        BasedataEdit edit = getControl("material");
        edit.addBeforeF7SelectListener(this);
        edit = getControl("oprno");
        edit.addBeforeF7SelectListener(this);
        edit = getControl("org");
        edit.addBeforeF7SelectListener(this);
        edit = getControl("supplier");
        edit.addBeforeF7SelectListener(this);
        edit = getControl("manftechno");
        edit.addBeforeF7SelectListener(this);
    }

    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldName = evt.getProperty().getName();
        if ("org".equals(fieldName)) {
            long userID = RequestContext.get().getCurrUserId();
            String appId = this.getView().getFormShowParameter().getAppId();
            // Asks which organisations the current user may use for this app, this form's entity
            // and the fixed permission item passed here.
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userID, appId, this.getModel().getDataEntityType().getName(), "47150e89000000ac");
            // Only a user without all-organisation rights gets a restricted list: rows are limited
            // to the permitted ids, and isIncludeAllSub is passed to the list as a custom
            // parameter.
            if (!result.hasAllOrgPerm()) {
                ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", result.getHasPermOrgs()));
                listShowParameter.setCustomParam("isIncludeAllSub", true);
            }
        }
    }

    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        // Only these result columns get sorting and filtering switched on. Every other column
        // keeps its default settings.
        TreeSet<String> set = new TreeSet<>(Arrays.asList("e_purchaseorg", "e_oproperation", "e_oprdescription",
                "e_org", "e_manftech", "e_material", "e_oprno", "e_supplier"));
        for (SortAndFilterEvent sort : allColumns) {
            if (set.contains(sort.getColumnName())) {
                sort.setSort(true);
                sort.setFilter(true);
            }
        }
    }

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        // Adds nothing to the base behaviour. It exists only as an override point.
        super.initDefaultQueryParam(queryParam);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        FormShowParameter showParameter = getView().getFormShowParameter();
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        // The preset runs only when the parameter equals the string "true". A Boolean true would
        // not match, because String.equals returns false for any non-String value.
        Object isFromSFC = params.get("isfromSFC");
        if (isFromSFC != null && "true".equals(isFromSFC)) {
            Object org = showParameter.getCustomParam("org");
            Object purchaseOrg = showParameter.getCustomParam("purchaseorg");
            Object order = showParameter.getCustomParam("order");
            // The list parameters become Object arrays for the multi-value basedata fields. A null
            // or empty list leaves an empty array, which sets the field to no value.
            List<Long> oprNoList = (List<Long>) showParameter.getCustomParam("oprno");
            Object[] oprNo = new Object[]{};
            if (oprNoList != null && oprNoList.size() > 0) {
                oprNo = oprNoList.toArray();
            }
            Object oprNumber = showParameter.getCustomParam("oprnumber");
            Object manftechRowStatus = showParameter.getCustomParam("manftechrowstatus");
            List<Long> manftechNoList = (List<Long>) showParameter.getCustomParam("manftechno");
            Object[] manftechNo = new Object[]{};
            if (manftechNoList != null && manftechNoList.size() > 0) {
                manftechNo = manftechNoList.toArray();
            }
            List<Long> materialList = (List<Long>) showParameter.getCustomParam("material");
            Object[] material = new Object[]{};
            if (materialList != null && materialList.size() > 0) {
                material = materialList.toArray();
            }
            Object planBeginTime = showParameter.getCustomParam("planbegintime");
            Object planFinishTime = showParameter.getCustomParam("planfinishtime");
            model.setValue("org", org);
            model.setValue("purchaseorg", purchaseOrg);
            // Each range gets the same value at both ends, so the report covers a single plan
            // start time and a single plan finish time. "order" and "orderto" are likewise both
            // set to the one order passed in.
            model.setValue("begintime", planBeginTime);
            model.setValue("endtime", planBeginTime);
            model.setValue("finishbegin", planFinishTime);
            model.setValue("finishend", planFinishTime);
            model.setValue("oprno", oprNo);
            model.setValue("oprnumber", oprNumber);
            model.setValue("manftechrowstatus", manftechRowStatus);
            model.setValue("order",order);
            model.setValue("orderto",order);
            model.setValue("manftechno",manftechNo);
            model.setValue("material",material);
            // The fields are disabled before search() is called, so the report runs at once with
            // the locked preset filter.
            ReportFilter filter = this.getView().getControl("reportfilterap");
            this.getView().setEnable(false, repQueryFields);
            filter.search();
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {

        // Clicking either order field opens the order list instead of allowing free typing.
        // "order" allows several rows and "orderto" allows one.
        Control source = (Control) evt.getSource();
        String fieldKey = source.getKey();
        if ("order".equals(fieldKey) || "orderto".equals(fieldKey)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // Orders are filtered by organisation below, so the click is cancelled with a tip
            // until "org" is filled.
            if (org == null) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先录入生产组织。",
                        "OutPurExectionRptPlugin_0", "mmc-sfc-report", new Object[0]));
                return;
            }
            boolean isMultiSelect = true;
            if ("orderto".equals(fieldKey)) {
                isMultiSelect = false;
            }
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("pom_mftorder", isMultiSelect);
            // The field key becomes the callback action id, which tells closedCallBack which field
            // to write the chosen numbers into.
            listShowParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));
            Object orderNos = this.getModel().getValue(fieldKey);
            // Numbers already in the field are looked up by bill number, and their ids are
            // preselected in the list. An empty field skips the lookup.
            List<String> inputOrderNos = getInputOrderNos(orderNos);
            if (!inputOrderNos.isEmpty()) {
                QFilter[] qfs = new QFilter[]{new QFilter("billno", "in", inputOrderNos)};
                String orderEntity = getOrderEntity();
                String algoKey = "query-" + orderEntity;
                String sels = "id";
                Set<Object> billIds = new HashSet<>(16);
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, orderEntity, sels, qfs, null)) {
                    while (dataSet.hasNext()) {
                        Row next = dataSet.next();
                        billIds.add(next.get("id"));
                    }
                }
                listShowParameter.setSelectedRows(billIds.toArray());
            }
            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            // The list shows only status C orders of the chosen organisation, the same range that
            // orderFieldPostBack accepts for typed numbers.
            filters.add(new QFilter("billstatus", "=", "C"));
            filters.add(new QFilter("org", "=", org.getPkValue()));
            this.getView().showForm(listShowParameter);
        }
    }

    /**
     * Writes the picked bill numbers into the field named by the action id. Each number is
     * followed by ';', so rows "A" and "B" give "A;B;".
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // Closing the list without confirming returns null, and the field keeps its old value.
        if (returnData == null) {
            return;
        }
        ListSelectedRowCollection list = (ListSelectedRowCollection) returnData;
        StringBuilder billNoStr = new StringBuilder();
        for (ListSelectedRow listSelectedRow : list) {
            String billNo = listSelectedRow.getBillNo();
            billNoStr.append(billNo).append(";");
        }
        this.getModel().setValue(actionId, billNoStr);
    }

    /**
     * Keeps "orderto" in step with "order". Only the first entry of the change set is read.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if ("order".equals(propertyName)) {
            ChangeData[] changeArr = e.getChangeSet();
            ChangeData changedata = changeArr[0];
            Object orderNoObj = changedata.getNewValue();
            List<String> inputOrderNos = getInputOrderNos(orderNoObj);
            // For example, "A;B;" splits into two numbers, so "orderto" is disabled and cleared.
            // "A;" gives one number, so "orderto" is enabled and receives "A;" as well.
            if (inputOrderNos.size() > 1) {
                // 控制开始 终止 生产工单查询工单（至）为空
                this.getView().setEnable(false, new String[]{"orderto"});
                this.getModel().setValue("orderto", null);
            } else {
                this.getView().setEnable(true, new String[]{"orderto"});
                this.getModel().setValue("orderto", orderNoObj);
            }
        }
    }

    /**
     * Typed input on either order field is checked before it reaches the model. Other fields pass
     * through unchanged.
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        Object source = e.getSource();
        if (source instanceof FieldEdit) {
            FieldEdit fieldEdit = (FieldEdit) source;
            String fieldEditKey = fieldEdit.getKey();
            switch (fieldEditKey) {
                case "order":
                case "orderto": {
                    orderFieldPostBack(e);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Cancels the postback in three cases: "org" is missing, "orderto" holds more than one number,
     * or any number is not a status C order of the chosen organisation. updateView redraws the
     * field with its model value, dropping the rejected text. Empty input is accepted without a
     * query.
     */
    private void orderFieldPostBack(BeforeFieldPostBackEvent e) {
        FieldEdit fieldEdit = (FieldEdit) e.getSource();
        String fieldEditKey = fieldEdit.getKey();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入生产组织。",
                    "OrderExecuteDetailRptPlugin_4", "bd-mpdm-report", new Object[0]));
            this.getView().updateView(fieldEditKey);
            e.setCancel(true);
            return;
        }
        Object orderNoStrObj = e.getValue();
        List<String> inputOrderNos = getInputOrderNos(orderNoStrObj);
        if (inputOrderNos.isEmpty()) {
            return;
        }
        if ("orderto".equals(fieldEditKey) && inputOrderNos.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("工单（至）不能多选",
                    "OrderExecuteDetailRptPlugin_19", "bd-mpdm-report", new Object[0]));
            this.getView().updateView(fieldEditKey);
            e.setCancel(true);
            return;
        }
        QFilter orgQf = new QFilter("org", "=", org.getPkValue());
        QFilter statusQf = new QFilter("billstatus", "=", "C");
        QFilter inputOrderNosQf = new QFilter("billno", "in", inputOrderNos);
        QFilter[] qfs = new QFilter[]{orgQf, statusQf, inputOrderNosQf};
        String orderEntity = getOrderEntity();
        String algoKey = "query-" + orderEntity;
        String sels = "billno";
        List<String> billNos = new ArrayList<>(16);
        // Collects the bill numbers of the typed orders that exist for this organisation and are
        // in status C.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, orderEntity, sels, qfs, null)) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                billNos.add(next.getString("billno"));
            }
        }
        List<String> invalidOrders = new ArrayList<>(16);
        StringBuilder errOrderStr = new StringBuilder();
        // For example, input "A,B" where the query returns only "A" gives invalidOrders [B] and
        // the message text "B;". Duplicates in the input are checked one by one, so each copy of a
        // missing number is listed.
        for (String orderNo : inputOrderNos) {
            if (!billNos.contains(orderNo)) {
                invalidOrders.add(orderNo);
                errOrderStr.append(orderNo).append(";");
            }
        }
        if (!invalidOrders.isEmpty()) {
            String errMsg = String.format(ResManager.loadKDString("工单号[%1$s]不在可选范围内",
                    "OrderExecuteDetailRptPlugin_20", "bd-mpdm-report", new Object[0]), errOrderStr.toString());
            this.getView().showTipNotification(errMsg);
            this.getView().updateView(fieldEditKey);
            e.setCancel(true);
        }
    }

    /**
     * The order entity comes from the "order" custom parameter, as text, when it is present.
     * Otherwise it is "pom_mftorder". Both the preselect lookup and the postback check use it.
     */
    private String getOrderEntity() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (customParams.get("order") != null) {
            return customParams.get("order").toString();
        }
        return "pom_mftorder";
    }

    /**
     * Splits text on ASCII or full-width semicolons and commas, and on single spaces, then drops
     * the empty pieces. For example, "A;B，C  D" gives [A, B, C, D]. Null or empty input gives an
     * empty list, and duplicates are kept in order.
     */
    public static List<String> getInputOrderNos(Object orderNoStrObj) {
        List<String> inputOrderNos = new ArrayList<>(16);
        if (orderNoStrObj == null) {
            return inputOrderNos;
        }
        if (StringUtils.isEmpty(orderNoStrObj.toString())) {
            return inputOrderNos;
        }
        String orderNoStr = orderNoStrObj.toString();
        String[] orderNos = orderNoStr.split(";|；|,|，| ");
        for (String orderNo : orderNos) {
            if (!StringUtils.isEmpty(orderNo)) {
                inputOrderNos.add(orderNo);
            }
        }
        return inputOrderNos;
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return verifyQueryImp(queryParam);
    }

    /**
     * Gathers every error into one message and shows it with a single dialog. A false result stops
     * the query.
     */
    private boolean verifyQueryImp(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        StringBuilder sb = new StringBuilder();
        if (filter.getValue("org") == null)
            sb.append(ResManager.loadKDString("生产组织不能为空 \n", "OutPurExectionRptPlugin_1", "mmc-sfc-report", new Object[0]));
        boolean flag = true;
        // The finish-date checks run only when both start bounds are set. Without them there is
        // nothing to compare against.
        if (filter.getValue("begintime") == null || filter.getValue("endtime") == null) flag = false;
        if (flag) {
            Date begintime = filter.getDate("begintime");
            Date endtime = filter.getDate("endtime");
            if (filter.getValue("finishbegin") != null || filter.getValue("finishend") != null) {
                Date finishbegin = filter.getDate("finishbegin");
                Date finishend = filter.getDate("finishend");
                // Each finish bound is compared with its matching start bound. For example, a
                // start of day 10 and a finish start of day 5 adds the first error. A null finish
                // bound skips its own check.
                if (finishbegin != null && finishbegin.before(begintime)) {
                    sb.append(ResManager.loadKDString("最早计划完工日期不能早于最早计划开工日期 \n", "OutPurExectionRptPlugin_4", "mmc-sfc-report", new Object[0]));
                }
                if (finishend != null && finishend.before(endtime)) {
                    sb.append(ResManager.loadKDString("最晚计划完工日期不能早于最晚计划开工日期 \n", "OutPurExectionRptPlugin_5", "mmc-sfc-report", new Object[0]));
                }
            }
        }
        if (sb.length() != 0) {
            getView().showMessage(ResManager.loadKDString("请完善查询条件", "OutPurExectionRptPlugin_6", "mmc-sfc-report", new Object[0]), sb.toString(), MessageTypes.Default);
            return false;
        }
        return true;
    }

}
