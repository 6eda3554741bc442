// Stand-in for the platform's rule-condition transfer service, written from its callers. In a rule JSON field,
// each condition that compares a base-data parameter with constant ids has those ids turned into key values
// ({number}) on export, kept as the field's custom value by condition index, and back into this
// environment's ids on import; a row whose key values are not all found keeps its JSON and gets an error.
package kd.hr.hbp.business.service.transfer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.hr.hbp.business.init.ITransferConfPostMicroService;
import kd.hr.hbp.business.init.model.transfer.FieldBean;
import kd.hr.hbp.business.init.model.transfer.RowDataBean;
import kd.hr.hbp.business.init.model.transfer.TransferFieldErrPromptBo;

public class RuleConditionTransferConfigService {
    private final ITransferConfPostMicroService transferConfService;
    private final String listKey;

    public RuleConditionTransferConfigService(ITransferConfPostMicroService transferConfService) {
        this(transferConfService, "conditionList");
    }

    protected RuleConditionTransferConfigService(ITransferConfPostMicroService transferConfService, String listKey) {
        this.transferConfService = transferConfService;
        this.listKey = listKey;
    }

    public void specialFieldPackaging(String fieldName, List<RowDataBean> rowDataBeanList) {
        for (RowDataBean row : rowDataBeanList) {
            FieldBean field = getField(row, fieldName);
            JSONArray items = getItems(field);
            if (items == null) {
                continue;
            }
            Map<String, List<Map<String, Object>>> keyValues = new HashMap<>();
            for (int i = 0; i < items.size(); i++) {
                String entity = getBaseEntity(items.getJSONObject(i));
                if (entity == null) {
                    continue;
                }
                List<Object> ids = Arrays.stream(items.getJSONObject(i).getString("value").split(","))
                        .map(id -> id.trim().matches("\\d+") ? (Object) Long.valueOf(id.trim()) : id.trim())
                        .collect(Collectors.toList());
                Map<String, Map<String, Object>> found = SpecialFieldTransferConfigUtil.getBaseDataKeyValueMap(
                        Collections.singleton(entity), Collections.singletonMap(entity, ids), transferConfService);
                keyValues.put(String.valueOf(i), ids.stream().map(id -> found.get(entity + "|" + id))
                        .filter(Objects::nonNull).collect(Collectors.toList()));
            }
            field.setCustomValue(keyValues);
        }
    }

    @SuppressWarnings("unchecked")
    public Map<Object, List<TransferFieldErrPromptBo>> validationConversionData(String entityNumber, String fieldName,
            RowDataBean parentRow, List<RowDataBean> rowDataBeanList) {
        Map<Object, List<TransferFieldErrPromptBo>> errorMsg = new HashMap<>();
        for (RowDataBean row : rowDataBeanList) {
            FieldBean field = getField(row, fieldName);
            JSONObject json = parse(field);
            Object custom = field == null ? null : field.getCustomValue();
            if (json == null || custom == null) {
                continue;
            }
            Map<String, List<Map<String, Object>>> keyValues = custom instanceof String
                    ? (Map) JSON.parseObject((String) custom) : (Map<String, List<Map<String, Object>>>) custom;
            JSONArray items = json.getJSONArray(listKey);
            List<String> missing = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                String entity = getBaseEntity(items.getJSONObject(i));
                List<Map<String, Object>> values = keyValues.get(String.valueOf(i));
                if (entity == null || values == null) {
                    continue;
                }
                Map<String, Set<Object>> keyFields = new LinkedHashMap<>();
                values.forEach(value -> value.forEach((key, val) -> keyFields.computeIfAbsent(key, k -> new HashSet<>()).add(val)));
                Map<String, String> keyToId = SpecialFieldTransferConfigUtil.queryDataResultMap(
                        Collections.singletonMap(entity, keyFields), new HashMap<>(), null).get(entity);
                List<String> ids = new ArrayList<>();
                for (Map<String, Object> value : values) {
                    String key = value.values().stream().map(String::valueOf).collect(Collectors.joining("|"));
                    if (keyToId.containsKey(key)) {
                        ids.add(keyToId.get(key));
                    } else {
                        missing.add(entity + ":" + key);
                    }
                }
                items.getJSONObject(i).put("value", String.join(",", ids));
            }
            if (missing.isEmpty()) {
                field.setFieldValue(json.toJSONString());
            } else {
                field.setCustomErrorMsg("数据在当前环境中不存在：" + missing);
                RowDataBean mainRow = parentRow == null ? row : parentRow;
                errorMsg.computeIfAbsent(mainRow.getRowPkId(), key -> new ArrayList<>())
                        .add(transferConfService.generatedErrPrompt(entityNumber, mainRow, row, field));
            }
        }
        return errorMsg;
    }

    private static FieldBean getField(RowDataBean row, String fieldName) {
        return row.getFieldBeanList().stream().filter(field -> fieldName.equals(field.getFieldName())).findFirst().orElse(null);
    }

    private JSONObject parse(FieldBean field) {
        if (field == null || !(field.getFieldValue() instanceof String) || ((String) field.getFieldValue()).isEmpty()) {
            return null;
        }
        JSONObject json = JSON.parseObject((String) field.getFieldValue());
        return json.getJSONArray(listKey) == null ? null : json;
    }

    private JSONArray getItems(FieldBean field) {
        JSONObject json = parse(field);
        return json == null ? null : json.getJSONArray(listKey);
    }

    /**
     * The base-data entity a constant-valued parameter refers to: p.entity.id, p.entity.field.id or
     * p.entity.entry.entryentity.field.id; null for other parameters.
     */
    private static String getBaseEntity(JSONObject item) {
        String param = item.getString("param");
        String valueType = item.getString("valueType");
        String value = item.getString("value");
        if (!"dynamicObject".equals(item.getString("paramType")) || param == null || value == null || value.isEmpty()
                || "1".equals(valueType) || "3".equals(valueType)) {
            return null;
        }
        String[] seg = param.split("\\.");
        if (seg.length == 3) {
            return seg[1];
        }
        if (seg.length != 4 && seg.length != 6) {
            return null;
        }
        IDataEntityProperty prop = EntityMetadataCache.getDataEntityType(seg[seg.length - 3]).getAllFields().get(seg[seg.length - 2]);
        if (prop instanceof BasedataProp) {
            return ((BasedataProp) prop).getBaseEntityId();
        }
        return prop instanceof MulBasedataProp ? ((MulBasedataProp) prop).getBaseEntityId() : null;
    }
}
