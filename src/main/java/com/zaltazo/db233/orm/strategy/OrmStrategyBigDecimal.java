/*
 * Reads a row value as a BigDecimal for autoMatch, from column 1 when the column name is blank or
 * else from the named column.
 */
package com.zaltazo.db233.orm.strategy;

import com.zaltazo.db233.orm.OrmConvertStrategy;

import java.sql.ResultSet;
import java.sql.SQLException;

public class OrmStrategyBigDecimal implements OrmConvertStrategy {

    public static final OrmConvertStrategy            instance = new OrmStrategyBigDecimal();

    @Override
    public Object getSingleColumnValueOrAll(ResultSet thisRowRs, Class<?> returnType) throws IllegalAccessException, InstantiationException, SQLException {
        // BigDecimal keeps the exact decimal value and scale without double rounding, and a SQL
        // NULL stays null.
        return thisRowRs.getBigDecimal(1);
    }

    @Override
    public Object getValueObjFromResultSetByColumnName(ResultSet thisRowRs, String columnName, Class<?> returnType) throws SQLException, IllegalAccessException, InstantiationException {
        return thisRowRs.getBigDecimal(columnName);
    }
}
