/*
 * Prepares and checks imported runtime-rule rows before they are written. specialFieldPackaging
 * handles rows with no policy: it maps each row id to its ruledesignid in brm_ruleruntime, then to
 * that brm_target's number, and stores {id, number} as the id field's custom value.
 * validationConversionData then loads the policies, design rules and targets it needs in one batch
 * each, rebuilds every row's rulecontent from a template, and records a per-row error where a
 * reference cannot be resolved. Target rows depend on the custom value written by
 * specialFieldPackaging, so that call has to come first; a row without the value gets an error on
 * its id field.
 */
package kd.hr.brm.business.service.transfer;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.brm.business.web.RuleServiceHelper;
import kd.hr.brm.business.web.RuleTransferService;
import kd.hr.brm.common.tools.RuleNamesTool;
import kd.hr.hbp.business.init.ITransferConfPostMicroService;
import kd.hr.hbp.business.init.model.transfer.FieldBean;
import kd.hr.hbp.business.init.model.transfer.RowDataBean;
import kd.hr.hbp.business.init.model.transfer.TransferFieldErrPromptBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRStringUtils;

public class RuntimeRuleTransferConfigService {
 /**
  * Builds the error prompts and assembles the final result from the rows and collected errors.
  */
 private final ITransferConfPostMicroService transferConfService;
 private static final String entityNumber = "brm_ruleruntime";

 public RuntimeRuleTransferConfigService(ITransferConfPostMicroService transferConfService) {
  this.transferConfService = transferConfService;
 }

 /**
  * Works in two passes so the database is queried twice in total rather than once per row.
  * Example: row id 101 with policyid "0" whose runtime record has ruledesignid 7, and target 7
  * numbered "T01", ends with custom value {id=7, number="T01"}.
  */
 public void specialFieldPackaging(List<RowDataBean> rowDataBeanList) {
  Set<Long> ids = Sets.newHashSetWithExpectedSize(16);

  for (RowDataBean rowDataBean : rowDataBeanList) {
   FieldBean idFieldBean = getFieldBean("id", rowDataBean.getFieldBeanList());
   FieldBean policyFieldBean = getFieldBean("policyid", rowDataBean.getFieldBeanList());
   // A row counts as a target row when policyid is absent, null, or prints as "0"; the same test
   // is repeated in validationConversionData and collectPolicyRuleAndTargetNumbers, and all three
   // must agree.
   if (idFieldBean != null && (policyFieldBean == null || policyFieldBean.getFieldValue() == null
       || "0".equals(policyFieldBean.getFieldValue().toString()))) {
    // The id value is cast to Long, so an id of any other type throws ClassCastException.
    ids.add((Long) idFieldBean.getFieldValue());
   }
  }
  Map<Long, Long> idToTargetIdMap = Maps.newHashMapWithExpectedSize(16);
  HRBaseServiceHelper runtimeRuleHelper = new HRBaseServiceHelper("brm_ruleruntime");
  QFilter[] qFilters = new QFilter[] {new QFilter("id", "in", ids)};
  // Try-with-resources closes the DataSet even if reading a row fails.
  try (DataSet dataSet = runtimeRuleHelper.queryDataSet(RuleServiceHelper.class.getName() + ".queryRuntimeTargets",
      "id, ruledesignid", qFilters)) {
   for (Row row : dataSet) {
    idToTargetIdMap.put(row.getLong("id"),
        row.getLong("ruledesignid"));
   }
  }
  HRBaseServiceHelper targetHelper = new HRBaseServiceHelper("brm_target");
  DynamicObjectCollection targetDys = targetHelper.queryOriginalCollection(
      "id, number",
      new QFilter[] {new QFilter("id", "in", idToTargetIdMap.values())});

  // Collectors.toMap without a merge function throws IllegalStateException if two target records
  // share an id.
  Map<Long, String> idToNumberMap =
      targetDys.stream().collect(Collectors.toMap(dy -> dy.getLong("id"),
            dy -> dy.getString("number")));

  for (RowDataBean rowDataBean : rowDataBeanList) {
   FieldBean idFieldBean = getFieldBean("id", rowDataBean.getFieldBeanList());
   FieldBean policyFieldBean = getFieldBean("policyid", rowDataBean.getFieldBeanList());
   if (idFieldBean != null && (policyFieldBean == null || policyFieldBean.getFieldValue() == null
       || "0".equals(policyFieldBean.getFieldValue().toString()))) {

    // If no runtime record matched, targetId and targetNumber are both null; the map is still
    // stored, and validation later reports an error on the id field because the number is null.
    Long targetId = idToTargetIdMap.get(idFieldBean.getFieldValue());
    String targetNumber = idToNumberMap.get(targetId);
    Map<String, Object> targetMap = Maps.newHashMapWithExpectedSize(2);
    targetMap.put("id", targetId);
    targetMap.put("number", targetNumber);
    idFieldBean.setCustomValue(targetMap);
   }
  }

 }

