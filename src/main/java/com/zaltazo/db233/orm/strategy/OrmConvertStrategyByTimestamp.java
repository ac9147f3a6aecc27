/*
 * Reads a row value as java.sql.Timestamp for autoMatch, from column 1 when the column name is
 * blank or else from the named column.
 */
package com.zaltazo.db233.orm.strategy;

import com.zaltazo.db233.orm.OrmConvertStrategy;

import java.sql.ResultSet;
import java.sql.SQLException;

public class OrmConvertStrategyByTimestamp implements OrmConvertStrategy {


    public static final OrmConvertStrategy instance = new OrmConvertStrategyByTimestamp();

    @Override
    public Object getSingleColumnValueOrAll(ResultSet thisRowRs, Class<?> returnType) throws IllegalAccessException, InstantiationException, SQLException {
        // Unlike getDate, this keeps the time of day down to nanoseconds, and a SQL NULL stays
        // null.
        return thisRowRs.getTimestamp(1);
    }

    @Override
    public Object getValueObjFromResultSetByColumnName(ResultSet thisRowRs, String columnName, Class<?> returnType) throws SQLException, IllegalAccessException, InstantiationException {
        return thisRowRs.getTimestamp(columnName);
    }
}
