/*
 * Stand-in host: the metadata loader. An entity or form "x" is described by the JSON resource metadata/x.json
 * (shipped by the part that holds its plug-ins, or by stubs for the host's own entities), or by a definition
 * registered at run time (model tables loaded with a user's data). See HOST.md, "Metadata". Besides the field types
 * there: "itemclasstype" (the field naming the entity of an item-class reference) and a basedata field's "itemclass"
 * (its type field), a combo's or decimal's "default" (the value new objects start with; null leaves a number blank), an entry's "dbignore": true (rows a
 * plug-in keeps elsewhere; the ORM does not store them), an entity's "pk": "text" (keyed by strings, e.g. entity numbers),
 * a field's "refprop" ("basefield.property[.property]": a basedata property field, set from the object of the basedata
 * field beside it whenever that field changes), an entry's "rows" (the blank rows a new object starts with).
 */
package kd.bos.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;

public final class Meta {

    private static final Map<String, JSONObject> DEFS = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<IDataEntityProperty, String> REF_PROPS = new ConcurrentHashMap<>();

    private Meta() {
    }

    /** Registers (or replaces) the definition of an entity, e.g. a model table loaded with data. */
    public static void register(String number, JSONObject def) {
        DEFS.put(number, def);
        TYPES.remove(number);
    }

    /** The raw definition of an entity or form, or null when there is none. */
    public static JSONObject def(String number) {
        return DEFS.computeIfAbsent(number, Meta::read);
    }

    /** The blank rows a new object of the entity starts with in its entry ("rows" of the entry's definition). */
    public static int defaultRows(String number, String entry) {
        JSONObject entries = def(number) == null ? null : def(number).getJSONObject("entries");
        JSONObject e = entries == null ? null : entries.getJSONObject(entry);
        return e == null ? 0 : e.getIntValue("rows");
    }

    public static boolean exists(String number) {
        return number != null && def(number) != null;
    }

