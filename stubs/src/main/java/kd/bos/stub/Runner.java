/*
 * Stand-in of the platform host: opens one report form from its form file, creates its plug-ins,
 * and plays the user's part with the commands read from standard input, printing what happens.
 * Arguments: FORMID [DATAFOLDER], the data folder by default stubs/data.
 */
package kd.bos.stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public final class Runner {

    private final String formId;
    private final PrintStream out;
    private final Map<String, String> form = new LinkedHashMap<>();
    private final Map<String, FieldProp> fields = new LinkedHashMap<>();
    private View view;
    private AbstractReportFormPlugin plugin;
    private ReportQueryParam queryParam;
    private List<DynamicObject> rows = new ArrayList<>();
    private final List<String[]> headFilters = new ArrayList<>();

    private Runner(String formId, PrintStream out) throws IOException {
        this.formId = formId;
        this.out = out;
        InputStream file = Runner.class.getResourceAsStream("/" + formId + ".form");
        if (file == null) {
            throw new IllegalArgumentException("no form file " + formId + ".form");
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(file, StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] words = line.trim().split("\\s+", 2);
                if (words[0].equals("field")) {
                    String[] field = words[1].split("\\s+");
                    fields.put(field[0], new FieldProp(field[0], field[1], field.length > 2 ? field[2] : null));
                } else if (!words[0].isEmpty() && !words[0].startsWith("#")) {
                    form.put(words[0], words.length > 1 ? words[1] : "");
                }
            }
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length > 1) {
            Store.open(new File(args[1]));
        }
        run(args[0], new InputStreamReader(System.in, StandardCharsets.UTF_8), System.out);
    }

    /** Runs the commands, one a line ("#" starts a comment), against the form; an error is printed and the next line runs. */
    public static void run(String formId, Reader commands, PrintStream out) throws IOException {
        Runner runner = new Runner(formId, out);
        BufferedReader reader = new BufferedReader(commands);
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            line = line.replaceAll("#.*", "").trim();
            if (!line.isEmpty()) {
                out.println("> " + line);
                try {
                    runner.command(line);
                } catch (Throwable e) {
                    out.println("error: " + e);
                }
            }
        }
    }

    /** A value as printed: dates as yyyy-MM-dd, base data by id. */
    static String text(Object value) {
        if (value instanceof Date) {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value);
            return time.endsWith(" 00:00:00") ? time.substring(0, 10) : time;
        }
        if (value instanceof DynamicObject) {
            return text(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(Runner::text).collect(Collectors.joining(",", "[", "]"));
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value == null ? "" : value.toString();
    }

    /** A typed value for a field: ids for base data (several split by commas), else the text. */
    private Object input(String key, String text) {
        FieldProp field = fields.get(key);
        String type = field == null ? "text" : field.getType();
        if (text == null || type.equals("basedata")) {
            return Store.typed(text);
        }
        return type.equals("mulbasedata") ? typedList(text) : text;
    }

    private static List<Object> typedList(String text) {
        return Arrays.stream(text.split(",")).map(Store::typed).collect(Collectors.toList());
    }

    private void command(String line) throws Throwable {
        String[] words = line.split("\\s+");
        String[] parts = line.split("\\s+", 3);
        String rest = parts.length > 2 ? parts[2] : null;
        switch (words[0]) {
            case "user":
                RequestContext.get().setUser(Long.parseLong(words[1]), Long.parseLong(words[2]), words[3].equals("all")
                        ? null : Arrays.stream(words[3].split(",")).map(Long::valueOf).collect(Collectors.toList()));
                break;
            case "open":
                open(Arrays.copyOfRange(words, 1, words.length));
                break;
            case "set": {
                FieldEdit edit = view.getControl(words[1]);
                BeforeFieldPostBackEvent event = new BeforeFieldPostBackEvent(edit, input(words[1], rest));
                plugin.beforeFieldPostBack(event);
                if (!event.isCancel()) {
                    view.getModel().setValue(words[1], event.getValue());
                }
                break;
            }
            case "click": {
                BeforeClickEvent event = new BeforeClickEvent(view.getControl(words[1]));
                listeners(words[1], ClickListener.class).forEach(l -> l.beforeClick(event));
                break;
            }
            case "pick": {
                CloseCallBack callBack = view.getCloseCallBack();
                ListSelectedRowCollection picked = new ListSelectedRowCollection();
                Arrays.stream(words).skip(1).forEach(billNo -> picked.add(new ListSelectedRow(billNo)));
                callBack.getPlugin().closedCallBack(
                        new ClosedCallBackEvent(view, callBack.getActionId(), picked.isEmpty() ? null : picked));
                break;
            }
            case "f7": {
                FieldProp field = fields.get(words[1]);
                ListShowParameter list = ShowFormHelper.createShowListForm(field.getBaseEntity(),
                        field.getType().equals("mulbasedata"));
                BeforeF7SelectEvent event = new BeforeF7SelectEvent(view.getControl(words[1]), field, list);
                listeners(words[1], BeforeF7SelectListener.class).forEach(l -> l.beforeF7Select(event));
                view.showForm(list);
                break;
            }
            case "headfilter":
                headFilters.add(new String[]{words[1], rest});
                break;
            case "sort":
                queryParam.setSortInfo(line.split("\\s+", 2)[1]);
                break;
            case "search":
                search();
                break;
            case "link": {
                HyperLinkClickEvent event = new HyperLinkClickEvent(view.getControl("reportlistap"), words[2],
                        rows.get(Integer.parseInt(words[1]) - 1));
                listeners("reportlistap", HyperLinkClickListener.class).forEach(l -> l.hyperLinkClick(event));
                break;
            }
            default:
                throw new IllegalArgumentException("unknown command " + words[0]);
        }
    }

    private <T> List<T> listeners(String key, Class<T> type) {
        Control control = view.getControl(key);
        return control.getListeners().stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }

    /** "COLUMN CP [VALUE]": CP is one word, or "is [not] null", "not in", "not like"; in takes VALUE,VALUE. */
    private static QFilter headFilter(String column, String condition) {
        String[] words = condition.split("\\s+");
        int cpWords = words[0].equalsIgnoreCase("is") ? words.length : words[0].equalsIgnoreCase("not") ? 2 : 1;
        String cp = String.join(" ", Arrays.copyOfRange(words, 0, cpWords));
        String value = String.join(" ", Arrays.copyOfRange(words, cpWords, words.length));
        return new QFilter(column, cp, cp.toLowerCase().endsWith("in") ? typedList(value) : Store.typed(value));
    }

    private void open(String[] params) throws Exception {
        FormShowParameter show = new FormShowParameter();
        show.setAppId(form.get("app"));
        for (String param : params) {
            String[] pair = param.split("=", 2);
            show.setCustomParam(pair[0], input(pair[0], pair[1]));
        }
        EntityMetadataCache.setAppId(form.get("app"));
        headFilters.clear();
        Model model = new Model(formId, fields, out);
        Map<String, Control> controls = new LinkedHashMap<>();
        for (FieldProp field : fields.values()) {
            String key = field.getName(), type = field.getType();
            controls.put(key, type.equals("text") ? new TextEdit(key) : type.endsWith("basedata") ? new BasedataEdit(key)
                    : new FieldEdit(key));
        }
        controls.put("reportfilterap", new ReportFilter("reportfilterap", () -> {
            try {
                search();
            } catch (Throwable e) {
                throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
            }
        }));
        controls.put("reportlistap", new ReportList("reportlistap"));
        view = new View(show, model, controls, out);
        plugin = (AbstractReportFormPlugin) Class.forName(form.get("form")).newInstance();
        plugin.setView(view);
        model.setPlugin(plugin);
        queryParam = new ReportQueryParam(new FilterInfo(model, new ArrayList<>(fields.keySet())));
        plugin.registerListener(new EventObject(view));
        plugin.initDefaultQueryParam(queryParam);
        plugin.afterCreateNewData(new EventObject(view));
    }

    private void search() throws Throwable {
        if (!plugin.verifyQuery(queryParam)) {
            out.println("search: not run");
            return;
        }
        AbstractReportListDataPlugin query = (AbstractReportListDataPlugin) Class.forName(form.get("query")).newInstance();
        query.setQueryParam(queryParam);
        // Each search hands the query new header filters, as a page would send them again.
        queryParam.getFilter().getHeadFilters().clear();
        headFilters.forEach(h -> queryParam.getFilter().getHeadFilters().add(headFilter(h[0], h[1])));
        DataSet data = query.query(queryParam, null);
        List<String> keys = Arrays.asList(form.get("columns").split("\\s+"));
        List<AbstractReportColumn> columns = query.getColumns(
                keys.stream().map(ReportColumn::new).collect(Collectors.toList()));
        List<SortAndFilterEvent> sorts = keys.stream().map(SortAndFilterEvent::new).collect(Collectors.toList());
        plugin.setSortAndFilter(sorts);
        out.println("sortable: " + sorts.stream().filter(SortAndFilterEvent::isSort)
                .map(SortAndFilterEvent::getColumnName).collect(Collectors.joining(",")));
        out.println("filterable: " + sorts.stream().filter(SortAndFilterEvent::isFilter)
                .map(SortAndFilterEvent::getColumnName).collect(Collectors.joining(",")));
        plugin.afterQuery(queryParam);
        List<String> shown = columns.stream().map(c -> (ReportColumn) c).filter(c -> !c.isHide())
                .map(ReportColumn::getFieldKey).collect(Collectors.toList());
        out.println("columns: " + String.join(",", shown));
        rows = Store.objects(data);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            out.println("row " + (i + 1) + ": " + shown.stream().map(k -> text(row.get(k))).collect(Collectors.joining(" | ")));
        }
        out.println("rows: " + rows.size());
    }
}
