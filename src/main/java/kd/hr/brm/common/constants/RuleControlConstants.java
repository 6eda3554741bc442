/*
 * Rule control constants, shared by RuleTransferTool, which implements this interface. It declares
 * none yet.
 */
package kd.hr.brm.common.constants;

/**
 * @ClassName RuleControlConstants
 * @Description 规则控制常量。
 */
public interface RuleControlConstants {
}
