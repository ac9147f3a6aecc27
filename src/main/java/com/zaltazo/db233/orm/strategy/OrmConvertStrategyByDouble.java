/*
 * Reads a row value as a double for autoMatch, from column 1 when the column name is blank or else
 * from the named column.
 */
package com.zaltazo.db233.orm.strategy;

import com.zaltazo.db233.orm.OrmConvertStrategy;

import java.sql.ResultSet;
import java.sql.SQLException;

public class OrmConvertStrategyByDouble implements OrmConvertStrategy {


    public static final OrmConvertStrategy instance = new OrmConvertStrategyByDouble();

    @Override
    public Object getSingleColumnValueOrAll(ResultSet thisRowRs, Class<?> returnType) throws IllegalAccessException, InstantiationException, SQLException {
        // A SQL NULL becomes 0.0, since getDouble returns a primitive that is boxed to Double.
        return thisRowRs.getDouble(1);
    }

    @Override
    public Object getValueObjFromResultSetByColumnName(ResultSet thisRowRs, String columnName, Class<?> returnType) throws SQLException {
        return thisRowRs.getDouble(columnName);
    }
}
