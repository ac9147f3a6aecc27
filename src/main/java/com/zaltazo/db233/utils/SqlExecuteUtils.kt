package com.zaltazo.db233.utils

import com.zaltazo.db233.db.Db
import javax.sql.DataSource

object SqlExecuteUtils {

    /**
     * Runs one statement, such as DDL, and gives the affected row count.
     */
    @JvmStatic
    fun executeSql(dataSource: DataSource, sql: String): Int = Db(dataSource = dataSource).executeUpdate(sql)
}
