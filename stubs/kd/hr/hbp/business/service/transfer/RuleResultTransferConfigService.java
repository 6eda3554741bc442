// Stand-in for the platform's rule-result transfer service, written from its callers: the same conversion as
// for conditions, over the results of a rule JSON field.
package kd.hr.hbp.business.service.transfer;

import kd.hr.hbp.business.init.ITransferConfPostMicroService;

public class RuleResultTransferConfigService extends RuleConditionTransferConfigService {
    public RuleResultTransferConfigService(ITransferConfPostMicroService transferConfService) {
        super(transferConfService, "resultList");
    }
}
