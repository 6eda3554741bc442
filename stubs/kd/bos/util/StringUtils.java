// Stand-in for the platform's string utilities, written from its callers.
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
