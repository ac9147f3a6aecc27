/*
 * Turns the current row into a HashMap from column name to its getObject value. The column name
 * argument is ignored, so both entry points return every column.
 */
package com.zaltazo.db233.orm.strategy;

import com.zaltazo.db233.orm.OrmConvertStrategy;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class OrmConvertStrategyByMap implements OrmConvertStrategy {

    public static final OrmConvertStrategy instance = new OrmConvertStrategyByMap();

    @Override
    public Object getSingleColumnValueOrAll(ResultSet thisRowRs, Class<?> returnType) throws SQLException {

        Map<String, Object> result = new HashMap<>();
        ResultSetMetaData metaData = thisRowRs.getMetaData();
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            // Columns with the same name keep only the last one's value, because put overwrites
            // the earlier key. HashMap also does not keep column order.
            result.put(metaData.getColumnName(i), thisRowRs.getObject(i));
        }

        return result;
    }

    @Override
    public Object getValueObjFromResultSetByColumnName(ResultSet thisRowRs, String columnName, Class<?> returnType) throws SQLException {
        return getSingleColumnValueOrAll(thisRowRs, returnType);
    }

}
