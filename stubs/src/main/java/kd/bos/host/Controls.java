/*
 * Stand-in host: makes the control of a key of an open form. The form metadata's "controls" names the kind of a
 * non-field key (button, toolbar, label, entrygrid, cardentry, filtergrid, container, tab, wizard, search,
 * progressbar, treeview, scriptedit, attachmentpanel, billlist, filtercontainer, or a class name); a field key gets
 * the edit of its field type, an entry key its grid. Keys not described: "billlistap" of a list is its grid,
 * "filtercontainerap" its filter panel, a key with "toolbar" (or "tb..." ) a toolbar, "btn..." a button, else a
 * plain Control.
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
        if ("billlistap".equals(k)) {
            return new BillList();
        }
        if ("filtercontainerap".equals(k)) {
            return new FilterContainer();
        }
        if (k.contains("toolbar") || k.startsWith("tb")) {
            return new Toolbar();
        }
        if (k.startsWith("btn")) {
            return new Button();
        }
        return new Control();
    }

    private static Control edit(IDataEntityProperty p) {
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
            default:
                try {
                    return (Control) Class.forName(kind).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("Unknown control kind " + kind, e);
                }
        }
    }
}
