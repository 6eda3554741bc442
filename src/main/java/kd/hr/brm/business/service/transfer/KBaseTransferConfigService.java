/*
 * Works on lists of transfer rows in two separate steps: one blanks the "serializeddata" field of
 * each row, and the other collects every row's non-null "kbasekey" value and passes them to
 * MessageUtil in a single batch call.
 */
package kd.hr.brm.business.service.transfer;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;

import kd.hr.brm.business.util.MessageUtil;
import kd.hr.hbp.business.init.model.transfer.FieldBean;
import kd.hr.hbp.business.init.model.transfer.RowDataBean;

public class KBaseTransferConfigService {
    /**
     * 数据清洗
     */
    public void clearSerializedData(List<RowDataBean> rowDataBeanList){
        for (RowDataBean rowDataBean : rowDataBeanList){
            // 清理序列化json字符串
            Optional<FieldBean> serializeDataFieldOp = rowDataBean.getFieldBeanList().stream()
                    .filter(fieldBean ->"serializeddata".equals(fieldBean.getFieldName())).findAny();
            // If several fields share the name, only the one returned by findAny is cleared; rows
            // without the field are left unchanged.
            serializeDataFieldOp.ifPresent(serializeDataField -> serializeDataField.setFieldValue(null));
        }
    }

    public void addKbase(List<RowDataBean> rowDataBeanList){

        List<String> kbaseKeys = Lists.newArrayListWithCapacity(10);
        for (RowDataBean rowDataBean : rowDataBeanList) {
            rowDataBean.getFieldBeanList().stream()
                    .filter(fieldBean -> "kbasekey".equals(fieldBean.getFieldName()))
                    .findAny()
                    .ifPresent(fieldBean -> {
                        // Null keys are skipped but duplicates are kept, so the batch can contain
                        // repeats; the cast requires a String value.
                        if (fieldBean.getFieldValue() != null) {
                            kbaseKeys.add((String) fieldBean.getFieldValue());
                        }
                    });
        }
        // The batch call is skipped entirely when no row has a key, for example on an empty input
        // list.
        if(!kbaseKeys.isEmpty()){
            MessageUtil.addKbaseBatch(kbaseKeys);
        }
    }
}
