/*
 * Turns the current row into a List of its column values in column order, each taken with
 * getObject. The column name is ignored, so both entry points return the whole row.
 */
package com.zaltazo.db233.orm.strategy;

import com.zaltazo.db233.orm.OrmConvertStrategy;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class OrmConvertStrategyByList implements OrmConvertStrategy {

    public static final OrmConvertStrategy instance = new OrmConvertStrategyByList();

    @Override
    public Object getSingleColumnValueOrAll(ResultSet thisRowRs, Class<?> returnType) throws SQLException {

        List<Object> result = new ArrayList<>();
        ResultSetMetaData metaData = thisRowRs.getMetaData();
        // JDBC columns are 1-based, so a three-column row is read at 1..3 and fills list indices
        // 0..2.
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            result.add(thisRowRs.getObject(i));
        }

        return result;
    }

    @Override
    public Object getValueObjFromResultSetByColumnName(ResultSet thisRowRs, String columnName, Class<?> returnType) throws SQLException {
        return getSingleColumnValueOrAll(thisRowRs, returnType);
    }

}
