package com.zaltazo.db233.orm.strategy;

import com.zaltazo.db233.db.Db;
import com.zaltazo.db233.orm.OrmConvertStrategy;
import com.zaltazo.db233.utils.SqlColumnUtil;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * Builds an entity with its no-arg constructor, then reads each mapped column through the strategy
 * of its field's type. A field type that no strategy covers is read by the driver as that type.
 */
public class OrmConvertStrategyByEntity implements OrmConvertStrategy {

    public static final OrmConvertStrategy instance = new OrmConvertStrategyByEntity();

    @Override
    public Object getSingleColumnValueOrAll(ResultSet thisRowRs, Class<?> returnType) throws IllegalAccessException, InstantiationException, SQLException {
        return objectConvert(thisRowRs, null, returnType, SqlColumnUtil.getColumnName2FieldMap(returnType));
    }

    @Override
    public Object getValueObjFromResultSetByColumnName(ResultSet thisRowRs, String columnName, Class<?> returnType) throws SQLException, IllegalAccessException, InstantiationException {
        return getSingleColumnValueOrAll(thisRowRs, returnType);
    }

    @Override
    public Object objectConvert(ResultSet thisRowRs, String columnName, Class<?> returnType, Map<String, Field> haveAnnoFields)
            throws SQLException, IllegalAccessException, InstantiationException {
        Object entity = returnType.newInstance();
        for (Map.Entry<String, Field> entry : haveAnnoFields.entrySet()) {
            Field field = entry.getValue();
            OrmConvertStrategy fieldStrategy = Db.getOrmConvertStrategy(field.getType());
            Object value = fieldStrategy == instance
                    ? thisRowRs.getObject(entry.getKey(), field.getType())
                    : fieldStrategy.getValueObjFromResultSetByColumnName(thisRowRs, entry.getKey(), field.getType());
            field.setAccessible(true);
            field.set(entity, value);
        }
        return entity;
    }
}
