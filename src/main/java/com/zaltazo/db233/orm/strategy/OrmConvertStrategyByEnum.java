/*
 * Maps a text column to a constant of the requested enum type for autoMatch, reading the first
 * column or the named one. A value that cannot be matched yields null rather than an exception.
 */
package com.zaltazo.db233.orm.strategy;

import com.zaltazo.db233.orm.OrmConvertStrategy;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jetbrains.annotations.Nullable;

public class OrmConvertStrategyByEnum implements OrmConvertStrategy {


    public static final OrmConvertStrategy instance = new OrmConvertStrategyByEnum();

    @Override
    public Object getSingleColumnValueOrAll(ResultSet thisRowRs, Class<?> returnType) throws IllegalAccessException, InstantiationException, SQLException {
        String enumName = thisRowRs.getString(1);
        return getAnEnum(returnType, enumName);
    }

    @Override
    public Object getValueObjFromResultSetByColumnName(ResultSet thisRowRs, String columnName, Class<?> returnType) throws SQLException {
        String enumName = thisRowRs.getString(columnName);
        return getAnEnum(returnType, enumName);
    }

    /**
     * Looks the constant up by exact, case-sensitive name. With enum Color {RED}, "RED" gives
     * Color.RED, while "red", a SQL NULL or a returnType that is not an enum all give null.
     */
    @Nullable
    private static Enum getAnEnum(Class<?> returnType, String enumName) {
        if (enumName == null) {
            return null;
        }
        if (returnType.isEnum()) {
            try {
                return Enum.valueOf((Class) returnType, enumName);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

}
