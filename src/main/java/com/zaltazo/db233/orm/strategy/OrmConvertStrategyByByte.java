/*
 * Reads a row value as a byte when OrmConvertStrategy.autoMatch gets no column-to-field map: the
 * first column when the column name is blank, otherwise the named column.
 */
package com.zaltazo.db233.orm.strategy;

import com.zaltazo.db233.orm.OrmConvertStrategy;

import java.sql.ResultSet;
import java.sql.SQLException;

public class OrmConvertStrategyByByte implements OrmConvertStrategy {


    public static final OrmConvertStrategy instance = new OrmConvertStrategyByByte();

    @Override
    public Object getSingleColumnValueOrAll(ResultSet thisRowRs, Class<?> returnType) throws IllegalAccessException, InstantiationException, SQLException {
        // A SQL NULL comes back as 0, not null, because getByte returns a primitive that is then
        // boxed.
        return thisRowRs.getByte(1);
    }

    @Override
    public Object getValueObjFromResultSetByColumnName(ResultSet thisRowRs, String columnName, Class<?> returnType) throws SQLException {
        return thisRowRs.getByte(columnName);
    }
}
