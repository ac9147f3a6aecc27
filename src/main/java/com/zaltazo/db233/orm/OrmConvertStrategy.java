package com.zaltazo.db233.orm;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

/**
 * ORM 策略, 改变 Object 自动匹配的映射
 * 1个参数: 数组  : List<String>
 *
 */
public interface OrmConvertStrategy {

    /**
     * 默认 Row 映射策略
     *
     * @param thisRowRs
     * @param columnName
     * @param returnType
     * @param columName2FieldMap
     * @return
     * @throws SQLException
     * @throws IllegalAccessException
     * @throws InstantiationException
     */
    default Object autoMatch(ResultSet thisRowRs, @Nullable String columnName, @Nullable Class<?> returnType, Map<String, Field> columName2FieldMap) throws SQLException, IllegalAccessException, InstantiationException {


        // A non-empty field map takes priority over columnName. A null map counts as empty.
        boolean isNoColumnNames = MapUtils.isEmpty(columName2FieldMap);

        // 1. 逐行 to 对象
        if (!isNoColumnNames) {
            // columnName is passed as null on purpose: whole-row mapping uses the field map, not a
            // single column.
            return objectConvert(thisRowRs, null, returnType, columName2FieldMap);
        }


        // Null, empty or whitespace-only names all count as blank. They fall back to column 1, or
        // to every column in the List and Map strategies.
        if (StringUtils.isBlank(columnName)) {
            return getSingleColumnValueOrAll(thisRowRs, returnType);
        } else {
            return getValueObjFromResultSetByColumnName(thisRowRs, columnName, returnType);

        }
    }


    /**
     * 从结果集获取唯一一列的数据
     *
     * @param thisRowRs
     * @param returnType
     * @return
     */
    Object getSingleColumnValueOrAll(ResultSet thisRowRs, Class<?> returnType) throws IllegalAccessException, InstantiationException, SQLException;


    /**
     * 从 resultSet 按列名获取值
     *
     * @param thisRowRs
     * @param columnName
     * @return
     */
    Object getValueObjFromResultSetByColumnName(ResultSet thisRowRs, String columnName, Class<?> returnType) throws SQLException, IllegalAccessException, InstantiationException;


    /**
     * Object convert
     *
     * @param thisRowRs
     * @param columnName
     * @param returnType
     * @param haveAnnoFields
     * @return
     * @throws SQLException
     * @throws IllegalAccessException
     * @throws InstantiationException
     */
    default Object objectConvert(ResultSet thisRowRs, String columnName, Class<?> returnType, Map<String, Field> haveAnnoFields)
            throws SQLException, IllegalAccessException, InstantiationException {
        // The default yields null. A strategy must override this for a non-empty field map to
        // produce an object.
        return null;
    }
}