 /**
  * Only rows that carry both rulecontent and kbasekey are rewritten or checked; other rows pass
  * through to buildReturnData unchanged. Errors are keyed by the row's primary key.
  */
 public HRMServiceResult validationConversionData(List<RowDataBean> rowDataBeanList) {
  Set<String> targetNumbers = Sets.newHashSetWithExpectedSize(16);
  Map<String, Set<String>> policyRuleMap = Maps.newHashMapWithExpectedSize(16);
  Map<Object, List<TransferFieldErrPromptBo>> errorMsg = Maps.newHashMapWithExpectedSize(16);

  // Collects all numbers first so the three loads below each run as a single "in" query.
  collectPolicyRuleAndTargetNumbers(rowDataBeanList, targetNumbers, policyRuleMap);

  Map<String, DynamicObject> policyMap = queryPolicy(policyRuleMap);
  // Depends on policyMap, because design-rule ids come from the policies' entryrulelist entries.
  Map<Long, DynamicObject> ruleMap = queryDesignRules(policyMap);
  Map<String, DynamicObject> targetMap = queryTargets(targetNumbers);

  for (RowDataBean rowDataBean : rowDataBeanList) {
   FieldBean idFieldBean = getFieldBean("id", rowDataBean.getFieldBeanList());
   FieldBean policyFieldBean = getFieldBean("policyid", rowDataBean.getFieldBeanList());
   FieldBean ruleDesignBean = getFieldBean("ruledesignid", rowDataBean.getFieldBeanList());
   FieldBean ruleContentFieldBean = getFieldBean("rulecontent", rowDataBean.getFieldBeanList());

   FieldBean packagenameFieldBean = getFieldBean("packagename", rowDataBean.getFieldBeanList());

   FieldBean kbasekeyFieldBean = getFieldBean("kbasekey", rowDataBean.getFieldBeanList());
   if (ruleContentFieldBean != null && kbasekeyFieldBean != null) {
    // The package name is replaced before the branch, so it happens for policy rows and target
    // rows alike.
    replacePackageNameField(packagenameFieldBean, kbasekeyFieldBean);

    if (policyFieldBean != null && policyFieldBean.getFieldValue() != null
        && !"0".equals(policyFieldBean.getFieldValue().toString())) {
     // For a policy row, policyid and ruledesignid hold lists of sub-fields; the entry named
     // "number" supplies each reference.
     List<FieldBean> policyValBeans = (List) policyFieldBean.getFieldValue();
     List<FieldBean> ruleValBeans = (List) ruleDesignBean.getFieldValue();
     if (policyValBeans != null && ruleValBeans != null) {
      Optional<FieldBean> policyNumberOp = policyValBeans.stream()
          .filter(bean -> "number".equals(bean.getFieldName())).findAny();
      Optional<FieldBean> ruleNumberOp = ruleValBeans.stream()
          .filter(bean -> "number".equals(bean.getFieldName())).findAny();
      // If either number entry is missing, the row is left unchanged and no error is recorded.
      if (policyNumberOp.isPresent() && ruleNumberOp.isPresent()) {
       String policyNumber = (String) policyNumberOp.get().getFieldValue();
       String ruleNumber = (String) ruleNumberOp.get().getFieldValue();
       DynamicObject policyDy = policyMap.get(policyNumber);
       if (policyDy == null) {
        addErrorMsg(rowDataBean, policyFieldBean, errorMsg);
       } else {
        // The rule must appear in this policy's entryrulelist under the same rulenumber; a rule
        // that exists elsewhere but is not listed here is reported on the ruledesignid field.
        DynamicObjectCollection ruleCol = policyDy.getDynamicObjectCollection("entryrulelist");
        Optional<DynamicObject> ruleDyOp =
            ruleCol.stream().filter(ruleDy -> HRStringUtils.equals(ruleNumber, ruleDy.getString("rulenumber")))
                .findFirst();
        if (ruleDyOp.isPresent()) {
         String template = "/template/normalCondition";

         try {
          // The entry id matches the brm_ruledesign ids loaded by queryDesignRules.
          DynamicObject ruleDy = ruleMap.get(ruleDyOp.get().getLong("id"));
          String ruleRuntimeContent = RuleTransferService.getRuleRuntimeContent(policyDy, ruleDy, template);
          ruleContentFieldBean.setFieldValue(ruleRuntimeContent);
         } catch (Exception exception) {
          // A generation failure aborts the whole call instead of becoming a row error.
          throw new KDBizException(exception, new ErrorCode("", "generate runtimeRule error."), new Object[0]);
         }
        } else {
         addErrorMsg(rowDataBean, ruleDesignBean, errorMsg);
        }
       }
      }
     }
    } else {
     Map<String, Object> targetCustomMap = getCustomValue(idFieldBean.getCustomValue());
     if (targetCustomMap != null && targetCustomMap.get("number") != null) {
      String targetNumber = (String) targetCustomMap.get("number");
      DynamicObject targetDy = targetMap.get(targetNumber);
      if (targetDy == null) {
       // A new FieldBean named ruledesignid that holds the target id, so the error prompt points
       // at that field and shows the missing target.
       ruleDesignBean = new FieldBean("ruledesignid");
       ruleDesignBean.setFieldValue(targetCustomMap.get("id"));
       addErrorMsg(rowDataBean, ruleDesignBean, errorMsg);
      } else {
       String template = "/template/normalTarget";

       try {
        String ruleContent = RuleTransferService.getTargetRuleRuntimeContent(targetDy, template);
        ruleContentFieldBean.setFieldValue(ruleContent);
       } catch (Exception exception) {
        throw new KDBizException(exception, new ErrorCode("", "generate runtimeTarget error."), new Object[0]);
       }
      }
     } else {
      addErrorMsg(rowDataBean, idFieldBean, errorMsg);
     }
    }
   }
  }

  // Rows that were rewritten and the collected errors are merged into one result.
  return this.transferConfService.buildReturnData(rowDataBeanList, errorMsg);
 }

