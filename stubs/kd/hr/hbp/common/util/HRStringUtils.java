// Stand-in for the HR base string utilities, written from their callers.
package kd.hr.hbp.common.util;

import java.util.Objects;

import kd.bos.dataentity.utils.StringUtils;

public class HRStringUtils extends StringUtils {
    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
