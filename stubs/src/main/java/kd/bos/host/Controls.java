/*
 * Stand-in host: makes the control of a key of an open form. The form metadata's "controls" names the kind of a
 * non-field key (button, toolbar, label, entrygrid, treeentrygrid, cardentry, filtergrid, container, tab, wizard, search,
 * progressbar, treeview, scriptedit, attachmentpanel, billlist, filtercontainer, customcontrol, or a class name); a field key gets
 * the edit of its field type, an entry key its grid. A key not described gets the kind its name shows, as the
 * application names its controls: "billlistap", "filtercontainerap", "reportlistap", "reporttreeap",
 * "reportfilterap", "...toolbar..."/"tb...", "btn...", "...label", "...tabap", "flex...", "...filtergrid...",
 * "progressbar...", "search...", "...scriptedit...", "tv_..."/"treeview..."; else a plain Control.
 */
package kd.bos.host;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.filter.FilterContainer;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.KingScriptEdit;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Search;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.BillList;
import kd.bos.mvc.base.BaseView;

public final class Controls {

    private Controls() {
    }

    public static Control create(BaseView view, String key) {
        Control c = byKind(view, key);
        c.setKey(key);
        c.setView(view);
        return c;
    }

    private static Control byKind(BaseView view, String key) {
        JSONObject kinds = view.getFormMeta().getJSONObject("controls");
        String kind = kinds == null ? null : kinds.getString(key);
        if (kind != null) {
            return ofKind(kind);
        }
        MainEntityType type = view.getModel() == null ? null : view.getModel().getDataEntityType();
        if (type != null) {
            EntityType entry = type.getAllEntities().get(key);
            if (entry != null && entry != type) {
                return entry instanceof SubEntryType ? new SubEntryGrid() : new EntryGrid();
            }
            IDataEntityProperty p = type.getProperty(key);
            if (p == null) {
                p = type.getAllFields().get(key);
            }
            if (p != null) {
                return edit(p);
            }
        }
        String k = key.toLowerCase();
        String[][] names = {{"billlistap", "billlist"}, {"filtercontainerap", "filtercontainer"}, {"reportlistap", "reportlist"},
                {"reporttreeap", "reporttree"}, {"reportfilterap", "reportfilter"}};
        for (String[] n : names) {
            if (n[0].equals(k)) {
                return ofKind(n[1]);
            }
        }
        String named = k.contains("toolbar") || k.startsWith("tb") ? "toolbar" : k.startsWith("btn") ? "button"
                : k.endsWith("label") || k.startsWith("lbl") ? "label" : k.endsWith("tabap") ? "tab"
                : k.startsWith("flex") ? "container" : k.contains("filtergrid") ? "filtergrid"
                : k.startsWith("progressbar") ? "progressbar" : k.startsWith("search") ? "search"
                : k.contains("scriptedit") ? "scriptedit" : k.startsWith("tv_") || k.startsWith("treeview") ? "treeview" : null;
        return named == null ? new Control() : ofKind(named);
    }

    private static Control edit(IDataEntityProperty p) {
        if (p instanceof kd.bos.entity.property.ItemClassTypeProp) {
            return new kd.bos.form.field.ItemClassTypeEdit();
        }
        if (p instanceof kd.bos.entity.property.ItemClassProp) {
            return new kd.bos.form.field.ItemClassEdit();
        }
        if (p instanceof MulBasedataProp) {
            return new MulBasedataEdit();
        }
        if (p instanceof BasedataProp) {
            return new BasedataEdit();
        }
        if (p instanceof ComboProp) {
            return new ComboEdit();
        }
        if (p instanceof DecimalProp) {
            return new DecimalEdit();
        }
        if (p instanceof LargeTextProp) {
            return new LargeTextEdit();
        }
        if (p instanceof TextProp) {
            return new TextEdit();
        }
        return new FieldEdit();
    }

    private static Control ofKind(String kind) {
        switch (kind.toLowerCase()) {
            case "button": return new Button();
            case "toolbar": return new Toolbar();
            case "label": return new Label();
            case "entrygrid": return new EntryGrid();
            case "subentrygrid": return new SubEntryGrid();
            case "treeentrygrid": return new kd.bos.form.control.TreeEntryGrid();
            case "cardentry": return new CardEntry();
            case "filtergrid": return new FilterGrid();
            case "container": return new Container();
            case "tab": return new Tab();
            case "wizard": return new Wizard();
            case "search": return new Search();
            case "progressbar": return new ProgressBar();
            case "treeview": return new TreeView();
            case "scriptedit": return new KingScriptEdit();
            case "attachmentpanel": return new AttachmentPanel();
            case "billlist": return new BillList();
            case "filtercontainer": return new FilterContainer();
            case "reportlist": return new kd.bos.report.ReportList();
            case "customcontrol": return new kd.bos.ext.form.control.CustomControl();
            case "reporttree": return new kd.bos.report.ReportTree();
            case "reportfilter": return new kd.bos.report.filter.ReportFilter();
            default:
                try {
                    return (Control) Class.forName(kind).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("Unknown control kind " + kind, e);
                }
        }
    }
}