 /**
  * Example: rows (P1,R1), (P1,R2) and a target row with custom number "T01" give policyRuleMap
  * {P1:{R1,R2}} and targetNumbers {"T01"}. Only the map's keys are read later, by queryPolicy.
  */
 private void collectPolicyRuleAndTargetNumbers(List<RowDataBean> rowDataBeanList, Set<String> targetNumbers,
     Map<String, Set<String>> policyRuleMap) {
  for (RowDataBean rowDataBean : rowDataBeanList) {
   FieldBean idFieldBean = getFieldBean("id", rowDataBean.getFieldBeanList());
   FieldBean policyFieldBean = getFieldBean("policyid", rowDataBean.getFieldBeanList());
   FieldBean ruleDesignBean = getFieldBean("ruledesignid", rowDataBean.getFieldBeanList());
   if (policyFieldBean != null && policyFieldBean.getFieldValue() != null
       && !"0".equals(policyFieldBean.getFieldValue().toString())) {
    List<FieldBean> policyValBeans = (List) policyFieldBean.getFieldValue();
    List<FieldBean> ruleValBeans = (List) ruleDesignBean.getFieldValue();
    if (policyValBeans != null && ruleValBeans != null) {
     Optional<FieldBean> policyNumberOp = policyValBeans.stream()
         .filter(bean -> "number".equals(bean.getFieldName())).findAny();
     Optional<FieldBean> ruleNumberOp = ruleValBeans.stream()
         .filter(bean -> "number".equals(bean.getFieldName())).findAny();
     if (policyNumberOp.isPresent() && ruleNumberOp.isPresent()) {
      String policyNumber = (String) policyNumberOp.get().getFieldValue();
      String ruleNumber = (String) ruleNumberOp.get().getFieldValue();
      // getOrDefault followed by putIfAbsent adds to the existing set, or stores a new one on
      // first sight of the policy.
      Set<String> ruleNumbers = policyRuleMap.getOrDefault(policyNumber, Sets.newHashSetWithExpectedSize(16));
      ruleNumbers.add(ruleNumber);
      policyRuleMap.putIfAbsent(policyNumber, ruleNumbers);
     }
    }
   } else {
    Map<String, Object> targetMap = getCustomValue(idFieldBean.getCustomValue());
    if (targetMap != null && targetMap.get("number") != null) {
     String targetNumber = (String) targetMap.get("number");
     targetNumbers.add(targetNumber);
    }
   }
  }

 }

