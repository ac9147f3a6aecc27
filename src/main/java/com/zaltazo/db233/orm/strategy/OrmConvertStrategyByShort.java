/*
 * Reads a row value as a short for autoMatch, from column 1 when the column name is blank or else
 * from the named column.
 */
package com.zaltazo.db233.orm.strategy;

import com.zaltazo.db233.orm.OrmConvertStrategy;

import java.sql.ResultSet;
import java.sql.SQLException;

public class OrmConvertStrategyByShort implements OrmConvertStrategy {


    public static final OrmConvertStrategy instance = new OrmConvertStrategyByShort();

    @Override
    public Object getSingleColumnValueOrAll(ResultSet thisRowRs, Class<?> returnType) throws IllegalAccessException, InstantiationException, SQLException {
        // A SQL NULL becomes 0, since getShort returns a primitive that is boxed to Short.
        return thisRowRs.getShort(1);
    }

    @Override
    public Object getValueObjFromResultSetByColumnName(ResultSet thisRowRs, String columnName, Class<?> returnType) throws SQLException {
        return thisRowRs.getShort(columnName);
    }
}
