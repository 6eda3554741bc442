package kd.hr.brm.common.constants;

/**
 * @ClassName RuleControlConstants
 * @Description 规则控制常量。
 */
public interface RuleControlConstants {
}
