// Stand-in host: the data model of an open form (IDataModel).
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.algo.Expr;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/**
 * One value per definition field, kept in the data entity (a DynamicObject). setValue converts:
 * basedata <- id or DynamicObject (loaded from the store); mulbasedata <- ids/objects (rows with
 * fbasedataid and fbasedataid_id); text <- any CharSequence; integer <- a number (null: 0); the
 * rest as given. A set that changes the value fires propertyChanged, except between beginInit and endInit.
 */
public class FormModel implements IDataModel {
    private final FormDefinition definition;
    private final DynamicObject dataEntity = new DynamicObject();
    private final MainEntityType entityType;
    private Consumer<PropertyChangedArgs> listener = e -> { };
    private int initDepth;

    public FormModel(FormDefinition definition) {
        this.definition = definition;
        this.entityType = new MainEntityType(definition.formId());
        for (FormDefinition.Field f : definition.fields().values()) {
            if (f.isFilterGrid()) {
                continue;
            }
            Object v = convert(f.key(), f.defaultValue());
            if (v == null && "boolean".equals(f.type())) {
                v = Boolean.FALSE;
            }
            dataEntity.set(f.key(), v);
        }
    }

    /** Receives the propertyChanged events (the host passes them to the plug-in). */
    public void setListener(Consumer<PropertyChangedArgs> listener) {
        this.listener = listener;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        }
    }

    public boolean isInit() {
        return initDepth > 0;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return entityType;
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.values().containsKey(key) ? dataEntity.values().get(key) : dataEntity.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        Object old = getValue(key);
        Object now = convert(key, value);
        dataEntity.set(key, now);
        if (initDepth == 0 && !same(old, now)) {
            IDataEntityProperty property = () -> key;
            listener.accept(new PropertyChangedArgs(property, new ChangeData[]{new ChangeData(old, now)}));
        }
    }

    /** The value setValue would store for the key. */
    public Object convert(String key, Object value) {
        FormDefinition.Field f = definition.field(key);
        if (f == null) {
            return value;
        }
        if (f.isBasedata()) {
            return toBasedata(f.entity(), value);
        }
        if (f.isMulBasedata()) {
            return toMulBasedata(f.entity(), value);
        }
        if ("text".equals(f.type()) && value instanceof CharSequence s) {
            return s.toString();
        }
        if ("integer".equals(f.type())) {
            // an integer field holds an Integer; null stores 0
            return value == null ? 0 : new java.math.BigDecimal(String.valueOf(value).trim()).intValue();
        }
        return value;
    }

    /** A basedata value: the document of the entity with that id (null for null, 0 or an absent id). */
    public static DynamicObject toBasedata(String entity, Object value) {
        if (value instanceof DynamicObject d && d.values().containsKey("fbasedataid")) {
            value = d.get("fbasedataid");
        }
        if (value == null) {
            return null;
        }
        Object id = value instanceof DynamicObject d ? d.getPkValue() : value;
        if (id instanceof String s && s.trim().matches("-?\\d+")) {
            id = Long.parseLong(s.trim());
        }
        if (id == null || (id instanceof Number n && n.longValue() == 0L)) {
            return null;
        }
        DynamicObject found = entity == null ? null : DataStore.find(entity, id);
        if (found != null) {
            return found;
        }
        if (value instanceof DynamicObject d) {
            return d;
        }
        if (entity == null) {
            DynamicObject o = new DynamicObject();
            o.set("id", id);
            return o;
        }
        return null;
    }

    /** A multi-basedata value: one row (fbasedataid, fbasedataid_id) per basedata found. */
    public static MulBasedataDynamicObjectCollection toMulBasedata(String entity, Object value) {
        MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection();
        List<Object> items = new ArrayList<>();
        if (value instanceof Collection<?> c) {
            items.addAll(c);
        } else if (value instanceof Object[] a) {
            items.addAll(Arrays.asList(a));
        } else if (value instanceof long[] a) {
            Arrays.stream(a).forEach(items::add);
        } else if (value != null) {
            items.add(value);
        }
        for (Object item : items) {
            DynamicObject basedata = toBasedata(entity, item);
            if (basedata != null) {
                DynamicObject row = new DynamicObject();
                row.set("fbasedataid", basedata);
                row.set("fbasedataid_id", basedata.getPkValue());
                rows.add(row);
            }
        }
        return rows;
    }

    /** Equal values: basedata by id, multi-basedata by their ids, the rest by value. */
    static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject x && b instanceof DynamicObject y) {
            return Expr.same(x.getPkValue(), y.getPkValue());
        }
        if (a instanceof MulBasedataDynamicObjectCollection x && b instanceof MulBasedataDynamicObjectCollection y) {
            if (x.size() != y.size()) {
                return false;
            }
            for (int i = 0; i < x.size(); i++) {
                if (!Expr.same(x.get(i).get("fbasedataid_id"), y.get(i).get("fbasedataid_id"))) {
                    return false;
                }
            }
            return true;
        }
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number || b instanceof Number) {
            return Expr.same(a, b);
        }
        return Objects.equals(a, b);
    }
}
