/*
 * Policy configuration constants, shared by the policy service classes that implement this
 * interface. It declares none yet.
 */
package kd.hr.brm.common.constants;

/**
 * @ClassName PolicyConfigConstants
 * @Description 策略配置常量。
 */
public interface PolicyConfigConstants {
}
