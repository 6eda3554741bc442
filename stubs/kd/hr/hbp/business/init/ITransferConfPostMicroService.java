// Stand-in for the transfer service the platform hands in, written from its callers; the defaults are the
// platform's part: an error prompt per field, and a result holding the rows and the errors by row.
package kd.hr.hbp.business.init;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.init.model.transfer.FieldBean;
import kd.hr.hbp.business.init.model.transfer.RowDataBean;
import kd.hr.hbp.business.init.model.transfer.TransferFieldErrPromptBo;
import kd.hr.hbp.common.mservice.HRMServiceResult;

public interface ITransferConfPostMicroService {
    default TransferFieldErrPromptBo generatedErrPrompt(String entityNumber, RowDataBean mainRow, RowDataBean row,
                                                        FieldBean fieldBean) {
        String msg = fieldBean.getCustomErrorMsg() != null ? fieldBean.getCustomErrorMsg()
                : "字段" + fieldBean.getFieldName() + "引用的数据在当前环境中不存在";
        return new TransferFieldErrPromptBo(entityNumber, fieldBean.getFieldName(), msg);
    }

    default HRMServiceResult buildReturnData(List<RowDataBean> rowDataBeanList,
                                             Map<Object, List<TransferFieldErrPromptBo>> errorMsg) {
        Map<String, Object> data = new HashMap<>();
        data.put("rows", rowDataBeanList);
        data.put("errors", errorMsg);
        return new HRMServiceResult(errorMsg.isEmpty(), data);
    }
}
