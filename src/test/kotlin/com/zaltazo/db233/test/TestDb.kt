package com.zaltazo.db233.test

import javax.sql.DataSource
import org.mariadb.jdbc.MariaDbDataSource

/**
 * Connection settings: system properties db233.url, db233.url2 (a second database), db233.user,
 * db233.password, else the environment's DB233_URL, DB233_URL2, DB233_USER, DB233_PASSWORD, else
 * the local MariaDB on loopback.
 */
object TestDb {

    private fun setting(name: String, default: String): String =
        System.getProperty(name) ?: System.getenv(name.uppercase().replace('.', '_')) ?: default

    val url = setting("db233.url", "jdbc:mariadb://127.0.0.1:3306/db233_test")

    val url2 = setting("db233.url2", "jdbc:mariadb://127.0.0.1:3306/db233_test2")

    fun dataSource(url: String = this.url): DataSource = MariaDbDataSource(url).apply {
        user = setting("db233.user", "db233")
        setPassword(setting("db233.password", "db233"))
    }
}
