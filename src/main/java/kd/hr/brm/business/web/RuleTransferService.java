/*
 * Renders runtime rule text from a UTF-8 classpath template by replacing its placeholders. A design
 * rule fills package name, rule number, order, and condition and result JSON from RuleTransferTool;
 * a target fills package name, target number, conditions, result and else. The package name comes
 * from the business app and scene numbers, which are read from the policy unless passed in.
 */
package kd.hr.brm.business.web;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.brm.business.util.RuleTransferTool;
import kd.hr.brm.common.tools.RuleNamesTool;

/**
 * @ClassName RuleTransferService
 * @Description 用模板文件把设计时规则、目标转换为运行时规则内容。
 */
public class RuleTransferService {

    private RuleTransferService() {
    }

    /**
     * 场景、业务应用取自策略
     */
    public static String getRuleRuntimeContent(DynamicObject policyDy, DynamicObject designRule, String template)
            throws IOException {
        return getRuleRuntimeContent(policyDy, designRule, policyDy.getString("scene.number"),
                policyDy.getString("bizappid.number"), template);
    }

    /**
     * @param scene 场景编码
     * @param bizApp 业务应用编码
     * @param template 模板资源路径
     */
    public static String getRuleRuntimeContent(DynamicObject policyDy, DynamicObject designRule, String scene,
                                               String bizApp, String template) throws IOException {
        return loadTemplate(template)
                .replace("${packageName}", RuleNamesTool.getPackageDefaultName(RuleNamesTool.getSimpleKey(bizApp, scene)))
                .replace("${ruleNumber}", designRule.getString("rulenumber"))
                .replace("${ruleOrder}", String.valueOf(designRule.getInt("ruleorder")))
                .replace("${conditions}", RuleTransferTool.transferConditionJson(designRule.getString("filtercondition")).toJSONString())
                .replace("${results}", RuleTransferTool.transferResultJson(designRule.getString("filterresult")).toJSONString());
    }

    public static String getTargetRuleRuntimeContent(DynamicObject targetDy, String template) throws IOException {
        String kbaseKey = RuleNamesTool.getSimpleKey(targetDy.getString("bizappid.number"),
                targetDy.getString("scene.number"));
        return loadTemplate(template)
                .replace("${packageName}", RuleNamesTool.getPackageDefaultName(kbaseKey))
                .replace("${targetNumber}", targetDy.getString("number"))
                .replace("${conditions}", RuleTransferTool.transferConditionJson(targetDy.getString("conditions")).toJSONString())
                .replace("${result}", RuleTransferTool.transferTargetResult(targetDy))
                .replace("${else}", RuleTransferTool.transferTargetElse(targetDy));
    }

    private static String loadTemplate(String template) throws IOException {
        try (InputStream in = RuleTransferService.class.getResourceAsStream(template)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