    /** The numbers of every entity and form: registered ones and those with a metadata/*.json on the class path. */
    public static Set<String> numbers() {
        Set<String> numbers = new TreeSet<>(DEFS.keySet());
        try {
            Enumeration<URL> dirs = Thread.currentThread().getContextClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                if ("file".equals(url.getProtocol())) {
                    String[] files = new File(url.toURI()).list();
                    for (String f : files == null ? new String[0] : files) {
                        if (f.endsWith(".json")) {
                            numbers.add(f.substring(0, f.length() - 5));
                        }
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    JarURLConnection conn = (JarURLConnection) url.openConnection();
                    conn.setUseCaches(false);
                    try (JarFile jar = conn.getJarFile()) {
                        for (JarEntry e : Collections.list(jar.entries())) {
                            String n = e.getName();
                            if (n.startsWith("metadata/") && n.endsWith(".json") && n.indexOf('/', 9) < 0) {
                                numbers.add(n.substring(9, n.length() - 5));
                            }
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return numbers;
    }

    /** The entity type of a form or entity; its tables exist once it is returned. */
    public static MainEntityType type(String number) {
        MainEntityType type = TYPES.get(number);
        if (type == null) {
            JSONObject def = def(number);
            if (def == null) {
                throw new IllegalArgumentException("No metadata for entity " + number);
            }
            String entity = def.getString("entity");
            if (entity != null && !entity.equals(number)) {
                return type(entity);
            }
            type = build(number, def);
            Tables.ensure(type);
            TYPES.put(number, type);
        }
        return type;
    }

    /** Where a type built here sits: its entity number, then the entry or multi-basedata names down to it; null for other types. */
    public static List<String> pathOf(DynamicObjectType type) {
        for (Map.Entry<String, MainEntityType> e : TYPES.entrySet()) {
            List<String> path = new ArrayList<>(List.of(e.getKey()));
            if (find(e.getValue(), type, path)) {
                return path;
            }
        }
        return null;
    }

    private static boolean find(DynamicObjectType at, DynamicObjectType type, List<String> path) {
        if (at == type) {
            return true;
        }
        for (IDataEntityProperty p : at.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                path.add(p.getName());
                if (find(((DynamicCollectionProperty) p).getItemType(), type, path)) {
                    return true;
                }
                path.remove(path.size() - 1);
            }
        }
        return false;
    }

    /** The type at a path given by pathOf. */
    public static DynamicObjectType typeAt(List<String> path) {
        DynamicObjectType type = type(path.get(0));
        for (String name : path.subList(1, path.size())) {
            type = ((DynamicCollectionProperty) type.getProperty(name)).getItemType();
        }
        return type;
    }

    private static JSONObject read(String number) {
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("metadata/" + number + ".json")) {
            if (in == null) {
                return null;
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static MainEntityType build(String number, JSONObject def) {
        String kind = def.getString("type");
        MainEntityType type = "bill".equals(kind) ? new BillEntityType(number)
                : "basedata".equals(kind) ? new BasedataEntityType(number) : new MainEntityType(number);
        type.setFormType(kind);
        type.setAlias("t_" + number);
        type.setDisplayName(new LocaleString(def.getString("name") == null ? number : def.getString("name")));
        fill(type, def, "fid");
        return type;
    }

    private static void fill(EntityType type, JSONObject def, String pkColumn) {
        PKFieldProp pk = "text".equals(def.getString("pk")) ? new VarcharProp() : new LongProp();
        pk.setName("id");
        pk.setAlias(pkColumn);
        type.addProperty(pk);
        type.setPrimaryKey(pk);
        if (type instanceof EntryType) {
            IntegerProp seq = new IntegerProp();
            seq.setName("seq");
            seq.setAlias("fseq");
            type.addProperty(seq);
        }
        JSONObject fields = def.getJSONObject("fields");
        if (fields != null) {
            for (String name : fields.keySet()) {
                type.addProperty(field(type, name, fields.get(name)));
            }
        }
        JSONObject entries = def.getJSONObject("entries");
        if (entries != null) {
            for (String name : entries.keySet()) {
                boolean sub = type instanceof EntryType;
                EntryType item = sub ? new SubEntryType(name) : new EntryType(name);
                item.setAlias(type.getAlias() + "_" + name);
                item.setParent(type);
                fill(item, entries.getJSONObject(name), sub ? "fdetailid" : "fentryid");
                EntryProp prop = sub ? new SubEntryProp() : new EntryProp();
                prop.setName(name);
                prop.setAlias("");
                prop.setDbIgnore(entries.getJSONObject(name).getBooleanValue("dbignore"));
                prop.setItemType(item);
                type.addProperty(prop);
            }
        }
    }

    private static DynamicProperty field(DynamicObjectType owner, String name, Object spec) {
        JSONObject opts = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
        String kind = spec instanceof JSONObject ? opts.getString("type") : String.valueOf(spec);
        String ref = null;
        int colon = kind.indexOf(':');
        if (colon > 0) {
            ref = kind.substring(colon + 1);
            kind = kind.substring(0, colon);
        }
        DynamicProperty p;
        switch (kind) {
            case "long": p = new LongProp(); break;
            case "integer": p = new IntegerProp(); break;
            case "decimal": {
                DecimalProp dec = new DecimalProp();
                if (opts.containsKey("default")) {
                    dec.setDefaultValue(opts.getBigDecimal("default"));
                }
                p = dec;
                break;
            }
            case "boolean": {
                BooleanProp bool = new BooleanProp();
                bool.setDefaultValue(opts.getBooleanValue("default"));
                p = bool;
                break;
            }
            case "date": p = new DateProp(); break;
            case "datetime": p = new DateTimeProp(); break;
            case "largetext": p = new LargeTextProp(); break;
            case "multilang": p = new MuliLangTextProp(); break;
            case "combo": {
                ComboProp combo = new ComboProp();
                combo.setDefaultValue(opts.getString("default"));
                JSONObject items = opts.getJSONObject("items");
                if (items != null) {
                    for (String value : items.keySet()) {
                        combo.getComboItems().add(new ValueMapItem(null, value, new LocaleString(items.getString(value))));
                    }
                }
                p = combo;
                break;
            }
            case "bigint": p = new BigIntProp(); break;
            case "assistant": {
                AssistantProp asst = new AssistantProp();
                asst.setBaseEntityId("bos_assistantdata_detail");
                asst.setAsstTypeId(ref);
                p = asst;
                break;
            }
            case "itemclasstype": p = new kd.bos.entity.property.ItemClassTypeProp(); break;
            case "parent":
            case "basedata": {
                BasedataProp bd = "parent".equals(kind) ? new ParentBasedataProp()
                        : opts.containsKey("itemclass") ? new kd.bos.entity.property.ItemClassProp() : new BasedataProp();
                if (bd instanceof kd.bos.entity.property.ItemClassProp) {
                    ((kd.bos.entity.property.ItemClassProp) bd).setTypePropName(opts.getString("itemclass"));
                }
                bd.setBaseEntityId(ref);
                bd.setMustInput(opts.getBooleanValue("must"));
                p = bd;
                break;
            }
            case "mulbasedata": {
                MulBasedataProp mul = new MulBasedataProp();
                mul.setBaseEntityId(ref);
                DynamicObjectType item = new DynamicObjectType(name);
                item.setAlias(owner.getAlias() + "_" + name);
                PKFieldProp pk = new LongProp();
                pk.setName("pkid");
                pk.setAlias("fpkid");
                item.addProperty(pk);
                item.setPrimaryKey(pk);
                BasedataProp target = new BasedataProp();
                target.setName("fbasedataid");
                target.setAlias("fbasedataid");
                target.setBaseEntityId(ref);
                item.addProperty(target);
                mul.setItemType(item);
                p = mul;
                break;
            }
            default: p = new TextProp();
        }
        p.setName(name);
        p.setAlias(p instanceof MulBasedataProp ? "" : "f" + name);
        if (opts.getString("name") != null) {
            p.setDisplayName(new LocaleString(opts.getString("name")));
        }
        if (p instanceof FieldProp) {
            ((FieldProp) p).setMustInput(opts.getBooleanValue("must"));
        }
        if (opts.getString("refprop") != null) {
            REF_PROPS.put(p, opts.getString("refprop"));
        }
        return p;
    }

    /** Sets the basedata property fields of a row that show properties of its basedata field (see "refprop"). */
    public static void fillRefProps(kd.bos.dataentity.entity.DynamicObject row, String basedataField) {
        for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
            String ref = REF_PROPS.get(p);
            if (ref != null && ref.startsWith(basedataField + ".")) {
                Object value = row.get(basedataField);
                for (String name : ref.substring(basedataField.length() + 1).split("\\.")) {
                    value = value instanceof kd.bos.dataentity.entity.DynamicObject ? ((kd.bos.dataentity.entity.DynamicObject) value).get(name) : null;
                }
                row.set(p.getName(), value == null ? null : value.toString());
            }
        }
    }
}