 /**
  * 修改不带云特征标识的规则，添加标识
  * @param packagenameFieldBean 规则文件
  * @param kbasekeyFieldBean 云特征标识
  */
 private void replacePackageNameField(FieldBean packagenameFieldBean, FieldBean kbasekeyFieldBean) {
  // Any existing packagename is overwritten with the default name derived from kbasekey.
  String packageName = RuleNamesTool.getPackageDefaultName((String) kbasekeyFieldBean.getFieldValue());
  packagenameFieldBean.setFieldValue(packageName);
 }

 /**
  * Loads full policy objects, entries included, so entryrulelist can be read later without another
  * query. On duplicate numbers the first loaded object is kept.
  */
 private Map<String, DynamicObject> queryPolicy(Map<String, Set<String>> policyRuleMap) {
  HRBaseServiceHelper policyHelper = new HRBaseServiceHelper("brm_policy_edit");
  DynamicObject[] policyDys = policyHelper.loadDynamicObjectArray(
      new QFilter[] {new QFilter("number", "in", policyRuleMap.keySet())});
  return Arrays.stream(policyDys).collect(Collectors.toMap(policy -> policy.getString("number"),
      Function.identity(), (k1, k2) -> k1));
 }

 private Map<Long, DynamicObject> queryDesignRules(Map<String, DynamicObject> policyMap) {
  // Gathers entry ids from every loaded policy, so one query covers all rules.
  List<Long> ruleIds = policyMap.values().stream()
      .flatMap(policy -> policy.getDynamicObjectCollection("entryrulelist").stream())
      .map(dy -> dy.getLong("id")).collect(Collectors.toList());
  HRBaseServiceHelper ruleHelper = new HRBaseServiceHelper("brm_ruledesign");
  DynamicObject[] ruleDys = ruleHelper.loadDynamicObjectArray(
      new QFilter[] {new QFilter("id", "in", ruleIds)});
  return Arrays.stream(ruleDys).collect(
      Collectors.toMap(rule -> rule.getLong("id"), Function.identity(), (k1, k2) -> k1));
 }

 /**
  * Indexes targets by number, keeping the first object when numbers repeat.
  */
 private Map<String, DynamicObject> queryTargets(Set<String> targetNumbers) {
  HRBaseServiceHelper targetHelper = new HRBaseServiceHelper("brm_target");
  DynamicObject[] targetDys = targetHelper.loadDynamicObjectArray(
      new QFilter[] {new QFilter("number", "in", targetNumbers)});
  return Arrays.stream(targetDys).collect(Collectors.toMap(target -> target.getString("number"),
      Function.identity(), (k1, k2) -> k1));
 }

 /**
  * Returns the first field with that name, or null when the row lacks it.
  */
 private FieldBean getFieldBean(String fieldName, List<FieldBean> fieldBeanList) {
  return fieldBeanList.stream()
      .filter((fieldBean) -> HRStringUtils.equals(fieldName, fieldBean.getFieldName())).findFirst().orElse(null);
 }

 /**
  * Any value that is not a Map, null included, yields null, which callers treat as a missing
  * target reference.
  */
 private Map<String, Object> getCustomValue(Object customVal) {
  if (customVal instanceof Map) {
   return (Map) customVal;
  } else {
   return null;
  }
 }

 /**
  * Appends to the row's existing error list, or creates and stores a new list on the row's first
  * error.
  */
 private void addErrorMsg(RowDataBean rowDataBean, FieldBean fieldBean,
     Map<Object, List<TransferFieldErrPromptBo>> errorMsg) {
  List<TransferFieldErrPromptBo> errors =
      errorMsg.getOrDefault(rowDataBean.getRowPkId(), new ArrayList<>(10));
  TransferFieldErrPromptBo transferFieldErrPromptBo =
      this.transferConfService.generatedErrPrompt(entityNumber, rowDataBean, rowDataBean, fieldBean);
  errors.add(transferFieldErrPromptBo);
  errorMsg.putIfAbsent(rowDataBean.getRowPkId(), errors);
 }
}
