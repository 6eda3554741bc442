package kd.hr.brm.common.constants;

/**
 * @ClassName PolicyConfigConstants
 * @Description 策略配置常量。
 */
public interface PolicyConfigConstants {
}
