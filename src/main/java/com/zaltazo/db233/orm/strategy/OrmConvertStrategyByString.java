/*
 * Reads a row value as a String for autoMatch, from column 1 when the column name is blank or else
 * from the named column.
 */
package com.zaltazo.db233.orm.strategy;

import com.zaltazo.db233.orm.OrmConvertStrategy;

import java.sql.ResultSet;
import java.sql.SQLException;

public class OrmConvertStrategyByString implements OrmConvertStrategy {


    public static final OrmConvertStrategy instance = new OrmConvertStrategyByString();

    @Override
    public Object getSingleColumnValueOrAll(ResultSet thisRowRs, Class<?> returnType) throws IllegalAccessException, InstantiationException, SQLException {
        // getString returns an object, so a SQL NULL is passed on as null.
        return thisRowRs.getString(1);
    }

    @Override
    public Object getValueObjFromResultSetByColumnName(ResultSet thisRowRs, String columnName, Class<?> returnType) throws SQLException {
        return thisRowRs.getString(columnName);
    }
}
