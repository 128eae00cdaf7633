/*
 * Fills in and checks the filters of a daily-briefing meeting summary report, and turns a click on
 * a meeting count into a list of the matching bills. When the form opens, it presets the
 * organization (only if the user holds the checked permission on it) and the date range to the
 * whole previous month. After each query, afterQuery stores the filter values in the page cache as
 * strings. hyperLinkClick reads them back, joins them with the clicked row's meeting type and
 * industry, collects the matching bill numbers and opens the list form filtered to them.
 */
package kd.mmc.sfc.report.manuftech;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.Locale;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class DailyPublicizeAllTabPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

    private final static Log logger = LogFactory.getLog(DailyPublicizeAllTabPlugin.class);


    /**
     * Bills of this entity are searched for bill numbers on a click, and the user's permission on
     * it decides whether the opened list loads data.
     */
    private final static String EntityNumber = "sfc_dailypublicize";

    private final static String EntityCount  = "sfc_dailypublicize_rpt";//报表计数 判断权限

    public void afterCreateNewData(EventObject e) {

        // Presets the filter. A user without the permission on the current organization gets an
        // empty org, which verifyQuery then blocks until one is picked.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        String appid = getAppId(EntityCount);
        Long org = RequestContext.get().getOrgId();
        // The check passes only when it returns 1. The app ID passed may be null (see getAppId).
        if (PermissionServiceHelper.checkPermission(userId, "DIM_ORG", org, appid, EntityCount, "47150e89000000ac") == 1) {
            getModel().setValue("org", org);
        } else {
            getModel().setValue("org", null);
        }


        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Goes back one month and then to that month's first and last day, so running in March
        // gives 1 to 28 or 29 February. The dates are written as yyyy-MM-dd text.
        calendar.add(Calendar.MONTH, -1);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DATE));
        getModel().setValue("startDate", sdf.format(calendar.getTime()));
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DATE));
        getModel().setValue("endDate", sdf.format(calendar.getTime()));

    }

    @Override
    public void registerListener(EventObject e) {
        // Without this listener, clicks on cells of reportlistap would not reach hyperLinkClick.
        super.registerListener(e);
        ReportList reportList = this.getControl("reportlistap");
        reportList.addHyperClickListener(this);
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        // An empty org stops the query with a tip, so afterQuery only runs with an org chosen.
        if (this.getModel().getValue("org") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("查询组织为空。", "DailyPublicizeAllTabPlugin_1", "mmc-sfc-report", new Object[0]));
            return false;
        } else {
            return true;
        }
    }

    /**
     * 缓存查询条件参数，给超链接跳转传参数
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObject org = filterInfo.getDynamicObject("org");
        this.getView().getPageCache().put("orgPKValue", String.valueOf(org.getPkValue()));
        this.getView().getPageCache().put("orgName", org.getString("name"));
        this.getView().getPageCache().put("orgId", org.getString("id"));
        // String.valueOf of a Date gives the Date.toString form, which hyperLinkClick parses back
        // with the matching English pattern. A missing date is stored as "null".
        this.getView().getPageCache().put("startDate", String.valueOf(filterInfo.getDate("startDate")));
        this.getView().getPageCache().put("endDate", String.valueOf(filterInfo.getDate("endDate")));
        this.getView().getPageCache().put("billstatus", filterInfo.getString("billstatus"));
        this.getView().getPageCache().put("meetingstatus", filterInfo.getString("meetingstatus"));

    }

    /**
     * 通过点击会议数量的超链接 跳转到【每日宣讲】列表页面
     */
    public void hyperLinkClick(HyperLinkClickEvent e) {
        if ("meetingnumber".equals(e.getFieldName())) {
            // 超链接字段
            String meetingType = e.getRowData().getString("meetingtypetext");
            // The row's display texts are used, so bills are matched by type and industry name
            // rather than by key.
            String industry = e.getRowData().getString("industrytext");
            String billstatus = this.getView().getPageCache().get("billstatus");
            String meetingstatus = this.getView().getPageCache().get("meetingstatus");

            QFilter qFilter = new QFilter("meetingtype.name", "=", meetingType);
            // Empty industry text stands for rows with no industry and is matched as a null name.
            if (!"".equals(industry)) {
                qFilter.and(new QFilter("industry.name", "=", industry));
            } else {
                qFilter.and(new QFilter("industry.name", "=", null));
            }
            qFilter.and(new QFilter("org", "=", Long.parseLong(this.getView().getPageCache().get("orgPKValue"))));

            try {
                // If either cached date fails to parse, for example "null", the error is only
                // logged and no date bounds are added.
                Date startDate = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(this.getView().getPageCache().get("startDate"));
                Date endDate = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(this.getView().getPageCache().get("endDate"));
                if (startDate != null && endDate != null) {
                    qFilter.and(new QFilter("meetingbegintime", ">=", startDate));
                    // Same exclusive next-midnight bound as the report query, so the list covers
                    // the whole end day just as the count did.
                    qFilter.and(new QFilter("meetingbegintime", "<", DailyPublicizeAllTabRpt.dayAfter(endDate)));
                }
            } catch (ParseException ex) {
                logger.error(ex.getMessage());
            }
            // An empty status in the cache means no status filter, as in the report query.
            if (!"".equals(billstatus)) {
                qFilter.and(new QFilter("billstatus", "=", billstatus));
            }
            if (!"".equals(meetingstatus)) {
                qFilter.and(new QFilter("meetingstatus", "=", meetingstatus));
            }

            // Only bill numbers are fetched. They are OR-ed into one filter, so the list shows
            // exactly the bills behind the clicked count.
            DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(EntityNumber, "billno", qFilter.toArray());
            Iterator<DynamicObject> iterator = dynamicObjectCollection.iterator();
            QFilter listQfilter = null;
            while (iterator.hasNext()) {
                DynamicObject dynamicObject = iterator.next();
                if (listQfilter == null) {
                    listQfilter = new QFilter("billno", "=", dynamicObject.get("billno"));
                } else {
                    listQfilter.or(new QFilter("billno", "=", dynamicObject.get("billno")));
                }
            }

            ListShowParameter showParams = ShowFormHelper.createShowListForm("sfc_dailypublicize_lay", true, 0, false);
            ListFilterParameter params = showParams.getListFilterParameter();
            params.setFilter(listQfilter);
            long userId = Long.parseLong(RequestContext.get().getUserId());
            String appid = getAppId(EntityNumber);
            showParams.setCustomParam("filterOrg", this.getView().getPageCache().get("orgName"));
            // Checked against the cached org of the last query, not the current form value.
            // Without the permission the list opens without loading data, and isExistData tells
            // the list form why.
            if (PermissionServiceHelper.checkPermission(userId, "DIM_ORG", Long.parseLong(this.getView().getPageCache().get("orgId")), appid, EntityNumber, "47150e89000000ac") != 1) {
                showParams.setLoadData(false);
                showParams.setCustomParam("isExistData", "false");
            } else {
                showParams.setCustomParam("isExistData", "true");
            }

            showParams.setListFilterParameter(params);
            this.getView().showForm(showParams);
        }
    }

    /**
     * 按表单的应用编码获取应用ID，获取失败时取实体所属应用ID
     *
     * @param entityNumber 实体标识
     * @return 应用ID，表单无应用编码时为 null
     */
    private String getAppId(String entityNumber) {
        MainEntityType met = EntityMetadataCache.getDataEntityType(entityNumber);
        String appNumber = this.getView().getFormShowParameter().getAppId();
        String appid = null;
        if (!StringUtils.isBlank(appNumber)) {
            try {
                appid = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {
                // Falls back to the entity's own app only when the lookup by app number throws. A
                // blank app number skips both and yields null.
                appid = met.getAppId();
            }
        }
        return appid;
    }

}
