/*
 * Interprets dot-separated rule parameter codes by their segment count: three or four segments
 * name field 2 of entity 1, and five or six name field 4 of entry entity 3. Each helper splits on
 * dots and branches on that count to shorten a code, extract a field name, or resolve field
 * metadata through EntityMetadataCache.
 */
package kd.hr.brm.business.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 规则引擎属性字段工具类
 */
public class FieldUtil {

	
	/**
	 * 获取决策表头对应的实体编码
	 * @param headNum
	 * @return
	 */
	public static String getEntityNumForDecisionTab(String headNum) {
		// Needs at least two segments, since the fallback reads numSp[1]. Six or four segments
		// resolve a basedata field to its base entity, and give null for any other field type.
		String[] numSp = headNum.split("\\.");
		String keyNum;
		if (numSp.length == 6) {
			keyNum = getBaseDataFieldEntityNum(numSp[3], numSp[4]);
		} else if (numSp.length == 4) {
            // 单据表头的基础资料
			keyNum = getBaseDataFieldEntityNum(numSp[1], numSp[2]);
        } else {
			keyNum = numSp[1];
		}
		return keyNum;
	}
	
	/**
	 * 规则策略参数是否一致
	 * @param paramCode
	 * @param paramNumber
	 * @return
	 */
	public static boolean paramEquals(String paramCode, String paramNumber) {
		if (paramNumber.contains(".")) {// 规则条件参数格式
			String[] field = paramNumber.split("\\.");
			if (field.length == 5 || field.length == 6) {// 分录字段（含基础资料 ID）
				// Drops segment 3 and any segment 5, so p.ent.entry.sub.f.id becomes
				// p.ent.entry.f.
				paramNumber = field[0] + "." + field[1] + "." + field[2] + "." + field[4];
			} else if (field.length == 4) {
				// 单据表头的基础资料 ID 显示
				paramNumber = field[0] + "." + field[1] + "." + field[2];
			} else if (field.length == 3) {
				// 动态对象直接选择主键 ID 显示
				if ("id".equals(field[2])) {
					// p.obj.id reduces to p; other three-segment codes stay as they are.
					paramNumber = paramNumber.substring(0, paramNumber.indexOf("."));
				}
			}
		}
		return HRStringUtils.equals(paramCode, paramNumber);
	}

   

	/**
	 * 获取字段
	 * @param props
	 * @return
	 */
	public static String getPropName(String[] props) {
		String propName = "";
		// Other lengths give the empty string, which InputParamUtil skips.
		if (props.length == 3 || props.length == 4) {
			// 单据字段（含基础资料 ID） | 动态对象字段
			propName = props[2];
		}
		if (props.length == 5 || props.length == 6) {
			// 分录字段（含基础资料 ID）
			propName = props[2] + "." + props[4];
		}
		return propName;
	}
	
	/**
	 * 去除ID参数
	 * @param paramNumber
	 * @return
	 */
	public static String getPropNumber(String paramNumber) {
		String[] fields = paramNumber.split("\\.");
		// p.ent.entry.sub.f.id becomes p.ent.entry.f.id here, then p.ent.entry.f after removeId.
		if (fields.length == 5) {
			// 分录字段（含基础资料 ID）
			paramNumber = fields[0] + "." + fields[1] + "." + fields[2] + "." + fields[4];
		} else if (fields.length == 6) {
			// 二级分录字段（含基础资料 ID）
			paramNumber = fields[0] + "." + fields[1] + "." + fields[2] + "." + fields[4] + "." + fields[5];
		}
		return removeId(paramNumber);
	}
	
	/**
	 * 获取字段属性
	 * @param paramNumber
	 * @return
	 */
	public static IDataEntityProperty getProperty(String paramNumber) {
		String[] fields = paramNumber.split("\\.");
		IDataEntityProperty property = null;
		// Any other segment count returns null.
		if (fields.length == 5 || fields.length == 6) {
	        // 分录字段（含基础资料 ID）
			property = EntityMetadataCache.getDataEntityType(fields[3]).getFields().get(fields[4]);
		} else if (fields.length == 3  || fields.length == 4) {
			// 单据字段（含基础资料 ID） | 动态对象字段
			property = EntityMetadataCache.getDataEntityType(fields[1]).getFields().get(fields[2]);
        }
		return property;
	}

	
	private static String removeId(String number) {
		if (number.endsWith(".id")) {
			// Three is the length of the .id suffix.
			return number.substring(0, number.length() - 3);
		}
		return number;
	}
	
    private static String getBaseDataFieldEntityNum(String entityNum, String fieldNum) {
        IDataEntityProperty property = EntityMetadataCache.getDataEntityType(entityNum).getFields().get(fieldNum);
        // A missing field gives null, which fails both instanceof tests and so also returns null.
        if (property instanceof BasedataProp) {
            return ((BasedataProp) property).getBaseEntityId();
        } else if (property instanceof MulBasedataProp) {
            return ((MulBasedataProp) property).getBaseEntityId();
        }
        return null;
    }
    
}
