// Stand-in for the platform's metadata cache, written from its callers. Entity types are read from the
// plain schema file /metadata/entities.json on the class path; other apps' entities are added by whoever
// seeds their data, through register. A schema maps an entity name to its fields: "text",
// "basedata:<entity>", "mulbasedata:<entity>", "hisbasedata:<entity>", "mulhisbasedata:<entity>",
// "combo:<value>=<name>,...", or an object for an entry; "$audit", "$hismodel" and "$pk": "string" are flags.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.ext.hr.entity.property.HisModelBasedataProp;
import kd.bos.ext.hr.entity.property.MulHisModelBasedataProp;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    static {
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/entities.json")) {
            if (in != null) {
                register(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static MainEntityType getDataEntityType(String entityName) {
        MainEntityType type = TYPES.get(entityName);
        return type != null ? type : new MainEntityType(entityName);
    }

    public static void register(String schemaJson) {
        JSONObject.parseObject(schemaJson).forEach((name, fields) ->
                TYPES.put(name, parse(name, (JSONObject) fields)));
    }

    private static MainEntityType parse(String name, JSONObject fields) {
        MainEntityType type = new MainEntityType(name);
        fields.forEach((field, def) -> {
            if ("$audit".equals(field)) {
                type.audit = (Boolean) def;
            } else if ("$hismodel".equals(field)) {
                type.hisModel = (Boolean) def;
            } else if ("$pk".equals(field)) {
                type.setPrimaryKey(new FieldProp("id", "string".equals(def) ? String.class : Long.class));
            } else if (def instanceof JSONObject) {
                type.getFields().put(field, new EntryProp(field, parse(field, (JSONObject) def)));
            } else {
                type.getFields().put(field, parseField(field, (String) def));
            }
        });
        return type;
    }

    private static FieldProp parseField(String field, String def) {
        String kind = def.contains(":") ? def.substring(0, def.indexOf(':')) : def;
        String arg = def.substring(def.indexOf(':') + 1);
        switch (kind) {
            case "basedata":
                return new BasedataProp(field, arg);
            case "mulbasedata":
                return new MulBasedataProp(field, arg);
            case "hisbasedata":
                return new HisModelBasedataProp(field, arg);
            case "mulhisbasedata":
                return new MulHisModelBasedataProp(field, arg);
            case "combo":
                List<ValueMapItem> items = new ArrayList<>();
                for (String item : arg.split(",")) {
                    String[] valueName = item.split("=", 2);
                    items.add(new ValueMapItem(valueName[0], new LocaleString(valueName[1])));
                }
                return new ComboProp(field, items);
            default:
                return new FieldProp(field, Object.class);
        }
    }
}
