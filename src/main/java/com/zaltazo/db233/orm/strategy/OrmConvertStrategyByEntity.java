package com.zaltazo.db233.orm.strategy;

import com.zaltazo.db233.crud.utils.EntityUtils;
import com.zaltazo.db233.db.Db;
import com.zaltazo.db233.orm.OrmConvertStrategy;
import com.zaltazo.db233.utils.SqlColumnUtil;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.persistence.Id;

/**
 * Builds an entity with its no-arg constructor, then reads each mapped column through the strategy
 * of its field's type. A field type that no strategy covers is read by the driver as that type, but
 * an @Id field of a key class is built from the key class's columns.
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
            Object value;
            if (fieldStrategy != instance) {
                value = fieldStrategy.getValueObjFromResultSetByColumnName(thisRowRs, entry.getKey(), field.getType());
            } else if (field.isAnnotationPresent(Id.class) && !EntityUtils.isSingleColType(field.getType())) {
                // 联合主键: the key object is built from its own columns
                value = getSingleColumnValueOrAll(thisRowRs, field.getType());
            } else {
                value = thisRowRs.getObject(entry.getKey(), field.getType());
            }
            field.setAccessible(true);
            field.set(entity, value);
        }
        return entity;
    }
}
